package imageSave.dywwqxyesw;

public final class R {
	public static final class attr {
	}

	public static final class dimen {
		public static final int activity_horizontal_margin = 0x7f040000;
	}

	public static final class drawable {
		public static final int ic_laun = 0x7f020000;
	}

	public static final class id {
		public static final int mainButton = 0x7f060002;
		public static final int mainButton1 = 0x7f060003;
		public static final int mainEdittext = 0x7f060001;
		public static final int mainEdittext1 = 0x7f060006;
		public static final int mainEdittext2 = 0x7f060007;
		public static final int mainLinelayout = 0x7f060005;
		public static final int mainTextview1 = 0x7f060004;
		public static final int mainTextview2 = 0x7f060008;
		public static final int message = 0x7f06000a;
		public static final int mianTextview = 0x7f060000;
		public static final int page = 0x7f060009;
	}

	public static final class layout {
		public static final int activity_main = 0x7f030000;
	}

	public static final class style {
		public static final int AppBaseTheme = 0x7f050000;
		public static final int AppTheme = 0x7f050001;
	}
}
