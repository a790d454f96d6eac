/*
 * Runs the home screen. At creation it builds the home-info request from the terminal spec ID,
 * terminal ID and screen resolution, and warns the user in a dialog about a missing network or SD
 * card. It then starts a background thread that downloads the home XML and thumbnails and reports
 * back through mHandler: message 0 rebuilds the news list and topic buttons from the cached XML,
 * and message 1 shows a failure toast. A Timer posts message 1 to myHandler every fifteen minutes,
 * which starts another download unless the isUpdating flag shows one already running. The back key
 * offers a full exit that clears downloaded content except dcf files, closes the web connection,
 * finishes the activity and stops the download service.
 */
package com.quatetix;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.Toast;

import com.quatetix.FileUtils.FileDirectory;
import com.quatetix.FileUtils.MainInfoUtil;
import com.quatetix.FileUtils.TerminalUtils;
import com.quatetix.XMLParse.xmlpull;
import com.quatetix.quatetixWeb.QuatetixWebView;
import com.quatetix.service.DownloadService;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

public class MainActivity extends Activity {
	private String TAG = "MainActivity:";
	/**
	 * Set by UPDATE_MAIN_Thread for the length of its run and read on the main thread by
	 * myHandler, so a timer tick that arrives mid-download is skipped.
	 */
	private boolean isUpdating = false;
	private Context mContext;
	/**
	 * Shown only on a first run with network, and stays null otherwise, so both handler branches
	 * check it before dismissing.
	 */
	private ProgressDialog myDialog = null;
	private String MainInfoUrl;
	private String specId;
	private String terminalId;
	private String resolution;
	/**
	 * Row maps for the news SimpleAdapter, recreated on every initUI call.
	 */
	private ArrayList<HashMap<String, Object>> newsItem;
	private ArrayList<NewsInfo> newsInfos;
	private ArrayList<HotsInfo> hotsInfos;
	private ArrayList<SalesInfo> salesInfos;
	private Timer timer;
	private String homeDir;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);
		specId = ConfigInfo.getTerminalSpecID();
		terminalId = ConfigInfo.getTerminalID();
		TerminalUtils terminalUtil = new TerminalUtils(this);
		resolution = terminalUtil.getResolution();
		// Composed once here and reused by every timed refresh, so spec ID, terminal ID or
		// resolution values that change after creation are not picked up.
		MainInfoUrl = "http://www.mainportal.example:7001/web/boss/terminalGetUrl.do?method=terminalGetUrl&FactoryCode=goapk-xhtpb&PageNewsSize=26&PageHotsSize=4&PageAdvertsSize=0&TerminalSpecID="
				+ specId
				+ "&TerminalID="
				+ terminalId
				+ "&JsQuotedMak=IPad&Resolution=" + resolution;
		System.out.println("the mainInfourl is " + MainInfoUrl);
		homeDir = ConfigInfo.getHomeDir();

		// Whether this cached file exists decides if a blocking progress dialog is shown; initUI
		// and getlocalBitmap read from the same MainInfo directory.
		String fileUrl = "/data/data/com.quatetix/files/MainInfo/MainInfo.xml";
		File mainFile = new File(fileUrl);
		timer = new Timer();
		// 15 * 60 * 1000 = 900000 ms, so the first tick comes fifteen minutes after creation and
		// then every fifteen minutes until onDestroy cancels the timer.
		timer.scheduleAtFixedRate(new MyTask(), 15 * 60 * 1000, 15 * 60 * 1000);
		boolean isNet = isConnectNetwork();
		boolean isSdcard = avaiableMedia();
		homeDir = ConfigInfo.getHomeDir();
		// With the SD-card home dir, both network and card matter, and every combination except
		// both present shows one of three dialogs; with any other home dir, only a missing network
		// is reported.
		if (ConfigInfo.CONFIG_HOME_DIR.equals(homeDir)) { // 主目录为sdcard
			// 根据网络和sdcard状态提示用户
			if (isNet && !isSdcard) {
				new AlertDialog.Builder(this).setTitle("提示")
						.setMessage("没有插入SD存储卡，无法下载或阅读本地内容，请检查安装后重试！")
						.setPositiveButton("关闭",
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int whichButton) {
										dialog.dismiss();
									}
								}).show();
			} else if (!isNet && isSdcard) {
				new AlertDialog.Builder(this).setTitle("提示")
						.setMessage("网络异常，请检查网络后重试...")
						.setPositiveButton("关闭",
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int whichButton) {
										dialog.dismiss();
									}
								}).show();
			} else if (!isNet && !isSdcard) {
				new AlertDialog.Builder(this).setTitle("提示")
						.setMessage("您的设备没有连接网络，没有插入SD存储卡，无法进行下载，请检查。")
						.setPositiveButton("关闭",
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int whichButton) {
										dialog.dismiss();
									}
								}).show();
			}
		} else { // 主目录为本地目录
			if (!isNet) {
				new AlertDialog.Builder(this).setTitle("提示")
						.setMessage("网络异常，请检查网络后重试...")
						.setPositiveButton("关闭",
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int whichButton) {
										dialog.dismiss();
									}
								}).show();
			}

		}

		// With a cached XML present, the old content stays on screen while the refresh runs in the
		// background, so no dialog is needed.
		if (!mainFile.exists() && isNet) {
			myDialog = ProgressDialog.show(this, "提示", "正在更新首页，请稍等...", true);
		}
		// Started whether or not the network check passed; the outcome then comes back to mHandler
		// as message 0 or 1.
		UPDATE_MAIN_Thread updateThread = new UPDATE_MAIN_Thread(MainInfoUrl);
		updateThread.start();

		// Draws from whatever cached XML exists right now; mHandler calls initUI again after a
		// successful download.
		initUI();

	}

	/**
	 * Created on the main thread, so handleMessage runs there; it turns MyTask ticks (what = 1)
	 * into a new update thread.
	 */
	private Handler myHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			// 处理定时任务
			case 1:
				System.out.println("the msg.what is " + msg.what
						+ ",the flag is " + isUpdating);
				// A tick during a running download does not start a second one; the next tick
				// tries again.
				if (!isUpdating) {
					System.out.println("the mainInfourl is " + MainInfoUrl);
					UPDATE_MAIN_Thread updateThread = new UPDATE_MAIN_Thread(
							MainInfoUrl);
					updateThread.start();
				}
				break;
			default:
				break;
			}
		}
	};

	/**
	 * Receives the update thread's result through sendMsg: 0 means file and thumbnails succeeded,
	 * 1 means failure. Both branches first close the progress dialog if it is showing.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			System.out.println("the handler message is :" + msg.what);
			switch (msg.what) {
			// 更新UI
			case 0:
				if (myDialog != null && myDialog.isShowing()) {
					myDialog.dismiss();
				}
				initUI();
				break;
			case 1:
				if (myDialog != null && myDialog.isShowing()) {
					myDialog.dismiss();
				}
				Toast.makeText(MainActivity.this
						, "首页抓取失败", Toast.LENGTH_LONG).show();

				break;
			default:
				break;
			}
		}

	};

	private ImageButton btn_online, btn_local, btn_setting, btn_home;
	private ImageButton btn0, btn1, btn2, btn3;

	/**
	 * Init UI elements
	 */
	private void initUI() {
		// Reads news and topic entries from the cached MainInfo.xml and binds them to the views;
		// it runs on creation and after each successful refresh, so adapters and listeners are
		// replaced each time.
		DisplayMetrics dm = new DisplayMetrics();
		this.getWindowManager().getDefaultDisplay().getMetrics(dm);
		System.out.println("The device Metrics is: widthPixels="
				+ dm.widthPixels + " heightPixels=" + dm.heightPixels);
		String mainInfopath = "/data/data/com.quatetix/files/MainInfo/MainInfo.xml";

		ListView newsList = (ListView) findViewById(R.id.ListViewNews);

		newsItem = new ArrayList<HashMap<String, Object>>();

		newsInfos = xmlpull.getNewsInfos(mainInfopath);

		// With a missing or empty news list, the ListView keeps whatever adapter it had before, and
		// its click listener keeps the list those rows were built from.
		if (newsInfos != null && !newsInfos.isEmpty()) {
			final ArrayList<NewsInfo> shownNews = newsInfos;
			for (NewsInfo newsInfo : newsInfos) {
				HashMap<String, Object> map = new HashMap<String, Object>();

				map.put("NewsItemText", newsInfo.getNewsTitle());
				map.put("NewsItemDate", newsInfo.getNewsDate());

				newsItem.add(map);

			}

			// Keys and view IDs pair by position: NewsItemText goes to the title view and
			// NewsItemDate to the date view.
			SimpleAdapter newsItemAdapter = new SimpleAdapter(this, newsItem,
					R.layout.news_item, new String[] { "NewsItemText",
							"NewsItemDate" }, new int[] {
							R.id.TextViewNewsTitle, R.id.TextViewNewsDate });
			newsList.setAdapter(newsItemAdapter);

			newsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					// The position indexes shownNews directly, because newsItem was built from it
					// with one map per entry in the same order.
					NewsInfo newsInfo = shownNews.get(position);
					Intent intent = new Intent();
					intent.putExtra("url", newsInfo.getNewsUrl());
					System.out.println("the click url is "
							+ newsInfo.getNewsUrl());
					intent.putExtra("flag", "1");
					intent.setClass(MainActivity.this, OnLineActivity.class);
					MainActivity.this.startActivity(intent);
				}
			});
		}

		// 专题
		hotsInfos = xmlpull.getHotsInfos(mainInfopath);
		// Four fixed buttons. Button i shows HotsInfo/i.png and opens hot entry i, of the list the
		// listeners were set with; a button past its end opens nothing. If an image is absent, the
		// button keeps its current image.
		if (hotsInfos != null && !hotsInfos.isEmpty()) {
			final ArrayList<HotsInfo> shownHots = hotsInfos;
			btn0 = (ImageButton) findViewById(R.id.button0);
			btn1 = (ImageButton) findViewById(R.id.button1);
			btn2 = (ImageButton) findViewById(R.id.button2);
			btn3 = (ImageButton) findViewById(R.id.button3);
			// The index matches the button number, so for example bm2 is read from HotsInfo/2.png.
			Bitmap bm0 = getlocalBitmap(0);
			if (bm0 != null) {
				btn0.setImageBitmap(bm0);
			}
			Bitmap bm1 = getlocalBitmap(1);
			if (bm1 != null) {
				btn1.setImageBitmap(bm1);
			}
			Bitmap bm2 = getlocalBitmap(2);
			if (bm2 != null) {
				btn2.setImageBitmap(bm2);
			}
			Bitmap bm3 = getlocalBitmap(3);
			if (bm3 != null) {
				btn3.setImageBitmap(bm3);
			}
			// Needs no size check, because the enclosing test guarantees at least one entry.
			btn0.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					HotsInfo hotsInfo = shownHots.get(0);
					Intent intent = new Intent();
					intent.putExtra("url", hotsInfo.getHotTitleUrl());
					System.out.println("the click url is "
							+ hotsInfo.getHotTitleUrl());
					intent.putExtra("flag", "1");
					intent.setClass(MainActivity.this, OnLineActivity.class);
					MainActivity.this.startActivity(intent);
				}
			});
			btn1.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// With two entries, size 2 passes this test and entry 1 opens; with one entry,
					// the click does nothing.
					if (shownHots.size() <= 1) {
						return;
					}
					HotsInfo hotsInfo = shownHots.get(1);
					Intent intent = new Intent();
					intent.putExtra("url", hotsInfo.getHotTitleUrl());
					System.out.println("the click url is "
							+ hotsInfo.getHotTitleUrl());
					intent.putExtra("flag", "1");
					intent.setClass(MainActivity.this, OnLineActivity.class);
					MainActivity.this.startActivity(intent);
				}
			});
			btn2.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					if (shownHots.size() <= 2) {
						return;
					}
					HotsInfo hotsInfo = shownHots.get(2);
					Intent intent = new Intent();
					intent.putExtra("url", hotsInfo.getHotTitleUrl());
					System.out.println("the click url is "
							+ hotsInfo.getHotTitleUrl());
					intent.putExtra("flag", "1");
					intent.setClass(MainActivity.this, OnLineActivity.class);
					MainActivity.this.startActivity(intent);
				}
			});
			btn3.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (shownHots.size() <= 3) {
						return;
					}
					HotsInfo hotsInfo = shownHots.get(3);
					Intent intent = new Intent();
					intent.putExtra("url", hotsInfo.getHotTitleUrl());
					System.out.println("the click url is "
							+ hotsInfo.getHotTitleUrl());
					intent.putExtra("flag", "1");
					intent.setClass(MainActivity.this, OnLineActivity.class);
					MainActivity.this.startActivity(intent);
				}

			});

		}

		// These three navigation buttons are wired on every initUI call, whatever the XML
		// contains.
		btn_online = (ImageButton) findViewById(R.id.ImageButtonOnline);
		btn_local = (ImageButton) findViewById(R.id.ImageButtonLocal);
		btn_setting = (ImageButton) findViewById(R.id.ImageButtonSetting);
		btn_online.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(MainActivity.this,
						OnLineActivity.class);
				// REORDER_TO_FRONT brings an existing instance of the activity forward instead of
				// stacking a new one.
				intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
				MainActivity.this.startActivity(intent);
			}
		});
		btn_local.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(MainActivity.this,
						LocalActivity.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
				MainActivity.this.startActivity(intent);
			}
		});
		btn_setting.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(MainActivity.this, SettingActivity.class);
				MainActivity.this.startActivity(intent);
			}
		});

	}

	/*
	 * 
	 * 返回键处理 完全退出
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		super.onKeyDown(keyCode, event);
		// Back opens a confirm dialog instead of leaving at once; other keys go only to the
		// superclass.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			new AlertDialog.Builder(this)
					.setTitle(R.string.notice)
					.setMessage(R.string.message)
					.setPositiveButton(R.string.ok,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									// Clears the Content folder under the current home dir of
									// everything except dcf files, before the activity finishes.
									FileDirectory
											.deleteFileExceptType(ConfigInfo
													.getHomeDir() + "Content",
													"dcf");
									QuatetixWebView sanweb = new QuatetixWebView();
									sanweb.destoryConnection();
									MainActivity.this.finish();
									// Stops DownloadService as part of the full exit, so it does
									// not keep running after the activity is finished.
									MainActivity.this
											.stopService(new Intent(
													MainActivity.this,
													DownloadService.class));

								}
							})
					.setNegativeButton(R.string.cancle,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									dialog.dismiss();
								}
							}).show();
			System.out.println("press fanhui.");
		}
		return false;
	}

	/**
	 * @see android.app.Activity#onDestroy()
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		System.out.println(TAG + "----->onDestroy");
		// Without this cancel, MyTask would keep posting to myHandler after the activity is
		// destroyed.
		timer.cancel();
	}

	/**
	 * @see android.app.Activity#onPause()
	 */
	@Override
	protected void onPause() {
		super.onPause();
		System.out.println(TAG + "----->onPause");
	}

	/**
	 * @see android.app.Activity#onRestart()
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		System.out.println(TAG + "----->onRestart");

	}

	/**
	 * @see android.app.Activity#onResume()
	 */
	@Override
	protected void onResume() {
		super.onResume();
		System.out.println(TAG + "----->onResume");
	}

	/**
	 * @see android.app.Activity#onStart()
	 */
	@Override
	protected void onStart() {
		super.onStart();
		System.out.println(TAG + "----->onStart");
	}

	/**
	 * @see android.app.Activity#onStop()
	 */
	@Override
	protected void onStop() {
		super.onStop();
		System.out.println(TAG + "----->onStop");
	}

	/**
	 * Downloads MainInfo.xml into MainInfoUtil's directory, then the thumbnails, and posts 0 or 1
	 * to mHandler; isUpdating is true from the start of run to its end.
	 */
	class UPDATE_MAIN_Thread extends Thread {

		private String mainInfoUrl;

		public UPDATE_MAIN_Thread(String mainInfoUrl) {
			this.mainInfoUrl = mainInfoUrl;
		}

		@Override
		public void run() {
			super.run();
			isUpdating = true;
			MainInfoUtil mainInfoUtil = new MainInfoUtil();
			int num = mainInfoUtil.downloadFile(mainInfoUrl,
					mainInfoUtil.getDir(), "MainInfo.xml");
			System.out.println("the result of download mainInfo is " + num);
			// The int result of downloadFile is passed to downloadThumb, and only that boolean
			// decides which message is sent.
			boolean success = mainInfoUtil.downloadThumb(num);
			if (success) {
				// 通知更新首页UI
				sendMsg(0);
				System.out
						.println("[MainActivity]:+ updateUI send the message 0");
			} else {
				sendMsg(1);
				System.out
						.println("[MainActivity]:+ updateUI send the message 1");
			}
			Thread.currentThread().isInterrupted();
			isUpdating = false;
			System.out.println("the updating thread is destroy!" + "the flag is " + isUpdating);
		}
	}

	/**
	 * 更新首页
	 */
	private void sendMsg(int flag) {

		// Posting to mHandler moves the UI work from the update thread onto the main thread.
		Message msg = new Message();

		msg.what = flag;

		mHandler.sendMessage(msg);
	}

	/**
	 * Runs on the Timer's own thread, so it only posts what = 1 to myHandler, and the download
	 * thread is started from the main thread.
	 */
	private class MyTask extends TimerTask {

		@Override
		public void run() {
			Message myMessage = new Message();
			myMessage.what = 1;
			myHandler.sendMessage(myMessage);
		}
	}

	// 判断sdcard
	private boolean avaiableMedia() {
		// Only MEDIA_MOUNTED counts as available; a read-only mount or any other state returns
		// false.
		String status = Environment.getExternalStorageState();
		if (status.equals(Environment.MEDIA_MOUNTED)) {
			return true;
		} else {
			return false;
		}
	}

	// 判断网络
	private boolean isConnectNetwork() {
		// A missing service, no active network, a network that is not connected, or any exception
		// all give false.
		try {
			ConnectivityManager connectivity = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
			if (connectivity != null) {
				// 获取当前网络信息
				NetworkInfo info = connectivity.getActiveNetworkInfo();
				if (info != null && info.isConnected()) {
					if (info.getState() == NetworkInfo.State.CONNECTED) {
						return true;
					}
				}
			}
		} catch (Exception e) {
		}
		return false;
	}

	/**
	 * Builds the path from the id, so id 3 gives HotsInfo/3.png. Returns null when the file is
	 * absent or reading fails, and decodeStream may also return null for undecodable data.
	 */
	public Bitmap getlocalBitmap(int id) {
		String path = "/data/data/com.quatetix/files/MainInfo/HotsInfo/";
		String url = new StringBuilder(path).append(id).append(".png")
				.toString();
		File myFile = new File(url);
		Bitmap bitmap;
		if (!myFile.exists()) {
			bitmap = null;
		} else {
			try {
				InputStream is = new FileInputStream(myFile);
				bitmap = BitmapFactory.decodeStream(is);
				is.close();
			} catch (IOException e) {
				e.printStackTrace();
				bitmap = null;
			}
			return bitmap;
		}
		return bitmap;
	}
}
