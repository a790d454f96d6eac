/*
 * Keeps the device's settings and identity for the app. The settings are a fixed set of keys in
 * the private cfgInfo shared preferences: terminal ID, spec ID, home directory, account and last
 * update time. Helpers copy streams, assets or byte arrays into private app files. Identity goes
 * through getCertBasePath, which picks the first of two directories that holds all four
 * certificate and key files. When the first directory wins, the terminal ID is read from the
 * certificate; otherwise it comes from preferences or is built from the IMEI or Wi-Fi MAC. Every
 * method is static and each preference method opens the preferences again, so no setup order is
 * needed beyond MyApplication.getInstance() returning the running application.
 */
package com.quatetix;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.quatetix.DRMAgent.DRMAgent;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;

public class ConfigInfo {

	public static String LOGTAG = "ConfigInfo";
	public final static String CONFIG_HOME_DIR = "/sdcard/xhrd/";

	public final static String FACTORY_CODE = "goapk-xhtpb";

	public static final String ALERT_TITLE = "提示";

	public final static String CONFIG_VERSION_CODE="2011050501";
	public final static String CONFIG_VERSION_NAME="XHRD-01-ONLINE-20110505";

	/** 解密证书，两个秘钥的路径  */
	public final static String CONFIG_CERT_PATH_1 = "/data/xhrd/";
	public final static String CONFIG_CERT_PATH_2 = "/data/data/com.quatetix/files/";

	public static String sPlatformFile = "PlatformCert.der";

	/**
	 * Both fields are overwritten before every read or write below and hold only the last instance
	 * fetched; nothing relies on a value left by an earlier call.
	 */
	private static SharedPreferences cfg;
	private static SharedPreferences.Editor cfgEdit;
	/**
	 * Where Android keeps the cfgInfo preferences opened by getcfg; isCfgExist tests this file
	 * directly instead of going through SharedPreferences.
	 */
	private static String cfgPath = "/data/data/com.quatetix/shared_prefs/cfgInfo.xml";

	public final static String JS_QUOTEDMAK = "IPad";/*代表 IPad*/

	/*  specID = model
	 *  */
	public static String getSpecID(){
		// Removes every whitespace character, so a model of "Pad X 1" becomes "PadX1".
		return Build.MODEL.replaceAll("\\s", "");
	}

	public static String getTerminalID(){
		String terminalID ;
		// The certificate supplies the ID only when the first directory is complete; otherwise the
		// stored value is used, and an empty string means none has been saved.
		if(CONFIG_CERT_PATH_1.equals(getCertBasePath())){
			terminalID =  getCertificateId();
		}else{
			cfg = getcfg();
			terminalID = cfg.getString("TerminalID", "");
		}
		return terminalID;
	}

	/*	是否存在本地配置信息CFGFILE
	 * */
	public static boolean isCfgExist(){
		// True once any commit has written the cfgInfo preferences, not only after CreatCfgfile.
		File file = new File(cfgPath);
		return file.exists();
	}

	private static SharedPreferences  getcfg(){
		return MyApplication.getInstance().getSharedPreferences("cfgInfo", Context.MODE_PRIVATE);
	}

	private static SharedPreferences.Editor getEditor(){
		return ConfigInfo.getcfg().edit();
	}

	public static boolean CreatCfgfile(String TerminalId){
		// The three values go into one editor and one commit, so they are written together or not
		// at all; the result is commit's success flag.
		cfgEdit = getEditor();
		cfgEdit.putString("TerminalSpecID", getSpecID());
		cfgEdit.putString("TerminalID", TerminalId);
		cfgEdit.putString("HomeDir", CONFIG_HOME_DIR);
		boolean flag = cfgEdit.commit();
		System.out.println("[ConfigInfo Create:]--TerminalID---" + TerminalId);
		return flag;
	}

	public static boolean setUserInfo(String userId, String userPassword){
		cfgEdit = getEditor();
		cfgEdit.putString("MemberAccount", userId);
		// Only a digest of the password is stored, never the password itself.
		cfgEdit.putString("MemberPassword", getPasswordDigest(userId, userPassword));
		return cfgEdit.commit();
	}

	/**
	 * SHA-256 of the account, ":" and the password, in hex. Null for a null password.
	 */
	private static String getPasswordDigest(String userId, String userPassword){
		if(userPassword == null){
			return null;
		}
		try{
			MessageDigest md = MessageDigest.getInstance("SHA-256");
			// The account and a colon are hashed ahead of the password, so account "a" with
			// password "b" digests the bytes of "a:b"; a null account becomes the text "null:".
			md.update((userId + ":").getBytes("UTF-8"));
			StringBuilder hex = new StringBuilder();
			// Each of the 32 digest bytes becomes two lowercase hex digits, giving a 64-character
			// string.
			for(byte b : md.digest(userPassword.getBytes("UTF-8"))){
				hex.append(String.format("%02x", b));
			}
			return hex.toString();
		}catch(Exception e){
			EReaderLog.log(LOGTAG, EReaderLog.LOG_ERROR, "password digest exception");
			return null;
		}
	}

