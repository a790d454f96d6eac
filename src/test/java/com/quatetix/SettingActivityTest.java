/*
 * Drives SettingActivity's list rows by index. Row 0 refreshes the download list, row 1 checks for
 * a newer reader, row 2 shows the device certificate's serial number, and row 3 opens help. tapRow
 * starts a fresh activity and clicks one row. Results arrive from background work, so the tests
 * wait on a toast, a dialog or a started activity. Version tests write files into
 * StandIn.DATA/versions and delete them in finally.
 */
package com.quatetix;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.quatetix.Db.DBHelper;
import com.quatetix.FileUtils.FileDirectory;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class SettingActivityTest extends AppTest {

	private ListView tapRow(int row) {
		ListView list = start(SettingActivity.class, new Intent()).findViewById(R.id.list);
		shadowOf(list).performItemClick(row);
		return list;
	}

	@Test
	public void theDownloadListRowStoresTheListWithItsFilesAndStartsTheDownloads() throws Exception {
		registerDevice();
		ListView list = tapRow(0);
		waitFor("the toast", () -> "下载列表更新成功...".equals(ShadowToast.getTextOfLatestToast()));
		List<ContentInfo> items = DBHelper.getInstance(app).getContentRecord();
		// One database record per .properties file in the catalogue folder. Each record's rights
		// object and thumbnail must be stored under the file names taken from its URLs.
		assertEquals(new File(StandIn.DATA, "catalogue").list((dir, name) -> name.endsWith(".properties")).length, items.size());
		for (ContentInfo item : items) {
			assertTrue(new File("/sdcard/xhrd/null/ro/" + FileDirectory.getFileNameByURL(item.getRoUrl())).exists());
			assertTrue(new File("/sdcard/xhrd/Content/icons/" + FileDirectory.getFileNameByURL(item.getThumbUrl())).exists());
		}
		String time = ConfigInfo.getLastUpdateDownlistTime();
		// The stored time must be a four-digit year followed by two-digit month, day, hour, minute
		// and second fields, and row 0's description must end with it.
		assertTrue(time, time.matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d"));
		assertTrue(((TextView) list.getChildAt(0).findViewById(R.id.description)).getText().toString().endsWith(time));
		// The download refresh started from settings carries tag "3"; the receiver and splash
		// tests expect "4".
		assertEquals("3", shadowOf(app).getNextStartedService().getStringExtra("tag"));
	}

	@Test
	public void theDownloadListRowSaysSoWhenTheServerIsDown() throws Exception {
		registerDevice();
		StandIn.stop();
		tapRow(0);
		waitFor("the toast", () -> "下载列表更新失败...".equals(ShadowToast.getTextOfLatestToast()));
	}

	/**
	 * Reads Update's private constant COMPONENT_EREADER, the component name that also names the
	 * reader's version file and apk here.
	 */
	private static String readerComponent() throws ReflectiveOperationException {
		Field reader = Update.class.getDeclaredField("COMPONENT_EREADER");
		reader.setAccessible(true);
		return (String) reader.get(null);
	}

	@Test
	public void theVersionRowSaysTheLatestIsInstalled() throws Exception {
		registerDevice();
		// a component the app does not know, and a reader entry without a version number
		File other = new File(StandIn.DATA, "versions/Dictionary.properties");
		File version = new File(StandIn.DATA, "versions/" + readerComponent() + ".properties");
		// The unknown component carries a huge version that would look newer if it were compared.
		// The reader entry has no version at all. Neither may count as an update.
		Files.writeString(other.toPath(), "ComponentID=9\nLatestVersion=9999999999\n");
		Files.writeString(version.toPath(), "ComponentID=1\nLatestVersion=\n");
		try {
			tapRow(1);
			waitFor("the dialog", () -> dialog() != null && "您的版本已经是最新版本，无需更新！".equals(message(dialog())));
		} finally {
			other.delete();
			version.delete();
		}
	}

	@Test
	public void theVersionRowDownloadsANewerReaderAndInstallsIt() throws Exception {
		registerDevice();
		String name = readerComponent();
		File version = new File(StandIn.DATA, "versions/" + name + ".properties");
		File apk = new File(StandIn.DATA, "web/packages/" + name + ".apk");
		// The installed version plus one makes the reader strictly newer, e.g. installed 100 gives
		// LatestVersion=101; FileName names the apk to fetch.
		Files.writeString(version.toPath(), "ComponentID=1\nLatestVersion=" + (Long.parseLong(ConfigInfo.getCurrentVersion()) + 1)
				+ "\nFileName=" + apk.getName() + "\n");
		Files.write(apk.toPath(), "a newer reader".getBytes());
		try {
			tapRow(1);
			// peek leaves the intent queued for getNextStartedActivity below.
			waitFor("the install", () -> shadowOf(app).peekNextStartedActivity() != null);
		} finally {
			version.delete();
		}
		Intent install = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals("application/vnd.android.package-archive", install.getType());
		// The apk must be saved directly under /sdcard/xhrd/ with its server file name, and the
		// install intent must point at that file with the package-archive MIME type.
		assertEquals(Uri.fromFile(new File("/sdcard/xhrd/" + apk.getName())), install.getData());
		assertArrayEquals(Files.readAllBytes(apk.toPath()), Files.readAllBytes(new File("/sdcard/xhrd/" + apk.getName()).toPath()));
		// Waits until no DownloadFileThread is alive, so the download thread does not run on past
		// the end of the test.
		waitFor("the download thread to end", () -> Thread.getAllStackTraces().keySet().stream().noneMatch(t -> t instanceof DownloadFileThread));
	}

	@Test
	public void aDownloadCutShortLeavesNoFile() {
		// sent++ < 100 holds for sent 0 to 99, so exactly 100 'x' bytes are sent before the
		// IOException, as a dropped connection would behave.
		InputStream cut = new InputStream() {
			private int sent = 0;

			@Override
			public int read() throws IOException {
				if (sent++ < 100) {
					return 'x';
				}
				throw new IOException("connection reset");
			}
		};
		// A failed copy must return null and delete the partial file, not leave its 100 bytes on
		// disk.
		assertNull(FileDirectory.write2SDFromInput("/sdcard/xhrd/", "cut.apk", cut));
		assertFalse(new File("/sdcard/xhrd/cut.apk").exists());
	}

	@Test
	public void theCertificateRowShowsTheSerialNumberOfTheDeviceCertificate() throws Exception {
		registerDevice();
		X509Certificate cert = (X509Certificate) CertificateFactory.getInstance("X.509")
				.generateCertificate(app.getAssets().open("deviceCert-11234.der"));
		ListView list = start(SettingActivity.class, new Intent()).findViewById(R.id.list);
		// Row 2's description must be the serial in lowercase hex without leading zeros, as
		// BigInteger.toString(16) prints it, from the certificate in the app's assets.
		assertEquals(cert.getSerialNumber().toString(16), ((Map<?, ?>) list.getAdapter().getItem(2)).get("description"));
	}

	@Test
	public void theHelpRowOpensTheShippedHelpPage() throws Exception {
		tapRow(3);
		Help help = (Help) startNext();
		WebView web = help.findViewById(R.id.helpweb);
		assertEquals("file:///android_asset/help.html", shadowOf(web).getLastLoadedUrl());
	}
}
