/*
 * Shows the content records of one category, read from the database, as a list that can be browsed
 * like folders through a "%"-separated path held in m_sCurrPath. Tapping a finished item, or
 * choosing open from its long-press menu, runs decryptFile and then openFile, which hands the file
 * to an outside viewer. The long-press menu changes depending on whether the row is a directory or
 * on its download status, and it can pause, resume or delete the item through DownloadService, the
 * database and a report thread. While the screen is resumed, a Timer posts a message every 3
 * seconds, and the Handler then runs updateUI on the UI thread to refresh progress. initView
 * rebuilds contentLists, the adapter and hodlers after every change.
 */
package com.quatetix;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.Toast;

import com.quatetix.DRMAgent.DRMAgent;
import com.quatetix.Db.DBHelper;
import com.quatetix.FileUtils.FileDirectory;
import com.quatetix.service.DownloadService;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

public class ContentListActivity extends Activity {
	private int index = 0; // listview的选中项

	private ListView mylist;

	/**
	 * Rows for the current category and path; click and menu positions index straight into it,
	 * which holds because initView builds the adapter from this same list.
	 */
	private ArrayList<ContentInfo> contentLists = new ArrayList<ContentInfo>();

	private ArrayList<HashMap<String, Object>> lstImageItem;

	private SimpleAdapter saImageItems;

	private Button btn_forward;
	private Button btn_backward;
	private ImageButton sc_btn;
	private ImageButton zy_btn;
	private ImageButton set_btn;
	private ImageButton bd_btn;

	/**
	 * homeDir and userId feed the CO, RO and delete paths built in decryptFile and in the delete
	 * branches.
	 */
	private String homeDir;
	private String userId;
	private String play_activity;
	private String play_package;

	private DRMAgent m_pDRMAgent;

	private MyAdapter myAdapter;
	private Timer timer;

	/**
	 * Shared DBHelper instance, obtained from getInstance, used for every read and write of
	 * content records.
	 */
	private DBHelper mDB;

	/**
	 * Read from the launching intent's "id" extra, default 0; it selects the records, the CO
	 * directory, and the special empty-list toast for 6.
	 */
	private int CATEGORY_ID; // 当前页面的CATEGORY_ID

	/**
	 * The digit suffix of each menu id matches a branch in onCreateContextMenu: 0 waiting, 1
	 * downloading, 2 paused, 3 finished, 4 directory; onContextItemSelected dispatches on these
	 * ids.
	 */
	private static final int PLAY3 = Menu.FIRST;
	private static final int DELETE3 = Menu.FIRST + 1;
	private static final int CONTINUE2 = Menu.FIRST + 2;
	private static final int DELETE2 = Menu.FIRST + 3;
	private static final int PAUSE1 = Menu.FIRST + 4;
	private static final int DELETE1 = Menu.FIRST + 5;
	private static final int PAUSE0 = Menu.FIRST + 6;
	private static final int DELETE0 = Menu.FIRST + 7;
	private static final int PLAY4 = Menu.FIRST + 8;
	private static final int DELETE4 = Menu.FIRST + 9;

	private final int VIEW_COUNT = 5;
	private ViewHolder viewHolder;
	private int testPrg = 0;

