/*
 * Robolectric tests drive MainActivity against a local ForumServer. Each test starts its own
 * server on a free port, with two posts per page, serving thread folders written into a temporary
 * folder. thread() writes a thread before any click, and shareLink() builds a share link to it.
 * click() types the link, presses a button and pumps the main looper until that button's progress
 * dialog closes.
 */
package imageSave.dywwqxyesw;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Environment;
import android.os.Looper;
import com.sun.net.httpserver.HttpServer;
import forum.ForumServer;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Random;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	@Rule
	public TemporaryFolder threads = new TemporaryFolder();
	HttpServer server;
	MainActivity activity;

	@Before
	public void setUp() throws Exception {
		// Port 0 takes any free port. Two posts per page keeps page counts small: five posts give
		// three pages.
		server = ForumServer.start(0, threads.getRoot(), 2);
		activity = Robolectric.buildActivity(MainActivity.class).setup().get();
	}

	@After
	public void tearDown() {
		// Stops with no delay, so no server outlives its test.
		server.stop(0);
	}

	/** Writes a thread folder: a post is a .txt text post when it is a String, else image bytes. */
	void thread(String id, String title, Object... posts) throws Exception {
		File dir = threads.newFolder(id);
		if (title != null) {
			Files.write(new File(dir, "title.txt").toPath(), title.getBytes("UTF-8"));
		}
		for (int i = 0; i < posts.length; i++) {
			// Each post must be a String or a byte[]; anything else throws ClassCastException.
			byte[] post = posts[i] instanceof String ? ((String) posts[i]).getBytes("UTF-8") : (byte[]) posts[i];
			// Files are named by index and the server sorts names as strings, so a thread with ten
			// or more posts would order "10" before "2".
			Files.write(new File(dir, i + (posts[i] instanceof String ? ".txt" : ".jpg")).toPath(), post);
		}
	}

	String shareLink(String id) {
		// Saving needs the share parameter: the last test shows a link without it toasted as
		// invalid.
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/p/" + id + "?share=9105&fr=share";
	}

	/** Types the link, clicks the button and runs the UI thread until its progress dialog closes. */
	void click(String url, android.widget.Button button, Dialog dialog) throws Exception {
		activity.link.setText(url);
		button.performClick();
		// Waits at most 2000 × 10 ms, about 20 s. Each idle() runs the UI tasks that background
		// work has posted, which is how the dialog gets dismissed.
		for (int i = 0; i < 2000 && dialog.isShowing(); i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertFalse(dialog.isShowing());
	}

	@Test
	public void launchShowsLayoutAndAsksForALink() {
		assertEquals("保存图片", activity.save.getText().toString());
		assertEquals("查看帖子", activity.show.getText().toString());
		assertTrue(activity.page != null && activity.message != null && activity.num1 != null && activity.num2 != null);
		assertTrue(new File(Environment.getExternalStorageDirectory(), "tiebaImage").isDirectory());
		activity.save.performClick();
		assertEquals("请先输入链接！", ShadowToast.getTextOfLatestToast());
		ShadowToast.reset();
		activity.show.performClick();
		assertEquals("请先输入链接！", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void showsAThreadThenOneWithoutTitleOrFirstPostText() throws Exception {
		thread("101", "春游", "第一楼", "二楼", "三楼", "四楼", "五楼");
		thread("102", null, new byte[] {1, 2, 3}, "二楼");
		click(shareLink("101"), activity.show, activity.progressDialogTip);
		// The count comes from (5 + 2 − 1) / 2 = 3 pages for five replies.
		assertEquals("帖子共有:\n3页,5回复。", activity.page.getText().toString());
		assertEquals("标题:\n春游\n\n内容:\n第一楼", activity.message.getText().toString());
		assertEquals("1", activity.num1.getText().toString());
		assertEquals("3", activity.num2.getText().toString());
		click(shareLink("102"), activity.show, activity.progressDialogTip);
		// Thread 102 has no title.txt, and its first post is the image 0.jpg, so both placeholders
		// show.
		assertEquals("标题:\n没有标题~\n\n内容:\n啥都没有的说~", activity.message.getText().toString());
		// A page that is not a thread has no page and reply counts.
		click("http://127.0.0.1:" + server.getAddress().getPort() + "/imgsa/102/1.txt", activity.show, activity.progressDialogTip);
		assertEquals("无效的链接", ShadowToast.getTextOfLatestToast());
		// The counts are still those of thread 102, two posts on one page, because the invalid
		// page left them unchanged.
		assertEquals("帖子共有:\n1页,2回复。", activity.page.getText().toString());
	}

	@Test
	public void showingFromAPortWhereNothingListensToastsTheException() throws Exception {
		int port = server.getAddress().getPort();
		// With the server stopped, nothing listens on the port, so the connection fails.
		server.stop(0);
		click("http://127.0.0.1:" + port + "/p/1?share=9105", activity.show, activity.progressDialogTip);
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("抛出异常："));
	}

	@Test
	public void savesTheImagesOfTheChosenPagesOnly() throws Exception {
		byte[][] images = new byte[6][];
		Random random = new Random(7);
		for (int i = 0; i < images.length; i++) {
			// The fixed seed and the distinct lengths, 3000 to 3005, make each image tell apart
			// from the others.
			random.nextBytes(images[i] = new byte[3000 + i]);
		}
		thread("103", "图", (Object[]) images);
		activity.num1.setText("2");
		activity.num2.setText("3");
		// Pages 2 to 3 at two posts per page hold posts 2 to 5, so exactly images[2..5] should be
		// saved, four files.
		click(shareLink("103"), activity.save, activity.progressDialog);
		assertEquals("图片下载完成！", ShadowToast.getTextOfLatestToast());
		File[] saved = new File(Environment.getExternalStorageDirectory(), "tiebaImage").listFiles();
		// Sorting by name puts the saved files in the order compared against images[2 + i].
		Arrays.sort(saved);
		assertEquals(4, saved.length);
		for (int i = 0; i < saved.length; i++) {
			assertTrue(saved[i].getName().matches("\\d+\\.jpg"));
			assertArrayEquals(images[2 + i], Files.readAllBytes(saved[i].toPath()));
		}
		// No saved file is left open.
		for (File fd : new File("/proc/self/fd").listFiles()) {
			// Reads the open descriptors through /proc/self/fd, which exists only on Linux.
			assertFalse(fd.getCanonicalPath().startsWith(saved[0].getParentFile().getCanonicalPath()));
		}
	}

	@Test
	public void savingFromALinkWithoutShareToastsInvalidLink() throws Exception {
		click("http://127.0.0.1:" + server.getAddress().getPort() + "/p/103", activity.save, activity.progressDialog);
		assertEquals("无效的链接", ShadowToast.getTextOfLatestToast());
	}
}
