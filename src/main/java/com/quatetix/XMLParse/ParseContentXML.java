/*
 * Builds ContentInfo records from the per-item XML files in a category directory. getcInfoLists
 * lists the directory given by FileDirectory.getCOPath, runs parseXML on each file whose suffix is
 * "xml", and marks each result as fully downloaded. parseXML reads seven known root-level elements
 * into a new ContentInfo, using the same entity-disabling setup as ParseConfigXML.
 */
package com.quatetix.XMLParse;

import com.quatetix.ConfigInfo;
import com.quatetix.ContentInfo;
import com.quatetix.FileUtils.FileDirectory;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class ParseContentXML {

	private static final String TAG = "[ParseContentXML:]----->";
	/**
	 * Read once when the class initializes, then used for every later listing.
	 */
	private static String homeDir = ConfigInfo.CONFIG_HOME_DIR;

	/*
	 * 解析每个图书对应的xml文件
	 */
	public static ArrayList<ContentInfo> getcInfoLists(int category_id) {

		String path = FileDirectory.getCOPath(homeDir, category_id);
		ArrayList<ContentInfo> cLists = new ArrayList<ContentInfo>();

		File file = new File(path);
		// A missing directory yields an empty list, not null.
		if(file.exists()){
			String []fileNames = file.list();
			for(int i = 0; i < fileNames.length; i ++){
				// Compares the text after the last dot, so "book.xml" gives "xml". A name without
				// a dot is compared whole, so only a file named exactly "xml" passes. The check is
				// case-sensitive, so "book.XML" is skipped.
				if(fileNames[i].substring(fileNames[i].lastIndexOf(".")+1).equals("xml")){
					// The file name is appended directly, so path must already end with a
					// separator.
					String fileURL=path + fileNames[i];
					ContentInfo cInfo =  parseXML(fileURL);
					// Every listed entry gets progress 100 and status DOWN_DONE, whatever its
					// contents.
					cInfo.setProgress(100);
					cInfo.setStatus(ContentInfo.DOWN_DONE);
					cLists.add(cInfo);
				}
			}
		}
		return cLists;
	}
	
	public static ContentInfo parseXML(String fileURL) {
		//建立 DocumentBuilderFactory 对象
		DocumentBuilderFactory domfac=DocumentBuilderFactory.newInstance();
		ParseConfigXML.disableExternalEntities(domfac);
		// Created before parsing, so a file that fails to open or parse still yields a non-null
		// ContentInfo with its fields unset.
		ContentInfo cInfo = new ContentInfo();
		try {
			//建立 DocumentBuulder 对象
			DocumentBuilder dombuilder = domfac.newDocumentBuilder();
			InputStream is= new FileInputStream(fileURL);
			
			Document doc=dombuilder.parse(is);
			Element root=doc.getDocumentElement();
			//获取所有子节点
			NodeList content = root.getChildNodes();
			
		if(content!=null){
				//检查所有该找到的数据
				for(int i=0;i<content.getLength();i++){
	
					//获得结点
					Node contentInfo=content.item(i);
					
					if(contentInfo.getNodeName().equals("ProductGuid")){
						String ProductGuid=contentInfo.getFirstChild().getNodeValue();
						cInfo.setProductGuid(ProductGuid);
						}	
					
					if(contentInfo.getNodeName().equals("CategoryId")){
						String CategoryId=contentInfo.getFirstChild().getNodeValue();
						// A CategoryId that is not a whole number throws NumberFormatException,
						// which none of the handlers below catch.
						cInfo.setCategoryId(Integer.parseInt(CategoryId));
						}

					if(contentInfo.getNodeName().equals("ContentName")){
						String ContentName=contentInfo.getFirstChild().getNodeValue();
						cInfo.setContentName(ContentName);
						}
					
					if(contentInfo.getNodeName().equals("OriginFileType")){
						String OriginFileType=contentInfo.getFirstChild().getNodeValue();
						cInfo.setOriginFileType(OriginFileType);
						}
					
					if(contentInfo.getNodeName().equals("OnShelvesDate")){
						String OnShelvesDate=contentInfo.getFirstChild().getNodeValue();
						cInfo.setOnShelvesDate(OnShelvesDate);
						}
					
					if(contentInfo.getNodeName().equals("Author")){
						String Author=contentInfo.getFirstChild().getNodeValue();
						cInfo.setAuthor(Author);
						}
					
					if(contentInfo.getNodeName().equals("PressName")){
						String PressName=contentInfo.getFirstChild().getNodeValue();
						cInfo.setPressName(PressName);
						}
					
					}
				
				// The return after the handlers covers the failure paths.
				return cInfo;
				}

	   }  catch (ParserConfigurationException e) {
			e.printStackTrace();
			}catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (SAXException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		return cInfo;
	}
}
