/*
 * Shows a settings menu of four rows built from ConfigInfo values, and wires the bottom buttons to
 * the local, online and main screens. Tapping the first row fetches and parses a download list on
 * a worker thread, saves the update time and starts DownloadService. The second row starts an
 * Update thread, and the fourth opens Help. Background work never touches views directly: it posts
 * codes to mHandler for progress bars and text, and to mToastHandler for toasts. Both handlers are
 * created with the activity, so they run on the main thread. The fields pb and desc are shared
 * between the click code and these handlers.
 */
package com.quatetix;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.quatetix.Db.DBHelper;
import com.quatetix.FileUtils.TimeTest;
import com.quatetix.XMLParse.ParseDownloadList;
import com.quatetix.XMLParse.log;
import com.quatetix.service.DownloadService;
import com.quatetix.service.UpdateDownlist;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

public class SettingActivity extends Activity {
	private String TAG = "Setting";
	private UpdateDownlist downloadService;
	private ImageButton btn_local, btn_online, btn_setting, btn_home;
	private ListView list;
	/**
	 * Row labels; each index pairs with the same index of the description array in onCreate, and
	 * the click switch acts on these positions: 0 fetches the list, 1 checks the version, 3 opens
	 * Help.
	 */
	private String[] operation = { "获取下载列表", "版本检查及更新", "证书序列号", "帮助" };
	private String downloadUrl;
	private String specId;
	private ProgressBar pb;
	private TextView desc;
	private DBHelper mDB;
	private String homeDir;
	private View view;
	private String userId;
	private String terminalId;
	ArrayList<HashMap<String, Object>> listItem;
	SimpleAdapter listItemAdapter;
	private ProgressDialog myDialog;
	private View mview;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.setting);
		// Read before the list is built so the first row's description shows the stored last
		// update time.
		String str = ConfigInfo.getLastUpdateDownlistTime();
		btn_online = (ImageButton) findViewById(R.id.ImageButtonOnline);
		btn_local = (ImageButton) findViewById(R.id.ImageButtonLocal);
		btn_setting = (ImageButton) findViewById(R.id.ImageButtonSetting);
		btn_home = (ImageButton) findViewById(R.id.ImageButtonHome);

		btn_local.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(SettingActivity.this, LocalActivity.class);
				// REORDER_TO_FRONT brings an existing LocalActivity instance forward instead of
				// stacking a new one.
				intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
				SettingActivity.this.startActivity(intent);
			}
		});

		btn_online.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(SettingActivity.this, OnLineActivity.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
				SettingActivity.this.startActivity(intent);
			}
		});

		btn_home.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(SettingActivity.this, MainActivity.class);
				// CLEAR_TOP with SINGLE_TOP returns to an existing MainActivity, removing
				// activities above it, and reuses that instance rather than recreating it.
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
				SettingActivity.this.startActivity(intent);
			}
		});

		homeDir = ConfigInfo.getHomeDir();
		userId = ConfigInfo.getUserInfo()[0];
		terminalId = ConfigInfo.getTerminalID();
		specId = ConfigInfo.getTerminalSpecID();
		// The query carries the spec and terminal IDs read just above, so they must be set before
		// this line; the worker thread reads this field later.
		downloadUrl = "http://www.newsreader.example:7001/web/boss/downloadList.do?" + "TerminalSpecID="
				+ specId + "&TerminalID=" + terminalId;
		String[] description = {
				" 点击下载您已订阅的新闻，报纸，期刊的最新一期内容   " + "上次更新时间: " + str,
				ConfigInfo.getDesVersion(),
				ConfigInfo.getCertificateId(), "点击可以浏览帮助文档" };
		list = (ListView) findViewById(R.id.list);

		final ArrayList<HashMap<String, Object>> listItem = new ArrayList<HashMap<String, Object>>();

		// Iterates by the length of operation and indexes description with the same i, so
		// description needs at least as many entries.
		for (int i = 0; i < operation.length; i++) {
			HashMap<String, Object> map = new HashMap<String, Object>();
			map.put("operation", operation[i]);
			map.put("description", description[i]);
			listItem.add(map);
		}
		// The keys "operation" and "description" map each row's values onto the two TextViews of
		// settingitem, in that order.
		SimpleAdapter listItemAdapter = new SimpleAdapter(this, listItem, R.layout.settingitem,
				new String[] { "operation", "description" }, new int[] { R.id.operation,
						R.id.description });

		list.setAdapter(listItemAdapter);

		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Position 2 has no case, so tapping that row does nothing.
				switch (position) {
				case 0: {
					mDB = DBHelper.getInstance(SettingActivity.this);
					// getChildAt counts from the first visible row, so this finds the tapped row only
					// while the list is scrolled to the top.
					mview = list.getChildAt(position);
					pb = (ProgressBar) mview.findViewById(R.id.pb);
					desc = (TextView) mview.findViewById(R.id.description);
					// The worker keeps this row's bar, since a tap on another row replaces pb.
					final ProgressBar listPb = pb;

					// Shows the row's progress bar through mHandler before the worker starts; the
					// worker hides it with code 1 on success, failure and exception alike.
					sendMsg(0, pb);
					new Thread() {

						public void run() {
							try {
								ParseDownloadList parse = new ParseDownloadList();
								// Runs on the worker thread; xmlParse is given the URL and mDB and
								// returns whether parsing succeeded, which decides the branch
								// below.
								boolean parsed = parse.xmlParse(downloadUrl, mDB);
								System.out.println("[Setting]:--> the downloadUrl is :"+downloadUrl);
								Log.i(TAG, "parsed = " + parsed);
								sendMsg(1, listPb);
								if (parsed) {
									String currenttime = TimeTest.getCurrentString();
									Log.i(TAG, "currenttime = ====== " + currenttime);
									ConfigInfo
											.setLastUpdateDownlistTime(strToDate(currenttime));
									sendToastMsg(5);
									// Code 2 rewrites the description text from ConfigInfo on the
									// main thread, so it shows the time just saved.
									sendMsg(2, desc);
									Intent intent = new Intent();
									intent.putExtra("tag", "3");
									// The tag extra "3" is what DownloadService receives from this
									// screen; SplashActivity sends "4".
									intent.setClass(SettingActivity.this, DownloadService.class);
									startService(intent);
								} else {
									sendToastMsg(6);
								}
							} catch (Exception e) {
								e.printStackTrace();
								sendMsg(1, listPb);
								sendToastMsg(6);
							}
						}
					}.start();

				}
					break;
				case 1: {
					mview = list.getChildAt(position);
					pb = (ProgressBar) mview.findViewById(R.id.pb);
					sendMsg(0, pb);
					// Update reports back through mHandler with its own message codes; those cases
					// hide whatever bar pb holds when the reply arrives.
					final Update update = new Update();
					update.setMessageHandler(mHandler);
					update.setSpecId(specId);
					update.setPath(homeDir);
					update.start();
				}
					break;
				case 3: {
					Intent i = new Intent();
					i.setClass(SettingActivity.this, Help.class);
					startActivity(i);
				}
					break;
				}
			}
		});

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		System.out.println("SettingActivity:----->onDestroy!:");
		finish();
	}

	protected void onStop() {
		log.log(TAG, "Activity is onStop..");
		super.onStop();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finish();
		}

		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Cases 0 and 1 show and hide the View passed in msg.obj; case 2 expects a TextView. Update's
	 * constants must differ from 0, 1 and 2, since duplicate case labels would not compile.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case 0:
				view = (View) msg.obj;
				view.setVisibility(View.VISIBLE);
				System.out.println("------0--------");
				break;
			case 1:
				view = (View) msg.obj;
				view.setVisibility(View.GONE);
				break;
			case 2:
				desc = (TextView) msg.obj;
				desc.setText(" 点击下载您已订阅的新闻，报纸，期刊的最新一期内容  " + "上次更新时间: "
						+ ConfigInfo.getLastUpdateDownlistTime());
				break;
			// Each Update result hides the version row's bar; all but MESSAGE_INSTALL_APK also
			// show a dialog the user must dismiss.
			case Update.MESSAGE_LATEST_APK:
				// 已是最新版本
				System.out.println(TAG + " MESSAGE_LATEST_APK");
				sendMsg(1, pb);
				new AlertDialog.Builder(SettingActivity.this).setTitle("提示").setMessage("您的版本已经是最新版本，无需更新！")
						.setPositiveButton("确定", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {

								dialog.dismiss();
							}
						}).show();

				break;
			case Update.SW_GET_VERSIONINFO_ERROR:
				sendMsg(1, pb);
				new AlertDialog.Builder(SettingActivity.this).setTitle("提示").setMessage("获取版本信息失败，可能是网络原因，请联网重试...")
						.setPositiveButton("确定", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {

								dialog.dismiss();
							}
						}).show();

				break;
			case Update.SW_DOWNLOAD_APK_ERROR:
				sendMsg(1, pb);
				new AlertDialog.Builder(SettingActivity.this).setTitle("提示").setMessage("下载新版本失败，请检查网络或SD卡后重试...")
						.setPositiveButton("确定", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {

								dialog.dismiss();
							}
						}).show();

				break;
			case Update.MESSAGE_INSTALL_APK:
				sendMsg(1, pb);
				break;
			}
		}
	};

	/**
	 * Maps result codes to toasts; this class posts 5 after a parsed list and 6 after a failed or
	 * thrown fetch.
	 */
	private Handler mToastHandler = new Handler() {

		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case 3:
				Toast.makeText(SettingActivity.this, "调度表更新成功...", Toast.LENGTH_LONG).show();
				break;
			case 4:
				Toast.makeText(SettingActivity.this, "调度表更新失败...", Toast.LENGTH_SHORT).show();
				break;

			case 5:
				Toast.makeText(SettingActivity.this, "下载列表更新成功...", Toast.LENGTH_SHORT).show();
				break;
			case 6:
				Toast.makeText(SettingActivity.this, "下载列表更新失败...", Toast.LENGTH_SHORT).show();
				break;
			case 8:
				Toast.makeText(SettingActivity.this, "版本更新成功...", Toast.LENGTH_SHORT).show();
				break;
			case 7:
				Toast.makeText(SettingActivity.this, "版本更新失败...", Toast.LENGTH_SHORT).show();
				break;
			}
		}
	};

	/**
	 * Converts a compact yyyyMMddHHmmss string to yyyy-MM-dd HH:mm:ss; on any parse error the
	 * exception is dropped and the empty string is returned.
	 */
	private String strToDate(String string) {

		String updatetime = "";
		SimpleDateFormat df = new SimpleDateFormat("yyyyMMddHHmmss");
		try {

			Date date = df.parse(string);
			updatetime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(date);

		} catch (Exception pe) {
		}

		return updatetime;
	}

	/**
	 * Posts code and object to mHandler so callers on any thread get their view change run on the
	 * main thread.
	 */
	private void sendMsg(int flag, Object object) {
		Message msg = new Message();
		msg.what = flag;
		msg.obj = object;
		mHandler.sendMessage(msg);
	}

	/**
	 * Posts a bare code to mToastHandler so the toast is shown on the main thread even when called
	 * from the worker.
	 */
	private void sendToastMsg(int flag) {
		Message msg = new Message();
		msg.what = flag;
		mToastHandler.sendMessage(msg);
	}

}
