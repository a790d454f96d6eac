/*
 * Sets up a WebView for online reading and tries to load one page, in the constructor. The view's
 * clients are installed first; then navigate checks the config and certificate files, starts the
 * crypto terminal and loads the URL. The result code is kept for isNavigateSuccess and getErrCode,
 * and destoryConnection closes the terminal later.
 */
package com.quatetix.quatetixWeb;

import android.content.Context;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.quatetix.ConfigInfo;
import com.quatetix.SWCrypto.SWCrypto;

import java.io.File;

/**
 * 联网阅读的浏览器：检查配置和证书、初始化安全终端后在给定的WebView中加载页面。
 * 错误码：0 正在加载，-1 加载URL失败，-2 初始化终端失败，-3 用户证书不存在，-4 平台证书不存在，
 * -5 配置文件不存在。
 */
public class QuatetixWebView {

	private WebView m_pWebView;
	private int m_iErrCode = 0;

	public QuatetixWebView() {
	}

	public QuatetixWebView(Context context, WebView webView, final ProgressBar prg, String url) {
		m_pWebView = webView;
		webView.getSettings().setJavaScriptEnabled(true);
		// 链接在同一WebView中打开
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				view.loadUrl(url);
				return true;
			}
		});
		webView.setWebChromeClient(new WebChromeClient() {
			@Override
			public void onProgressChanged(WebView view, int newProgress) {
				prg.setProgress(newProgress);
				// The bar stays visible while progress is below 100 and is hidden once loading
				// completes.
				prg.setVisibility(newProgress < 100 ? View.VISIBLE : View.GONE);
			}
		});
		m_iErrCode = navigate(url);
	}

	private int navigate(String url) {
		if (!ConfigInfo.isCfgExist()) {
			return -5;
		}
		String sCertPath = ConfigInfo.getCertBasePath();
		// The cert base path is joined directly with the file names, so it must end with a
		// separator for these paths to point inside it.
		if (!new File(sCertPath + "DeviceCert").exists()) {
			return -3;
		}
		if (!new File(ConfigInfo.getCertFile()).exists()) {
			return -4;
		}
		if (!SWCrypto.getInstance().initTerminal((sCertPath + "DeviceKey").getBytes(),
				(sCertPath + "DeviceCert").getBytes(), (sCertPath + "Root.der").getBytes(),
				"123456".getBytes(), 0)) {
			return -2;
		}
		// The URL is checked only after the terminal has started, so an empty URL still leaves the
		// terminal initialised and returns -1.
		if (url == null || url.length() == 0) {
			return -1;
		}
		try {
			m_pWebView.loadUrl(url);
		} catch (Exception e) {
			e.printStackTrace();
			return -1;
		}
		return 0;
	}

	public WebView getBrowser() {
		return m_pWebView;
	}

	public boolean isNavigateSuccess() {
		return m_iErrCode == 0;
	}

	public int getErrCode() {
		return m_iErrCode;
	}

	/**
	 * 关闭安全终端
	 */
	public boolean destoryConnection() {
		return SWCrypto.getInstance().destoryOne();
	}
}
