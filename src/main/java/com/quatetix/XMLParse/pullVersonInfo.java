/*
 * Reads a local XML file with an XmlPullParser and returns the text of the last LatestVersion
 * element it finds, printing each value as it reads it.
 */
package com.quatetix.XMLParse;

import com.quatetix.XMLUtility;

import java.io.FileInputStream;
import java.io.InputStream;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public class pullVersonInfo {
     public String getLatestVerson(String URL)
     {
    	 String latestverson = new String();
    	 XmlPullParserFactory pullParserFactory;
    	 InputStream inputStream = null;
 		try
 		{
 			pullParserFactory = XmlPullParserFactory.newInstance();		
 		    XmlPullParser pullParser = pullParserFactory.newPullParser();	 		 
 			// The argument is opened as a local file path; nothing is fetched over the network.
 			inputStream = new FileInputStream(URL);
 			pullParser.setInput(inputStream, "UTF-8");
 			int eventType = pullParser.getEventType();
 			while (eventType != XmlPullParser.END_DOCUMENT) 
 			{
 				String nodeName = pullParser.getName();
 				switch (eventType)
 				{
 					case XmlPullParser.START_TAG:
 					  if("VersionInfos".equals(nodeName)|| "VersionInfo".equals(nodeName))
 					    ;
 					  else if ("LatestVersion".equals(nodeName))
 					  {
 						  // nextText() leaves the parser on the matching END_TAG, and the next()
 						  // below moves past it. A later LatestVersion element overwrites this
 						  // value.
 						  latestverson  = pullParser.nextText();
 						  System.out.println("after the xmlpull parse! the LatestVersion is " + latestverson);
 					  }
 					  else if("PackageFile".equals(nodeName))
 					    ; 
	 				  else if("FTPFileURL".equals(nodeName))
		 				 ;
 						break; 					
 				}
 				 eventType = pullParser.next();
 				
 			}
 			
 		} 
 		catch (Exception e)
 		{
 			e.printStackTrace();
 		}
 		finally
 		{
 			XMLUtility.close(inputStream);
 		}
 		// Empty string if no LatestVersion was found; after an exception, whatever was read before
 		// the failure.
 		return latestverson;
	}
}
