/*
 * Downloads the hot-list pictures named in a locally stored MainInfo.xml. downloadThumb parses
 * that file from the fixed directory given by getDir and walks the HotsInfo, OnLineHots and
 * HotPicUrl elements. It reads each URL through getMyTextNode and saves the picture under
 * getDir()+"HotsInfo/" through downloadFile. downloadFile joins
 * HttpDownloader.getInputStreamFromUrl with FileDirectory.write2SDFromInput. MainInfo.xml must
 * already be on disk before downloadThumb is called.
 */
package com.quatetix.FileUtils;

import com.quatetix.XMLUtility;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class MainInfoUtil
{
	/*
     * 取得Text类型节点值
     */
    private String getMyTextNode(Node parent)
    {
        String result = null;
        if (parent != null)
        {
            // Only the first child is read, so the value is the element's text only when that text
            // is its first child; an element with no children gives null.
            Node tempNode = parent.getFirstChild();
            if (tempNode != null)
            {
                result = tempNode.getNodeValue();
            }
            else
            {
                System.out.println("the text node is null.");
            }
        }
        else
        {
            System.out.println("the parent node is null.");
        }
        return result;
    }
    
    /*
     * define the file path of the MainInfo.xml
     * 
     * @return String
     */
    public String getDir()
    {
        // Fixed path inside the app's private data directory; callers append names directly, so it
        // ends with a slash.
        String dir = "/data/data/com.quatetix/files/MainInfo/";
        return dir;
    }

    /**
     * @param url
     * @param filepath
     * @param filename
     * @return 0 if OK -1 if Fail
     */
    public int downloadFile(String url, String filepath, String filename)
    {
        InputStream in;
        try
        {
            in = HttpDownloader.getInputStreamFromUrl(url);
            File file = FileDirectory.write2SDFromInput(filepath, filename, in);
            if (file == null)
            {
                return -1;
            }
        }
        catch (MalformedURLException e)
        {
            e.printStackTrace();
            return -1;
        }
        catch (IOException e)
        {
            e.printStackTrace();
            return -1;
        }
        catch (RuntimeException e)
        {
            e.printStackTrace();
            return -1;
        }
        catch (Exception e)
        {
            e.printStackTrace();
            return -1;
        }
        return 0;
    }
 
    
    /**
     * download all the img .
     * 
     */
    public boolean downloadThumb(int downnum)
    {
        // Only a zero argument goes on; any other value returns false at once, without reading the
        // file.
        if (downnum != 0)
        {
            return false;
        }
        String filePath = getDir();
        String fileName = "MainInfo.xml";
        DocumentBuilderFactory domfac = DocumentBuilderFactory.newInstance();
        try
        {
            // 禁止解析外部实体
            domfac.setFeature("http://xml.org/sax/features/external-general-entities", false);
            // Turning off external general and parameter entities stops the parser from pulling in
            // content the XML refers to. If a call throws, any remaining call is skipped and
            // parsing goes on with the defaults.
            domfac.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        }
        catch (ParserConfigurationException e)
        {
            // 解析器不支持这些特性时按原方式解析
        }
        try
        {
            DocumentBuilder dombuilder = domfac.newDocumentBuilder();
            System.out.println("begin");
            
            File xmlFile = new File(filePath + fileName);
            // A missing MainInfo.xml returns false; an existing one is handed to XMLUtility.parse
            // together with the builder configured above.
            if (xmlFile.exists())
            {
                InputStream is = new FileInputStream(xmlFile);
                Document doc = XMLUtility.parse(dombuilder, is);
                // get root node
                Element root = doc.getDocumentElement();
                NodeList books = root.getChildNodes();
                int id = 0;
                for (int i = 0; i < books.getLength(); i++)
                {
                    Node book = books.item(i);

                    if (book.getNodeName().equals("HotsInfo"))
                    {
                        NodeList bookinfo = book.getChildNodes();
                        if (bookinfo != null)
                        {
                            // The picture counter restarts at 0 for each HotsInfo element, so
                            // pictures are named 0.png, 1.png and so on in document order. A
                            // second HotsInfo element reuses the same names.
                            id = 0;
                            for (int j = 0; j < bookinfo.getLength(); j++)
                            {
                                Node child = bookinfo.item(j);
                                if (child.getNodeName().equals("OnLineHots"))
                                {
                                    for (Node node = child.getFirstChild(); node != null; node = node
                                            .getNextSibling())
                                    {
                                        // the node is an element node
                                        if (node.getNodeType() == Node.ELEMENT_NODE)
                                        {
                                                 // Only element children named HotPicUrl that have a
                                                 // text value are downloaded. The counter advances
                                                 // only after a URL is found, so skipped entries
                                                 // leave no gaps in the numbering.
                                                 if (node.getNodeName().equals("HotPicUrl"))
                                            {
                                                String url = getMyTextNode(node);
                                                if (url != null)
                                                {
                                                    System.out.println("the id is " + id + " " + url);

        
                                                    // The result of each download is only printed, so a
                                                    // failed picture does not change the true that
                                                    // downloadThumb returns once the walk finishes.
                                                    int down_img_num = downloadFile(url, getDir() + "HotsInfo/",
                                                            id + ".png");
                                                    System.out.println("the download path is "+getDir()+"HotsInfo/");
                                                    System.out.println("download the " + id
                                                            + ".jpg " + down_img_num);
                                                    id++;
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
            else
            {
                return false;
            }

        }
        catch (Exception e)
        {
            // Any parse or file error ends the walk and returns false.
            e.printStackTrace();
            return false;
        }
        return true;
    }

   
}