	String TAG = "[ContentList:]";
	/**
	 * View holders from the current adapter, each pairing a row's views with its ContentInfo;
	 * assigned only when initView finds a non-empty list, and walked by updateUI.
	 */
	private ArrayList<ViewHolder> hodlers = null;
	/**
	 * null means the category's top level; otherwise directory names joined by "%", for example
	 * "a%b" two levels down.
	 */
	private String m_sCurrPath = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.contentlist);
		index = 0;
		mylist = (ListView) findViewById(R.id.list);
		CATEGORY_ID = this.getIntent().getIntExtra("id", 0);
		System.out.println(TAG + "---" + CATEGORY_ID + "------>on Create");
		// The DRM agent is built from the device certificate and key files under the certificate
		// base path and is used only by decryptFile.
		m_pDRMAgent = new DRMAgent(ConfigInfo.getCertBasePath() + "DeviceCert", ConfigInfo.getCertBasePath() + "DeviceKey");
		homeDir = ConfigInfo.getHomeDir();

		// The first entry of the user info array picks the per-user RO directory used in
		// decryptFile.
		userId = ConfigInfo.getUserInfo()[0];

		mDB = DBHelper.getInstance(this);
		initView();
	}

	/**
	 * Created as a field on the UI thread, so handleMessage runs there; message 1 from MyTask
	 * triggers updateUI, and any other code is ignored.
	 */
	private Handler myHandler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case 1:

				updateUI();
				break;
			default:
				break;
			}
		};
	};

	/**
	 * Reloads records for CATEGORY_ID and m_sCurrPath and replaces the adapter; every navigation,
	 * delete and status change calls it, and so do onResume and updateUI.
	 */
	private void initView() {
		contentLists = mDB.getContentRecordByCat(CATEGORY_ID, m_sCurrPath);
		System.out.println(CATEGORY_ID + ":" + contentLists.size() + m_sCurrPath);
		// An empty result still installs an empty adapter so old rows disappear; category 6 gets
		// its own toast text, others the generic string resource.
		if (contentLists.isEmpty()) {
			if (CATEGORY_ID == 6) {
				Toast.makeText(this, "视频频道正在建设中，敬请期待", Toast.LENGTH_SHORT).show();
			} else {
				Toast.makeText(this, R.string.toast_null, Toast.LENGTH_SHORT).show();
			}
			myAdapter = new MyAdapter(this, contentLists);
			mylist.setAdapter(myAdapter);
		} else {
			myAdapter = new MyAdapter(this, contentLists);
			mylist.setAdapter(myAdapter);
			// Keeping the holders lets the timer refresh progress text in place without rebuilding
			// the list on every tick.
			hodlers = myAdapter.getHolders();

			mylist.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					ContentInfo cInfo = contentLists.get(position);
					if (cInfo.getIsDirectory()) {
						EReaderLog.log(TAG, EReaderLog.LOG_TRACE, "click directory,old Path:" + m_sCurrPath);
						// Descends one level, e.g. path "a" and directory "b" give "a%b", then
						// reloads the list for that path.
						m_sCurrPath = getSubDirectoryName(m_sCurrPath, cInfo.getProductPath());
						EReaderLog.log(TAG, EReaderLog.LOG_TRACE, "CurrPath:" + m_sCurrPath);
						initView();
					} else {
						System.out.println(position);
						// Only finished downloads open on a tap; items in other states are handled
						// through the long-press menu.
						if (cInfo.getStatus() == ContentInfo.DOWN_DONE) {
							String file = decryptFile(cInfo);
							if (file != null) {
								openFile(file, cInfo.getOriginFileType());
							}
						}
					}
				}
			});
			mylist.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {

				@Override
				public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
					// ListView supplies AdapterContextMenuInfo, whose position is the long-pressed
					// row's index in contentLists.
					AdapterView.AdapterContextMenuInfo mInfo = (AdapterView.AdapterContextMenuInfo) menuInfo;
					int i = mInfo.position;
					System.out.println(i);
					ContentInfo cInfo = contentLists.get(i);
					// The directory test comes first, so a directory row's status is never
					// consulted; a status with no branch, such as DOWN_FAIL, adds no items.
					if (cInfo.getIsDirectory()) {
						menu.setHeaderTitle(DBHelper.getDirectoryName(m_sCurrPath, cInfo.getProductPath()));
						menu.add(0, PLAY4, 1, "打开");
						menu.add(0, DELETE4, 2, "删除");
					} else if (cInfo.getStatus() == ContentInfo.DOWN_DONE) {
						menu.setHeaderTitle("下载完成");
						menu.add(0, PLAY3, 1, "打开");
						menu.add(0, DELETE3, 2, "删除");
					} else if (cInfo.getStatus() == ContentInfo.DOWN_PAUSE) {
						menu.setHeaderTitle("暂停");
						System.out.println("the click status is 2;");
						menu.add(1, CONTINUE2, 1, "继续下载");
						menu.add(1, DELETE2, 2, "删除");
						System.out.println(i);
					} else if (cInfo.getStatus() == ContentInfo.DOWN_ING) {
						System.out.println("the click status is 1;");
						menu.setHeaderTitle("正在下载");
						menu.add(2, PAUSE1, 1, "暂停");
						menu.add(2, DELETE1, 2, "删除");
						System.out.println(i);
					} else if (cInfo.getStatus() == ContentInfo.DOWN_WAIT) {
						menu.setHeaderTitle("等待中");
						System.out.println("the click status is 0;");
						menu.add(3, PAUSE0, 1, "暂停");
						menu.add(3, DELETE0, 2, "删除");
						System.out.println(i);
					}
				}
			});
		}
	}

	/**
	 * Runs on the Timer's own thread, so it only posts message 1 and leaves all view work to
	 * myHandler.
	 */
	private class MyTask extends TimerTask {
		public void run() {
			Message myMessage = new Message();
			myMessage.what = 1;
			myHandler.sendMessage(myMessage);
		}
	}

	/**
	 * For each holder whose shown status is DOWN_ING, re-reads the record by GUID; a change to
	 * fail, done or pause rebuilds the whole list, otherwise only the progress text is updated.
	 */
	private void updateUI() {
		if (hodlers != null) {
			for (ViewHolder oneHolder : hodlers) {
				ContentInfo ccInfo = oneHolder.getCInfo();
				if (ccInfo.getIsDirectory()) {
					oneHolder.text4.setText("");
				}
				if (ccInfo.getStatus() == ContentInfo.DOWN_ING) {
					mDB = DBHelper.getInstance(this);
					ArrayList<ContentInfo> cInfos = mDB.getContentRecordByGuid(ccInfo.getProductGuid());
					if (!cInfos.isEmpty()) {
						ContentInfo cInfo = cInfos.get(0);
						// Any of these three states needs different row content and menu, so a
						// full initView is used instead of patching text.
						if (cInfo.getStatus() == ContentInfo.DOWN_FAIL) {
							initView();
						} else if (cInfo.getStatus() == ContentInfo.DOWN_DONE) {
							initView();
						} else if (cInfo.getStatus() == ContentInfo.DOWN_PAUSE) {
							initView();
						} else {
							if (ccInfo.getIsDirectory()) {
								oneHolder.text4.setText("");
							} else {
								// The progress value is turned into a string before it is set as
								// the row's text.
								oneHolder.text4.setText(cInfo.getProgress() + "");
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Each branch takes the row from the menu info position and acts on that ContentInfo; the
	 * method returns false even after handling an item.
	 */
	public boolean onContextItemSelected(MenuItem item) {
		super.onContextItemSelected(item);

		if (item.getItemId() == PLAY4) {
			AdapterView.AdapterContextMenuInfo mInfo = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
			int i = mInfo.position;
			ContentInfo cInfo = contentLists.get(i);
			EReaderLog.log(TAG, EReaderLog.LOG_TRACE, "click directory,old Path:" + m_sCurrPath);
			m_sCurrPath = getSubDirectoryName(m_sCurrPath, cInfo.getProductPath());
			EReaderLog.log(TAG, EReaderLog.LOG_TRACE, "CurrPath:" + m_sCurrPath);
			initView();
		} else if (item.getItemId() == DELETE4) {
			AdapterView.AdapterContextMenuInfo mInfo = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
			int i = mInfo.position;
			final ContentInfo cInfo = contentLists.get(i);
			new AlertDialog.Builder(this).setTitle("注意").setMessage("确定要删除 " + DBHelper.getDirectoryName(m_sCurrPath, cInfo.getProductPath()) + " 中下载完成的内容?")
					.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							m_sCurrPath = getSubDirectoryName(m_sCurrPath, cInfo.getProductPath());
							System.out.println("the to be delete content 's productpath " + m_sCurrPath);
							contentLists = mDB.getContentRecordByCat(CATEGORY_ID, m_sCurrPath);
							for (ContentInfo ccInfo : contentLists) {
								if (ccInfo.getStatus() == ContentInfo.DOWN_DONE) {
									FileDirectory.deleteContent(homeDir, CATEGORY_ID, ccInfo);
								}
							}
							mDB.deleteContentRecord(CATEGORY_ID, cInfo.getProductPath());
							contentLists = mDB.getContentRecordByCat(CATEGORY_ID, m_sCurrPath);
							// If nothing remains under the new path it resets to the top level
							// (null), not to the parent; otherwise the view stays inside the
							// directory.
							if (contentLists == null || contentLists.isEmpty()) {
								m_sCurrPath = null;
							}
							initView();
						}
					}).setNegativeButton(R.string.cancle, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					}).show();

		} else if (item.getItemId() == PLAY3) {
			AdapterView.AdapterContextMenuInfo mInfo = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
			int i = mInfo.position;
			final ContentInfo cInfo = contentLists.get(i);
			System.out.println(i);
			if (cInfo.getStatus() == ContentInfo.DOWN_DONE) {
				String file = decryptFile(cInfo);
				if (file != null) {
					openFile(file, cInfo.getOriginFileType());
				}
			}
		} else if (item.getItemId() == DELETE3) {
			System.out.println("DELETE");
			AdapterView.AdapterContextMenuInfo mInfo = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
			int i = mInfo.position;

			final ContentInfo cInfo = contentLists.get(i);
			new AlertDialog.Builder(this).setTitle("注意").setMessage("确定要删除" + cInfo.getContentName() + "?")
					.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							FileDirectory.deleteContent(homeDir, CATEGORY_ID, cInfo);
							mDB.deleteContentRecord(cInfo.getProductGuid());
							initView();
						}
					}).setNegativeButton(R.string.cancle, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					}).show();
		} else if (item.getItemId() == CONTINUE2) {
			AdapterView.AdapterContextMenuInfo mInfo = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
			int i = mInfo.position;
			final ContentInfo cInfo = contentLists.get(i);

			// The status is set in memory and in the database first; then DownloadService is
			// started with tag "2" and the record so it resumes, and the timer tracks progress
			// afterwards.
			cInfo.setStatus(ContentInfo.DOWN_ING);

			mDB.updateContentRecord(cInfo.getProductGuid(), "Status", cInfo.getStatus());
			Intent intent = new Intent();
			intent.putExtra("tag", "2");
			intent.putExtra("cInfo", cInfo);
			intent.setClass(this, DownloadService.class);
			startService(intent);
			initView();
		} else if (item.getItemId() == DELETE2) {
			AdapterView.AdapterContextMenuInfo mInfo = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
			int i = mInfo.position;

			final ContentInfo cInfo = contentLists.get(i);
			new AlertDialog.Builder(this).setTitle(R.string.notice).setMessage("确定要删除" + cInfo.getContentName() + "?")
					.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							mDB.deleteContentRecord(cInfo.getProductGuid());
							UDSThread uds = new UDSThread(cInfo);
							uds.start();
							initView();
						}
					}).setNegativeButton(R.string.cancle, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					}).show();
		} else if (item.getItemId() == PAUSE1) {
			AdapterView.AdapterContextMenuInfo mInfo = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
			int i = mInfo.position;

			final ContentInfo cInfo = contentLists.get(i);
			// Pausing a running item updates the database and sends tag "1" to DownloadService,
			// the same tag the running-item delete sends first.
			cInfo.setStatus(ContentInfo.DOWN_PAUSE);
			mDB.updateContentRecord(cInfo.getProductGuid(), "Status", cInfo.getStatus());
			Intent intent = new Intent();
			intent.putExtra("tag", "1");
			intent.putExtra("cInfo", cInfo);
			intent.setClass(this, DownloadService.class);
			startService(intent);
			initView();
		} else if (item.getItemId() == DELETE1) {
			AdapterView.AdapterContextMenuInfo mInfo = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
			int i = mInfo.position;

			final ContentInfo cInfo = contentLists.get(i);
			new AlertDialog.Builder(this).setTitle(R.string.notice).setMessage("确定要删除" + cInfo.getContentName() + "?")
					.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							// 先让service取消该下载内容
							Intent intent = new Intent();
							intent.putExtra("tag", "1");
							intent.putExtra("cInfo", cInfo);
							intent.setClass(ContentListActivity.this, DownloadService.class);
							startService(intent);

							mDB.deleteContentRecord(cInfo.getProductGuid());

							UDSThread uds = new UDSThread(cInfo);
							uds.start();
							initView();
						}
					}).setNegativeButton(R.string.cancle, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					}).show();
		} else if (item.getItemId() == PAUSE0) {
			AdapterView.AdapterContextMenuInfo mInfo = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
			int i = mInfo.position;
			final ContentInfo cInfo = contentLists.get(i);

			// A waiting item is paused only in the database; no service intent is sent.
			cInfo.setStatus(ContentInfo.DOWN_PAUSE);
			mDB.updateContentRecord(cInfo.getProductGuid(), "Status", cInfo.getStatus());

			initView();
		} else if (item.getItemId() == DELETE0) {
			AdapterView.AdapterContextMenuInfo mInfo = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
			int i = mInfo.position;
			final ContentInfo cInfo = contentLists.get(i);
			new AlertDialog.Builder(this).setTitle(R.string.notice).setMessage("确定要删除" + cInfo.getContentName() + "?")
					.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {

							mDB.deleteContentRecord(cInfo.getProductGuid());

							UDSThread uds = new UDSThread(cInfo);
							uds.start();
							initView();
						}
					}).setNegativeButton(R.string.cancle, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					}).show();
		}

		return false;
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Reloading here shows status changes made while the screen was hidden.
		initView();
		System.out.println(TAG + " -----> on Resume");
		// A cancelled Timer cannot be rescheduled, so each resume creates a new one; the first
		// tick is immediate and then every 3000 ms.
		timer = new Timer();
		timer.scheduleAtFixedRate(new MyTask(), 0, 3000);
	}

	@Override
	protected void onStop() {
		super.onStop();
		System.out.println(TAG + "---" + CATEGORY_ID + " -----> on Stop");
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Stops the ticks while the screen is not in front; onResume always runs before onPause,
		// so timer is set here.
		timer.cancel();
		System.out.println(TAG + "---" + CATEGORY_ID + " -----> on Pause");
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		System.out.println(TAG + "---" + CATEGORY_ID + " -----> on Destroy");
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		System.out.println(TAG + "---" + CATEGORY_ID + " -----> on Restart");
	}

	@Override
	protected void onStart() {
		super.onStart();
		System.out.println(TAG + "---" + CATEGORY_ID + " -----> on Start");
	}

	/**
	 * Reports a removed download item to the content server with DownloadStatus=2, off the UI
	 * thread because it uses the network. The terminal IDs are read when the thread object is
	 * created.
	 */
	class UDSThread extends Thread {
		private String specId = ConfigInfo.getTerminalSpecID();
		private String terminalId = ConfigInfo.getTerminalID();
		private ContentInfo cInfo;

		public UDSThread(ContentInfo cInfo) {
			this.cInfo = cInfo;
		}

		public void run() {
			super.run();
			String reponseUrl = "http://www.content-portal.example:7001/web/boss/downloadTaskSts.do?" + "TerminalSpecID=" + specId + "&TerminalID=" + terminalId + "&DownloadItemID="
					+ cInfo.getDownloadItemId() + "&DownloadStatus=2";
			System.out.println("the responseUrl is " + reponseUrl);
			HttpURLConnection conRespon = null;
			try {
				URL rurl = new URL(reponseUrl);
				conRespon = (HttpURLConnection) (rurl.openConnection());
				// Reading the response code sends the GET; the body is never read, and any failure
				// is only printed.
				int responnum = conRespon.getResponseCode();
				System.out.println("the responseCode of the updateDownloadTask is  " + responnum);
			} catch (Exception e) {
				e.printStackTrace();
				System.out.println("the responseCode of the updateDownloadTask --- Exception  ");
			} finally {
				if (conRespon != null) {
					conRespon.disconnect();
				}
			}

		}
	}

	/**
	 * 解密指定的文件，返回可打开的文件路径，失败时返回null
	 * 
	 * @param cInfo
	 */
	private String decryptFile(ContentInfo cInfo) {
		// Output path is the CO directory plus GUID plus original extension; for GUID "g" and type
		// ".pdf" it is "<CO dir>g.pdf". CO and RO names come from the last part of their URLs.
		String filePath = FileDirectory.getCOPath(homeDir, CATEGORY_ID) + cInfo.getProductGuid() + cInfo.getOriginFileType();
		String sCOFile = FileDirectory.getCOPath(homeDir, CATEGORY_ID) + FileDirectory.getFileNameByURL(cInfo.getCoUrl());
		String sROFile = FileDirectory.getRoPath(homeDir, userId) + FileDirectory.getFileNameByURL(cInfo.getRoUrl());
		File roFile = new File(sROFile);
		int rv = 0;
		// A missing RO file stops here with an error dialog for every item, even one whose CO file
		// is not ".dcf".
		if (!roFile.exists()) {
			System.out.println("ROFILE dosenot exist.");
			System.out.println("DRM:DRM_VerifyPIN error:" + rv);
			new AlertDialog.Builder(this).setTitle("错误").setMessage("文件损坏或不完整，请长按屏幕删除后重新下载...").setPositiveButton("返回", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					ContentListActivity.this.setResult(RESULT_OK);
				}
			}).show();
			return null;
		}

		// Only ".dcf" files are decrypted; any other CO file is returned and opened in place.
		if (sCOFile.endsWith(".dcf")) {
			System.out.println("DRM " + sCOFile + sROFile);
			try {
				// PIN check must return 0 before decryption is tried; a nonzero code is shown to
				// the user and null returned.
				rv = m_pDRMAgent.DRM_VerifyPIN("123456".getBytes());
				if (rv != 0) {
					System.out.println("DRM:DRM_VerifyPIN error:" + rv);
					new AlertDialog.Builder(this).setTitle("错误").setMessage("系统错误码" + rv + ", 请联系客服解决...").setPositiveButton("返回", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							ContentListActivity.this.setResult(RESULT_OK);
						}
					}).show();
					return null;
				}
				// Writes the plain file to filePath; 0 means success and that path is returned for
				// openFile.
				rv = m_pDRMAgent.DRM_DecryptWholeFile(sCOFile, sROFile, filePath);
				if (rv != 0) {
					System.out.println("DRM:DecryptWholeFile error:" + rv);
					new AlertDialog.Builder(this).setTitle("错误").setMessage("系统错误码" + rv + ", 请联系客服解决...").setPositiveButton("返回", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							ContentListActivity.this.setResult(RESULT_OK);
						}
					}).show();
					return null;
				}
				return filePath;
			} catch (Exception e) {
				e.printStackTrace();
			}
			return null;
		}
		return sCOFile;
	}

	/**
	 * 根据指定的文件类型打开该文件
	 * 
	 * @param file
	 * @param fileType
	 */
	private void openFile(String file, String fileType) {
		System.out.println(TAG + "PATH:" + file);

		// regionMatches with ignoreCase compares only the first 4 characters, so ".PDF" matches
		// just as ".pdf" does. Each supported type launches ACTION_VIEW with the file URI and MIME
		// type, and a missing viewer app shows a dialog.
		if (fileType.regionMatches(true, 0, ".pdf", 0, 4)) {
			String type = "application/pdf";
			File f = new File(file);
			Intent intent1 = new Intent();
			intent1.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent1.setAction(Intent.ACTION_VIEW);
			intent1.setDataAndType(Uri.fromFile(f), type);
			try {
				startActivity(intent1);
			} catch (ActivityNotFoundException e) {
				new AlertDialog.Builder(this).setTitle("提醒").setMessage("您尚未安装pdf阅读器，无法开启该文档，请您安装后再试").setPositiveButton("确定", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						ContentListActivity.this.setResult(RESULT_OK);
					}
				}).show();
			}
		} else if (fileType.regionMatches(true, 0, ".epub", 0, 5)) {
			String type = "application/epub+zip";
			File f = new File(file);
			Intent intent1 = new Intent();
			intent1.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent1.setAction(Intent.ACTION_VIEW);
			intent1.setDataAndType(Uri.fromFile(f), type);
			try {
				startActivity(intent1);
			} catch (ActivityNotFoundException e) {
				new AlertDialog.Builder(this).setTitle("提醒").setMessage("您尚未安装epub阅读器，无法开启该文档，请点击“系统设置”的“版本检查及更新”更新阅读器或手动下载安装。")
						.setPositiveButton("确定", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {
								dialog.dismiss();
							}
						}).show();
			}
		} else if (fileType.regionMatches(true, 0, ".mp4", 0, 4) || fileType.regionMatches(true, 0, ".3gp", 0, 4)) {
			// mp4 and 3gp share one path; type is the MIME type and filetype is the label used in
			// the missing-player message.
			String type;
			String filetype;
			if (fileType.regionMatches(true, 0, ".mp4", 0, 4)) {
				type = "video/mp4";
				filetype = "mp4";
			} else {
				type = "video/3gpp";
				filetype = "3gp";
			}
			File f = new File(file);
			Intent intent1 = new Intent();
			intent1.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent1.setAction(Intent.ACTION_VIEW);
			intent1.setDataAndType(Uri.fromFile(f), type);
			try {
				startActivity(intent1);
			} catch (ActivityNotFoundException e) {
				new AlertDialog.Builder(this).setTitle("提醒").setMessage("您尚未安装" + filetype + "播放器，无法播放该视频，请您安装后再试")
						.setPositiveButton("确定", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {
								dialog.dismiss();
							}
						}).show();
			}
		} else {
			// The shown extension runs from the path's last "." to its end, e.g. "/d/g.txt" gives
			// ".txt".
			Toast.makeText(this, "文件格式暂不支持" + "（格式为" + file.substring(file.lastIndexOf("."), file.length()) + "）", Toast.LENGTH_LONG).show();
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		EReaderLog.log(TAG, EReaderLog.LOG_TRACE, "in onKeyDown, keyCode:" + keyCode);
		boolean bHandled = false;
		// Back climbs one directory level while inside a path and consumes the key. At the top
		// level (null path) the key goes on to Activity's own handling, which closes the screen.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (m_sCurrPath != null) {
				EReaderLog.log(TAG, EReaderLog.LOG_TRACE, "onKeyDown, m_sCurrPath:" + m_sCurrPath);
				m_sCurrPath = getParentDirectoryName(m_sCurrPath);
				EReaderLog.log(TAG, EReaderLog.LOG_TRACE, "getParentDirectoryName return:" + m_sCurrPath);
				initView();
				bHandled = true;
			}
		}
		return bHandled || super.onKeyDown(keyCode, event);
	}

	// 路径各级以"%"分隔，返回sPath下一级目录的完整路径
	private String getSubDirectoryName(final String sPath, final String sProductPath) {
		// The level name comes from DBHelper.getDirectoryName; e.g. null and "b" give "b", while
		// "a" and "b" give "a%b".
		String sName = DBHelper.getDirectoryName(sPath, sProductPath);
		return sPath == null ? sName : sPath + "%" + sName;
	}

	// 路径各级以"%"分隔，返回上一级路径，没有上一级时返回null
	private String getParentDirectoryName(final String sPath) {
		if (sPath == null) {
			return null;
		}
		String s = null;
		// Cuts at the last "%": "a%b%c" gives "a%b", while "a" has no separator and gives null,
		// the top level.
		int iEnd = sPath.lastIndexOf("%");
		if (iEnd != -1) {
			s = sPath.substring(0, iEnd);
		}
		return s;
	}
}
