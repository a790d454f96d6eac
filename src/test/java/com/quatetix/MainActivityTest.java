/*
 * Tests the home screen against the feed files in StandIn.DATA. News.tsv rows are tab-separated,
 * with the title in column 0 and the link in column 1; hots.tsv rows carry the URL in column 3.
 * setUpServer registers the device before every test. newsList waits until the news adapter has
 * rows, because the list fills only after the feed arrives, not during start. Tests that rewrite
 * the shared feed files restore them in finally. field reads private MainActivity state by
 * reflection to follow a refresh.
 */
package com.quatetix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Handler;
import android.view.KeyEvent;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.ListView;

import com.quatetix.SWCrypto.SWCrypto;
import com.quatetix.service.DownloadService;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class MainActivityTest extends AppTest {

	private List<String> news;

	@Before
	public void setUpServer() throws Exception {
		registerDevice();
		news = Files.readAllLines(new File(StandIn.DATA, "feed/news.tsv").toPath());
	}

	private ListView newsList(MainActivity main) {
		ListView list = main.findViewById(R.id.ListViewNews);
		waitFor("the news", () -> list.getAdapter() != null && list.getAdapter().getCount() > 0);
		return list;
	}

	@Test
	public void homeShowsTheFeedsNewsAndHotPictures() {
		MainActivity main = start(MainActivity.class, new Intent());
		ListView list = newsList(main);
		assertEquals(news.size(), list.getAdapter().getCount());
		assertEquals(news.get(0).split("\t")[0], ((java.util.Map<?, ?>) list.getAdapter().getItem(0)).get("NewsItemText"));
		// Hot picture 3 must be cached under the app's files directory as well as drawn on
		// button3.
		assertTrue(new File(files, "MainInfo/HotsInfo/3.png").exists());
		assertNotNull(((ImageButton) main.findViewById(R.id.button3)).getDrawable());
	}

	@Test
	public void withTheServerDownHomeKeepsTheCachedNewsAndSaysSo() {
		newsList(start(MainActivity.class, new Intent()));
		StandIn.stop();
		MainActivity main = start(MainActivity.class, new Intent());
		waitFor("the toast", () -> "首页抓取失败".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(news.size(), ((ListView) main.findViewById(R.id.ListViewNews)).getAdapter().getCount());
	}

	@Test
	public void aNewsRowOpensItsPageOnline() throws Exception {
		MainActivity main = start(MainActivity.class, new Intent());
		// Row 1 is the second news line, and the WebView of the OnLineActivity it opens must load
		// that line's column-1 link.
		shadowOf(newsList(main)).performItemClick(1);
		OnLineActivity online = (OnLineActivity) startNext();
		assertEquals("1", online.getIntent().getStringExtra("flag"));
		WebView web = online.findViewById(R.id.webview);
		assertEquals(news.get(1).split("\t")[1], shadowOf(web).getLastLoadedUrl());

		main.findViewById(R.id.button2).performClick();
		String hot = Files.readAllLines(new File(StandIn.DATA, "feed/hots.tsv").toPath()).get(2).split("\t")[3];
		assertEquals(hot, shadowOf(app).getNextStartedActivity().getStringExtra("url"));
	}

	/**
	 * Looks a private field up by name, so renaming it in MainActivity makes this throw
	 * NoSuchFieldException and fail the test.
	 */
	private static Object field(MainActivity main, String name) throws ReflectiveOperationException {
		Field field = MainActivity.class.getDeclaredField(name);
		field.setAccessible(true);
		return field.get(main);
	}

	@Test
	public void shorterOrEmptyListsFromTheServerLeaveTheShownRowsAndButtonsWorking() throws Exception {
		Path newsFile = new File(StandIn.DATA, "feed/news.tsv").toPath();
		Path hotsFile = new File(StandIn.DATA, "feed/hots.tsv").toPath();
		byte[] allNews = Files.readAllBytes(newsFile);
		List<String> hots = Files.readAllLines(hotsFile);
		try {
			Files.write(hotsFile, hots.subList(0, 2));
			MainActivity main = start(MainActivity.class, new Intent());
			ListView list = newsList(main);
			main.findViewById(R.id.button3).performClick();
			assertNull(shadowOf(app).getNextStartedActivity());

			// The feeds are emptied before the timer tick, so the refresh that tick starts
			// receives empty lists.
			Files.write(newsFile, new byte[0]);
			Files.write(hotsFile, new byte[0]);
			// Waiting for isUpdating to clear makes the tick below start a new refresh instead of
			// arriving during the first one.
			waitFor("the first refresh to end", () -> {
				try {
					return !(Boolean) field(main, "isUpdating");
				} catch (ReflectiveOperationException e) {
					throw new IllegalStateException(e);
				}
			});
			// the 15-minute timer's tick
			((Handler) field(main, "myHandler")).sendEmptyMessage(1);
			waitFor("the empty lists", () -> {
				try {
					return ((List<?>) field(main, "newsInfos")).isEmpty() && ((List<?>) field(main, "hotsInfos")).isEmpty();
				} catch (ReflectiveOperationException e) {
					throw new IllegalStateException(e);
				}
			});
			// With the internal lists now empty, the rows already shown and button1 must still
			// open the URLs they were built from.
			shadowOf(list).performItemClick(1);
			assertEquals(news.get(1).split("\t")[1], shadowOf(app).getNextStartedActivity().getStringExtra("url"));
			main.findViewById(R.id.button1).performClick();
			assertEquals(hots.get(1).split("\t")[3], shadowOf(app).getNextStartedActivity().getStringExtra("url"));
		} finally {
			// Puts the feed files back whatever the outcome, since later tests read them.
			Files.write(newsFile, allNews);
			Files.write(hotsFile, hots);
		}
	}

	@Test
	public void exitDeletesTheDecryptedFilesAndStopsTheDownloads() throws Exception {
		// A .dcf and a .pdf with the same base name: the exit must remove only the .pdf and leave
		// the .dcf.
		File content = new File("/sdcard/xhrd/Content/4");
		content.mkdirs();
		Files.write(new File(content, "book-001.dcf").toPath(), new byte[16]);
		Files.write(new File(content, "book-001.pdf").toPath(), new byte[16]);
		MainActivity main = start(MainActivity.class, new Intent());
		newsList(main);
		start(OnLineActivity.class, new Intent());
		SWCrypto crypto = SWCrypto.getInstance();
		// With home and OnLineActivity started, the SWCrypto handle is open, meaning not -1; the
		// exit must bring it back to -1.
		assertNotEquals(-1, crypto.getHkey());
		main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals("确定要退出吗？", message(dialog()));
		tap(dialog(), AlertDialog.BUTTON_POSITIVE);
		assertTrue(main.isFinishing());
		// The first recorded stop request must be the one for DownloadService.
		assertEquals(DownloadService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
		assertTrue(new File(content, "book-001.dcf").exists());
		assertFalse(new File(content, "book-001.pdf").exists());
		assertEquals(-1, crypto.getHkey());
	}
}
