/*
 * Hosts an in-app browser for online reading. onCreate checks connectivity, then picks either a
 * URL passed in by the starting Intent or the fixed portal address, and hands the shared webView
 * and the progress bar to a QuatetixWebView. It then chooses the default zoom from the screen
 * density and maps a failed navigation to an error text before showing a dialog. The bottom
 * buttons switch to the home, local and settings activities or reload the portal page. The back
 * key walks the webView's own history before falling back to the activity's default handling.
 */
package com.quatetix;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.ProgressBar;

import com.quatetix.quatetixWeb.QuatetixWebView;

public class OnLineActivity extends Activity {
	
	/**
	 * Shared by onCreate, the reload button and onKeyDown, which asks it for back history.
	 */
	private WebView webView;
	private String specId;
	private String terminalId;
	/**
	 * Set only when navigation fails, from the helper's error code; it stays null for codes
	 * outside -1 to -5.
	 */
	private String errStr;
	
	private ImageButton bd_btn;
	private ImageButton sc_btn;
	private ImageButton set_btn;
	private ImageButton zy_btn;
	private ImageButton last;
	private ImageButton next;
	
	/**
	 * Default page, loaded when no flag "1" is passed and again whenever the online button is
	 * pressed.
	 */
	private static final String URL = "http://www.pressportal.example:7001/web/indexDesk.jsp?TerminalSpec=IPad";
	
    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.online);
	    
	    // show() returns at once, so the setup below still runs until the user taps the button,
	    // which then finishes the activity.
	    if (!isConnectNetwork())
	    {
	    	new AlertDialog.Builder(OnLineActivity.this).setTitle("提示")
			.setMessage("网络异常，请检查网络后重试...")
			.setPositiveButton("确定",
					new DialogInterface.OnClickListener() 
					{
						public void onClick(DialogInterface dialog, int whichButton) 
						{
						    dialog.dismiss();
						    finish();
						}
					}
					).show();
	    }
        
        specId = ConfigInfo.getTerminalSpecID();
        terminalId = ConfigInfo.getTerminalID();
        
        Intent intent = getIntent();
        System.out.println(intent==null);
        
        // Only the exact value "1" selects the passed URL; a missing or other flag, such as "0",
        // falls back to URL. With flag "1" but no url extra, url is null.
        String isShowArtical = intent.getStringExtra("flag");
        String url = "";
        if(isShowArtical!=null && isShowArtical.equals("1"))
        	{
	        	url = intent.getStringExtra("url");//获得其他Activity 通过Intent传送过来的URL数据
        	}
        else
        	{
        	 	url = URL;
        	}
        
        /** 加载联网阅读默认页面和通过传送URL加载页面**/
        webView = (WebView)this.findViewById(R.id.webview);
        ProgressBar prg = (ProgressBar)this.findViewById(R.id.prg);
        // The helper gets the view, the progress bar and url; its isNavigateSuccess and getErrCode
        // report the outcome checked below.
        QuatetixWebView webViewQuatetix = new QuatetixWebView(OnLineActivity.this,webView,prg,url);
        
        DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);

		// Only DENSITY_HIGH maps to FAR and only DENSITY_MEDIUM maps to MEDIUM; every other dpi
		// value, lower or higher, gets CLOSE.
		if (dm.densityDpi == DisplayMetrics.DENSITY_HIGH) {
			webViewQuatetix.getBrowser().getSettings()
					.setDefaultZoom(WebSettings.ZoomDensity.FAR);
		} 
		else if (dm.densityDpi == DisplayMetrics.DENSITY_MEDIUM)
		{
			webViewQuatetix.getBrowser().getSettings()
					.setDefaultZoom(WebSettings.ZoomDensity.MEDIUM);
		} 
		else
		{
			webViewQuatetix.getBrowser().getSettings()
					.setDefaultZoom(WebSettings.ZoomDensity.CLOSE);
		}
       
        if(webViewQuatetix.isNavigateSuccess()==false){
        	System.out.println("-------------生成webview失败----------------");
        	// Maps the helper's negative codes to messages: -1 URL load failed, -2 terminal init
        	// failed (possibly a wrong system clock), -3 user certificate missing, -4 platform
        	// certificate missing, -5 config file missing.
        	switch(webViewQuatetix.getErrCode()){
        	case -1:errStr="加载URL失败";break;
        	case -2:errStr="初始化终端失败,可能是系统时间设置错误";break;
        	case -3:errStr="用户证书不存在";break;
        	case -4:errStr="平台证书不存在";break;
        	case -5:errStr="配置文件不存在";break;
        	default:break;
        	}
        	System.out.println("the errStr of the webview is : "+errStr);
        	
        	new AlertDialog.Builder(OnLineActivity.this).setTitle("提醒")
			.setMessage("网络异常，请检查网络后重试...")
			.setPositiveButton("确定",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
						    dialog.dismiss();
						}
					}).show();
        } 
        
        // The back and forward arrows are hidden, so going back is done with the back key.
        last = (ImageButton) findViewById(R.id.backward);
		next = (ImageButton) findViewById(R.id.forward);
		next.setVisibility(View.GONE);
		last.setVisibility(View.GONE);

		zy_btn = (ImageButton) findViewById(R.id.ImageButtonHome);
		bd_btn = (ImageButton) findViewById(R.id.ImageButtonLocal);
		set_btn = (ImageButton) findViewById(R.id.ImageButtonSetting);
		sc_btn = (ImageButton) findViewById(R.id.ImageButtonOnline);
		
		sc_btn.setOnClickListener(new View.OnClickListener() {
			
			// Reload builds a fresh helper on the same webView with the fixed URL, ignoring any
			// url passed in, and reapplies the density zoom; unlike onCreate it checks no error
			// code.
			public void onClick(View v) {
				ProgressBar prg = (ProgressBar)findViewById(R.id.prg);
		        QuatetixWebView webViewQuatetix = new QuatetixWebView(OnLineActivity.this,webView,prg,URL);
		        
		        DisplayMetrics dm = new DisplayMetrics();
				getWindowManager().getDefaultDisplay().getMetrics(dm);

				if (dm.densityDpi == DisplayMetrics.DENSITY_HIGH) {
					webViewQuatetix.getBrowser().getSettings()
							.setDefaultZoom(WebSettings.ZoomDensity.FAR);
				} 
				else if (dm.densityDpi == DisplayMetrics.DENSITY_MEDIUM)
				{
					webViewQuatetix.getBrowser().getSettings()
							.setDefaultZoom(WebSettings.ZoomDensity.MEDIUM);
				} 
				else
				{
					webViewQuatetix.getBrowser().getSettings()
							.setDefaultZoom(WebSettings.ZoomDensity.CLOSE);
				}
			}
		});
		
		zy_btn.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(OnLineActivity.this, MainActivity.class);
				// SINGLE_TOP together with CLEAR_TOP returns to an existing MainActivity in the
				// task and removes the activities above it, instead of stacking a new one.
				intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
			}

		});

		bd_btn.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(OnLineActivity.this, LocalActivity.class);
				// REORDER_TO_FRONT brings a running LocalActivity forward rather than creating
				// another instance.
				intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
				startActivity(intent);
			}
		});

		set_btn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent();
				// Started with no flags, so each press pushes a new SettingActivity.
				intent.setClass(OnLineActivity.this, SettingActivity.class);
				startActivity(intent);
			}
		});
        
    }
    
    /***  监听后退键，如果webview含有前一浏览界面就后退   ***/
    public boolean onKeyDown(int keyCode,KeyEvent event)
    {
    	boolean flag = false;
    	// Consumes BACK only while the webView has history; any other key, or BACK on the first
    	// page, goes to Activity's default handling.
    	if((keyCode==KeyEvent.KEYCODE_BACK)&&(webView.canGoBack()))
    	{
    		System.out.println("webview can goback.");
            webView.goBack();//如果还能够返回则返回上层界面
            flag = true;
    	}else
      	{
      		flag = super.onKeyDown(keyCode, event);
      	}
    	
    	return flag;
    }
    
    /**
     * This and the following lifecycle overrides only log a trace after calling the superclass.
     */
    @Override  
    protected void onStop() {  
            super.onStop();  
            System.out.println("webview:------->onStop!");
    }  

    @Override  
    protected void onDestroy() {  
            super.onDestroy();
            System.out.println("webview:------->onDestroy!");
    }  

    @Override  
    protected void onPause() {  
            super.onPause();  
            System.out.println("webview:------->onPause!");
    }  

    @Override  
    protected void onRestart() {  
            super.onRestart();  
            System.out.println("webview:------->onRestart!");
    }  
      
    @Override  
    protected void onResume() {  
            super.onResume();
            System.out.println("webview:------->onResume!");
    }
    
	/**
	 * Pads with one zero only: "7" becomes "07" and "123" becomes "0123"; strings of four or more
	 * characters are returned unchanged.
	 */
	private String get4String(String str) 
	{
		if (str.length() < 4)
		{
			return "0" + str;
		}
		else
		{
			return str;
		}
	}
	
	/**
	 * True only when an active network exists, reports itself connected and is in state CONNECTED;
	 * a missing service or any exception yields false.
	 */
	private boolean isConnectNetwork() 
	{
		boolean flag = false;
		try 
		{
			ConnectivityManager connectivity = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
			if (connectivity != null) 
			{
				NetworkInfo info = connectivity.getActiveNetworkInfo();
				if (info != null && info.isConnected()) 
				{
					if (info.getState() == NetworkInfo.State.CONNECTED) 
					{
						flag = true;
					}
				}
			}
		} 
		catch (Exception e) 
		{
		}
		return flag;
	}
	
}
