/*
 * Shows the bundled help.html full-screen in the WebView of the help layout.
 */
package com.quatetix;

import android.app.Activity;
import android.os.Bundle;
import android.view.Window;
import android.webkit.WebView;

/**
 * 帮助：显示assets中的帮助页面
 */
public class Help extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The no-title feature has to be requested before setContentView, or Android throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.help);
		WebView helpweb = (WebView) findViewById(R.id.helpweb);
		helpweb.loadUrl("file:///android_asset/help.html");
	}
}
