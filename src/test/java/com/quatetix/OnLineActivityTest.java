/*
 * Checks that OnLineActivity loads the store page in a WebView with JavaScript enabled. Links must
 * open in the same view, Back must go back through the WebView's history, and the three image
 * buttons must start the local, settings and home screens. Without the DeviceCert file, the
 * activity must show the network-failure dialog and load nothing.
 */
package com.quatetix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.KeyEvent;
import android.webkit.WebView;

import java.io.File;

import org.junit.Test;

public class OnLineActivityTest extends AppTest {

	/**
	 * The exact URL, query included, that the activity must load first.
	 */
	private static final String STORE = "http://www.pressportal.example:7001/web/indexDesk.jsp?TerminalSpec=IPad";

	@Test
	public void theStoreLoadsBackGoesBackInItsHistoryAndTheButtonsSwitchScreens() throws Exception {
		registerDevice();
		OnLineActivity online = start(OnLineActivity.class, new Intent());
		WebView web = online.findViewById(R.id.webview);
		assertEquals(STORE, shadowOf(web).getLastLoadedUrl());
		assertTrue(web.getSettings().getJavaScriptEnabled());

		// a link in the page opens in the same view; the browser keeps its history
		String page = "http://www.pressportal.example:7001/web/news/1.html";
		// The shadow WebView records only the history entries pushed to it, so the store and the
		// followed page are pushed by hand to give Back a page to return to.
		shadowOf(web).pushEntryToHistory(STORE);
		shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, page);
		shadowOf(web).pushEntryToHistory(page);
		assertEquals(page, shadowOf(web).getLastLoadedUrl());
		// A true return means the key was consumed by going back once in the page history, not by
		// closing the activity.
		assertTrue(online.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		assertEquals(1, shadowOf(web).getGoBackInvocations());

		online.findViewById(R.id.ImageButtonLocal).performClick();
		assertEquals(LocalActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
		online.findViewById(R.id.ImageButtonSetting).performClick();
		assertEquals(SettingActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
		online.findViewById(R.id.ImageButtonHome).performClick();
		assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void withoutTheUserCertificateTheStoreSaysTheNetworkFailedAndLoadsNothing() throws Exception {
		registerDevice();
		// Deleting the certificate after registration is what sends the activity down the failure
		// path.
		new File(files, "DeviceCert").delete();
		OnLineActivity online = start(OnLineActivity.class, new Intent());
		assertEquals("网络异常，请检查网络后重试...", message(dialog()));
		assertNull(shadowOf((WebView) online.findViewById(R.id.webview)).getLastLoadedUrl());
	}
}
