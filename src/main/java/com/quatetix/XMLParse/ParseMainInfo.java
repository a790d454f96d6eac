/*
 * Reads main-page XML files from local paths into lists of NewsInfo and SalesInfo objects, and
 * writes news lists back as OnLineNews markup. Each reader builds a DOM with external entities
 * disabled where the parser allows it. It then walks from the root to a section element to its
 * entry elements, copying the text of known child elements into a fresh object per entry. Parse
 * and file errors are printed, and the reader returns an empty list. getStr_newsInfo produces
 * entry markup that these readers accept once it is wrapped in a NewsInfo element under a root.
 */
package com.quatetix.XMLParse;

import com.quatetix.NewsInfo;
import com.quatetix.SalesInfo;
import com.quatetix.XMLUtility;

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

public class ParseMainInfo 
{
	private static String MainInfoUrl = "http://203.0.113.10:7001/web/boss/mainPageInfo.do?method=getNewsAndSalesInfo&PageNewsSize=16&PageHotsSize=11&PageAdvertsSize=7&TerminalSpecID=IPad&TerminalID=2";
	
	/**
	 * Same first-child lookup as in the download-list parser, but each null case is also printed.
	 * An empty element gives null, and only the first child node's value is returned.
	 */
	private static String getMyTextNode ( Node parent )
	{
		String value = null;
		if ( parent != null )
		{
			Node node = parent.getFirstChild();
			if ( node != null )
			{
				value = node.getNodeValue();
			}
			else
				System.out.println( "the text node is null." );

		}
		else
			System.out.println( "the parent node is null." );


		return value;
	}
	/**
	 * 解析新闻信息
	 * @param fileURL
	 * @return
	 */
	public static ArrayList<NewsInfo> getNewsInfos(String fileURL)
	{
		// The list is created before parsing so every exit returns a list, never null.
		ArrayList<NewsInfo> newsInfos = new ArrayList<NewsInfo>();
		DocumentBuilderFactory domfac = DocumentBuilderFactory.newInstance();
		// keep the parser from loading external entities where it supports these features
		try
		{
			domfac.setFeature("http://xml.org/sax/features/external-general-entities", false);
			domfac.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		}
		catch (ParserConfigurationException e)
		{
			// features not supported by this parser
		}
		try
		{
			DocumentBuilder dombuilder = domfac.newDocumentBuilder();
			System.out.println( "begin" );
			// fileURL is opened as a local file path, not fetched over the network.
			InputStream is = new FileInputStream(fileURL);
			Document doc = XMLUtility.parse(dombuilder, is);
			Element root = doc.getDocumentElement();
		
			NodeList infos = root.getChildNodes();
			for(int i = 0; i < infos.getLength(); i++)
			{
				Node info = infos.item(i);
				// Only root children named NewsInfo are read, and inside them only OnLineNews
				// entries. Each entry yields one NewsInfo even if none of NewsTitle, NewsUrl or
				// NewsDate is present, leaving those fields unset.
				if(info.getNodeName().equals("NewsInfo"))
				{
					NodeList newInfos = info.getChildNodes();
					if ( newInfos != null )
					{
						for ( int j = 0; j < newInfos.getLength(); j++ )
						{
							Node newInfo = newInfos.item( j );
							
							if ( newInfo.getNodeName().equals( "OnLineNews" ) )
							{
								NewsInfo newsInfo = new NewsInfo();
								Node newInfo1 = newInfo.getFirstChild();
								for ( Node node = newInfo1; node != null; 
										node = node.getNextSibling() )
								{
									
									if ( node.getNodeType() == Node.ELEMENT_NODE )
									{

										if ( node.getNodeName().equals( "NewsTitle" ) )
										{
											String newsTitle = getMyTextNode( node );
											newsInfo.setNewsTitle(newsTitle);
										}
										else if ( node.getNodeName().equals( "NewsUrl" )  )
										{
											String newsUrl = getMyTextNode(node);
											newsInfo.setNewsUrl(newsUrl);
										}
										else if ( node.getNodeName().equals( "NewsDate" ) )
										{
											String newsDate = getMyTextNode( node );
											newsInfo.setNewsDate(newsDate);
										}
									}
								}
								newsInfos.add(newsInfo);
							}
						}
					}
				}
			}
			return newsInfos;
		}catch (ParserConfigurationException e)
		{
			e.printStackTrace();
		} catch (FileNotFoundException e)
		{
			e.printStackTrace();
		} catch (SAXException e)
		{
			e.printStackTrace();
		} catch (IOException e)
		{
			e.printStackTrace();
		}
		
		// Reached only after a caught exception. The list is then empty, because every checked
		// exception here comes from opening or parsing the file, before any entry is added.
		return newsInfos;
	}
	/**
	 * 解析商品促销信息
	 * @param fileURL
	 * @return
	 */
	public static ArrayList<SalesInfo> getSalesInfos(String fileURL)
	{
		ArrayList<SalesInfo> salesInfos = new ArrayList<SalesInfo>();
		DocumentBuilderFactory domfac = DocumentBuilderFactory.newInstance();
		// keep the parser from loading external entities where it supports these features
		try
		{
			domfac.setFeature("http://xml.org/sax/features/external-general-entities", false);
			domfac.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		}
		catch (ParserConfigurationException e)
		{
			// features not supported by this parser
		}
		try
		{
			
			DocumentBuilder dombuilder = domfac.newDocumentBuilder();
			InputStream is = new FileInputStream(fileURL);
			Document doc = XMLUtility.parse(dombuilder, is);
			Element root = doc.getDocumentElement();
		
			NodeList infos = root.getChildNodes();
			
			if ( infos != null )
			{
				for ( int i = 0; i < infos.getLength(); i++ )
				{
					Node info = infos.item(i);
					
					

					if ( info.getNodeName().equals( "SalesInfo" ) )
					{
						
						NodeList newInfos = info.getChildNodes();
						
						if ( newInfos != null )
						{
							for ( int j = 0; j < newInfos.getLength(); j++ )
							{
								Node newInfo = newInfos.item( j );
								
		
								// Each SalePromote entry becomes one SalesInfo. PicUrl,
								// BooksPrice, BooksTitle and BooksUrl are all copied as plain
								// text, price included, and other child names are ignored.
								if ( newInfo.getNodeName().equals( "SalePromote" ) )
								{
									SalesInfo salesInfo = new SalesInfo();

									
									Node newInfo1 = newInfo.getFirstChild();
									for ( Node node = newInfo1; node != null; 
											node = node.getNextSibling() )
									{
										
										if ( node.getNodeType() == Node.ELEMENT_NODE )
										{

											if ( node.getNodeName().equals( "PicUrl" ) )
											{
												String picUrl = getMyTextNode( node );
												salesInfo.setPicUrl(picUrl);
											}
											else if ( node.getNodeName().equals( "BooksPrice" )  )
											{
												String booksPrice = getMyTextNode(node);
												salesInfo.setBooksPrice(booksPrice);
											}
											else if ( node.getNodeName().equals( "BooksTitle" ) )
											{
												String booksTitle = getMyTextNode( node );
												salesInfo.setBooksTitle(booksTitle);
											}
											else if ( node.getNodeName().equals( "BooksUrl" ) )
											{
												String booksUrl = getMyTextNode( node );
												salesInfo.setBooksUrl(booksUrl);
											}
											}
										}
									salesInfos.add(salesInfo);
								}
							}
						}
					}
				}
				// Normal exit. The final return below serves the caught exceptions and a null
				// child list, both with whatever the list holds at that point.
				return salesInfos;
			}
				
		}catch (ParserConfigurationException e)
		{
			e.printStackTrace();
		} catch (FileNotFoundException e)
		{
			e.printStackTrace();
		} catch (SAXException e)
		{
			e.printStackTrace();
		} catch (IOException e)
		{
			e.printStackTrace();
		}
		return salesInfos;
	}
	
