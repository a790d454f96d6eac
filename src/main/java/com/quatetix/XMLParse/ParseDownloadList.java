/*
 * Downloads a download-list XML document from a URL, turns each DownloadItem into a ContentInfo
 * record and stores new records through DBHelper. While reading an item's child elements it also
 * fetches the files named by RoUrl and ThumbUrl into a per-user directory and a shared one. An
 * item whose product GUID is already stored with status DOWN_DONE is not stored again. Instead its
 * download-item ID is reported back to the server with status 1. xmlParse returns false on any
 * exception inside its main try block and true otherwise.
 */
package com.quatetix.XMLParse;

import com.quatetix.ConfigInfo;
import com.quatetix.ContentInfo;
import com.quatetix.DRMAgent.DRMAgent;
import com.quatetix.Db.DBHelper;
import com.quatetix.EReaderLog;
import com.quatetix.FileUtils.FileDirectory;
import com.quatetix.FileUtils.HttpDownloader;
import com.quatetix.XMLUtility;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class ParseDownloadList {
	
	 private  String TAG = "ParseDownloadList";
	    /**
	     * True only for a non-empty name that is not "." or ".." and holds no '/', '\\' or
	     * platform separator, so the name joined to a target directory stays a single entry in it.
	     * "cover.jpg" passes, while "../x.jpg", "a/b.jpg" and null fail.
	     */
	    private static boolean isPlainFileName ( String name )
		{
			if ( name == null )
			{
				return false;
			}
			return name.length() > 0 && !name.equals( "." ) && !name.equals( ".." )
					&& name.indexOf( '/' ) < 0 && name.indexOf( '\\' ) < 0
					&& name.indexOf( java.io.File.separatorChar ) < 0;
		}

	    /**
	     * Returns the value of the first child only. For <Author>Li</Author> that is "Li". An
	     * empty element or a null parent gives null, and if the first child is an element rather
	     * than text, DOM reports its value as null.
	     */
	    private String getMyTextNode ( Node parent )
		{
			String value = null;
			if ( parent != null )
			{
				Node node = parent.getFirstChild();
				if ( node != null )
				{
					value = node.getNodeValue();
				}
				
			}
	
			return value;
		}
	    
	    /**
	     * XML解析(EXC)
	     * 
	     * @param url
	     * @param mDB
	     * @return 解析成功，返回true，失败，返回false
	     */
		public boolean xmlParse(String url, DBHelper mDB)
		{
			

			// These configuration reads sit outside the try block, so a failure here, such as an
			// empty user-info array, reaches the caller instead of making the method return false.
			String homeDir = ConfigInfo.getHomeDir();
			String[] userInfo = ConfigInfo.getUserInfo();
			String userId = userInfo[0] ; 
			
            String terminalSpecID = ConfigInfo.getTerminalSpecID();
            String terminalID = ConfigInfo.getTerminalID();

			
			DocumentBuilderFactory domfac = DocumentBuilderFactory.newInstance();

			// keep the parser from loading external entities where it supports these features
			try
			{
				domfac.setFeature("http://xml.org/sax/features/external-general-entities", false);
				domfac.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			}
			catch ( ParserConfigurationException e )
			{
				// features not supported by this parser
			}

		try 
		{
			log.log(TAG, "begin  parse");
			DocumentBuilder dombuilder = domfac.newDocumentBuilder();
			// The stream comes straight from the network and is handed to XMLUtility.parse.
			// Download or parse errors land in the outer catch.
			InputStream is =HttpDownloader.getInputStreamFromUrl(url);
	        
			Document doc = XMLUtility.parse(dombuilder, is);
			Element root = doc.getDocumentElement();
			NodeList XHRDBOSS = root.getChildNodes();
			
			// Only root children named DownloadList are read, and within them only children named
			// DownloadItem. Whitespace text nodes fail these name checks and are passed over.
			if ( XHRDBOSS != null )
			{
				for ( int i = 0; i < XHRDBOSS.getLength(); i++ )
				{
					Node downloadlist = XHRDBOSS.item( i );
	
	
					if ( downloadlist.getNodeName().equals( "DownloadList" ) )
					{
						
						NodeList Downlists = downloadlist.getChildNodes();
						
						if ( Downlists != null )
						{
							for ( int j = 0; j < Downlists.getLength(); j++ )
							{
								Node downloadItem = Downlists.item( j );
								
								
								if ( downloadItem.getNodeName().equals( "DownloadItem" ) )
								{
									// Each item starts as a fresh waiting record with zero break
									// point, progress, speed and size. The child elements below
									// fill in the rest in any order, and elements with other names
									// are ignored.
									ContentInfo cInfo = new ContentInfo();
									cInfo.setBreakPoint( 0 );//断点位置从0开始
								
                                
                                    
									
									cInfo.setProgress( 0 );
									cInfo.setSpeed( 0 );
									cInfo.setStatus( ContentInfo.DOWN_WAIT );
									cInfo.setContentSize( 0 );
									
									for ( Node node = downloadItem.getFirstChild(); node != null; node = node.getNextSibling() )
									{
										
										if ( node.getNodeType() == Node.ELEMENT_NODE )
										{
											
											if ( node.getNodeName().equals( "ProductGuid" ) )
											{
												String ProductGuid = getMyTextNode( node );
												cInfo.setProductGuid( ProductGuid );

											}
											
											else if( node.getNodeName().equals( "CategoryId" ) )
											{
												String CategoryId = getMyTextNode( node );
												// A missing or non-numeric CategoryId makes parseInt
												// throw. That ends the whole parse with false, so
												// items after this one are never processed.
												cInfo.setCategoryId( Integer.parseInt( CategoryId ) );
												
											}
											else if ( node.getNodeName().equals( "CategoryName" ) )
											{
												String CategoryName = getMyTextNode( node );

											}
											else if ( node.getNodeName().equals( "ContentName" ) )
											{
												String cName = getMyTextNode( node );
												cInfo.setContentName( cName );
											}
										
											
											else if ( node.getNodeName().equals( "Author" ) )
											{
												String Author = getMyTextNode( node );
												cInfo.setAuthor( Author );
												
											}
											else if ( node.getNodeName().equals( "PressName" ) )
											{
												String PressName = getMyTextNode( node );
												cInfo.setPressName( PressName );
												
											}
											
											
											else if ( node.getNodeName().equals( "OriginFileType" ) )
											{
												String OriginFileType = getMyTextNode( node );
												// The type is stored with a leading dot, so "pdf"
												// becomes ".pdf".
												cInfo.setOriginFileType( "." + OriginFileType );
											}
											else if ( node.getNodeName().equals( "RoMd5" ) )
											{
												String RoMd5 = getMyTextNode( node );
												cInfo.setRoMD5( RoMd5 );
											}
											else if ( node.getNodeName().equals( "CoMd5" ) )
											{
												String CoMd5 = getMyTextNode( node );
												cInfo.setCoMD5( CoMd5 );
											}
											else if ( node.getNodeName().equals( "OnShelvesDate" ) )
											{
												String OnShelvesDate = getMyTextNode( node );
												cInfo.setOnShelvesDate( OnShelvesDate );
											}
											else if ( node.getNodeName().equals( "CoUrl" ) )
											{
												String CoUrl = getMyTextNode( node );
												cInfo.setCoUrl( CoUrl );
											}
											else if ( node.getNodeName().equals( "RoUrl" ) )
											{
												String RoUrl = getMyTextNode( node );
												// The file is fetched as soon as this element is
												// met, before the database check further down, so it
												// is downloaded even for an item already marked
												// done. A name that fails isPlainFileName skips the
												// download and leaves downNum at -1 in the log
												// lines.
												String ROfileName = FileDirectory.getFileNameByURL(RoUrl);
												String ROpath = FileDirectory.getRoPath(homeDir,userId);
												int downNum = -1;
												if ( isPlainFileName( ROfileName ) )
												{
													downNum = HttpDownloader.downFile(RoUrl, ROpath, ROfileName);
												}
												log.log(TAG, ROpath+ROfileName);
												log.log(TAG,RoUrl);
												log.log(TAG, "download:ROfileName"+ROfileName+downNum);
												System.out.println( ROpath+ROfileName);
												System.out.println( RoUrl);
												System.out.println( "download:ROfileName"+ROfileName+downNum);
												
												cInfo.setRoUrl( RoUrl );
											}
											else if ( node.getNodeName().equals( "ThumbUrl" ) )
											{
												String ThumbUrl = getMyTextNode( node );
												// Thumbnails go to a directory derived only from the
												// home directory, unlike the per-user directory used
												// for RoUrl files.
												String thumbPath = FileDirectory.getThumbPath(homeDir);
												String thumbfileName = FileDirectory.getFileNameByURL(ThumbUrl);
												int downNum = -1;
												if ( isPlainFileName( thumbfileName ) )
												{
													downNum = HttpDownloader.downFile(ThumbUrl, thumbPath, thumbfileName);
												}
												log.log(TAG, thumbPath+thumbfileName);
												log.log(TAG,ThumbUrl);
												log.log(TAG, "download:thumbfileName"+thumbfileName+downNum);
												cInfo.setThumbUrl( ThumbUrl );
											}
											else if ( node.getNodeName().equals( "DownloadItemID" ) )
											{
												String DownloadItemID = getMyTextNode( node );
												cInfo.setDownloadItemId( DownloadItemID );
											}
											
											else if ( node.getNodeName().equals( "ContentSource" ) )
											{
												String value = getMyTextNode( node );
												log.log(TAG, "ContentSource"+value);
												cInfo.setContentSource(value );
											}
											else if ( node.getNodeName().equals( "ProductPath" ) )
											{
												String value = getMyTextNode( node );
												log.log(TAG, "ProductPath"+value);
												cInfo.setProductPath(value );
											
											}
											else if ( node.getNodeName().equals( "PublishDate" ) )
											{
												String value = getMyTextNode( node );
												log.log(TAG, "PublishDate"+value);
												cInfo.setPublishDate(value );
											
											}
											else if ( node.getNodeName().equals( "PressId" ) )
											{
												String value = getMyTextNode( node );
												log.log(TAG, "PressId"+value);
												cInfo.setPressId(value );
											
											}
											else if ( node.getNodeName().equals( "Version" ) )
											{
												String value = getMyTextNode( node );
												log.log(TAG, "Version"+value);
												cInfo.setVersion(value );
											
											}
											else if ( node.getNodeName().equals( "LanguageCode" ) )
											{
												String value = getMyTextNode( node );
												log.log(TAG, "LanguageCode"+value);
												cInfo.setLanguageCode(value );
											
											}
											else if ( node.getNodeName().equals( "LanguageName" ) )
											{
												String value = getMyTextNode( node );
												log.log(TAG, "LanguageName"+value);
												cInfo.setLanguageName(value );
											
											}
											else if ( node.getNodeName().equals( "DeliveryCreateDate" ) )
											{
												String value = getMyTextNode( node );
												log.log(TAG, "DeliveryCreateDate"+value);
												cInfo.setDeliveryCreateDate(value );
											
											}
											
										}
									}
									//add to DB

								
									cInfo.setDownloadTime(System.currentTimeMillis());
							
									// The GUID lookup decides the outcome. No stored record means
									// insert. A stored record with status DOWN_DONE triggers the
									// status report below. Any other stored status leaves the
									// database unchanged. Only the first returned record is
									// checked.
									ArrayList<ContentInfo> contentRunning = mDB.getContentRecordByGuid(cInfo.getProductGuid());
									if (contentRunning.isEmpty())
										{
											mDB.insertContentRecord(cInfo);
										}
									else
										{
										ContentInfo info = contentRunning.get(0);
										 if (info.getStatus() == ContentInfo.DOWN_DONE)
											{
	
									            EReaderLog.log(TAG, EReaderLog.LOG_INFO,
									            		"GUID:"+info.getProductGuid()+"had download already");
									            System.out.println("the content had downloaded success.");
									            
									            // The report carries the terminal spec ID and
									            // terminal ID read at the start and the
									            // DownloadItemID from the current XML item, not from
									            // the stored record, with DownloadStatus fixed at 1.
									            String responseUri = "http://boss.example:7001/web/boss/downloadTaskSts.do" + "?TerminalSpecID="
										 			+ terminalSpecID + "&TerminalID=" + terminalID + "&DownloadItemID="
										 			+ cInfo.getDownloadItemId() + "&DownloadStatus=" + 1;
									            System.out.println("the responseUrl is "+responseUri); 
									            URL responseURL = new URL(responseUri);
									            HttpURLConnection conRespon = (HttpURLConnection)responseURL.openConnection();
												// getResponseCode sends the request, and the code is
												// only printed. Any network error reaches the outer
												// catch and makes the method return false, after the
												// connection is released.
												try
												{
													int responnum = conRespon.getResponseCode();
													System.out.println("the responseCode of the updateDownloadTask is  "+responnum); 
												}
												finally
												{
													conRespon.disconnect();
												}
												  
									            // Moves on to the next DownloadItem without
									            // inserting this one.
									            continue;
									            
											}
										 else if(info.getStatus() == ContentInfo.DOWN_FAIL){
											 
										 }
										}
									
									
              	
								}
							}

							// Logged once per DownloadList element, after all of its items.
							log.log(TAG, "end parse");
						}
						
					}
				}
			}
		} 
		catch ( Exception e )
		{
			// Any exception from the network, parser or database ends the whole parse, but items
			// inserted before the failure stay in the database.
			e.printStackTrace(); 
			return false;
		
		}
		return true;
	}
	
	
	/**
	 * 获取终端ID
	 * @return 返回终端ID
	 */
	private String getTerminalId() {
		// Builds a DRM agent from the device certificate and key files under the configured
		// certificate base path, verifies a PIN and then reads the certificate ID. Any exception
		// is printed and null is returned.
		DRMAgent drm = new DRMAgent(ConfigInfo.getCertBasePath() + "DeviceCert", ConfigInfo.getCertBasePath() + "DeviceKey");
	    String terminalId = null;
		try {
			drm.DRM_VerifyPIN("123456".getBytes());
			terminalId = drm.DRM_GetCertID();		
			} catch (Exception e) {
			e.printStackTrace();
		}
		return terminalId;
	}

}
