/*
 * Reads configuration values from an XML stream by DOM parsing. parsecfgXML collects six known
 * elements into a fixed array, and parseXML extracts only HomeDir. Both turn off external entity
 * resolution first through disableExternalEntities. Only direct children of the root element are
 * examined. Parse and I/O failures are printed and swallowed, so callers get nulls instead of
 * exceptions.
 */
package com.quatetix.XMLParse;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class ParseConfigXML {

	public static String[] parsecfgXML(InputStream is) {
		// The fixed slots are 0 TerminalSpecID, 1 TerminalID, 2 PlatformCertFile, 3 HomeDir, 4
		// MemberAccount and 5 MemberPassword. A slot stays null when its element is absent or
		// parsing fails.
		String cfg_info[]=new String[6];
		//建立 DocumentBuilderFactory 对象
		DocumentBuilderFactory domfac=DocumentBuilderFactory.newInstance();
		// This must run before newDocumentBuilder, because factory features apply only to builders
		// created afterwards.
		disableExternalEntities(domfac);
		
		try {
			//建立 DocumentBuulder 对象
			DocumentBuilder dombuilder = domfac.newDocumentBuilder();

			// The stream is read but not closed here, so the caller keeps ownership of it.
			Document doc=dombuilder.parse(is);
			Element root=doc.getDocumentElement();
			//获取所有子节点
			NodeList xhrd_cfg = root.getChildNodes();
			
		if(xhrd_cfg!=null){
				//检查所有该找到的数据
				for(int i=0;i<xhrd_cfg.getLength();i++){
	
					//获得结点
					Node contentInfo=xhrd_cfg.item(i);
	
					// Names match exactly and case-sensitively, and the whitespace text nodes
					// named "#text" match none of them. A repeated element overwrites its slot, so
					// the last one wins. An element with no child, such as an empty
					// TerminalSpecID, makes getFirstChild return null, and the handlers below do
					// not catch that NullPointerException.
					if(contentInfo.getNodeName().equals("TerminalSpecID")){
						String TerminalSpecID=contentInfo.getFirstChild().getNodeValue();
						cfg_info[0] = TerminalSpecID;
						}
					
					if(contentInfo.getNodeName().equals("TerminalID")){
						String TerminalID=contentInfo.getFirstChild().getNodeValue();
						cfg_info[1] = TerminalID;
						}
					
					if(contentInfo.getNodeName().equals("PlatformCertFile")){
						String PlatformCertFile=contentInfo.getFirstChild().getNodeValue();
						cfg_info[2] = PlatformCertFile;
						}
					
					if(contentInfo.getNodeName().equals("HomeDir")){
						String HomeDir=contentInfo.getFirstChild().getNodeValue();
						cfg_info[3] = HomeDir;
						}
					
					if(contentInfo.getNodeName().equals("MemberAccount")){
						String MemberAccount=contentInfo.getFirstChild().getNodeValue();
						cfg_info[4] = MemberAccount;
						}
					
					if(contentInfo.getNodeName().equals("MemberPassword")){
						String MemberPassword=contentInfo.getFirstChild().getNodeValue();
						cfg_info[5] = MemberPassword;
						}
					}
				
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
		return cfg_info;
	}
	
	/**
	 * Walks the root's children in the same way as parsecfgXML but keeps only the last HomeDir
	 * value. It returns null when there is no HomeDir or the document fails to parse.
	 */
	public static String parseXML(InputStream is) {
		String homedir = null;
		//建立 DocumentBuilderFactory 对象
		DocumentBuilderFactory domfac=DocumentBuilderFactory.newInstance();
		disableExternalEntities(domfac);
		
		try {
			//建立 DocumentBuulder 对象
			DocumentBuilder dombuilder = domfac.newDocumentBuilder();

			Document doc=dombuilder.parse(is);
			Element root=doc.getDocumentElement();
			//获取所有子节点
			NodeList xhrd_cfg = root.getChildNodes();
			
		if(xhrd_cfg!=null){
				//检查所有该找到的数据
				for(int i=0;i<xhrd_cfg.getLength();i++){
	
					//获得结点
					Node contentInfo=xhrd_cfg.item(i);

					if(contentInfo.getNodeName().equals("HomeDir")){
						homedir=contentInfo.getFirstChild().getNodeValue();
						}
					}
				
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
		return homedir;
	}

	// 禁止解析外部实体；解析器不支持这些特性时保持原样
	static void disableExternalEntities(DocumentBuilderFactory domfac) {
		try {
			domfac.setFeature("http://xml.org/sax/features/external-general-entities", false);
			domfac.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		} catch (ParserConfigurationException e) {
			// 不支持的特性
		}
	}
}
