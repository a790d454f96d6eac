/*
 * Runs content downloads one at a time and keeps each item's status, size, breakpoint and progress
 * in the database through DBHelper. Work starts from onStart tags, the binder's updateDownloadList
 * or a connectivity broadcast, and each path ends in startDownloadTask. That method picks the
 * first DOWN_ING record, else DOWN_WAIT, else DOWN_FAIL, and starts a DownloadThread for it. The
 * thread resumes at the stored breakpoint, saves progress every 50K and, when it ends, posts to
 * mHandler, which starts the next waiting or failed item. The shared threads list lets pauseTask,
 * onDestroy and startDownloadTask find the running thread, and mDB and homeDir must be set by an
 * entry path before any thread runs.
 */
package com.quatetix.service;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;

import com.quatetix.ConfigInfo;
import com.quatetix.ContentInfo;
import com.quatetix.Db.DBHelper;
import com.quatetix.FileUtils.FileDirectory;
import com.quatetix.FileUtils.HttpDownloader;
import com.quatetix.XMLParse.ParseDownloadList;
import com.quatetix.XMLParse.log;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * 提供下载服务
 */
public class DownloadService extends Service {

	private static final String TAG = "[DownloadService::]";
	private String terminalId;
	private String specId;
	private String homeDir;
	private String userId;
	/**
	 * Stays 0 until startDownloadTask first runs. That method sets it to 1 while it works and adds
	 * one when it returns, so it is 2 or more after any finished call. ConnectionChangeReceiver
	 * restarts downloads only when the value is above 1.
	 */
	private int isStart = 0;

	// 数据库辅助类
	private DBHelper mDB;
	// 内容列表
	private ArrayList<ContentInfo> cInfos = new ArrayList<ContentInfo>();
	/**
	 * These three lists are snapshots of the DOWN_ING, DOWN_WAIT and DOWN_FAIL records. They are
	 * reloaded from the database every time a task is scheduled, so they are never edited in
	 * place.
	 */
	private ArrayList<ContentInfo> wait_cInfos = new ArrayList<ContentInfo>();
	private ArrayList<ContentInfo> fail_cInfos = new ArrayList<ContentInfo>();

	// 网络状态监听
	private ConnectionChangeReceiver connReceiver;

	private UpdateDownlist downloadService;
	/**
	 * Download threads add to this list while the main thread and the receiver read or clear it,
	 * hence the copy-on-write list. A thread adds itself only after its input stream opens, so a
	 * thread that is still connecting is not in the list.
	 */
	private List<DownloadThread> threads = new CopyOnWriteArrayList<DownloadThread>();// 线程池

	// 下载线程结束后调度下一个下载任务
	private Handler mHandler = new Handler() {
		// Runs after a DownloadThread ends; msg.what is only logged. It reloads the status lists
		// and starts at most one thread. With nothing waiting, it retries the first failed item.
		// Otherwise it starts the first waiting item, unless a record is still DOWN_ING.
		public void handleMessage(android.os.Message msg) {
			super.handleMessage(msg);
			log.log(TAG, "handleMessage, msg.what : " + msg.what);
			wait_cInfos = mDB.getContentRecordByStatus(ContentInfo.DOWN_WAIT);
			cInfos = mDB.getContentRecordByStatus(ContentInfo.DOWN_ING);
			fail_cInfos = mDB.getContentRecordByStatus(ContentInfo.DOWN_FAIL);

			if (wait_cInfos.isEmpty()) {
				if(fail_cInfos.isEmpty()){
					System.out.println("all the download task  :--->success!");
				}else{
					// The record is written as DOWN_ING before the thread starts, so a scheduling
					// pass that runs before the thread connects sees it as busy.
					ContentInfo cInfo=fail_cInfos.get(0);
					cInfo.setStatus(ContentInfo.DOWN_ING);
					mDB.updateContentRecord(cInfo.getProductGuid(),
							"Status", cInfo.getStatus());
					DownloadThread downloadThread = new DownloadThread(cInfo);// 从数据库中load出来的下载任务
					// 以下载对象的id为线程命名，方便查找
					downloadThread.setName(cInfo.getProductGuid());
					downloadThread.start();
				}
			} else {
				if(cInfos.size()>=1){
					System.out.println("there has task downloading,please wait");
				}else{
					ContentInfo cInfo=wait_cInfos.get(0);
					cInfo.setStatus(ContentInfo.DOWN_ING);
					mDB.updateContentRecord(cInfo.getProductGuid(), "Status", cInfo.getStatus());
					DownloadThread downloadThread = new DownloadThread(cInfo);//从数据库中load出来的下载任务
					// 以下载对象的id为线程命名，方便查找
					downloadThread.setName(cInfo.getProductGuid());
					downloadThread.start();
				}
			}
		};
	};

