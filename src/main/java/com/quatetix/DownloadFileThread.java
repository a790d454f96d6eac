/*
 * Downloads one URL into a file on its own thread and reports the outcome to a Handler. run()
 * calls downloadFileString, which opens the stream through HttpDownloader and writes it with
 * FileDirectory.write2SDFromInput. It then sends MESSAGE_DOWNLOAD_FILE_DONE with the file path, or
 * MESSAGE_DOWNLOAD_FILE_FAILED with a null payload. setMessageHandler must be called before
 * start(), because with no handler the result is dropped.
 */
package com.quatetix;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.quatetix.FileUtils.FileDirectory;
import com.quatetix.FileUtils.HttpDownloader;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;

public class DownloadFileThread extends Thread {

	public static final int SW_SUCCESS = 0;
	/**
	 * Every failure maps to this single code; run() only tests for SW_SUCCESS.
	 */
	public static final int SW_DOWNLOAD_FILE_ERROR = 0xF0050001;

	public final static int MESSAGE_DOWNLOAD_FILE_DONE = 150001; // 下载文件完成
	public final static int MESSAGE_DOWNLOAD_FILE_FAILED = 150002; // 下载文件失败

	private static String LOGTAG = "DownloadFileThread";

	private Handler m_pHandler;
	private String m_sURL;
	private String m_sPath;
	private String m_sFileName;

	public DownloadFileThread(String sURL, String sPath, String sFileName) {
		EReaderLog.log(LOGTAG, EReaderLog.LOG_TRACE, "in DownloadFileThread()");
		EReaderLog.log(LOGTAG, EReaderLog.LOG_TRACE, "sURL:" + sURL);
		EReaderLog.log(LOGTAG, EReaderLog.LOG_TRACE, "sPath:" + sPath);
		EReaderLog.log(LOGTAG, EReaderLog.LOG_TRACE, "sFileName:" + sFileName);
		m_sURL = sURL;
		m_sPath = sPath;
		m_sFileName = sFileName;
	}

	public void setMessageHandler(Handler pHandler) {
		m_pHandler = pHandler;
	}

	/**
	 * Does nothing without a handler; the message is handled on the handler's own thread, not this
	 * one.
	 */
	private void sendMsg(int flag, Object obj) {
		if (m_pHandler != null) {
			Message msg = m_pHandler.obtainMessage();
			msg.what = flag;
			msg.obj = obj;
			m_pHandler.sendMessage(msg);
		}
	}

	public void run() {
		// With no Runnable given to the constructor, Thread.run() returns without doing any work.
		super.run();

		// The handler belongs to another thread, so nothing is queued on this looper: it is quit
		// after reporting, and Looper.loop() returns at once, ending the thread.
		Looper.prepare();

		int rv = downloadFileString(m_sURL, m_sPath, m_sFileName);
		if (rv == SW_SUCCESS) {
			// The reported path is plain concatenation, so it contains a separator only if sPath
			// ends with one: "/sdcard/a/" and "b.txt" give "/sdcard/a/b.txt".
			sendMsg(MESSAGE_DOWNLOAD_FILE_DONE, (m_sPath + m_sFileName));
		} else {
			sendMsg(MESSAGE_DOWNLOAD_FILE_FAILED, null);
		}
		Looper.myLooper().quit();
		Looper.loop();
	}

	private int downloadFileString(String sURL, String sPath, String sFileName) {
		int result = SW_SUCCESS;

		EReaderLog.log(LOGTAG, EReaderLog.LOG_TRACE,
				"in downloadFile, thread id:" + Thread.currentThread().getId());

		try {
			EReaderLog.log(LOGTAG, EReaderLog.LOG_TRACE, "get InputStream");
			InputStream in = HttpDownloader.getInputStreamFromUrl(sURL);
			EReaderLog.log(LOGTAG, EReaderLog.LOG_TRACE, "start download File");
			File resultFile = FileDirectory.write2SDFromInput(sPath, sFileName,
					in);
			// A null result, or a file absent after writing, counts as failure even when no
			// exception was thrown.
			if (resultFile == null || (!resultFile.exists())) {
				EReaderLog.log(LOGTAG, EReaderLog.LOG_ERROR,
						"write2SDFromInput return null");
				return SW_DOWNLOAD_FILE_ERROR;
			}
		} catch (MalformedURLException e) {
			EReaderLog.log(LOGTAG, EReaderLog.LOG_ERROR, "MalformedURLException");
			result = SW_DOWNLOAD_FILE_ERROR;
			e.printStackTrace();
		} catch (IOException e) {
			EReaderLog.log(LOGTAG, EReaderLog.LOG_ERROR, "IOException");
			result = SW_DOWNLOAD_FILE_ERROR;
			e.printStackTrace();
		} catch (Exception e) {
			EReaderLog.log(LOGTAG, EReaderLog.LOG_ERROR, "Exception");
			result = SW_DOWNLOAD_FILE_ERROR;
			e.printStackTrace();
		}
		return result;
	}
}
