/*
 * Builds the on-disk layout for downloaded content and offers helpers to create, write and delete
 * its files. Paths are formed by plain string concatenation from a home directory, so callers pass
 * a homePath that ends with a separator. Content files go under Content/<categoryId>/, thumbnails
 * under Content/icons/, and rights files under <user>/ro/. write2SDFromInput, used by the download
 * code, creates any missing directories and the file before streaming into it. The delete helpers
 * remove single files, files matched by GUID prefix, or whole trees.
 */
package com.quatetix.FileUtils;

import com.quatetix.ConfigInfo;
import com.quatetix.ContentInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class FileDirectory
{
	/**
	 * Read from ConfigInfo when the class loads. ROPath below is fixed from this value at that
	 * moment, so reassigning mHome later does not change ROPath.
	 */
	public static String mHome = ConfigInfo.CONFIG_HOME_DIR;

	/**
	 * Sub-directory names and numeric ids for books, videos and news; nothing in this class uses
	 * them.
	 */
	public static String mBookPath = "book/";
	public static String mVideoPath = "video/";
	public static String mNewsPath = "news/";
	public static int mBookId = 1;
	public static int mVideoId = 2;
	public static int mNewsId = 3;
	
	public static String ROPath = mHome + "geravier/";
	public static String mContentPath = "Content";
	
	public static String getRoPath(String homePath,String userName){
		return homePath + userName + "/ro/";
	}
	
	public static String getThumbPath(String homePath){
		return homePath + "Content" + "/icons/";
	}
	
	/**
	 * With homePath "/sdcard/app/" and CategoryId 2, the result is "/sdcard/app/Content/2/".
	 */
	public static String getCOPath(String homePath, int CategoryId){
		return homePath + "Content" + "/" + CategoryId + "/";
	}
	
	/**
	 * Returns true when the directory already exists or mkdirs created it; returns false only when
	 * creation failed.
	 */
	public static boolean createHomeDir(String path){
		boolean createFlag = true;
		File pathDir = new File(path);
		if(!pathDir.exists()){
			createFlag = pathDir.mkdirs();
		}
		return createFlag;
	}
	
	
	/**
	 * delefile:delete the file from sdcard.
	 * @param productGuid
	 */
	public static void deleteFile(String homePath, int CategoryId, String productGuid)
    {
		// Removes every file in the category directory whose name starts with productGuid, so guid
		// "abc" removes both "abc.epub" and "abc.png". Nothing happens when the directory is
		// missing, and a refused delete is only printed.
		String filePath = getCOPath(homePath, CategoryId);
        File fileDir = new File(filePath);
        if (fileDir.exists())
        {
            File files[] = fileDir.listFiles();
            for (int i = 0; i < files.length; i++)
            {
                if (files[i].getName().startsWith(productGuid))
                {
                    // 文件名以productGuid开头则删除
                    System.out.println("The file to delete is :" + files[i].getName());
                    try
                    {
                    	boolean deleted = files[i].delete();
                        System.out.println("delete success?::"+deleted);
                    }
                    catch (SecurityException e)
                    {
                        e.printStackTrace();
                        System.out.println("delefile securityException.");
                    }
                }
            }
        }
    }
	
	/**
	 * delecontent:delete the content file from sdcard .
	 * @param cInfo
	 */
	public static void deleteContent(String homePath, int CategoryId, ContentInfo cInfo){
		
		// Each file name is the last path segment of its URL. The rights directory uses the first
		// element of ConfigInfo.getUserInfo() as the user name.
		String file_co_name = getCOPath(homePath, CategoryId) + getFileNameByURL(cInfo.getCoUrl()); 
		String file_ro_name = getRoPath(homePath, ConfigInfo.getUserInfo()[0]) + getFileNameByURL(cInfo.getRoUrl()); 
		deleteFile(file_co_name);
		deleteFile(file_ro_name);
	}
	
	/**
	 * delefile:delete the file from sdcard.
	 * @param file the path of thefile.it must be combined with the filepath.
	 */
	public static void deleteFile(String file)
    {
        System.out.println("The file to delete is :" + file);
        // File.delete returns false instead of throwing when the file is absent, so a missing file
        // only prints false.
        File tfile = new File(file);
        try
        {
        	boolean deleted = tfile.delete();
            System.out.println("delete success?::"+deleted);
        }
        catch (SecurityException e)
        {
            e.printStackTrace();
            System.out.println("delefile securityException.");
        }
    }
	
	/**
	 * 依据url获取文件名。
	 * 
	 * @param url
	 * @return null if url=null
	 */
	public static String getFileNameByURL(String url){
		String mFileName = null;
		if(url==null)
		{
			return mFileName;
		}
		else
		{
			mFileName = url.substring(url.lastIndexOf("/")+1);
		}
		return mFileName;
	}

	/**
	 * 依据user_id获取路径名。
	 * 
	 * @param user_id
	 */
	public static String getPathByUser_id(String user_id){
		String mPath = "";
		// Adds the separator only when mHome lacks one, so "/sdcard/app" and "/sdcard/app/" both
		// give "/sdcard/app/42/" for user_id "42".
		if(mHome.endsWith("/")){
			mPath = mHome+ user_id + "/";
		}
		else{
			mPath = mHome+ "/" + user_id +"/";
		}
		return mPath;
	}	
	
	/**
	 * 根据filepath的目录路径，创建新目录。
	 * 
	 * @param filepath 目录路径。
	 */
	static public File creatDirByPath(String filepath){
		File fileFolde = new File(filepath);
		if(!fileFolde.exists()){
			fileFolde.mkdirs();
		}
		return fileFolde;
	}	
	
	/**
	 * 在目录中，根据文件名创建文件。
	 * 
	 * @param filepath 前缀部分为目录，末尾需以“/”结尾
	 * @param filename 文件名。
	 */
	static public File creatFileByFilename(String filename,String filepath){
		// The directory must exist before createNewFile. An existing file is returned untouched,
		// and an IOException is printed while the File object is still returned.
		creatDirByPath(filepath);
		String file = filepath + filename;
        File mFile = new File(file);
        if(!mFile.exists()){
        	try {
        		mFile.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }	
        }
        return mFile;
	}
	
	/**
	 * 将inputstream转换为文件.
	 * 
	 * @param input HTTP通道中输入流。
	 * @param filename 文件名 。
	 * @param filepath 前缀部分为目录，末尾需以“/”结尾。
	 *@return 返回创建的文件，包括可能的路径名；读写失败时删除不完整的文件并返回null。input总会被关闭
	 */
	static public File write2SDFromInput(String filepath,String filename,InputStream input){
		File file = null;

		OutputStream output = null;
		try {
			file = creatFileByFilename(filename, filepath);
			// FileOutputStream truncates, so an existing file with the same name is overwritten
			// from the start.
			output = new FileOutputStream(file);
			// Copies in 4 KB chunks until read returns -1 at the end of the stream.
			byte buffer [] = new byte[4 * 1024];
			int length;
			while((length = input.read(buffer)) != -1){
				output.write(buffer, 0, length);
			}
			output.flush();
		} catch (Exception e) {
			e.printStackTrace();
			// Any failure, including a null input, deletes the partly written file and makes the
			// method return null, so a partial file is not left for callers.
			if (file != null) {
				file.delete();
			}
			file = null;
		}
		finally{
			if (output != null) {
				try {
	                output.close();
	            } catch (Exception e) {
	                e.printStackTrace();
	            }
			}
			// The input stream is closed here in every case, so the caller hands over ownership of
			// it.
			try {
				input.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return file;
	}
	
	/**
	 * 删除filepath路径下的所有满足条件的文件，除了.type文件
	 * @param filepath 前缀部分为目录，末尾不能以”/“结尾。
	 */
	static public void deleteFileExceptType(String filepath,String type){
		File fileFolde = new File(filepath);
		if(fileFolde.exists()){
			File[] fileList = fileFolde.listFiles();
			for(File mFile:fileList){
				String filename = mFile.getName();
				// Keeps files ending in "." plus type and descends into subdirectories other than
				// icons; every other file is deleted. With type "epub", "a.epub" stays, "a.png"
				// goes and icons is left whole; directories themselves are not removed.
				if(mFile.isDirectory() || filename.endsWith("."+type)){
					if(mFile.isDirectory() && !filename.equals("icons")){
					
						String subFilePath = filepath + File.separator + mFile.getName();
						deleteFileExceptType(subFilePath,type);
					}
										
				}
				else{
					mFile.delete();
					System.out.println("the delete file is "+mFile.getName());
				}					
			}
		}		
	}
	/**
	 * 删除filepath路径下的所有文件，包括该目录下的目录和文件
	 * @param filepath 前缀部分为目录，末尾不能以”/“结尾。
	 */
	static public void deleteFileDir(String filepath){
		File fileFolde = new File(filepath);
		if(fileFolde.exists()){
			File[] fileList = fileFolde.listFiles();
			for(File mFile:fileList){
				if(!mFile.isDirectory()){
					mFile.delete();
				}
				else{
					// Works depth first: the recursive call empties a subdirectory before its own
					// delete, because delete does not remove a non-empty directory. The directory
					// passed in stays in place.
					String subFilePath = filepath + File.separator + mFile.getName();
					deleteFileDir(subFilePath);
					mFile.delete();
				}					
			}
		}		
	}
	
	/**
	 * 取得上级路径，以最后一个"%"为界
	 * @param sPath 文件路径。 
	 */
	private static String getParentDirectoryName(String sPath) {
        String sDirectoryName = null;
        if (sPath == null) {
            return null;
        }
        // "a%b%c" gives "a%b"; the result is null when the path is null or contains no "%".
        int iEndIndex = sPath.lastIndexOf("%");
        if (iEndIndex == -1) {
            return null;
        }

        sDirectoryName = sPath.substring(0, iEndIndex);
        return sDirectoryName;
    }	
}
