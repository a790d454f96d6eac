/*
 * Keeps one process-wide handle to a native terminal library, opened by initTerminal and released
 * by destoryOne. getInstance lazily creates the shared object. initTerminal opens the native
 * handle only while hkey is -1. destoryOne closes the handle and drops the instance, so the next
 * getInstance builds a new one.
 */
package com.quatetix.SWCrypto;

import java.io.File;

public class SWCrypto {

    static {
    	// Prefers the library at the fixed absolute path when that file exists, and otherwise
    	// loads it by name. An Exception thrown by the check also falls back to loading by name.
    	try{
	    	File file  = new File("/data/data/com.quatetix/lib/libSWCrypto.so");
	        if (file.exists()) {   

	             System.load("/data/data/com.quatetix/lib/libSWCrypto.so");
	        }
	        else{
	        	System.loadLibrary("SWCrypto");
	        }
        } catch (Exception e){
        	System.loadLibrary("SWCrypto");
        }
    }

    // 懒汉式单例，双重检查加锁
	private static volatile SWCrypto instance = null;
	private String debugInfo;
	private long errno;
	private long hkey = -1; 
	private int connected = 0;	// 引用计数
	/**
	 * Private, so getInstance is the only way to create an instance.
	 */
	private SWCrypto() { 
	}

	public static SWCrypto getInstance() {
	    // Because the field is volatile, the unlocked first check sees a fully built object. The
	    // second check under the lock stops two threads from both creating one.
	    if (instance == null) {
			synchronized (SWCrypto.class) {
				if (instance == null) {     
					instance = new SWCrypto();
				}
			}
		}
	    return instance;
	}
	
	private native long openTerminalJNI(byte[] pfx, byte[] der, byte[] root, byte[] pass, int container);
	
	/*
	 * 仅在尚未打开时调用底层打开，已打开则直接返回成功
	 */
	public synchronized boolean initTerminal(byte[] pfx, byte[] der, byte[] root, byte[] pass, int container){
		// The count rises on every call, including calls where opening fails below, and destoryOne
		// closes without checking it.
		connected++;
		if(hkey == -1) {           // 获取库内部操作的句柄
            long key = openTerminalJNI(pfx, der, root, pass, container);
            // A result of -1 from the native open means failure, so hkey stays -1 and the next
            // call tries again.
            if(key != -1) { 
              hkey = key;
            } else {    
            	return false;
              }
		}
		return true;
	}

    public synchronized boolean destoryOne() {  // 反初始化
    	connected--;
    	boolean ret = false;
     	if(hkey != -1) {     	//只有已初始化状态才有效
			int res = CloseTerminal();
			// Only a 0 from CloseTerminal counts as released. Any other result keeps hkey and
			// instance and returns false.
			if(res == 0) {
				ret = true;
				hkey = -1;	//一旦释放，hKey就不存在了。
				// The next getInstance creates a fresh object with connected at 0, while an old
				// reference still points to the old object.
				instance = null;
			}
     	}
     	return ret;
     }


    private native int CloseTerminal();

	public native int setAuthCode(byte[] code, int ext, byte[] codeArg);

	public native byte[] getAuthCode();

	public native int addDownloadTask(int type, int id, byte[] contentname, 
			byte[] contentfile, byte[] code, byte[] url, byte[] name,
			byte[] format, byte[] player, byte[] apk,
			byte[] download, byte[] callback,  byte[] homePath, 
			byte[] contentfileEx, byte[] xml,
			byte[] callback1, int ext, byte[] arg1);

	public native byte[] getCertInfo();
	
	public native byte[] getTerminalID();
	
	public native byte[] getTerminalSpec();
	
	public native byte[][] getTerminalEnv();
	
	public native byte[] getTerminalAppVersion(byte[] appID);
	
	public native byte[] packageData(byte[] code, int ext, int prot, byte[] package_head, byte[] package_cert);	
	
	public native byte[] unpackageData(byte[] code, int ext, int prot, byte[] package_head, byte[] package_cert);
	
	public native Envelop signTerminalRequest(byte[] content, int length, int prot, byte[] sID, byte[] sType);
	

	public String getDebugInfo() {
		return debugInfo;
	}

	public void setDebugInfo(String debugInfo) {
		this.debugInfo = debugInfo;
	}

	public long getErrno() {
		return errno;
	}

	public void setErrno(long errno) {
		this.errno = errno;
	}

    public long getHkey() {
		return hkey;
	}



}