	public static boolean setSpecID(String specId){

		cfgEdit = getEditor();
		cfgEdit.putString("TerminalSpecID", specId);
		return cfgEdit.commit();
	}

	public static String getTerminalSpecID(){
		cfg = getcfg();
		// Falls back to the live model from getSpecID when no spec ID has been stored.
		return cfg.getString("TerminalSpecID",getSpecID());
	}

	public static String[] getUserInfo(){

		// Index 0 holds the account and index 1 the password's digest. Either is null when it has
		// not been stored.
		String[] result = new String[2];
		cfg = getcfg();
		result[0] = cfg.getString("MemberAccount", null);
		result[1] = cfg.getString("MemberPassword", null);

		return result;
	}

	public static String getHomeDir(){
		cfg = getcfg();
		return cfg.getString("HomeDir", CONFIG_HOME_DIR);
	}

	public static boolean setHomeDIr(String homeDir){
		cfgEdit = getEditor();
		cfgEdit.putString("HomeDir", homeDir);
		return cfgEdit.commit();
	}

	public static boolean setTerminalID(String terminalID){
		cfgEdit = getEditor();
		cfgEdit.putString("TerminalID", terminalID);
		return cfgEdit.commit();
	}

	public static String getLastUpdateDownlistTime(){
		cfg = getcfg();
		return cfg.getString("LastUPTime", "");
	}

	public static boolean setLastUpdateDownlistTime(String time){
		cfgEdit = getEditor();
		cfgEdit.putString("LastUPTime", time);
		return cfgEdit.commit();
	}

	public static String getCertFile(){
		// Built from the chosen certificate directory, unlike readPlatformCert, which reads the
		// copy in the app's private files.
		return getCertBasePath() + "PlatformCert.der";
	}

	public static byte[] readPlatformCert(){
		byte[] sPlatformCertBuffer = null;
		try{
			// Reads PlatformCert.der from the app's private files directory, the same place the
			// writePrivateFile methods write to.
			File fPlatformCert = new File(MyApplication.getInstance().getFileStreamPath(ConfigInfo.sPlatformFile).getAbsolutePath());
			InputStream in = new FileInputStream(fPlatformCert);
			try{
				// The buffer is sized from available(); any exception, such as a missing file,
				// leaves the result null.
				sPlatformCertBuffer = new byte[in.available()];
				in.read(sPlatformCertBuffer);
			}finally{
				in.close();
			}
		}catch(Exception e){
			EReaderLog.log(LOGTAG, EReaderLog.LOG_ERROR, "read platform cert exception");
			e.printStackTrace();
			sPlatformCertBuffer = null;
		}
		return sPlatformCertBuffer;
	}

	/**
	 * Copies the stream into a private app file, replacing any earlier content. Both streams are
	 * closed in every case, and errors are only logged, never returned.
	 */
	public static void writePrivateFile(InputStream is, String out){
		OutputStream oo = null;
		try{
			oo = MyApplication.getInstance().openFileOutput(out, Context.MODE_PRIVATE);
			byte[] buffer = new byte[4096];
			int temp =0;
			while((temp=is.read(buffer))!=-1){
				oo.write(buffer,0,temp);
			}
			oo.flush();
		}catch(Exception e){
			EReaderLog.log(LOGTAG, EReaderLog.LOG_ERROR, "writeCertFile exception");
			e.printStackTrace();
		}finally{
			try{
				is.close();
				if(oo != null){
					oo.close();
				}
			}catch(Exception e){
				EReaderLog.log(LOGTAG, EReaderLog.LOG_ERROR, "writeCertFile exception");
				e.printStackTrace();
			}
		}
	}


	public static void writePrivateFile(String sFileName, String out){
		try{
			// If the asset cannot be opened, only a log entry results and no output file is
			// created.
			InputStream is = MyApplication.getInstance().getAssets().open(sFileName);
			writePrivateFile(is, out);
		}catch(Exception e){
			EReaderLog.log(LOGTAG, EReaderLog.LOG_ERROR, "writeCertFile exception");
			e.printStackTrace();
		}
	}

	public static void writePrivateFile(byte[] buffer, String out){
		// A null buffer or name is logged and nothing is written; an empty array still creates or
		// empties the output file.
		if((buffer == null)||(out==null)){
			EReaderLog.log(LOGTAG, EReaderLog.LOG_ERROR, "writeCertFile parameters null");
		}else{
			InputStream is = new ByteArrayInputStream(buffer);
			writePrivateFile(is, out);
		}
	}

