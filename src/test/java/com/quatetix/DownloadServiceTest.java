/*
 * Tests DownloadService the way the app drives it: start intents with a tag and an optional item,
 * run through runStartedServices, a binder from onBind, and a connectivity broadcast. Progress is
 * watched in the database, where status 1 means downloading and 3 means finished. Results are
 * compared with the bytes the server serves for the same CO URL.
 */
package com.quatetix;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;

import com.quatetix.Db.DBHelper;
import com.quatetix.FileUtils.FileDirectory;
import com.quatetix.FileUtils.HttpDownloader;
import com.quatetix.XMLParse.ParseDownloadList;
import com.quatetix.service.DownloadService;
import com.quatetix.service.UpdateDownlist;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Properties;
import java.util.Random;

import org.junit.Test;
import org.robolectric.Robolectric;

public class DownloadServiceTest extends AppTest {

	private static final String LIST = "http://content-portal.example:7001/web/boss/downloadList.do?TerminalID=";

	private DBHelper db() {
		return DBHelper.getInstance(app);
	}

	private void startService(String tag, ContentInfo item) throws ClassNotFoundException {
		app.startService(new Intent(app, DownloadService.class).putExtra("tag", tag).putExtra("cInfo", item));
		runStartedServices();
	}

	private static byte[] local(ContentInfo item) throws Exception {
		// The local copy sits in the category's CO path under /sdcard/xhrd/, with the file name
		// taken from the CO URL.
		return Files.readAllBytes(new File(FileDirectory.getCOPath("/sdcard/xhrd/", item.getCategoryId())
				+ FileDirectory.getFileNameByURL(item.getCoUrl())).toPath());
	}

	private static byte[] server(ContentInfo item) throws Exception {
		try (InputStream in = HttpDownloader.getInputStreamFromUrl(item.getCoUrl())) {
			return in.readAllBytes();
		}
	}

	private void waitForAllDownloaded() {
		waitFor("the downloads", () -> {
			// Checked on every poll, so two items downloading at the same moment fail the test.
			assertTrue("one download at a time", db().getContentRecordByStatus(1).size() <= 1);
			return db().getContentRecordByStatus(3).size() == db().getContentRecord().size();
		});
	}

	@Test
	public void downloadsTheListedItemsOneAtATimeAndReportsEach() throws Exception {
		registerDevice();
		assertTrue(new ParseDownloadList().xmlParse(LIST + terminalId, db()));
		startService("3", null);
		waitForAllDownloaded();
		// One Properties object is reloaded from the server's status file until that file marks
		// the item's download id with 1.
		Properties reported = new Properties();
		for (ContentInfo item : db().getContentRecord()) {
			assertEquals(100, item.getProgress());
			assertArrayEquals(server(item), local(item));
			waitFor("the report", () -> {
				try (InputStream in = new FileInputStream(new File(StandIn.STATE, "status/" + terminalId + ".properties"))) {
					reported.load(in);
				} catch (Exception e) {
					return false;
				}
				return "1".equals(reported.getProperty(item.getDownloadItemId()));
			});
		}
	}

	@Test
	public void aPausedDownloadKeepsItsBreakPointAndContinuesWithARange() throws Exception {
		registerDevice();
		File plain = new File(StandIn.DATA, "catalogue/big.pdf");
		File entry = new File(StandIn.DATA, "catalogue/big.properties");
		byte[] bytes = new byte[300 * 1024];
		// A fixed seed makes the 300 KiB content the same on every run, and the .properties entry
		// adds it to the server's catalogue for category 4.
		new Random(1).nextBytes(bytes);
		Files.write(plain.toPath(), bytes);
		Files.writeString(entry.toPath(), "CategoryId=4\nContentName=big\nOriginFileType=pdf\nDownloadItemID=DI-big\nFile=big.pdf\n");
		ContentInfo big = new ContentInfo();
		big.setProductGuid("big");
		big.setCategoryId(4);
		big.setDownloadItemId("DI-big");
		big.setCoUrl("http://content-portal.example:7001/web/co/big.dcf");
		db().insertContentRecord(big);
		try {
			startService("3", null);
			waitFor("50K", () -> db().getContentRecordByGuid("big").get(0).getBreakPoint() > 0);
			// what the menu's 暂停 does
			db().updateContentRecord("big", "Status", 2);
			startService("1", db().getContentRecordByGuid("big").get(0));
			// The download thread carries the guid as its name, so its absence shows that the
			// pause took effect.
			waitFor("the pause", () -> Thread.getAllStackTraces().keySet().stream().noneMatch(t -> t.getName().equals("big")));
			ContentInfo paused = db().getContentRecordByGuid("big").get(0);
			assertEquals(2, paused.getStatus());
			// The break point is short of the content size, so the resumed download still has
			// bytes to fetch.
			assertTrue(paused.getBreakPoint() < paused.getContentSize());

			// what the menu's 继续下载 does
			paused.setStatus(1);
			db().updateContentRecord("big", "Status", 1);
			startService("2", paused);
			waitForAllDownloaded();
			assertArrayEquals(server(paused), local(paused));
		} finally {
			// The catalogue entry is removed because another test counts the .properties files in
			// the catalogue.
			entry.delete();
		}
	}

	@Test
	public void aNetworkChangeOnADeviceWithoutMobileRadioIsTakenCalmly() {
		// A device without mobile network info must handle the connectivity broadcast without
		// throwing.
		Robolectric.buildService(DownloadService.class).create();
		ConnectivityManager connectivity = app.getSystemService(ConnectivityManager.class);
		shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void theBoundServiceUpdatesTheListAndStartsTheDownloads() throws Exception {
		registerDevice();
		DownloadService service = Robolectric.buildService(DownloadService.class).create().get();
		UpdateDownlist downloads = UpdateDownlist.Stub.asInterface(service.onBind(new Intent(app, DownloadService.class)));
		assertTrue(downloads.updateDownloadList());
		// Every .properties entry in the server's catalogue becomes one record.
		assertEquals(new File(StandIn.DATA, "catalogue").list((dir, name) -> name.endsWith(".properties")).length,
				db().getContentRecord().size());
		waitForAllDownloaded();
	}
}
