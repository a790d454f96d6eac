/*
 * Turns three kinds of local XML listing files into lists of NewsInfo, HotsInfo or SalesInfo
 * records. Each method uses the same pull-parser pattern: a record is created on the start tag of
 * its item element, filled by nextText() from known child tags, and added to the list on the
 * matching end tag. A missing file gives an empty list and a parsing exception gives null. The
 * stream is closed through XMLUtility on both the success and the failure paths.
 */
package com.quatetix.XMLParse;

import com.quatetix.HotsInfo;
import com.quatetix.NewsInfo;
import com.quatetix.SalesInfo;
import com.quatetix.XMLUtility;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public class xmlpull {

	/**
	 * 获取网上阅读信息列表
	 */
	
	public static ArrayList<NewsInfo> getNewsInfos(String fileURL)
	{
		ArrayList<NewsInfo> newsInfos = new ArrayList<NewsInfo>(); // 存储NewsInfo
		// Holds the item being filled. It stays null until the first OnLineNews start tag, so a
		// field tag before that throws NullPointerException and the method returns null.
		NewsInfo newsInfo = null;
		//文件不存在时返回空列表
		File file = new File(fileURL);
		if(!file.exists())
			return newsInfos;
		 XmlPullParserFactory pullParserFactory;
		InputStream inputStream = null;
		try
		{
			// 获取XmlPullParserFactory实例
			pullParserFactory = XmlPullParserFactory.newInstance();		
		    // 获取XmlPullParser的实例
		    XmlPullParser pullParser = pullParserFactory.newPullParser();	 		 
			//获取XML文件流
			inputStream = new FileInputStream(fileURL);
			// 设置输入流 并指明编码方式
			pullParser.setInput(inputStream, "UTF-8");
			// 读取第一个事件类型
			int eventType = pullParser.getEventType();
			while (eventType != XmlPullParser.END_DOCUMENT) 
			{
				// getName() is null for text and document events; calling equals on the literal
				// first keeps those events from throwing.
				String nodeName = pullParser.getName();
				switch (eventType)
				{
					case XmlPullParser.START_TAG:
					  if("NewsInfo".equals(nodeName))
						   newsInfos = new ArrayList<NewsInfo>();
					  else if("OnLineNews".equals(nodeName))
					       newsInfo = new NewsInfo();//每条记录单独实例化，否则列表中都是最后一条。
					  else if ("NewsUrl".equals(nodeName))
					  {
						  String newsUrl = pullParser.nextText();
						  newsInfo.setNewsUrl(newsUrl);
					  }
					  else if("NewsTitle".equals(nodeName))
					  {
						  String newsTitle = pullParser.nextText();
					      newsInfo.setNewsTitle(newsTitle);
					  }
					  else if("NewsDate".equals(nodeName))
					  {
						  String newsDate = pullParser.nextText();
					      newsInfo.setNewsDate(newsDate);  
					  } 
						break; 	
					case XmlPullParser.END_TAG:
					  // The record is added on its end tag, after all its fields have been read. A
					  // truncated file makes next() throw, and the result is then null.
					  if("OnLineNews".equals(nodeName))
					     newsInfos.add(newsInfo);
						break;	
					default:
						break;
				}
				 eventType = pullParser.next();
				
			}
			
		} 
		catch (Exception e)
		{
			e.printStackTrace();
			// Returns null here, unlike the empty list for a missing file; the finally block still
			// closes the stream after this return.
			return null;
		}
		finally
		{
			XMLUtility.close(inputStream);
		}
		return newsInfos;
	}
	/**
	 * 获取热销书列表
	 */
	
	public static ArrayList<HotsInfo> getHotsInfos(String fileURL)
	{
		ArrayList<HotsInfo> hotsInfos = new ArrayList<HotsInfo>(); 
		HotsInfo hotsInfo = null;
		File file = new File(fileURL);
		if(!file.exists())
			 return hotsInfos;
		 XmlPullParserFactory pullParserFactory;
		InputStream inputStream = null;
		try
		{
			// 获取XmlPullParserFactory实例
			pullParserFactory = XmlPullParserFactory.newInstance();		
		    // 获取XmlPullParser的实例
		    XmlPullParser pullParser = pullParserFactory.newPullParser();	 		 
			//获取XML文件流
			inputStream = new FileInputStream(fileURL);
			// 设置输入流 并指明编码方式
			pullParser.setInput(inputStream, "UTF-8");
			// 读取第一个事件类型
			int eventType = pullParser.getEventType();
			while (eventType != XmlPullParser.END_DOCUMENT) 
			{
				String nodeName = pullParser.getName();
				switch (eventType)
				{
					case XmlPullParser.START_TAG:
					  // For example, a HotsInfo root holding two OnLineHots items, the first with
					  // only a HotsTitle child, yields two records; the first has only its title
					  // set.
					  if("HotsInfo".equals(nodeName))
						   hotsInfos = new ArrayList<HotsInfo>();
					  else if("OnLineHots".equals(nodeName))
					       hotsInfo = new HotsInfo();
					  else if ("HotPicUrl".equals(nodeName))
					  {
						  String hotPicUrl = pullParser.nextText();
						  hotsInfo.setHotPicUrl(hotPicUrl);
					  }
					  else if("HotsPrice".equals(nodeName))
					  {
						  String hotsPrice = pullParser.nextText();
						  hotsInfo.setHotsPrice(hotsPrice);
					  }
					  else if("HotsTitle".equals(nodeName))
					  {
						  String hotsTitle = pullParser.nextText();
						  hotsInfo.setHotsTitle(hotsTitle);
					  }
					  else if("HotTitleUrl".equals(nodeName))
					  {
						  String hotTitleUrl = pullParser.nextText();
						  hotsInfo.setHotTitleUrl(hotTitleUrl);
					  } 
						break; 	
					case XmlPullParser.END_TAG:
					  if("OnLineHots".equals(nodeName))
					       hotsInfos.add(hotsInfo);
						break;	
					default:
						break;
				}
				 eventType = pullParser.next();
				
			}//end while
			
		} 
		catch (Exception e)
		{
			e.printStackTrace();
			return null;
		}
		finally
		{
			XMLUtility.close(inputStream);
		}
		return hotsInfos;
	}//end getHotsInfos
	
	/**
	 * Same pattern with SalePromote items holding PicUrl, BooksPrice, BooksTitle and BooksUrl
	 * under a SalesInfo root. Tags it does not know are passed over, and their text events fall to
	 * the default case.
	 */
	public static ArrayList<SalesInfo> getSalesInfos(String fileURL)
	{
		ArrayList<SalesInfo> salesInfos = new ArrayList<SalesInfo>();
		SalesInfo salesInfo = null;
		//文件不存在时返回空列表
		File file = new File(fileURL);
		if(!file.exists())
			return salesInfos;
		 XmlPullParserFactory pullParserFactory;
		InputStream inputStream = null;
		try
		{
			// 获取XmlPullParserFactory实例
			pullParserFactory = XmlPullParserFactory.newInstance();		
		    // 获取XmlPullParser的实例
		    XmlPullParser pullParser = pullParserFactory.newPullParser();	 		 
			//获取XML文件流
			inputStream = new FileInputStream(fileURL);
			// 设置输入流 并指明编码方式
			pullParser.setInput(inputStream, "UTF-8");
			// 读取第一个事件类型
			int eventType = pullParser.getEventType();
			while (eventType != XmlPullParser.END_DOCUMENT) 
			{
				String nodeName = pullParser.getName();
				switch (eventType)
				{
					case XmlPullParser.START_TAG:
					  if("SalesInfo".equals(nodeName))
						   salesInfos = new ArrayList<SalesInfo>();
					  else if("SalePromote".equals(nodeName))
					       salesInfo = new SalesInfo();
					  else if ("PicUrl".equals(nodeName))
					  {
						  String picUrl = pullParser.nextText();
						  salesInfo.setPicUrl(picUrl);
					  }
					  else if("BooksPrice".equals(nodeName))
					  {
						  String booksPrice = pullParser.nextText();
						  salesInfo.setBooksPrice(booksPrice);
					  }
					  else if("BooksTitle".equals(nodeName))
					  {
						  String booksTitle = pullParser.nextText();
						  salesInfo.setBooksTitle(booksTitle);
					  }
					  else if("BooksUrl".equals(nodeName))
					  {
						  String booksUrl = pullParser.nextText();
						  salesInfo.setBooksUrl(booksUrl);
					  } 
						break; 	
					case XmlPullParser.END_TAG:
					  // A new SalesInfo is made on each SalePromote start tag, so each added
					  // record carries only that item's fields.
					  if("SalePromote".equals(nodeName))
					     salesInfos.add(salesInfo);
						break;	
					default:
						break;
				}
				 eventType = pullParser.next();
				
			}
			
		} 
		catch (Exception e)
		{
			e.printStackTrace();
			return null;
		}
		finally
		{
			XMLUtility.close(inputStream);
		}
		// Items are listed in the order their end tags appear in the file.
		return salesInfos;
	}
}
