/*
 * Keeps a per-user schedule.xml that records a release date, the last sync time and a list of time
 * entries, filled from a remote XML document at SCHEDULEURL. getTimeList() and getRelaseDate()
 * download and parse that remote document on every call, while getTimeList(String) and
 * getLastTime() read the local file. upDateSchedule and setLastTime build the whole document as a
 * string and overwrite the file. Each carries one part over from the local file, either the last
 * time or the time list, and takes the rest from the remote source or from its argument. Failures
 * are printed and come back as false, null or an empty list rather than as exceptions.
 */
package com.quatetix.FileUtils;

import com.quatetix.XMLUtility;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileWriter;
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

public class ScheduleUtil {
	/**
	 * Joined directly with userId and a file name, so it must end with a path separator.
	 */
	private String homeDir;
	private String userId;
	private String SCHEDULEURL;
	public ScheduleUtil(String homeDir,String userId,String SCHEDULEURL){
		this.homeDir=homeDir;
		this.userId=userId;
		this.SCHEDULEURL=SCHEDULEURL;
	}
    //获取schedule.xml的路径
	public String getSchedulePath(){
		// Plain concatenation: homeDir "/data/" and userId "u1" give "/data/u1/schedule.xml". No
		// separator is added between homeDir and userId.
		return homeDir+userId+"/schedule.xml";
	}
	//设置上次同步时间
	public boolean setLastTime(String lastTime){
		 File file = new File(getSchedulePath());
		 if(!file.exists()){
			    
				FileDirectory.creatFileByFilename("schedule.xml",homeDir+userId+"/");
				// On the first write for this user the file gets only the given last time and an
				// empty schedule, with no RelaseDate element and no remote fetch.
				String source = "<?xml version=\"1.0\" encoding=\"utf-8\"?>\r\n"  +
						"<XHRDBOSS>\r\n" +
						"<LastScheduleDate>" + lastTime + "</LastScheduleDate>\r\n"+
						"<schedule>\r\n" +
						"" + "</schedule>\r\n" +
						"</XHRDBOSS>\r\n";	
				/** 写入文件 */
				try {
					FileWriter fw = new FileWriter(file);
					BufferedWriter bw = new BufferedWriter(fw);
					bw.write(source);
					bw.close();
				return true;
		        } catch (Exception e) {
			    e.printStackTrace();
			    return false;
		     }
		 }
	    // The whole document is built before the file is opened for writing below, because
	    // FileWriter truncates it and getTimeList("") reads the current time list from this same
	    // file; opening it first would carry over an empty list. A null release date is written as
	    // the text null.
	    String source = "<?xml version=\"1.0\" encoding=\"utf-8\"?>\r\n"  +
					"<XHRDBOSS>\r\n" +
					"<RelaseDate>" + getRelaseDate() + "</RelaseDate>\r\n"+
					"<LastScheduleDate>" + lastTime + "</LastScheduleDate>\r\n"+
					"<schedule>\r\n" + 
					getStr(getTimeList(""))+"</schedule>\r\n" +
					"</XHRDBOSS>\r\n";
		/** 写入文件 */
	   try {
		FileWriter fw = new FileWriter(file);
		BufferedWriter bw = new BufferedWriter(fw);
		bw.write(source);
		bw.close();
		return true;
        } catch (Exception e) {
	    e.printStackTrace();
	    return false;
     }
	}
	//更新同步列表
    public boolean upDateSchedule(){
    	    // Stays null when the file is new and is then written as the literal text null, which
    	    // getLastTime later returns and TimeTest.isExist treats as no previous sync.
    	    String lastTime=null;
		    File file = new File(getSchedulePath());
		    if(!file.exists()){
		    	try {
				file.createNewFile();
				} catch (IOException e) {
				e.printStackTrace();
				return false;
			}
		    }else 
		    	lastTime=getLastTime();
		   // Without a remote release date nothing is written and false is returned, which leaves
		   // a newly created file empty. getRelaseDate is called again when building the text, so
		   // the remote document is fetched once here, once for the value and once more for the
		   // time list.
		   if(getRelaseDate()!=null){
			 String source = "<?xml version=\"1.0\" encoding=\"utf-8\"?>\r\n"  +
							 "<XHRDBOSS>\r\n" +
							 "<RelaseDate>" + getRelaseDate() + "</RelaseDate>\r\n"+
							 "<LastScheduleDate>" + lastTime + "</LastScheduleDate>\r\n"+
							 "<schedule>\r\n" + getStr(getTimeList())+"</schedule>\r\n" +
							 "</XHRDBOSS>\r\n";
			/** 写入文件*/
		   try {
			FileWriter fw = new FileWriter(file);
			BufferedWriter bw = new BufferedWriter(fw);
			bw.write(source);
			bw.close();
		    return true;
		    } catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	 }else 
		 return false;   
    }
    //从网络端获取下载时间列表
    public ArrayList<String> getTimeList(){
    	// Collects, in document order, the text of every non-empty Time element inside each
    	// Schedule element under each DownloadListSchedule child of the root; elements with other
    	// names are ignored.
    	ArrayList<String> sInfos =new ArrayList<String>();
    	DocumentBuilderFactory domfac=DocumentBuilderFactory.newInstance();
    	//远程XML不解析外部实体
    	try {
    		// Turns off external general and parameter entities for the downloaded XML; if the
    		// factory rejects these features, entity references are at least left unexpanded.
    		domfac.setFeature("http://xml.org/sax/features/external-general-entities", false);
    		domfac.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
    	} catch (ParserConfigurationException e) {
    		domfac.setExpandEntityReferences(false);
    	}
		try {
			DocumentBuilder dombuilder=domfac.newDocumentBuilder();
			InputStream is=HttpDownloader.getInputStreamFromUrl(SCHEDULEURL);
			Document doc = XMLUtility.parse(dombuilder, is);
			Element root=doc.getDocumentElement();
			NodeList DownloadListSchedule=root.getChildNodes();
			if(DownloadListSchedule!=null){
				for(int i=0;i<DownloadListSchedule.getLength();i++){
					Node schedule=DownloadListSchedule.item(i);
					if(schedule.getNodeName().equals("DownloadListSchedule")){
						NodeList schedules=schedule.getChildNodes();
						if(schedules!=null){
							for(int j=0;j<schedules.getLength();j++){
								Node sch=schedules.item(j);
								if(sch.getNodeName().equals("Schedule")){
									NodeList nodes=sch.getChildNodes();
									for(int m=0;m<nodes.getLength();m++){
										Node node=nodes.item(m);
										String time=new String();
										
										// Only element nodes count, so whitespace text between
										// tags is skipped.
										if(node.getNodeType()==Node.ELEMENT_NODE)
									        // A Time element with no text is skipped.
									        if(node.getNodeName().equals("Time") && node.getFirstChild()!=null){
									        	time=node.getFirstChild().getNodeValue();
									        	sInfos.add(time);
									        }
									}
								}
							}
						}
					}
				}
			}
		} catch (ParserConfigurationException e) {
			e.printStackTrace();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (SAXException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		// On a caught parse or I/O failure the times gathered so far are returned, so the list may
		// be partial or empty.
		return sInfos;
    	
   }
   //从本地获取下载时间列表
	public ArrayList<String> getTimeList(String userId){
	    // Reads the lowercase time elements under the lowercase schedule element, which is the
	    // layout getStr and the write methods produce rather than the remote layout.
	    ArrayList<String> sInfos = new ArrayList<String>();
	    DocumentBuilderFactory domfac = DocumentBuilderFactory.newInstance();
	    try {
		DocumentBuilder dombuilder = domfac.newDocumentBuilder();
		InputStream is = new FileInputStream(getSchedulePath());
		Document doc = XMLUtility.parse(dombuilder, is);
		Element root = doc.getDocumentElement();
		NodeList times = root.getChildNodes();
		if(times!=null){
			for(int i=0;i<times.getLength();i++){
				Node schedule=times.item(i);
				if(schedule.getNodeName().equals("schedule")){
					for(Node node=schedule.getFirstChild();node!=null;node=node.getNextSibling()){
						String time = new String();
						if (node.getNodeType() == Node.ELEMENT_NODE)
					       if (node.getNodeName().equals("time")) {
							time = node.getFirstChild().getNodeValue();
						    sInfos.add(time);
					        }
				        }
				 }
		    }
		}
	    }catch (ParserConfigurationException e) {
		    e.printStackTrace();
	    }catch (FileNotFoundException e) {
		    e.printStackTrace();
	    }catch (SAXException e) {
		     e.printStackTrace();
	    }catch (IOException e) {
		     e.printStackTrace();
	    }
	    return sInfos;
   }
   //获取发布日期
   public String getRelaseDate(){
   	// Returns the text of the last non-empty RelaseDate element under any DownloadListSchedule,
   	// since each match overwrites the previous one; null if none exists or the download or parse
   	// fails.
   	String relaseDate=null;
    	DocumentBuilderFactory domfac=DocumentBuilderFactory.newInstance();
    	//远程XML不解析外部实体
    	try {
    		domfac.setFeature("http://xml.org/sax/features/external-general-entities", false);
    		domfac.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
    	} catch (ParserConfigurationException e) {
    		domfac.setExpandEntityReferences(false);
    	}
		try {
			DocumentBuilder dombuilder=domfac.newDocumentBuilder();
			InputStream is=HttpDownloader.getInputStreamFromUrl(SCHEDULEURL);
			Document doc = XMLUtility.parse(dombuilder, is);
			Element root=doc.getDocumentElement();
			NodeList DownloadListSchedule=root.getChildNodes();
			if(DownloadListSchedule!=null){
				// Prints the number of root child nodes, whitespace text nodes included, to
				// standard output.
				System.out.println(DownloadListSchedule.getLength());
				for(int i=0;i<DownloadListSchedule.getLength();i++){
					Node schedule=DownloadListSchedule.item(i);
					if(schedule.getNodeName().equals("DownloadListSchedule")){
					NodeList schedules=schedule.getChildNodes();
					if(schedules!=null){
					for(int j=0;j<schedules.getLength();j++){
					Node sch=schedules.item(j);
					if(sch.getNodeName().equals("RelaseDate")){
						if(sch.getFirstChild()!=null)
					     relaseDate=sch.getFirstChild().getNodeValue();
					 }
					}
					}
			        }
				}
			}		
		} catch (ParserConfigurationException e) {
			e.printStackTrace();
			relaseDate=null;
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			relaseDate=null;
		} catch (SAXException e) {
			e.printStackTrace();
			relaseDate=null;
		} catch (IOException e) {
			e.printStackTrace();
			relaseDate=null;
		}
		return relaseDate;
   	
   }
   //获取上次同步的时间
   public String getLastTime(){
 	   // Takes the text of the last non-empty LastScheduleDate directly under the root; a missing
 	   // file is caught as FileNotFoundException and gives null.
 	   String lastTime=null;
	    DocumentBuilderFactory domfac=DocumentBuilderFactory.newInstance();
		try {
			DocumentBuilder dombuilder=domfac.newDocumentBuilder();
			InputStream is=new FileInputStream(getSchedulePath());
			Document doc = XMLUtility.parse(dombuilder, is);
			Element root=doc.getDocumentElement();
			NodeList schedule=root.getChildNodes();
			if(schedule!=null){
				for(int i=0;i<schedule.getLength();i++){
					Node time=schedule.item(i);
					if(time.getNodeName().equals("LastScheduleDate")){
					    if(time.getFirstChild()!=null)
					    	lastTime=time.getFirstChild().getNodeValue();
				     }
				}
			}
		} catch (ParserConfigurationException e) {
			e.printStackTrace();
			lastTime=null;
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			lastTime=null;
		} catch (SAXException e) {
			e.printStackTrace();
			lastTime=null;
		} catch (IOException e) {
			e.printStackTrace();
			lastTime=null;
		}
		return lastTime;
   }
   //将列表信息转变为标签的“时间”列表
  public  String getStr(ArrayList list) {
	  String str=new String();
	  for(int i=0;i<list.size();i++){
		  String time="<time>"+list.get(i)+"</time>\r\n";
		  str=str+time;
	  }
	return str;
 }
}
