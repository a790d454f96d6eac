/*
 * Fetches an XML version manifest over HTTP and fills a VersionInfo for one named component. Both
 * public methods follow the same path: build a DOM parser with DOCTYPE declarations disabled where
 * the parser supports it, open the stream from HttpDownloader for the URL stored at construction,
 * and parse it through XMLUtility. They then walk root, VersionInfos, VersionInfo and copy
 * ComponentName, ComponentID, LatestVersion and PackageFile/FTPFileURL into the result. The two
 * methods differ only in which ComponentName they accept, and each call downloads and parses the
 * document again.
 */
package com.quatetix.XMLParse;

import com.quatetix.FileUtils.HttpDownloader;
import com.quatetix.VersionInfo;
import com.quatetix.XMLUtility;

import java.io.InputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class ParseVersionInfo {
	/**
	 * Manifest location passed to HttpDownloader on every call; it is set once by the constructor
	 * and not changed afterwards.
	 */
	private String versionUrl;
	public ParseVersionInfo(String versionUrl)
	{
		this.versionUrl = versionUrl;	
	}
	/**
	 * Returns a VersionInfo for the entry whose ComponentName equals the first literal below. The
	 * result is never null: after a failure it holds whatever fields were set before the
	 * exception.
	 */
	public VersionInfo getApkInfo()
	{
		VersionInfo apkInfo = new VersionInfo();
		 //创建一个新的DocumentBuilderFactory
		DocumentBuilderFactory domfac = DocumentBuilderFactory.newInstance();
		try
		{
			//禁止DOCTYPE声明，防止外部实体注入
			domfac.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		}
		catch (ParserConfigurationException e)
		{
			//解析器不支持该特性时继续使用默认设置
		}
		
		try
		{ 
			//使用DocumentBuilderFactory构建DocumentBuilder
			DocumentBuilder dombuilder = domfac.newDocumentBuilder();
			// The stream comes from the URL given to the constructor, so each call does a fresh
			// download instead of reusing an earlier document.
			InputStream is = HttpDownloader.getInputStreamFromUrl(this.versionUrl);
			//调用DocumentBuilder的parse()方法解析XML文件
			Document doc = XMLUtility.parse(dombuilder, is);
			//获取XML文件根节点
			Element root = doc.getDocumentElement();
			//获得根节点下的所有子结点
            NodeList rootChildren = root.getChildNodes(); 
            if(rootChildren!=null)
            {
                 //遍历根节点下的所有子结点
                 for (int i = 0; i < rootChildren.getLength(); i++)
                 {
                      //获取VersionInfos结点
                       Node downloadlist=rootChildren.item(i);
                       // Only direct children of the root named VersionInfos are searched, so
                       // VersionInfo elements placed elsewhere are ignored. If there are several
                       // VersionInfos blocks, they are all scanned in document order.
                       if(downloadlist.getNodeName().equals("VersionInfos"))
                        {
                 		 //遍历所有VersionInfo结点，并存入VersionInfo实体中
                            for (Node node = downloadlist.getFirstChild(); node != null; node = node.getNextSibling()) 
						    {
                            	// Whitespace text nodes between elements are siblings too, and
                            	// this type check keeps them out of the name comparison.
                            	if (node.getNodeType() == Node.ELEMENT_NODE)
            					{ 
                            		// If several entries match, each setter overwrites the
                            		// previous value, so the last matching VersionInfo in document
                            		// order wins field by field.
                            		if (node.getNodeName().equals("VersionInfo")) 
            						{
            							for (Node nVersionInfoChild = node.getFirstChild(); nVersionInfoChild != null; nVersionInfoChild = nVersionInfoChild.getNextSibling()) 
            							{
            								if(nVersionInfoChild.getNodeName().equals("ComponentName"))
            								{
            									// getFirstChild() is the element's text node. An
            									// empty element has no child, so the call throws
            									// NullPointerException and the outer catch ends the
            									// whole scan with the partly filled result.
            									String componentName = new String(nVersionInfoChild.getFirstChild().getNodeValue());
            								// Any other name breaks out of this entry's child loop
            								// only, and the walk resumes with the next VersionInfo
            								// sibling. Children listed before ComponentName in
            								// that entry have already been copied by then.
            								if("三未".equals(componentName))
            									apkInfo.setComponentName(componentName);
            								else
                                                  break;
            								}
            								else if(nVersionInfoChild.getNodeName().equals("ComponentID"))
            								{
            									String componentID = new String(nVersionInfoChild.getFirstChild().getNodeValue());
            									apkInfo.setComponentID(componentID);
            								}
            									
            								else if(nVersionInfoChild.getNodeName().equals("LatestVersion"))
            								{
            									String latestVersion = new String(nVersionInfoChild.getFirstChild().getNodeValue());
            									apkInfo.setLatestVersion(latestVersion);
            								}
            									
            								else if(nVersionInfoChild.getNodeName().equals("PackageFile"))
            								{
            									// PackageFile is one level deeper, and FTPFileURL is
            									// the only one of its children copied into the
            									// result.
            									for (Node nPackageFileChild = nVersionInfoChild.getFirstChild(); nPackageFileChild != null; nPackageFileChild = nPackageFileChild.getNextSibling()) 
            			    					{
            										if(nPackageFileChild.getNodeName().equals("FileName"))
            			    						{
            											String fileName = new String(nPackageFileChild.getFirstChild().getNodeValue());
            			    						}
            										else if(nPackageFileChild.getNodeName().equals("FTPFileURL"))
            			    						{
            											String fTPFileURL = new String(nPackageFileChild.getFirstChild().getNodeValue());
            											apkInfo.setFTPFileURL(fTPFileURL);
            			    						}
            			    					} 
            			    				
            								}	
            								
            							}
            						}
            					}
							} 
                       }
                  } 
             }
		}
        catch (Exception e)
		{
                // Every exception ends up here, whether from the download, from parsing or from a
                // missing text node. It is printed, and the method still returns the object built
                // so far.
                e.printStackTrace();

		}
		return apkInfo;
	}
	
	/**
	 * Same download and walk as getApkInfo, but it accepts only entries whose ComponentName equals
	 * the second literal. A change to the manifest layout needs the same edit in both method
	 * bodies.
	 */
	public VersionInfo getFBInfo()
	{
		VersionInfo FBInfo = new VersionInfo();
		 //创建一个新的DocumentBuilderFactory
		DocumentBuilderFactory domfac = DocumentBuilderFactory.newInstance();
		try
		{
			//禁止DOCTYPE声明，防止外部实体注入
			domfac.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		}
		catch (ParserConfigurationException e)
		{
			//解析器不支持该特性时继续使用默认设置
		}
		
		try
		{ 
			//使用DocumentBuilderFactory构建DocumentBuilder
			DocumentBuilder dombuilder = domfac.newDocumentBuilder();
			InputStream is = HttpDownloader.getInputStreamFromUrl(this.versionUrl);
			//调用DocumentBuilder的parse()方法解析XML文件
			Document doc = XMLUtility.parse(dombuilder, is);
			//获取XML文件根节点
			Element root = doc.getDocumentElement();
			//获得根节点下的所有子结点
            NodeList rootChildren = root.getChildNodes(); 
            if(rootChildren!=null)
            {
                 //遍历根节点下的所有子结点
                 for (int i = 0; i < rootChildren.getLength(); i++)
                 {
                      //获取VersionInfos结点
                       Node downloadlist=rootChildren.item(i);
                       if(downloadlist.getNodeName().equals("VersionInfos"))
                        {
                 		 //遍历所有VersionInfo结点，并存入VersionInfo实体中
                            for (Node node = downloadlist.getFirstChild(); node != null; node = node.getNextSibling()) 
						    {
                            	if (node.getNodeType() == Node.ELEMENT_NODE)
            					{ 
                            		if (node.getNodeName().equals("VersionInfo")) 
            						{
            							for (Node nVersionInfoChild = node.getFirstChild(); nVersionInfoChild != null; nVersionInfoChild = nVersionInfoChild.getNextSibling()) 
            							{
            								if(nVersionInfoChild.getNodeName().equals("ComponentName"))
            								{
            									String componentName = new String(nVersionInfoChild.getFirstChild().getNodeValue());
            									// As in getApkInfo, any other name stops reading
            									// this entry and moves on to the next VersionInfo
            									// sibling.
            									if("FBReader".equals(componentName))
            										FBInfo.setComponentName(componentName);
            									else
                                                  break;
            								}
            								else if(nVersionInfoChild.getNodeName().equals("ComponentID"))
            								{
            									String componentID = new String(nVersionInfoChild.getFirstChild().getNodeValue());
            									FBInfo.setComponentID(componentID);
            								}
            									
            								else if(nVersionInfoChild.getNodeName().equals("LatestVersion"))
            								{
            									String latestVersion = new String(nVersionInfoChild.getFirstChild().getNodeValue());
            									FBInfo.setLatestVersion(latestVersion);
            								}
            									
            								else if(nVersionInfoChild.getNodeName().equals("PackageFile"))
            								{
            									for (Node nPackageFileChild = nVersionInfoChild.getFirstChild(); nPackageFileChild != null; nPackageFileChild = nPackageFileChild.getNextSibling()) 
            			    					{
            										if(nPackageFileChild.getNodeName().equals("FileName"))
            			    						{
            											String fileName = new String(nPackageFileChild.getFirstChild().getNodeValue());
            			    						}
            										else if(nPackageFileChild.getNodeName().equals("FTPFileURL"))
            			    						{
            											String fTPFileURL = new String(nPackageFileChild.getFirstChild().getNodeValue());
         												FBInfo.setFTPFileURL(fTPFileURL);
            			    						}
            			    					} 
            			    				
            								}	
            								
            							}
            						}
            					}
							} 
                       }
                  } 
             }
		}
        catch (Exception e)
		{
                e.printStackTrace();

		}
		// Returned even after a caught exception, so callers get empty or partial fields rather
		// than null.
		return FBInfo;
	}//end getFBInfo

}//end class ParseVersionInfo