	public static String getIMEI(){
		  TelephonyManager tm = (TelephonyManager) MyApplication.getInstance().getSystemService(Context.TELEPHONY_SERVICE);
		  EReaderLog.log(LOGTAG, EReaderLog.LOG_TRACE, "IMEI:"+tm.getDeviceId());

		  String sIMEI = tm.getDeviceId();
		  // A missing ID, one under six characters, or one starting with six zeros counts as no
		  // IMEI, so "000000123456789" and "12345" both give null.
		  if((sIMEI==null)||(sIMEI.length()<6)){
			  sIMEI = null;
		  }else{
			  if(sIMEI.substring(0,6).equals("000000")){
				  sIMEI = null;
			  }
		  }

		  return sIMEI;
	}

	public static String getMacAddress(){

		WifiManager wifi = (WifiManager) MyApplication.getInstance().getSystemService(Context.WIFI_SERVICE);

		WifiInfo info = wifi.getConnectionInfo();

		EReaderLog.log(LOGTAG, EReaderLog.LOG_TRACE, "MAC:" + info.getMacAddress());

		return info.getMacAddress();
	}


	public static String getCertBasePath(){
		// Directories are tried in this order, so the first one wins when both are complete.
		String [] sPath ={CONFIG_CERT_PATH_1, CONFIG_CERT_PATH_2};
		String[] sFile = { "DeviceKey", "DeviceCert",
				"PlatformCert.der", "Root.der" };
		File path;
		File file;
		boolean bLackFile;
		for(int i = 0; i<sPath.length; i++){
			bLackFile = false;
			path = new File(sPath[i]);
			if(path.exists()){
				// Any one of the four files missing marks the directory incomplete, and the loop
				// moves on to the next directory.
				for(int j = 0; j<sFile.length; j++){
					file = new File(sPath[i]+sFile[j]);
					if(!file.exists()){
						bLackFile = true;
					}
				}
				if(!bLackFile){
					Log.i("XHREADER", "ConfigInfo.getCertBasePath() return : "+sPath[i]);
					return sPath[i];
				}
			}

		}

		// With neither directory complete the second path is still returned, so the result alone
		// does not show whether its files exist.
		return CONFIG_CERT_PATH_2;
	}

	public static String getFirstTerminalID(){
		String terminalID;
		// Uses the same certificate test as getTerminalID, but otherwise derives a fresh ID from
		// hardware: IMEI "123456789012345" gives "IMEI123456789012345", and with no usable IMEI,
		// MAC "AA:BB" gives "MACAA:BB".
		if(CONFIG_CERT_PATH_1.equals(getCertBasePath())){
			terminalID = getCertificateId();
		}else{
			String sIMEI = getIMEI();
			String sMAC = getMacAddress();
			if(sIMEI != null){
				sMAC = null;
			}
			terminalID = getTerminalIDfrom2(sIMEI, sMAC);
		}

		return terminalID;
	}

	public static String getCertificateId(){
		// getCertBasePath is evaluated once for each of the two file paths; an exception from the
		// PIN check or the ID read leaves the result null.
		DRMAgent drmAgent = new DRMAgent(getCertBasePath()+"DeviceCert",getCertBasePath()+"DeviceKey");
		String sCertificateId = null;
		try{
			drmAgent.DRM_VerifyPIN("123456".getBytes());
			sCertificateId = drmAgent.DRM_GetCertID();
		}catch(Exception e){
			e.printStackTrace();
		}

		return sCertificateId;
	}


	/**
	 *Terminal = IMEI + MAC
	 */
	public static String getTerminalIDfrom(String sIMEI, String sMAC){
		// Both parts are optional: IMEI "1" with MAC "2" gives "IMEI1MAC2", and two nulls give an
		// empty string rather than null.
		String padIMEI = "";
		String padMAC = "";
		if(sIMEI != null){
			padIMEI = "IMEI"+sIMEI;
		}
		if(sMAC != null){
			padMAC = "MAC"+sMAC;
		}
		return padIMEI+padMAC;
	}

	/**
	 *Terminal = IMEI || Terminal = MAC
	 */
	public static String getTerminalIDfrom2(String sIMEI, String sMAC){
		String terminalID = null ;
		// The IMEI wins whenever present; null comes back only when both inputs are null.
		if(sIMEI == null){
			if(sMAC != null){
				terminalID = "MAC" + sMAC ;
			}
		}else{
			terminalID =  "IMEI" + sIMEI ;
		}
		return terminalID;
	}

	public static String getCurrentVersion(){
		// Both version getters return compile-time constants, not values read from the installed
		// package.
		return ConfigInfo.CONFIG_VERSION_CODE;
	}

	public static String getDesVersion(){
		return ConfigInfo.CONFIG_VERSION_NAME;
	}
}
