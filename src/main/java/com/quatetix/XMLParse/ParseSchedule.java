/*
 * Reads the schedule file stored in a user's directory and returns the text of its time entries as
 * strings, in document order. The path is FileDirectory.getPathByUser_id plus schedule.xml, and
 * the DOM is built with external entities disabled where the parser allows it. A missing or
 * malformed file is printed and gives an empty list rather than null.
 */
package com.quatetix.XMLParse;

import com.quatetix.FileUtils.FileDirectory;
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

public class ParseSchedule
{
	
	public static ArrayList<String> xmlParse(String userId)
	{
		ArrayList<String> sInfos = new ArrayList<String>();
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
			
			// userId selects the directory. A user with no schedule file ends in the
			// FileNotFoundException branch and gets an empty result.
			String filepath = FileDirectory.getPathByUser_id(userId) + "/schedule.xml";
			InputStream is = new FileInputStream(filepath);
			Document doc = XMLUtility.parse(dombuilder, is);
			
			Element root = doc.getDocumentElement();
		
			NodeList schedule = root.getChildNodes();
			if ( schedule != null )
			{
			
				for ( int i = 0; i < schedule.getLength(); i++ )
				{
					Node time = schedule.item(i);
					
					

					// Entries keep document order, and only direct children of the root named
					// "time" count. An empty time element is skipped.
					if ( time.getNodeName().equals( "time" ) && time.getFirstChild() != null )
					{
						// Only the first child's value is taken, so <time>08:30</time> adds
						// "08:30". A time element whose first child is another element adds null.
						sInfos.add(time.getFirstChild().getNodeValue());
						
					}
					
						
				}
				
			}
			
			return sInfos;
	}
	catch (ParserConfigurationException e)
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
	return sInfos;
	
	}
	
               
}
