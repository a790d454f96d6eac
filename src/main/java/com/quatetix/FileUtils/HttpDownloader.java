/*
 * Fetches HTTP resources. download returns a response body as text, and getInputStreamFromUrl
 * opens a stream only for a 200 response. downFile pairs that stream with
 * FileDirectory.write2SDFromInput to save a file, unless one already exists at the target path.
 */
package com.quatetix.FileUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public class HttpDownloader 
{
	private String TAG = "HttpDownloader";
			
	/**
	* get the text of specified url
	* @param urlStr
	* @return String, null if the text could not be read whole
	*/
	public static String download(String urlStr) 
	{
		
		StringBuffer sb = new StringBuffer();
		String line = null;	
		BufferedReader buffer = null;
		try 
		{
			URL url = new URL(urlStr);
			HttpURLConnection urlConn=(HttpURLConnection)url.openConnection();
			buffer = new BufferedReader(new InputStreamReader(urlConn.getInputStream()));
			
			// readLine strips line breaks and they are not added back, so a body with lines "a"
			// and "b" comes back as "ab"; any exception makes the method return null.
			while( (line = buffer.readLine()) != null)
			{
				sb.append(line);
			}
		} 
		catch (Exception e) 
		{
			e.printStackTrace();
			return null;
		}
		finally
		{
			try {
				buffer.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return sb.toString();
	}
	
	public static int downFile(String urlStr,String filepath,String filename){
		InputStream mInput = null;
		boolean isFileExist = false;
		if(urlStr==null){
			return -1;
		}
		else
		{
			File mFile = new File(filepath + filename);
			// An existing file counts as already downloaded, and no connection is made. The method
			// returns 1 then, 0 after a successful download, and -1 for a null URL or any failure.
			if(mFile.exists()){
				isFileExist = true;
			}
			try {
				if(!isFileExist){
					mInput = getInputStreamFromUrl(urlStr);	
					mFile = FileDirectory.write2SDFromInput(filepath,filename,mInput);
					if(mFile==null){
						return -1;
					}
				}		
			} catch (Exception e) {
				e.printStackTrace();
				return -1;
				
			}
		}
		if(isFileExist==true)
			return 1;
		else
			return 0;
		
	}
	
    /**
     * 根据URL得到输入流
     * @param urlStr
     * @return InputStream
     * @throws MalformedURLException
     * @throws IOException
     */
    public static InputStream getInputStreamFromUrl(String urlStr) throws MalformedURLException, IOException
    {
        URL url = new URL(urlStr);
        HttpURLConnection urlConn = (HttpURLConnection) url.openConnection();
        // Six-second limits on connecting and on each read. Any status other than 200 becomes a
        // RuntimeException, which downFile and MainInfoUtil.downloadFile both catch.
        urlConn.setConnectTimeout(6 * 1000);
        urlConn.setReadTimeout(6 * 1000);
        System.out.println("the responsecode of the http is :"+urlConn.getResponseCode());
        if (urlConn.getResponseCode() == 200)
        {
            InputStream is = urlConn.getInputStream();
            return is;
        }
        else
        {
            throw new RuntimeException("请求url失败");
        }
    }
 
    
}