    /**
     * 生成新闻信息字串
     * @param newsInfos
     * @return 新闻信息字串
     */
	public static String getStr_newsInfo(ArrayList<NewsInfo> newsInfos) 
	{
		// Builds the same OnLineNews layout that getNewsInfos reads, five CRLF-terminated lines
		// per entry. Two entries give ten lines, and an empty list gives "". Field text is
		// escaped, and an unset field gives an empty element, which reads back as null.
		String str = new String(); 
	
		// newsInfos must not be null. Entries are emitted in list order with no enclosing NewsInfo
		// or root element, so a caller must add those before getNewsInfos can read the text back.
		for (int i = 0; i < newsInfos.size(); i++)
		{	
	String newsInfo = "<OnLineNews>"+ "\r\n" +
			   "<NewsTitle>"+
				getXMLText(newsInfos.get(i).getNewsTitle())+
				"</NewsTitle>"+ "\r\n" +
				"<NewsUrl>"+
				getXMLText(newsInfos.get(i).getNewsUrl())+
				"</NewsUrl>"+ "\r\n" +
				"<NewsDate>"+
				getXMLText(newsInfos.get(i).getNewsDate())+
				"</NewsDate>"+ "\r\n" +
				"</OnLineNews>"+ "\r\n"; 

	str = str + newsInfo;
		}
		
	return str;
	}

