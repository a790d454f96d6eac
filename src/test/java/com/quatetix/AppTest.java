/*
 * Base class for the app tests. Before each test it gives the app a fresh device with its own MAC
 * address and terminal id. Its helpers then do what Android would: running the main looper,
 * creating the started services and starting the next activity. Tests that talk to the server call
 * registerDevice first, which leaves the files a completed registration would.
 */
package com.quatetix;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;

/**
 * A device of its own for each test (see Device), with a terminal id no other test uses, and the
 * steps Android takes for the app: running its looper, starting the services it asks for.
 */
@RunWith(NativeSafeRunner.class)
public abstract class AppTest {

	/**
	 * Counts devices across all tests in the JVM, so that each test gets a new MAC.
	 */
	private static int devices = 0;

	protected Application app;
	protected File files;
	protected String terminalId;
	/**
	 * Services created so far in this test, keyed by class name, so that a later start reuses the
	 * running instance.
	 */
	private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();

	@Before
	public void setUpDevice() throws IOException {
		app = RuntimeEnvironment.getApplication();
		File dataDir = new File(app.getApplicationInfo().dataDir);
		// devices / 256 is evaluated with the old count before ++devices, so the first test gets
		// 02:00:00:00:00:01 and the 257th gets 02:00:00:00:01:01; no pair repeats.
		String mac = String.format("02:00:00:00:%02x:%02x", devices / 256, ++devices % 256);
		Device.setUp(dataDir, new File(dataDir.getParentFile(), "sdcard"), mac);
		files = app.getFilesDir();
		// The id is the MAC with the prefix "MAC", e.g. MAC02:00:00:00:00:01, and it appears in
		// the server URLs the tests use.
		terminalId = "MAC" + mac;
	}

	/** The state after a registration: cfgInfo, the certificates, the device known to the CA. */
	protected void registerDevice() throws IOException {
		StandIn.start();
		ConfigInfo.CreatCfgfile(terminalId);
		copyAsset("Root.der", new File(files, "Root.der"));
		copyAsset("PlatformCert.der", new File(files, "PlatformCert.der"));
		copyAsset("deviceCert-11234.der", new File(files, "DeviceCert"));
		copyAsset("deviceKey-11234.pfx", new File(files, "DeviceKey"));
		// The same certificate is stored as the server's record of this device; a test can
		// overwrite it to make the server issue rights for another device.
		copyAsset("deviceCert-11234.der", new File(StandIn.STATE, "devices/" + terminalId + ".der"));
	}

	protected void copyAsset(String asset, File to) throws IOException {
		to.getParentFile().mkdirs();
		try (InputStream in = app.getAssets().open(asset)) {
			Files.copy(in, to.toPath(), StandardCopyOption.REPLACE_EXISTING);
		}
	}

	/** Runs the main looper until the condition holds. */
	protected void waitFor(String what, BooleanSupplier condition) {
		// Polls for up to 30 seconds, idling the main looper on each pass so posted work runs, and
		// sleeping 20 ms so background threads can progress.
		long end = System.currentTimeMillis() + 30000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return;
			}
			assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new IllegalStateException(e);
			}
		}
	}

	protected void runStartedServices() throws ClassNotFoundException {
		Device.runStartedServices(app, services);
	}

	protected static <T extends Activity> T start(Class<T> cls, Intent intent) {
		return Robolectric.buildActivity(cls, intent).setup().get();
	}

	/** Starts the activity that the app asked for last. */
	protected Activity startNext() throws ClassNotFoundException {
		Intent intent = shadowOf(app).getNextStartedActivity();
		assertTrue("no activity was started", intent != null);
		return start(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent);
	}

	protected static AlertDialog dialog() {
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	/** Taps a button of the dialog, and lets the app handle it. */
	protected static void tap(AlertDialog dialog, int button) {
		dialog.getButton(button).performClick();
		// Idling after the click lets the dialog's handlers run before the test asserts.
		shadowOf(Looper.getMainLooper()).idle();
	}

	protected static String message(AlertDialog dialog) {
		return String.valueOf(shadowOf(dialog).getMessage());
	}
}