	/**
	 * 单个内容的下载线程
	 */
	class DownloadThread extends Thread {
		private ContentInfo cInfo = null;// 自定义下载任务类对象
		public Handler mChildHandler;// 子线程Handler的引用，非服务的Handler
		public Handler mMainHandler;// 子线程中引用服务的Handler
		/**
		 * Comes from the record, or from the response's Content-Length when the record still holds
		 * 0.
		 */
		long contentSize; // 下载文件大小
		/**
		 * Counts only the bytes read in this run, starting from breakpoint.
		 */
		long downlength;// 下载的总大小,用于判断下载的大小是不是达到分块下载的大小,
		long lasttime;// 用于计算下载速度
		/**
		 * Counts the bytes since the last saved checkpoint; it is reset to 0 each time a
		 * checkpoint is written.
		 */
		long readlength;// 读取数据块的大小,一开始必须为0;
		/**
		 * The file offset where this run starts writing, read from the record's saved breakpoint.
		 */
		long breakpoint;// 断点下载的计算点
		int progress;
		/**
		 * Volatile because pauseTask sets it from another thread while the read loop polls it
		 * after every chunk.
		 */
		volatile boolean isStop = false;

		/**
		 * 包含一个ContentInfo的构造方法
		 * 
		 * @param cInfo
		 */
		public DownloadThread(ContentInfo cInfo) {
			this.cInfo = cInfo;
		}

