/*
 * Covers SplashActivity's two paths. On a first run, with no registration, the app contacts the CA
 * through StandIn. That run must end in one of four ways: a greeting, a direct switch to home, a
 * no-network prompt, or a failure dialog. A normal start on a registered device must rebuild the
 * configuration, start DownloadService with tag "4", and open home after a 3-second delay.
 */
package com.quatetix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;

import com.quatetix.DRMAgent.DRMAgent;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;

import org.junit.Test;

public class SplashActivityTest extends AppTest {

	@Test
	public void firstRunRegistersWithTheCaAndGreetsWithTheBalance() throws Exception {
		StandIn.start();
		SplashActivity splash = start(SplashActivity.class, new Intent());
		waitFor("the greeting", () -> dialog() != null && message(dialog()).startsWith("感谢您的注册"));
		// The greeting must quote the balance from ca.properties, 2000 points.
		assertTrue(message(dialog()), message(dialog()).contains("2000点(=20元"));
		assertEquals(terminalId, ConfigInfo.getTerminalID());
		DRMAgent agent = new DRMAgent(new File(files, "DeviceCert").getPath(), new File(files, "DeviceKey").getPath());
		// The DeviceCert and DeviceKey written during registration must accept PIN 123456; the
		// test requires DRM_VerifyPIN to return 0.
		assertEquals(0, agent.DRM_VerifyPIN("123456".getBytes()));

		tap(dialog(), AlertDialog.BUTTON_POSITIVE);
		assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
		assertTrue(splash.isFinishing());
	}

	@Test
	public void firstRunWithoutABalanceOpensHomeWithoutAGreeting() throws Exception {
		StandIn.start();
		Path ca = new File(StandIn.DATA, "ca.properties").toPath();
		String properties = Files.readString(ca);
		// A zero balance must skip the greeting, so home opens without any tap.
		Files.writeString(ca, properties.replace("balance=2000", "balance=0"));
		try {
			SplashActivity splash = start(SplashActivity.class, new Intent());
			waitFor("the home screen", () -> shadowOf(app).peekNextStartedActivity() != null);
			assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
			assertTrue(splash.isFinishing());
		} finally {
			Files.writeString(ca, properties);
		}
	}

	@Test
	public void firstRunWithoutNetworkAsksForOneAndCloses() {
		// Clearing the active network info leaves the app with no connection.
		shadowOf((ConnectivityManager) app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
		SplashActivity splash = start(SplashActivity.class, new Intent());
		assertEquals("首次使用必须连接网络，请联网后重试！", message(dialog()));
		tap(dialog(), AlertDialog.BUTTON_POSITIVE);
		assertTrue(splash.isFinishing());
	}

	@Test
	public void firstRunWithTheCaUnreachableReportsTheFailure() {
		StandIn.stop();
		start(SplashActivity.class, new Intent());
		waitFor("the failure dialog", () -> message(dialog()).startsWith("初始化失败"));
		// A failed registration must leave no DeviceCert behind and open no next screen.
		assertFalse(new File(files, "DeviceCert").exists());
		assertNull(shadowOf(app).getNextStartedActivity());
	}

	@Test
	public void normalStartCreatesTheConfigurationAndOpensHomeAfterThreeSeconds() throws Exception {
		registerDevice();
		// Deleting the preferences file makes this start create the configuration again.
		new File("/data/data/com.quatetix/shared_prefs/cfgInfo.xml").delete();
		start(SplashActivity.class, new Intent());
		assertTrue(ConfigInfo.isCfgExist());
		assertEquals(terminalId, ConfigInfo.getTerminalID());
		waitFor("DownloadService", () -> !shadowOf(app).getAllStartedServices().isEmpty());
		Intent service = shadowOf(app).getNextStartedService();
		assertEquals("4", service.getStringExtra("tag"));

		// Nothing opens before the delay; idling the main looper for 3 seconds lets the timed
		// start of MainActivity run.
		assertNull(shadowOf(app).getNextStartedActivity());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
	}
}
