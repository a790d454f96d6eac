/*
 * Checks a server for newer builds of known components, downloads each newer one and hands it to
 * the system installer. Call setSpecId, setPath and setMessageHandler before start. run fetches
 * and parses the version XML into m_lVersionInfoList, getCurrentVersionInfo marks entries whose
 * latest version exceeds the installed one, and each marked entry is posted to m_pHandler. That
 * handler runs on the thread that constructed the object: it starts a DownloadFileThread per entry
 * and launches the install when that thread reports done. The caller learns progress and errors
 * only as what codes on the activity handler, never with an object attached.
 */
package com.quatetix;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.quatetix.Db.DBHelper;
import com.quatetix.FileUtils.HttpDownloader;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class Update extends Thread
{
	private static String LOGTAG = "Update";						// 调试信息标记字符串
	
	/**
	 * Sent to the activity handler as msg.what with no obj; MESSAGE_UPDATE_DOWN_APK is also
	 * handled on m_pHandler in the same switch as the download thread's codes, so the values there
	 * must all differ.
	 */
	public static final int MESSAGE_UPDATE_HAVE_NEW				=50001;			// 发现新版本
	public static final int MESSAGE_LATEST_APK						=50002;			// 本地软件已是最新版
	public static final int MESSAGE_UPDATE_DOWN_APK			=50003;			// 开始下载更新软件
	public static final int MESSAGE_INSTALL_APK						=50004;			// 安装更新版本;
	
	public static final int SW_SUCCESS										=0;									// 成功
	/**
	 * Negative failure codes returned by the methods here; the list-fetch and download failures
	 * are also sent to the activity handler.
	 */
	public static final int SW_GET_VERSIONINFO_ERROR			=-268107775;
	public static final int SW_CHECK_VERSIONINFO_ERROR		=-268107519;
	public static final int SW_CHECK_INVALID_COMPONENT		=-268107518;	//不可识别的组件，忽略之
	
	public static final int SW_DOWNLOAD_APK_ERROR		= -268107263; 		//下载出错
	
	/**
	 * Query path appended to the server base; the spec id is appended as is, so an unset id puts
	 * the text null into the request.
	 */
	private static String m_sVersionInfoUrl = "boss/versionInfos.do?TerminalSpecID=";		// VersionInfo URL 地址,注意URL不要换行
	private String m_sSpecId;							// 端终机型ID
	/**
	 * getCurrentVersionInfo recognizes only these three component names; PACKAGE_FBREADER is the
	 * installed package whose versionCode is compared for the second one.
	 */
	private static final String COMPONENT_EREADER = "SanWei_XHPMReader";
	private static final String COMPONENT_FBREADER = "FBReader";
	private static final String PACKAGE_FBREADER = "org.xhrd.zlibrary.ui.android";
	private static final String COMPONENT_PDFREADER = "PdfReader";
	/**
	 * Filled by getVersionInfoList on the worker thread; the handler sees entries only through the
	 * VersionInfo objects posted to it.
	 */
	private ArrayList<VersionInfo> m_lVersionInfoList;
	private String m_sPath;
	
	// 更新 handler
	private Handler m_pHandler = new Handler()
	{
	 	// Runs on the looper of the thread that constructed this object, because the handler is
	 	// created in a field initializer without a looper; that thread must already have one.
	 	@Override
	 	public void handleMessage(Message msg)// handler接收到消息后就会执行此方法
	 	{	
	 		super.handleMessage(msg);
	 		VersionInfo versionInfo;
	 		
			EReaderLog.log(LOGTAG, EReaderLog.LOG_TRACE, "handleMessage, no.:" + msg.what);
	 		switch (msg.what)
	 		{
				case DownloadFileThread.MESSAGE_DOWNLOAD_FILE_DONE:	// 下载完成
				{
					// The download thread supplies the saved file name as obj; the activity is
					// told MESSAGE_INSTALL_APK before the installer is launched.
					String sApkFileName = (String) msg.obj;
					if ( sApkFileName == null ) {
						EReaderLog.log(LOGTAG, EReaderLog.LOG_ERROR, "MESSAGE_DOWNLOAD_FILE_DONE, file name null");
						break;
					}
					
					EReaderLog.log(LOGTAG, EReaderLog.LOG_TRACE, "MESSAGE_UPDATE_APK");
					sendActivityMsg(MESSAGE_INSTALL_APK);
					updateComponent( sApkFileName );
				}
				break;
				
				case DownloadFileThread.MESSAGE_DOWNLOAD_FILE_FAILED:	// 下载失败
						EReaderLog.log(LOGTAG, EReaderLog.LOG_ERROR, "MESSAGE_DOWNLOAD_FILE_FAILED");
						sendActivityMsg(SW_DOWNLOAD_APK_ERROR);
						break;
						
				case Update.MESSAGE_UPDATE_DOWN_APK:
				{		
					versionInfo = (VersionInfo)msg.obj;
					if ( versionInfo == null ) {
						EReaderLog.log(LOGTAG, EReaderLog.LOG_ERROR, "get msg.obj error");
						break;
					}
					// The local name comes from the component name, so an entry named X is saved
					// as X.apk under m_sPath, and two entries with the same name would write the
					// same file.
					versionInfo.setLocalApkFile(versionInfo.getComponentName() + ".apk");
					
					// Each entry gets its own download thread reporting back to this handler, so
					// several updates can download at once and each done message starts its own
					// install.
					DownloadFileThread down = new DownloadFileThread( versionInfo.getFTPFileURL(), m_sPath, versionInfo.getLocalApkFile());
					down.setMessageHandler(m_pHandler);
					down.start();
				}
				break;
					
		 	default:
				EReaderLog.log(LOGTAG, EReaderLog.LOG_WARNING, "default, message no handle");
		 		break;
	 		}
	 	}
	 };
	 
	 /**
	  * Handler for the internal messages; setMessageHandler sets the separate activity handler
	  * that receives status codes.
	  */
	 public Handler getMessageHandler( ) { return m_pHandler; }
	 public void setMessageHandler( Handler pHandler ) { m_pActivityHandler = pHandler; }
	 
	 private Handler m_pActivityHandler;
	 
	 /**
	  * Both must be set before start: run reads the spec id when it builds the URL, and the
	  * handler reads the path when a download message arrives.
	  */
	 public void setSpecId( String sSpecId ) { m_sSpecId = sSpecId; }
	 public void setPath( String sPath ) { m_sPath = sPath; }
	 
	@Override
	public void run() 
	{
		// Thread.run does nothing here because no Runnable was given; prepare gives this worker a
		// looper, which the quit and loop below end at once.
		super.run();
		Looper.prepare();
			
		EReaderLog.log(LOGTAG, EReaderLog.LOG_TRACE, "in check, thread id:" + Thread.currentThread().getId());
		EReaderLog.log(LOGTAG, EReaderLog.LOG_TRACE, "SpecId:" + m_sSpecId);
		
		String URL = XHRDConstant.XHRD_BOSSURL + m_sVersionInfoUrl + m_sSpecId;
		EReaderLog.log(LOGTAG, EReaderLog.LOG_TRACE, "URL:" + URL);
		
		// A failed fetch has already notified the activity inside getVersionInfoList, so only a
		// log is written here.
		int rv = getVersionInfoList(URL);
		if ( rv != SW_SUCCESS) {
			EReaderLog.log(LOGTAG, EReaderLog.LOG_ERROR, "getVersionInfoList fail, return " + rv);
		}
		else {
			rv = getCurrentVersionInfo();
			if( rv == SW_SUCCESS ) {
				boolean isLatest = true;
				VersionInfo versionInfo;
				// Each flagged entry is posted separately; if none is flagged, the activity gets
				// MESSAGE_LATEST_APK instead, so on this path exactly one of the two outcomes is
				// signalled.
				for(int i = 0; i < m_lVersionInfoList.size(); i ++)
				{
					versionInfo = m_lVersionInfoList.get(i);
					if( versionInfo.getUpdate())
					{
						isLatest = false;
						EReaderLog.log(LOGTAG, EReaderLog.LOG_TRACE, "update " + versionInfo.getComponentName());
						this.sendMsg(MESSAGE_UPDATE_DOWN_APK, versionInfo);
					}
				}
				// 下载新版本，不需要发送此信息。
				if(isLatest)
				{
					sendActivityMsg(MESSAGE_LATEST_APK);
				}
				// m_pHandler belongs to the thread that created this object, so nothing is queued
				// here: quit first, and loop() returns at once.
				Looper.myLooper().quit();
				Looper.loop();
			}
			else {
				EReaderLog.log(LOGTAG, EReaderLog.LOG_ERROR, "checkVersionInfoList fail, return " + rv);
			}
		}
	}

	// 显示从Boss下载的VersionInfoList
	public void showVersionInfoList( )
	{
		// Debug dump of every field per entry; the list is used without a null check, so call this
		// only after a fetch has run.
		VersionInfo versionInfo;
		for (int i=0; i<m_lVersionInfoList.size(); i++)
		{
			versionInfo = m_lVersionInfoList.get(i);
			EReaderLog.log(LOGTAG, EReaderLog.LOG_TRACE, "show VersionInfo, index:" + i);
			EReaderLog.log(LOGTAG, EReaderLog.LOG_TRACE, versionInfo.getComponentID());
			EReaderLog.log(LOGTAG, EReaderLog.LOG_TRACE, versionInfo.getComponentName());
			EReaderLog.log(LOGTAG, EReaderLog.LOG_TRACE, versionInfo.getDesc());
			EReaderLog.log(LOGTAG, EReaderLog.LOG_TRACE, versionInfo.getFileName());
			EReaderLog.log(LOGTAG, EReaderLog.LOG_TRACE, versionInfo.getFTPFileURL());
			EReaderLog.log(LOGTAG, EReaderLog.LOG_TRACE, versionInfo.getLatestVersion());
			EReaderLog.log(LOGTAG, EReaderLog.LOG_TRACE, versionInfo.getRelaseDate());
			EReaderLog.log(LOGTAG, EReaderLog.LOG_TRACE, versionInfo.getMD5());
			EReaderLog.log(LOGTAG, EReaderLog.LOG_TRACE, versionInfo.getLocalApkFile());
			EReaderLog.log(LOGTAG, EReaderLog.LOG_TRACE, versionInfo.getCurrVerion() + "");
			EReaderLog.log(LOGTAG, EReaderLog.LOG_TRACE, versionInfo.getUpdate() + "");
		}
	}
	
	/**
	 * Sets the current version and update flag of each recognized entry; the flag is only ever set
	 * to true, never cleared.
	 */
	public int getCurrentVersionInfo( )
	{
		if ( m_lVersionInfoList != null ) {
			VersionInfo versionInfo;
			for (int i=0; i<m_lVersionInfoList.size(); i++)
			{
				versionInfo = m_lVersionInfoList.get(i);
				if ( versionInfo.getComponentName().equals(COMPONENT_EREADER) ) {
					versionInfo.setCurrVerion(Long.valueOf(ConfigInfo.getCurrentVersion()));
					long lLatestVersion = 0;
					try{
					 // Example: a server LatestVersion of 12 against a configured current version
					 // of 10 sets the flag; an unparseable value stays 0 and never exceeds a
					 // non-negative current version.
					 lLatestVersion = Long.valueOf(versionInfo.getLatestVersion());
					 }catch (NumberFormatException e){
					System.out.println("the ereader versioncode is invalid."+"---" + lLatestVersion);
					 }
					if ( lLatestVersion > versionInfo.getCurrVerion() ) {
						versionInfo.setUpdate(true);
					}
				}
				else if ( versionInfo.getComponentName().equals(COMPONENT_FBREADER) ) {
					// A package that is not installed yields -1, so any LatestVersion of 0 or
					// more, including an unparseable one left at 0, marks the entry for update.
					versionInfo.setCurrVerion(getComponentVersion(PACKAGE_FBREADER));
					long lLatestVersion=0;
					try{
					 lLatestVersion = Long.valueOf(versionInfo.getLatestVersion());
					 }catch (NumberFormatException e){
					System.out.println("the fbreader versioncode is invalid."+"---" + lLatestVersion);
					 }
					if ( lLatestVersion > versionInfo.getCurrVerion() ) {
						versionInfo.setUpdate(true);
					}
				}
				else if ( versionInfo.getComponentName().equals(COMPONENT_PDFREADER) ) {
					// Entries with this name are accepted but never compared, so their update flag
					// stays false.
					;
				}
				else {
					EReaderLog.log(LOGTAG, EReaderLog.LOG_TRACE, "VersionInfo.ComponentName:" + versionInfo.getComponentName() );
					continue;
				}
			}

			return SW_SUCCESS;
		}
		else {
			// Returned only when no list has been fetched yet.
			return SW_CHECK_VERSIONINFO_ERROR;
		}
	}
	
	private int getVersionInfoList(String sUrl)
	{
		EReaderLog.log(LOGTAG, EReaderLog.LOG_TRACE, "in getVersionInfoList");
		EReaderLog.log(LOGTAG, EReaderLog.LOG_TRACE, "URL:" + sUrl);
		// A fresh list is created on every call, so repeated runs do not collect earlier results.
		m_lVersionInfoList = new ArrayList<VersionInfo>();
		
		DocumentBuilderFactory domfac = DocumentBuilderFactory.newInstance();
		// 禁止DOCTYPE声明，防止外部实体注入；解析器不支持时忽略
		try {
			// The feature must be set on the factory before newDocumentBuilder, because the
			// builder takes its settings when it is created.
			domfac.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		} catch (ParserConfigurationException e) {
			EReaderLog.log(LOGTAG, EReaderLog.LOG_WARNING, "disallow-doctype-decl not supported");
		}
		try 
		{	
			DocumentBuilder dombuilder = domfac.newDocumentBuilder();
			InputStream in = HttpDownloader.getInputStreamFromUrl(sUrl);
			Document doc = XMLUtility.parse(dombuilder, in);
			Element root = doc.getDocumentElement();
			// Expected shape: the root holds VersionInfos children, each holding VersionInfo
			// elements whose fields are child elements, with FileName, FTPFileURL and MD5 one
			// level deeper under PackageFile; other nodes such as whitespace text are skipped, and
			// every VersionInfos block adds to the list.
			NodeList XHRDBOSS = root.getChildNodes();
			if (XHRDBOSS != null) 
			{
				for (int i = 0; i < XHRDBOSS.getLength(); i++) 
				{
					Node list = XHRDBOSS.item(i);
					if(list.getNodeName().equals("VersionInfos"))
					{
						Node node = list.getFirstChild();
						while( node != null ) 
						{
							if ((node.getNodeType() == Node.ELEMENT_NODE) && (node.getNodeName().equals("VersionInfo")))
							{
								Node nComponentId = XMLUtility.getChildNodeByName(node, "ComponentID");
								Node nComponentName = XMLUtility.getChildNodeByName(node, "ComponentName");
								Node nLatestVersion = XMLUtility.getChildNodeByName(node, "LatestVersion");
								Node nDesc = XMLUtility.getChildNodeByName(node, "Desc");
								Node nReleaseDate = XMLUtility.getChildNodeByName(node, "RelaseDate");
								
								Node nPackageFile = XMLUtility.getChildNodeByName(node, "PackageFile");
								Node nFileName = XMLUtility.getChildNodeByName(nPackageFile, "FileName");
								Node nFTPFileURL = XMLUtility.getChildNodeByName(nPackageFile, "FTPFileURL");
								Node nMD5 = XMLUtility.getChildNodeByName(nPackageFile, "MD5");
																
								VersionInfo info = new VersionInfo();
								info.setComponentID(XMLUtility.getNodeValue(nComponentId));
								info.setComponentName(XMLUtility.getNodeValue(nComponentName));
								info.setLatestVersion(XMLUtility.getNodeValue(nLatestVersion));
								info.setDesc(XMLUtility.getNodeValue(nDesc));
								info.setRelaseDate(XMLUtility.getNodeValue(nReleaseDate));
								info.setFileName(XMLUtility.getNodeValue(nFileName));
								info.setFTPFileURL(XMLUtility.getNodeValue(nFTPFileURL));
								info.setMD5(XMLUtility.getNodeValue(nMD5));
					
								m_lVersionInfoList.add(info);
							}
							node = node.getNextSibling();
						}
					}
				}
			}
		}
		catch (Exception e)
		{ 
			// Any failure, from the network to a missing node, ends the whole parse; entries added
			// before it stay in the list, but the caller stops on the error code. The same code
			// sent to m_pHandler reaches the default branch and is only logged.
			EReaderLog.log(LOGTAG, EReaderLog.LOG_ERROR, "getVersionInfoList exception");
			e.printStackTrace();
			sendMsg(SW_GET_VERSIONINFO_ERROR, "error");
			sendActivityMsg(SW_GET_VERSIONINFO_ERROR);
			return SW_GET_VERSIONINFO_ERROR;
		}
		return SW_SUCCESS;
	}
	
	/** 
	 * 升级程序 
	 * @param sApkFile, 要升级软件的文件名
	 * @return SW_SUCCESS
	 */
	private int updateComponent(String sApkFile)
	{
		EReaderLog.log(LOGTAG, EReaderLog.LOG_TRACE, "in updateComponent");
		// 先关闭数据库
		EReaderLog.log(LOGTAG, EReaderLog.LOG_TRACE, "close database");
		DBHelper.getInstance(MyApplication.getInstance()).closeDatabase();
		EReaderLog.log(LOGTAG, EReaderLog.LOG_TRACE, "update apk");
		// ACTION_VIEW with the package-archive MIME type opens the system installer for the file;
		// startActivity does not wait, so SW_SUCCESS only means the request was sent.
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setDataAndType(Uri.fromFile(new File(sApkFile)),
				"application/vnd.android.package-archive");
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK); // 从Application上下文启动Activity需要新任务标志
		MyApplication.getInstance().startActivity(intent);
		return SW_SUCCESS;
	}
	
	
	/**
	 * 获取指定软件包的版本号
	 * @param sPackageName, 软件包名称
	 * @return 软件版本号，失败返回-1
	 */
	private int getComponentVersion(String sPackageName)
	{
		int iVersion = -1;
		try {
			// Flags 0 asks for no extra package details; only versionCode is read, and a missing
			// package leaves -1.
			iVersion = MyApplication.getInstance().getPackageManager().getPackageInfo(sPackageName, 0).versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
			EReaderLog.log(LOGTAG, EReaderLog.LOG_ERROR, "getComponentVersion exception");
		}
		return iVersion;
	}
	
	private void sendMsg( int flag, Object obj )
	{
		if( m_pHandler != null )
		{
			// obtainMessage reuses a pooled Message; the obj carries the VersionInfo for download
			// requests.
			Message msg = m_pHandler.obtainMessage();  
			msg.what = flag;  
			msg.obj = obj;
			m_pHandler.sendMessage(msg);
		}
	}
	
	private void sendActivityMsg( int flag )
	{
		if( m_pActivityHandler != null )
		{
			// Only what is set, so receivers get status codes without a payload; if no activity
			// handler was set, the status is dropped without notice.
			Message msg = m_pActivityHandler.obtainMessage();  
			msg.what = flag;  
			m_pActivityHandler.sendMessage(msg);
		}
	}
}