	// "" for null, else the text with &, < and > escaped
	private static String getXMLText(String text)
	{
		if (text == null)
			return "";
		// & is replaced first so the & inside &lt; and &gt; is not escaped again. For example,
		// "a<b & c" becomes "a&lt;b &amp; c". Quotes are left as they are, which element text
		// allows.
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}
	/**
	 * Same walk as getNewsInfos, but it reads a fixed main-info file on external storage and also
	 * prints each NewsUrl as it is read.
	 */
	public static ArrayList<NewsInfo> getNewsInfosfrom()
	{
		ArrayList<NewsInfo> newsInfos = new ArrayList<NewsInfo>();
		DocumentBuilderFactory domfac = DocumentBuilderFactory.newInstance();
		// keep the parser from loading external entities where it supports these features
		try
		{
			domfac.setFeature("http://xml.org/sax/features/external-general-entities", false);
			domfac.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		}
		catch (ParserConfigurationException e)
		{
			// features not supported by this parser
		}
		try
		{
			DocumentBuilder dombuilder = domfac.newDocumentBuilder();
			
			InputStream is = new FileInputStream("/sdcard/xhrd/MainInfo/MainInfo.xml");
			Document doc = XMLUtility.parse(dombuilder, is);
			Element root = doc.getDocumentElement();
		
			NodeList infos = root.getChildNodes();
			if ( infos != null )
			{
				for ( int i = 0; i < infos.getLength(); i++ )
				{
					Node info = infos.item(i);
					

					if ( info.getNodeName().equals( "NewsInfo" ) )
					{
						
						NodeList newInfos = info.getChildNodes();
						
						if ( newInfos != null )
						{
							for ( int j = 0; j < newInfos.getLength(); j++ )
							{
								Node newInfo = newInfos.item( j );
								
								if ( newInfo.getNodeName().equals( "OnLineNews" ) )
								{
									NewsInfo newsInfo = new NewsInfo();
									Node newInfo1 = newInfo.getFirstChild();
									for ( Node node = newInfo1; node != null; 
											node = node.getNextSibling() )
									{
										
										if ( node.getNodeType() == Node.ELEMENT_NODE )
										{

											if ( node.getNodeName().equals( "NewsTitle" ) )
											{
												String newsTitle = getMyTextNode( node );
												newsInfo.setNewsTitle(newsTitle);
											}
											else if ( node.getNodeName().equals( "NewsUrl" ) )
											{
												String newsUrl = getMyTextNode( node );
												System.out.println( newsUrl );
												newsInfo.setNewsUrl(newsUrl);
											}
											else if ( node.getNodeName().equals( "NewsDate" ) )
											{
												String newsDate = getMyTextNode( node );
												newsInfo.setNewsDate(newsDate);
											}
									
										}
									}
									newsInfos.add(newsInfo);
								}
							}
						}
					}
				}
				// Normal exit with the filled list. After a caught exception the empty list is
				// returned by the final return instead.
				return newsInfos;
			}
		}catch (ParserConfigurationException e)
		{
			e.printStackTrace();
		} catch (FileNotFoundException e)
		{
			e.printStackTrace();
		} catch (SAXException e)
		{
			e.printStackTrace();
		} catch (IOException e)
		{
			e.printStackTrace();
		}
		
		return newsInfos;
	}

}
