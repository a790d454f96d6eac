/*
 * Opens a fullscreen start screen that decides how to reach MainActivity based on whether a device
 * certificate file exists. With a certificate it opens MainActivity after three seconds. Without
 * one it registers through RegisterCA when a network is connected, or otherwise shows a dialog
 * that closes the screen. Independently, it creates the config file when absent, starts an Update
 * check and starts DownloadService on a separate thread. RegisterCA and Update both report to
 * mHandler, which stores account and balance messages before the success message decides whether
 * to show a balance greeting.
 */
package com.quatetix;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Window;
import android.view.WindowManager;

import com.quatetix.FileUtils.TerminalUtils;
import com.quatetix.service.DownloadService;

import java.io.File;

public class SplashActivity extends Activity {

	/**
	 * Stays null unless registration starts, so each dismiss site checks for null first.
	 */
	private ProgressDialog myDialog = null;
	private String sTerminalSpecID;
	private String sResolution;
	private String sTerminalID;
	/**
	 * Filled by SW_GET_USRACCT and SW_GET_USRBALANCE; they affect the success path only if those
	 * messages arrive before SW_REGISTER_SUCCESS, since the handler processes messages in order.
	 */
	private String sUsrAcct = null;
	private String sUsrBalance = null;
	private String homeDir;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.splash);
		
		sTerminalSpecID = ConfigInfo.getSpecID();
		sTerminalID = ConfigInfo.getFirstTerminalID();
		
		TerminalUtils terminalUtils = new TerminalUtils(this);
		sResolution = terminalUtils.getResolution();

		// The presence of this file is the sole test for first use; the file name is appended to
		// the base path from ConfigInfo.
		String sCertPath = ConfigInfo.getCertBasePath() + "DeviceCert";
		System.out.println("the certpath is " + sCertPath);
		File certFile = new File(sCertPath);
		if (!certFile.exists()) {// 判断证书是否存在
			System.out.println("the certficate doesnot exist.");
			if (isConnectNetwork()) {
				// 连网注册证书
				myDialog = ProgressDialog.show(SplashActivity.this,
						"提示", "正在初始化，请稍等...", true);
				RegisterCA register = new RegisterCA();
				register.setResolution(sResolution);
				register.setMessageHandler(mHandler);
				register.start();
			} else {
				// 如果未注册证书，且无网络则提示
				new AlertDialog.Builder(SplashActivity.this).setTitle("提示")
						.setMessage("首次使用必须连接网络，请联网后重试！")
						.setPositiveButton("关闭",
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int whichButton) {
										dialog.dismiss();
										finish();
									}
								}).show();
			}
		} else {// 证书存在
			// The Handler is created on the main thread, so the launch runs there after 3000 ms,
			// and finish removes the splash from the back stack.
			new Handler().postDelayed(new Runnable() {
				public void run() {
					Intent mainIntent = new Intent(SplashActivity.this,
							MainActivity.class);
					startActivity(mainIntent);
					finish();
				}
			}, 3000);
		}

		// 由于本地无cfgFile构造cfgFile
		boolean cfgExists = ConfigInfo.isCfgExist();
		System.out.println("cfgfile is exist?-->" + cfgExists);
		// Runs regardless of the certificate branch, using the terminal ID read at the top of
		// onCreate.
		if (!cfgExists) {// 构造cfgfile
			boolean cfgCreated = ConfigInfo.CreatCfgfile(sTerminalID);
			System.out.println("create cfgfile success?-->" + cfgCreated+ConfigInfo.getTerminalID());
		}
		// 检查版本更新
		Update update = new Update();
		update.setMessageHandler(mHandler);
		update.setSpecId(sTerminalSpecID);
		update.setPath(ConfigInfo.getHomeDir());
		update.start();
		
		DownSThread down = new DownSThread();
		down.start();
	}

	// 启动下载服务
	class DownSThread extends Thread{
		
		public void run() {
			super.run();
			Intent intent = new Intent();
			// Tag "4" is the value DownloadService receives from this screen.
			intent.putExtra("tag", "4");
		    intent.setClass(SplashActivity.this, DownloadService.class);
		    startService(intent);
		}
	
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
	    if(myDialog != null && myDialog.isShowing()){
	    	System.out.println("the splashactivity is ondestroy.");
	    	myDialog.dismiss();
	    }
	}
	
	
	@Override
	protected void onResume() {
		super.onResume();
	}

	@SuppressWarnings("deprecation")
	private boolean isConnectNetwork() {
		try {
			ConnectivityManager connectivity = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
			if (connectivity != null) {
				NetworkInfo info = connectivity.getActiveNetworkInfo();
				if (info != null) {
					if (info.isConnected()) {
						if (info.getState() == NetworkInfo.State.CONNECTED) {
							return true;
						}
					}
				}
			}
		} catch (Exception e) {
			return false;
		}
		return false;
	}

	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			System.out.println("the msg.what is " + msg.what);
			switch (msg.what) {
			// Both failure cases dismiss the progress dialog and show a dialog whose button closes
			// the splash.
			case RegisterCA.SW_REGISTER_FAILED:// 初始化失败
				if (myDialog != null && myDialog.isShowing()) {
					myDialog.dismiss();
				}
				new AlertDialog.Builder(SplashActivity.this).setTitle("提示")
						.setMessage("初始化失败，网络超时，请稍后重试！")
						.setPositiveButton("关闭",
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int whichButton) {
										dialog.dismiss();
										finish();
									}
								}).show();
				break;
			case RegisterCA.SW_REGISTER_INVALID:// 网络错误
				if (myDialog != null && myDialog.isShowing()) {
					myDialog.dismiss();
				}
				new AlertDialog.Builder(SplashActivity.this).setTitle("提示")
						.setMessage("首次使用必须连接网络，请联网后重试！")
						.setPositiveButton("关闭",
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int whichButton) {
										dialog.dismiss();
										finish();
									}
								}).show();
				break;
			case RegisterCA.SW_REGISTER_SUCCESS:// 注册成功
				if (myDialog != null && myDialog.isShowing()) {
					myDialog.dismiss();
				}

				// With no account, the launch is posted after 10 ms while finish is called right
				// away, so the splash closes before MainActivity starts.
				if(sUsrAcct == null || "".equals(sUsrAcct)){
					//关闭开始界面直接进入主菜单
					new Handler().postDelayed(new Runnable() { 
			            public void run() { 
							Intent mainIntent = new Intent(SplashActivity.this,
									MainActivity.class);
							startActivity(mainIntent);
							finish();
			            } 
			        }, 10);  
					finish();
					break;
				}
				
				// Without a balance, no greeting is shown and MainActivity opens at once.
				if(sUsrBalance == null || "".equals(sUsrBalance)){
					startActivity(new Intent(SplashActivity.this, MainActivity.class));
					finish();
					break;
				}
				try{					
					// The balance is parsed as an integer, and integer division by 100 gives the
					// second figure: 1050 yields 10, dropping the remainder. A non-numeric value
					// throws NumberFormatException and falls to the catch, which logs and goes to
					// MainActivity.
					int iUsrBalance = Integer.parseInt(sUsrBalance);
					int iUsr_RMB = iUsrBalance/100;
					String strZanSong1 = "感谢您的注册，已向您的账户赠送充值";
					String strZanSong2 = "元）！您可在“在线商城”查询、订阅和购买您感兴趣的内容资源。欢迎您体验星河电子阅读带来的正版内容服务！";
	
					// The greeting starts MainActivity only from its button, so the splash stays
					// until the user confirms.
					new AlertDialog.Builder(SplashActivity.this).setTitle("提示")
							.setMessage(strZanSong1+sUsrBalance+"点(="+iUsr_RMB+strZanSong2)
							.setPositiveButton("确定",
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialog,
												int whichButton) {
											dialog.dismiss();
											Intent mainIntent = new Intent(SplashActivity.this,
											MainActivity.class);
											startActivity(mainIntent);
											finish();
										}
									}).show();
				}catch(Exception ex){
					ex.printStackTrace();
					EReaderLog.log("Register ca ", EReaderLog.LOG_ERROR, "sUsrBalance is error.");
					//关闭开始界面直接进入主菜单
					new Handler().postDelayed(new Runnable() { 
			            public void run() { 
							Intent mainIntent = new Intent(SplashActivity.this,
									MainActivity.class);
							startActivity(mainIntent);
							finish();
			            } 
			        }, 10);  
					finish();
				}
				
				break;
			case RegisterCA.SW_GET_USRACCT:// 用户账号
				 sUsrAcct = (String)msg.obj;
				break;
			case RegisterCA.SW_GET_USRBALANCE:// 用户余额
				 sUsrBalance = (String)msg.obj;
				break;
			}
		}
	};
	
	/**
	 * Posts a bare code to mHandler with no object attached.
	 */
	private void sendMsg(int flag){
        Message msg = new Message();
        msg.what = flag;
        mHandler.sendMessage(msg);
	}
}