		/**
		 * 终止线程的方法
		 */
		public void killThread() {
			try {
				// The read loop never checks the interrupt flag itself, so the interrupt takes
				// effect at Thread.sleep. The InterruptedException that sleep throws is caught at
				// the end of run.
				interrupt();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		/**
		 * 暂停下载
		 */
		public void setIsStop(boolean isStop) {
			// Once the current chunk finishes, the loop stops and the thread records DOWN_PAUSE
			// itself.
			this.isStop = isStop;
		}

		/**
		 * 真正的下载线程，这个方法内并没有创建子线程的Looper
		 */
		@Override
		public void run() {
			// The steps run in this order: check the path, create the file, connect and size the
			// request, open the stream, mark DOWN_ING and join threads, copy 1K chunks with
			// checkpoints, then finish or pause. The interrupt flag set at the end of run is what
			// sends the next-task message.
			System.out.println(TAG
					+ "the downloading url is "+cInfo.getCoUrl());
			System.out.println("the content" + cInfo.getProductGuid()
					+ " is downloading ;");
			breakpoint = cInfo.getBreakPoint();
			System.out.println("the breakpoint is :---->" + breakpoint);
			String strUrl = cInfo.getCoUrl();

			// 根据Url得到需要保存的路径信息
			String fileUrl = FileDirectory.getCOPath(homeDir,
					cInfo.getCategoryId())
					+ FileDirectory.getFileNameByURL(cInfo.getCoUrl());
			// A name that resolves outside the category directory, such as one holding "../",
			// marks the task DOWN_FAIL. The return comes before the final block, so no next-task
			// message is sent.
			if (!isInsideDir(FileDirectory.getCOPath(homeDir, cInfo.getCategoryId()),
					FileDirectory.getFileNameByURL(cInfo.getCoUrl()))) {
				System.out.println("the download task is failure.");
				cInfo.setStatus(ContentInfo.DOWN_FAIL);
				mDB.updateContentRecord(cInfo.getProductGuid(),
						"Status", cInfo.getStatus());
				return;
			}
			// 调用方法创建新文件
			FileDirectory.creatFileByFilename(
					FileDirectory.getFileNameByURL(cInfo.getCoUrl()),
					FileDirectory.getCOPath(homeDir, cInfo.getCategoryId()));
			System.out.println("downloadPath:------->" + fileUrl);

			try {

				// Both the connect and read timeouts are 6 seconds. A stalled read then surfaces
				// as an IOException inside the copy loop.
				HttpURLConnection urlcon = (HttpURLConnection) new URL(strUrl)
						.openConnection();
				// 设置超时时间
				urlcon.setConnectTimeout(6 * 1000);
				// 设置获取的输入流的超时时间
				urlcon.setReadTimeout(6 * 1000);
				contentSize = cInfo.getContentSize();
				System.out.println("the contenSize is:-->" + contentSize);
				// A size of 0 means this is the first run. The size is then taken from the
				// response and stored, and no Range header is sent.
				if (contentSize == 0) {
					contentSize = urlcon.getContentLength();
					System.out.println("contentsize:" + contentSize);
					cInfo.setContentSize(contentSize);
					mDB.updateContentRecord(cInfo.getProductGuid(),
							"ContentSize", cInfo.getContentSize());
				} else {
					// This must be set before getInputStream, which sends the request. For
					// breakpoint 102400 and size 500000 the header is "bytes=102400-500000".
					urlcon.setRequestProperty("Range", "bytes=" + breakpoint
							+ "-" + contentSize);
				}
				// 获取输入流
				InputStream input = urlcon.getInputStream();
				// The status is set only after the stream opens, and the thread joins threads at
				// the same point.
				cInfo.setStatus(ContentInfo.DOWN_ING);
				mDB.updateContentRecord(cInfo.getProductGuid(),
						"Status", cInfo.getStatus());
				// 将下载任务加入线程池，以便维护
				DownloadService.this.threads
						.add((DownloadThread) Thread.currentThread());
				System.out.println("the thread's name is "
						+ Thread.currentThread().getName());
				byte[] buffer = new byte[1024];// 每次读取1K
				int offset = 0;
				// 将输入流读取到buffer中
				RandomAccessFile out = new RandomAccessFile(new File(fileUrl),
						"rwd");
				// Mode "rwd" writes each change to the file content through to storage
				// synchronously. The seek continues the file at the saved offset.
				out.seek(breakpoint);

				try {
					while ((offset = input.read(buffer, 0, 1024)) != -1
							&& isStop == false) {
						// 将缓存中的数据写入文件
						out.write(buffer, 0, offset);

						downlength += offset;
						readlength += offset;
						// Full 50K checkpoints run until the remaining length, rounded down to a
						// multiple of 51200, has been read. Example: size 133120 with breakpoint 0
						// gives a limit of 102400, so checkpoints fall at about 50K and 100K. The
						// tail branch then saves once readlength equals 133120 % 51200 = 30720.
						if (downlength <= (contentSize - breakpoint)
								- (contentSize - breakpoint) % (1024 * 50)) {
							// 读取了50K数据，记录断点和进度
							if (readlength / 1024 == 50) {
								// Example: breakpoint 0, downlength 51200 and size 133120 give
								// 5120000 / 133120 = 38 percent.
								progress = (int) (((breakpoint + downlength) * 100) / contentSize);
								cInfo.setBreakPoint(breakpoint + downlength);
								log.log(TAG,
										cInfo.getProductGuid() + "  "
												+ progress
												+ threads.size());
								cInfo.setProgress(progress);
								mDB.updateContentRecord(cInfo.getProductGuid(),
										"BreakPoint",
										cInfo.getBreakPoint());
								mDB.updateContentRecord(cInfo.getProductGuid(),
										"Progress",
										cInfo.getProgress());
								readlength = 0;// 标记为读取到下一个50K了,必须归0
							}
						} else {// 这里是缓存的BUF没有填满但达到了文件的长度的情况
							if (readlength == contentSize % (1024 * 50)) {
								long endTime = System.currentTimeMillis(); // 获取结束时间
								int speed = (int) (downlength
										/ (endTime - lasttime) * 1000 / 1024);
								progress = (int) (((breakpoint + downlength) * 100) / contentSize);

								cInfo.setBreakPoint(breakpoint + downlength);
								cInfo.setProgress(progress);
								mDB.updateContentRecord(cInfo.getProductGuid(),
										"BreakPoint",
										cInfo.getBreakPoint());
								mDB.updateContentRecord(cInfo.getProductGuid(),
										"Progress",
										cInfo.getProgress());

								log.log(TAG,
										cInfo.getProductGuid() + "  "
												+ progress
												+ "the threads' size "
												+ threads.size());
								readlength = 0;
							}
						}
						// A 5 ms pause per 1K chunk keeps throughput below about 200 KB/s.
						Thread.sleep(5);
					}
				} catch (IOException e) {
					// A read timeout, a reset connection or any other I/O error fails the task;
					// rethrown, it ends below, where the service schedules the next task.
					e.printStackTrace();
					System.out.println("IOException-------");
					System.out.println("the download task is failure.");
					cInfo.setStatus(ContentInfo.DOWN_FAIL);
					mDB.updateContentRecord(cInfo.getProductGuid(),
							"Status", cInfo.getStatus());
					// Removing the thread from the list lets startDownloadTask start a fresh
					// thread instead of waiting on this one.
					threads.remove(Thread.currentThread());
					Thread.currentThread().interrupt();
					input.close();
					out.close();
					throw e;
				}
				// The loop ended at end of stream here, because isStop is still false.
				if (isStop == false) {
					System.out.println("download:" + cInfo.getContentName()
							+ "success");
					cInfo.setStatus(ContentInfo.DOWN_DONE);
					cInfo.setProgress(100);
					mDB.updateContentRecord(cInfo.getProductGuid(),
							"Progress", cInfo.getProgress());
					mDB.updateContentRecord(cInfo.getProductGuid(),
							"Status", cInfo.getStatus());
					// The download time is stored in epoch milliseconds.
					mDB.updateContentRecord(cInfo.getProductGuid(),
							"DownloadTime",
							System.currentTimeMillis());
					// This local specId shadows the field. The completion report sends
					// DownloadStatus=1 and only logs the response code.
					String specId = ConfigInfo.getTerminalSpecID();
					terminalId = ConfigInfo.getTerminalID();
					String downloadItemId = cInfo.getDownloadItemId();
					String reponseUrl = "http://content-portal.example:7001/web/boss/downloadTaskSts.do?TerminalSpecID="
							+ specId
							+ "&TerminalID="
							+ terminalId
							+ "&DownloadItemID="
							+ downloadItemId + "&DownloadStatus=1";
					System.out.println("the responseUrl is " + reponseUrl);
					HttpURLConnection conRespon = (HttpURLConnection) new URL(
							reponseUrl).openConnection();
					int responnum = conRespon.getResponseCode();
					System.out
							.println("the responseCode of the updateDownloadTask is  "
									+ responnum);
					conRespon.disconnect();
				} else {
					// The breakpoint stays at the last checkpoint. On resume the thread seeks
					// there and writes again the up to 50K read after it.
					cInfo.setStatus(ContentInfo.DOWN_PAUSE);
					cInfo.setSpeed(0);
					mDB.updateContentRecord(cInfo.getProductGuid(),
							"Speed", cInfo.getSpeed());
					mDB.updateContentRecord(cInfo.getProductGuid(),
							"Status", cInfo.getStatus());
				}
				input.close();
				out.close();
				// The flag is set after both completion and pause, so the final block always
				// schedules next. A paused record is in no status list, so the handler moves on.
				Thread.currentThread().interrupt();
			} catch (Exception e) {
				// An exception before the loop, such as a failed connection, lands here without
				// the interrupt flag. No message is then sent and the record keeps its earlier
				// status.
				e.printStackTrace();
			}
			// 完成下载后，从服务的线程池中清除这个线程的引用，并通知服务调度下一个任务
			if (Thread.currentThread().isInterrupted()) {
				threads.remove(Thread.currentThread());
				System.out.println(threads.size());
				// The value of what is only logged by mHandler.
				Message mChiledMessage = mHandler.obtainMessage();
				mChiledMessage.what = 2;
				mHandler.sendMessage(mChiledMessage);
				log.log("ChildThread", "child thread exit..........send message");
				log.log("ChildThread", "the threads' size is " + threads.size());
			}
		}

	}

	/**
	 * 更新下载列表的线程
	 * 
	 */
	class UpdateDownloadlistThread extends Thread {
		@Override
		public void run() {
			// Runs on its own thread because fetching and parsing the list uses the network. It
			// loads config into the shared fields, then starts downloading only if parsing
			// succeeded.
			super.run();
			// 下载下载列表
			mDB = DBHelper.getInstance(DownloadService.this);
			specId = ConfigInfo.getTerminalSpecID();
			terminalId = ConfigInfo.getTerminalID();
			homeDir = ConfigInfo.getHomeDir();
			userId = ConfigInfo.getUserInfo()[0];
			String DOWNLOADLIST_URL = "http://content-portal.example:7001/web/boss/downloadList.do?TerminalSpecID="
					+ specId + "&TerminalID=" + terminalId;
			System.out.println("the downloadlist url is " + DOWNLOADLIST_URL);
			// 解析下载列表并存入本地数据库

			ParseDownloadList parse = new ParseDownloadList();
			boolean parsed = parse.xmlParse(DOWNLOADLIST_URL, mDB);
			System.out.println("the parse downloadlist result is " + parsed);
			// 解析成功则开始下载
			if (parsed) {
				startDownloadTask();
			}
		}
	}

	/**
	 * 绑定Service中的Binder
	 */
	@Override
	public IBinder onBind(Intent intent) {
		// Every bind returns a new binder, but all of them act on this service's shared fields and
		// thread list.
		return new UpdateServiceIml();
	}

	/**
	 * Binder calls run on the caller's binder thread. Unlike tag "4", this path parses on that
	 * thread and calls startDownloadTask even when parsing fails.
	 */
	public class UpdateServiceIml extends UpdateDownlist.Stub {

		@Override
		public boolean updateDownloadList() throws RemoteException {
			// 刷新下载列表，重新初始化所需信息
			mDB = DBHelper.getInstance(DownloadService.this);
			terminalId = ConfigInfo.getTerminalID();
			specId = ConfigInfo.getTerminalSpecID();
			homeDir = ConfigInfo.getHomeDir();
			userId = ConfigInfo.getUserInfo()[0];
			String DOWNLOADLIST_URL = "http://content-portal.example:7001/web/boss/downloadList.do?TerminalSpecID="
					+ specId + "&TerminalID=" + terminalId;
			System.out.println("the downloadlistUrl is " + DOWNLOADLIST_URL);
			ParseDownloadList parse = new ParseDownloadList();

			boolean parsed = parse.xmlParse(DOWNLOADLIST_URL, mDB);
			// cList is only used for the size log below.
			ArrayList<ContentInfo> cList = mDB.getContentRecord();
			System.out.println("parse downloadlist success?-->" + parsed);
			System.out.println("cList 's size is : " + cList.size());
			System.out.println("the threads 's size is " + threads.size());

			startDownloadTask();

			return parsed;
		}
	}

	@Override
	public boolean onUnbind(Intent intent) {
		return super.onUnbind(intent);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// 注册网络监听
		registerReceiver();
	}

	@Override
	public void onStart(Intent intent, int startId) {
		super.onStart(intent, startId);
		// Tags: "1" pauses, "4" refreshes the list on a new thread, "2" starts the given item
		// directly, "3" schedules, and "5" fetches RO and thumbnail files and then schedules. Any
		// other tag is ignored.
		if (intent != null && intent.getStringExtra("tag") != null) {

			String tag = intent.getStringExtra("tag");
			if (tag.equals("1")) {
				// The cInfo extra must hold a ContentInfo. pauseTask returns false when no listed
				// thread has that name.
				ContentInfo cInfo = (ContentInfo) intent
						.getSerializableExtra("cInfo");
				String id = cInfo.getProductGuid();
				boolean paused = pauseTask(id);// 停止下载
				System.out.println("stop the download Task success?----->" + paused);
			} else if (tag.equals("4")) {
				UpdateDownloadlistThread updateDownloadlist = new UpdateDownloadlistThread();
				updateDownloadlist.start();

			} else if (tag.equals("2")) {
				// homeDir and mDB are set here because the thread reads them. Nothing checks
				// threads, so this item can run next to another download.
				homeDir = ConfigInfo.getHomeDir();
				mDB = DBHelper.getInstance(this);
				ContentInfo cInfo = (ContentInfo) intent
						.getSerializableExtra("cInfo");
				DownloadThread downloadThread = new DownloadThread(cInfo);// 从数据库中load出来的下载任务
				downloadThread.setName(cInfo.getProductGuid());
				downloadThread.start();
			} else if (tag.equals("3")) {
				startDownloadTask();
			} else if (tag.equals("5")) { // 下载RO和缩略图后开始下载任务
				
				// The array needs at least two entries: the RO URL first, then the thumbnail URL.
				String[] urls = intent.getStringArrayExtra("url");
				
				//Ro下载路径
				String RoUrl = urls[0];
				//缩略图下载路径
				String ThumbUrl = urls[1];
				
				String ROfileName = FileDirectory.getFileNameByURL(RoUrl);
				String ROpath = FileDirectory.getRoPath(ConfigInfo.getHomeDir(), ConfigInfo.getUserInfo()[0]);
				// -1 marks a refused file name. Both results are only logged, and scheduling goes
				// ahead either way.
				int downNum = isInsideDir(ROpath, ROfileName)
						? HttpDownloader.downFile(RoUrl, ROpath, ROfileName) : -1;
				log.log(TAG, ROpath + ROfileName);
				log.log(TAG, RoUrl);
				log.log(TAG, "download:ROfileName" + ROfileName + downNum);
				System.out.println(ROpath + ROfileName);
				System.out.println(RoUrl);
				System.out.println("download:ROfileName" + ROfileName + downNum);
				String thumbPath = FileDirectory.getThumbPath(ConfigInfo.getHomeDir());
				String thumbfileName = FileDirectory.getFileNameByURL(ThumbUrl);
				int downNum2 = isInsideDir(thumbPath, thumbfileName)
						? HttpDownloader.downFile(ThumbUrl, thumbPath, thumbfileName) : -1;
				log.log(TAG, thumbPath + thumbfileName);
				log.log(TAG, ThumbUrl);
				log.log(TAG, "download:thumbfileName" + thumbfileName + downNum2);
				startDownloadTask();
			}
		}

	}

	/**
	 * 开始下载
	 */
	public void startDownloadTask() {
		// Called from the main thread, a binder thread or the list thread. Unlike mHandler, it
		// does not write DOWN_ING before starting; the thread writes that after its stream opens.
		isStart = 1;
		System.out.println("start download task  ing...");
		if (threads.isEmpty()) {
			System.out.println("the threads is Empty!");
			mDB = DBHelper.getInstance(this);
			homeDir = ConfigInfo.getHomeDir();
			userId = ConfigInfo.getUserInfo()[0];
			wait_cInfos = mDB.getContentRecordByStatus(ContentInfo.DOWN_WAIT);
			cInfos = mDB.getContentRecordByStatus(ContentInfo.DOWN_ING);
			fail_cInfos = mDB.getContentRecordByStatus(ContentInfo.DOWN_FAIL);
			// A DOWN_ING record left over from an earlier run takes priority and is resumed from
			// its breakpoint.
			if (cInfos.isEmpty()) {
				System.out.println("the status==1 is Empty.");
				if (wait_cInfos.isEmpty()) {
					System.out.println("the status==0 is Empty.");
					if(fail_cInfos.isEmpty()){
						System.out.println("the status=4 is Empty.");
						System.out.println("all the download task  :--->success!");
					}else{
						System.out.println("the status=4 is not Empty.");
						ContentInfo cInfo=fail_cInfos.get(0);
						DownloadThread downloadThread = new DownloadThread(cInfo);// 从数据库中load出来的下载任务
						// 以下载对象的id为线程命名，方便查找
						downloadThread.setName(cInfo.getProductGuid());
						downloadThread.start();
					}
				}else{
					System.out.println("the status==0 is not Empty.");
					ContentInfo cInfo=wait_cInfos.get(0);
					DownloadThread downloadThread = new DownloadThread(cInfo);// 从数据库中load出来的下载任务
					// 以下载对象的id为线程命名，方便查找
					downloadThread.setName(cInfo.getProductGuid());
					downloadThread.start();
				}
				
			} else {
				System.out.println("the status==1 is not Empty.");
				DownloadThread downloadThread = new DownloadThread(cInfos.get(0));// 从数据库中load出来的下载任务
				// 以下载对象的id为线程命名，方便查找
				downloadThread.setName(cInfos.get(0).getProductGuid());
				downloadThread.start();
			}

		} else {// 线程池不为空
			System.out.println("the threads is not Empty.");
			// 由于单个内容下载，所以说启动一个线程就可以了
			// 看下面是不是正在下载
			Thread mThread = threads.get(0);
			// 正在下载的线程不执行相关操作.
			if (mThread.isAlive()) {
				System.out.println("the download thread is active!waiting.! ");
			} else {
				System.out
						.println("the mThread is not alive,though the threads is not empty.");
				// 清除线程池
				threads.clear();
				System.out
						.println("the threads 's size is " + threads.size());
				startDownloadTask();
			}
		}
		isStart += 1;
		System.out.println("start donwload task.  done..." + isStart);
	}

	/**
	 * 停止这个下载任务
	 */
	public boolean pauseTask(String taskId) {
		// The last listed thread with a matching name wins. This only sets the stop flag; the
		// thread writes DOWN_PAUSE itself after its current chunk.
		boolean result = false;
		DownloadThread thread = null;
		Iterator<DownloadThread> itr = threads.iterator();
		// 找到下载线程对象
		while (itr.hasNext()) {
			DownloadThread t = itr.next();
			if (t.getName().equals(taskId)) {
				thread = t;
			}
		}
		// 停用线程
		if (thread != null) {
			System.out.println("name of this thread is------>"
					+ thread.getName());
			thread.setIsStop(true);
			result = true;
		}

		return result;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		System.out.println(TAG + "------>onDestroy");
		if (!threads.isEmpty()) {
			// Only the first thread is removed and interrupted.
			DownloadThread mThread = threads.get(0);
			threads.remove(0);
			if (mThread.isAlive()) {
				mThread.killThread();
			}
		}
		// Pairs with the registration made in onCreate.
		unregisterReceiver();
	}

	/**
	 * 网络连接在开启的时候启动下载
	 */
	public class ConnectionChangeReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// The radio types are checked separately. Losing both only logs, and regaining either
			// one restarts scheduling once startDownloadTask has finished at least once.
			ConnectivityManager cm = (ConnectivityManager) context
					.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo mobNetInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
			NetworkInfo wifiNetInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
			// A device without a mobile radio or without wifi has no info for it.
			if ((mobNetInfo == null || !mobNetInfo.isConnected()) && (wifiNetInfo == null || !wifiNetInfo.isConnected())) {
				System.out.println("can not connect the network.");
				if (threads.isEmpty()) {
					System.out.println("threads is Empty.");
				} else {
					DownloadThread mThread = threads.get(0);
					if (mThread.isAlive()) {
						mThread.isAlive();
					}
				}
			} else {
				System.out.println("connect the network.");
				System.out.println("the isStart is " + isStart);
				if (isStart == 0 || isStart == 1) {
				} else {
					startDownloadTask();
				}
			}
		}
	}

