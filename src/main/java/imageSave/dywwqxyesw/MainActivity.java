/*
 * Lets the user enter a thread link, show its reply and page counts, title and first post, and
 * save the thread's images to a folder on external storage. Each button starts a worker thread
 * that fetches pages with Jsoup and reports back only through integer codes sent to the handler
 * built in onCreate, which runs the toasts and view updates on the UI thread. The worker threads
 * hand data over through fields: exception for code 0, and counts, title and content filled by
 * page() before code 5. Running the show button first fills the page range fields that the save
 * button reads.
 */
package imageSave.dywwqxyesw;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class MainActivity extends Activity {
	String file,img;//保存目录和当前图片路径
	Handler handler;
	ProgressDialog progressDialog,progressDialogTip;//进度条
	TextView page,message;//显示内容
	EditText link,num1,num2;//输入的和显示的内容
	Button save,show;//按钮
	ArrayList<String> counts;
	String start=null,end=null,title="没有标题~",content="啥都没有的说~",exception;
	Pattern pt=Pattern.compile("(http.+?)?share.*");//链接
	FileOutputStream fileOutputStream;
	Matcher mc;
	/**
	 * These values are kept between clicks. When either range field is empty, the save button
	 * reuses the last parsed range, or 1 to 1 before any range is parsed.
	 */
	int firstPage = 1,lastPage = 1;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		init();
		file = Environment.getExternalStorageDirectory().toString()+"/tiebaImage";// 设置图片保存的地址
		new File(file).mkdir();
		// Created on the UI thread, so handleMessage runs there even when the codes come from
		// worker threads.
		handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				switch(msg.what){
				case 0:makeToast("抛出异常："+exception,MainActivity.this);break;//异常
				case 1:makeToast("图片下载完成！", MainActivity.this);break;//下载完成
				// Both dialogs are dismissed whichever one was shown, so one code closes either
				// task.
				case 3:progressDialog.dismiss();progressDialogTip.dismiss();break;//关闭进度条
				case 4:makeToast("无效的链接", MainActivity.this);break;
				// Reads index 1 as the page count and index 0 as the reply count. page() sends
				// code 5 only when counts holds at least two entries.
				case 5:page.setText("帖子共有:\n"+counts.get(1)+"页,"+counts.get(0)+"回复。");
					   message.setText("标题:\n"+title+"\n\n内容:\n"+content);
					   num1.setText("1");
					   num2.setText(counts.get(1));
					   break;
				default:break;
				}
			}
		};
	}
	public class btnClick implements View.OnClickListener{
		@Override
		public void onClick(View v) {
			switch(v.getId()){
			case R.id.mainButton:
				final String str = link.getText().toString();
				if(!str.equals("")){
					progressDialog.show();
					new Thread() {
						@Override
						public void run() {
							try {
								// 结束页只在起始页不为空时读取
								if(!(start = num1.getText().toString()).equals("")&&!(end = num2.getText().toString()).equals("")){
									// A non-numeric entry throws NumberFormatException, which
									// lands in the catch below as code 0.
									firstPage = Integer.parseInt(start);lastPage = Integer.parseInt(end);
									handler.sendEmptyMessage(6);
								}
								mc=pt.matcher(str);
								if(mc.find())
									downloadPages(mc.group(1),firstPage,lastPage);
								else
									handler.sendEmptyMessage(4);
							} catch (Exception e) {
								exception = e.toString();
								handler.sendEmptyMessage(0);
							}finally{
								// Sent after success, failure and an invalid link alike, so the
								// non-cancelable dialog is always closed.
								handler.sendEmptyMessage(3);
							}
						}
					}.start();
				}else
					makeToast("请先输入链接！", MainActivity.this);
				break;
			case R.id.mainButton1:if(!link.getText().toString().equals("")){
									  progressDialogTip.show();
									  new Thread(){
										  @Override
										  public void run() {
											  try {
												page(link.getText().toString());
											} catch (Exception e) {
												exception = e.toString();
												handler.sendEmptyMessage(0);
											}finally{
												handler.sendEmptyMessage(3);
											}
										  }
									   }.start();  
									 }else
										 makeToast("请先输入链接！", MainActivity.this);
									  break;
			}
		}	
	}
	public void downloadPage(String url) throws Exception {
		Document doc = Jsoup
				.connect(url)
				.header("User-Agent","Mozilla/5.0 (Macintosh; U; Intel Mac OS X 10.4; en-US; rv:1.9.2.2) Gecko/20100316 Firefox/3.6.2")
				.get();
		Elements elements = doc.getElementsByClass("BDE_Image");
		for (Element ele : elements) {
			// abs:src resolves the src attribute against the page URL, so relative sources are
			// tested and fetched as absolute links.
			if (ele.attr("abs:src").matches(".*imgsa.*")) {
				download(ele.attr("abs:src"));
			}
		}
	}
	// 图片下载函数。
	public void download(String url) throws Exception {
		InputStream inputStream = new URL(url).openStream();
		byte b[] = new byte[1024];
		int temp = 0;
		// Files are named by the current millisecond; a name already taken waits for the next one.
		while (new File(img = file + "/" + System.currentTimeMillis() + ".jpg").exists());
		try {
			fileOutputStream = new FileOutputStream(img);
			try {
				// Copies in 1024-byte chunks. read returns -1 at the end of the stream, and only
				// temp bytes of each chunk are written.
				while ((temp = inputStream.read(b)) != -1) {
					fileOutputStream.write(b, 0, temp);
				}
			} finally {
				fileOutputStream.close();
			}
		} finally {
			inputStream.close();
		}
	}
	public void makeToast(String str,Context context) {
		Toast.makeText(context, str,Toast.LENGTH_LONG).show();
	}
	public void init(){
		page = (TextView)findViewById(R.id.page);
		message = (TextView)findViewById(R.id.message);
		link = (EditText)findViewById(R.id.mainEdittext);
		num1 = (EditText)findViewById(R.id.mainEdittext1);
		num2 = (EditText)findViewById(R.id.mainEdittext2);
		save = (Button)findViewById(R.id.mainButton);
		show = (Button)findViewById(R.id.mainButton1);
		save.setOnClickListener(new btnClick());
		show.setOnClickListener(new btnClick());
		counts = new ArrayList<String>();
		progressDialog = new ProgressDialog(this);
		progressDialog.setMessage("正在下载图片，请稍候...");
		progressDialog.setTitle("提示");
		progressDialog.setCancelable(false);
		progressDialogTip = new ProgressDialog(this);
		progressDialogTip.setMessage("解析网页ing...");
		progressDialogTip.setTitle("Jsoup:");
		progressDialogTip.setCancelable(false);
	}
	/**
	 * Pages pn to last inclusive: pn=2, last=4 fetches pn=2, 3, 4. If pn is greater than last, no
	 * page is fetched but code 1 is still sent.
	 */
	public void downloadPages(String url,int pn,int last)throws Exception{
		while(pn<=last){
			downloadPage(url+"pn="+pn);
			pn++;
		}
		handler.sendEmptyMessage(1);
	}
	public void page(String url) throws Exception {
		Document doc = Jsoup
				.connect(url)
				.header("User-Agent","Mozilla/5.0 (Macintosh; U; Intel Mac OS X 10.4; en-US; rv:1.9.2.2) Gecko/20100316 Firefox/3.6.2")
				.get();
		// Resets the fields first so a page lacking a title or post does not show values from the
		// previous link.
		counts.clear();
		title="没有标题~";content="啥都没有的说~";
		Elements elements = doc.getElementsByClass("red");
		for (Element ele : elements) {
			counts.add(ele.text());
		}
		elements = doc.getElementsByTag("h3");
		for(Element ele:elements){
			// Each non-empty h3 overwrites title, so the last one in the document wins.
			if(!ele.text().equals("")){
				title = ele.text();
			}
		}
		// 只看第一楼的内容
		elements = doc.getElementsByClass("d_post_content j_d_post_content ");
		for(Element ele:elements){
			if(!ele.text().equals("")){
				// If the first element is empty, content stays 啥都没有的说~.
				content = ele.text();
			}
			break;
		}
		// Fewer than two "red" elements: not a thread page, so no counts to show.
		handler.sendEmptyMessage(counts.size() < 2 ? 4 : 5);
	}
}
