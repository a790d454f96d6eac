/*
 * setUp prepares one fresh app process before each test. It links the app's fixed data and SD card
 * paths to this test's directories, mounts storage, grants the permission and sets the MAC, then
 * clears the state an earlier test left in the database helper and the crypto terminal.
 * runStartedServices plays Android's part for the services the app starts.
 */
package com.quatetix;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Environment;

import com.quatetix.Db.DBHelper;
import com.quatetix.SWCrypto.SWCrypto;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowWifiInfo;

/**
 * The host's part, for the tests and the launcher: what Android gives the app and Robolectric does
 * not. The app's private files at /data/data/com.quatetix, the SD card at /sdcard, a network (on by
 * default in Robolectric), a mounted SD card, a MAC address and the phone-state permission that
 * the manifest asks for.
 */
public class Device {

	public static void setUp(File dataDir, File sdcard, String mac) throws IOException {
		// The symbolic links let app code that uses these absolute paths reach this test's
		// directories.
		link(new File("/data/data/com.quatetix"), dataDir);
		sdcard.mkdirs();
		link(new File("/sdcard"), sdcard);
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
		WifiInfo info = ShadowWifiInfo.newInstance();
		shadowOf(info).setMacAddress(mac);
		shadowOf((WifiManager) app.getSystemService(Application.WIFI_SERVICE)).setConnectionInfo(info);
		// a new process: no database helper of an earlier app, no open crypto terminal
		try {
			// The DBHelper singleton field is cleared by reflection so that a helper from an
			// earlier test is not reused.
			Field db = DBHelper.class.getDeclaredField("instance");
			db.setAccessible(true);
			db.set(null, null);
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
		SWCrypto.getInstance().destoryOne();
	}

	/** Creates each service the app started on its first start and hands it every start, as Android does. */
	public static List<Intent> runStartedServices(Application app, Map<String, ServiceController<? extends Service>> services)
			throws ClassNotFoundException {
		List<Intent> started = new ArrayList<>();
		Intent intent;
		// The queue is polled until it is empty, so services started while a start is being
		// handled also run in the same call.
		while ((intent = shadowOf(app).getNextStartedService()) != null) {
			String name = intent.getComponent().getClassName();
			ServiceController<? extends Service> service = services.get(name);
			if (service == null) {
				service = Robolectric.buildService(Class.forName(name).asSubclass(Service.class), intent).create();
				services.put(name, service);
			}
			service.withIntent(intent).startCommand(0, services.size());
			started.add(intent);
		}
		return started;
	}

	static void link(File link, File target) throws IOException {
		Path path = link.toPath();
		Files.createDirectories(path.getParent());
		// An earlier link is removed first; on a symbolic link, deleteIfExists removes the link
		// and not its target.
		Files.deleteIfExists(path);
		// The target is made absolute because a relative target would be resolved against the
		// link's own directory.
		Files.createSymbolicLink(path, target.getAbsoluteFile().toPath());
	}
}