	private void registerReceiver() {
		// 为广播监听设置filter
		IntentFilter filter = new IntentFilter(
				ConnectivityManager.CONNECTIVITY_ACTION);
		connReceiver = new ConnectionChangeReceiver();
		// Registered in onCreate and removed in onDestroy. connReceiver is kept so the same
		// instance can be unregistered.
		registerReceiver(connReceiver, filter);
	}

	private void unregisterReceiver() {
		if (connReceiver != null) {
			unregisterReceiver(connReceiver);
		}
	}

	/**
	 * 判断文件名拼接到目录后是否仍位于该目录之内
	 */
	private static boolean isInsideDir(String dir, String fileName) {
		try {
			// Both paths are made canonical so that "." and ".." parts are resolved before
			// comparing. Example: dir "/h/co/" with name "../x" gives "/h/x", which does not start
			// with "/h/co/", so the result is false.
			String basePath = new File(dir).getCanonicalFile().getPath();
			// The trailing separator stops a sibling directory like "/h/co2" from passing as
			// inside "/h/co".
			if (!basePath.endsWith(File.separator)) {
				basePath += File.separator;
			}
			// fileName is appended to dir as is, so dir is expected to end with a separator. An
			// IOException counts as outside.
			String targetPath = new File(dir + fileName).getCanonicalFile().getPath();
			return targetPath.startsWith(basePath);
		} catch (IOException e) {
			return false;
		}
	}
}
