/*
 * Tests ContentListActivity against records put straight into the database. item inserts a record,
 * category starts the activity for one category id, and rows, tapRow, back and choose read and
 * drive the list as a user would. Product paths split on % into directory levels, which are shown
 * with a trailing slash. Statuses 0, 1, 2 and 3 are waiting, loading, paused and downloaded.
 */
package com.quatetix;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.quatetix.Db.DBHelper;
import com.quatetix.FileUtils.HttpDownloader;
import com.quatetix.XMLParse.ParseDownloadList;
import com.quatetix.service.DownloadService;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowCloseGuard;
import org.robolectric.shadows.ShadowToast;

public class ContentListActivityTest extends AppTest {

	private static final String CONTENT = "http://content-portal.example:7001/web/";
	/**
	 * The activity looks for rights objects here; tests create .ro files in this directory to make
	 * an item look complete.
	 */
	private static final File RO = new File("/sdcard/xhrd/null/ro");

	/**
	 * Inserts the record at once and returns it for further changes; the publish date and the
	 * download item id are the guid itself, and the RO URL names this test's terminal.
	 */
	private ContentInfo item(String guid, int category, String path, int status) {
		ContentInfo c = new ContentInfo();
		c.setProductGuid(guid);
		c.setCategoryId(category);
		c.setContentName("name " + guid);
		c.setOriginFileType(".pdf");
		c.setProductPath(path);
		c.setPublishDate(guid);
		c.setStatus(status);
		c.setDownloadItemId(guid);
		c.setCoUrl(CONTENT + "co/" + guid + ".dcf");
		c.setRoUrl(CONTENT + "ro/" + terminalId + "/" + guid + ".ro");
		DBHelper.getInstance(app).insertContentRecord(c);
		return c;
	}

	private static ContentListActivity category(int id) {
		return start(ContentListActivity.class, new Intent().putExtra("id", id));
	}

	private static List<String> rows(ContentListActivity list) {
		ListAdapter adapter = ((ListView) list.findViewById(R.id.list)).getAdapter();
		List<String> rows = new ArrayList<>();
		for (int i = 0; i < adapter.getCount(); i++) {
			ContentInfo c = (ContentInfo) adapter.getItem(i);
			// A directory row shows its product name plus "/", e.g. "报纸/" at the top level for an
			// item at 报纸%日报%2011-05-05.
			rows.add(c.getIsDirectory() ? c.getProductName() + "/" : c.getContentName());
		}
		return rows;
	}

	private static void tapRow(ContentListActivity list, int position) {
		shadowOf((ListView) list.findViewById(R.id.list)).performItemClick(position);
	}

	private static boolean back(ContentListActivity list) {
		return list.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
	}

	/** A long press on the row, then a tap on the choice in its context menu. */
	private static void choose(ContentListActivity list, int position, String choice) {
		ListView view = list.findViewById(R.id.list);
		// Lets pending main-looper work run before the row's child view is fetched; its context
		// menu opens as a dialog of menu items.
		shadowOf(Looper.getMainLooper()).idle();
		view.showContextMenuForChild(view.getChildAt(position));
		AlertDialog menu = dialog();
		ListAdapter items = menu.getListView().getAdapter();
		for (int i = 0; i < items.getCount(); i++) {
			if (choice.equals(((MenuItem) items.getItem(i)).getTitle().toString())) {
				shadowOf(menu).clickOnItem(i);
				return;
			}
		}
		fail("no " + choice + " in the menu");
	}

	private static int status(String guid) {
		return DBHelper.getInstance(null).getContentRecordByGuid(guid).get(0).getStatus();
	}

	@Test
	public void directoriesOpenLevelByLevelAndBackLeavesThem() {
		item("2011-05-05", 104, "报纸%日报%2011-05-05", 3);
		item("2011-05-04", 104, "报纸%日报%2011-05-04", 3);
		ContentListActivity list = category(104);
		assertEquals(List.of("报纸/"), rows(list));
		tapRow(list, 0);
		assertEquals(List.of("日报/"), rows(list));
		tapRow(list, 0);
		assertEquals(List.of("2011-05-05/", "2011-05-04/"), rows(list));
		tapRow(list, 1);
		assertEquals(List.of("name 2011-05-04"), rows(list));
		// Each back press goes up one level: from the item to the dates, then to 日报, then to 报纸.
		assertTrue(back(list));
		assertEquals(List.of("2011-05-05/", "2011-05-04/"), rows(list));
		assertTrue(back(list));
		assertTrue(back(list));
		assertEquals(List.of("报纸/"), rows(list));
		list.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		list.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		assertTrue(list.isFinishing());
		// No CloseGuard error may mention a cursor, so every cursor opened for the levels must
		// have been closed.
		assertTrue(ShadowCloseGuard.getErrors().stream().noneMatch(e -> String.valueOf(e.getMessage()).contains("Cursor")));
	}

	@Test
	public void aDirectoryListsOnlyThePathsUnderIt() {
		// The top names differ in case, so "paper" is a separate directory. Under Paper, b's path
		// gives Weekly/ and a's path gives Daily/.
		item("a", 104, "Paper%Daily%1", 3);
		item("b", 104, "Paper%Weekly%Daily%2", 3);
		item("c", 104, "paper%Daily%3", 3);
		ContentListActivity list = category(104);
		tapRow(list, rows(list).indexOf("Paper/"));
		assertEquals(List.of("Weekly/", "Daily/"), rows(list));
		// Opening Daily under Paper lists only a's 1/, not b's entry, which sits under Weekly.
		tapRow(list, 1);
		assertEquals(List.of("1/"), rows(list));
	}

	@Test
	public void emptyCategoriesSaySo() {
		// Category 6 has a message of its own, while other empty categories show toast_null.
		category(6);
		assertEquals("视频频道正在建设中，敬请期待", ShadowToast.getTextOfLatestToast());
		category(3);
		assertEquals(app.getString(R.string.toast_null), ShadowToast.getTextOfLatestToast());
	}

	/** The download list and the book's protected file from the server, as downloaded. */
	private void downloadBook() throws Exception {
		// Fills the database from the server's list for this terminal, then downloads book-001.dcf
		// into category 4's directory, where 0 means the download succeeded.
		assertTrue(new ParseDownloadList().xmlParse(CONTENT + "boss/downloadList.do?TerminalID=" + terminalId, DBHelper.getInstance(app)));
		assertEquals(0, HttpDownloader.downFile(CONTENT + "co/book-001.dcf", "/sdcard/xhrd/Content/4/", "book-001.dcf"));
		DBHelper.getInstance(app).updateContentRecord("book-001", "Status", 3);
	}

	@Test
	public void aDownloadedBookIsDecryptedAndOpenedByItsViewer() throws Exception {
		registerDevice();
		downloadBook();
		// A tap decrypts the CO next to it into book-001.pdf and asks for a viewer; the output
		// must match the server's plain catalogue file byte for byte.
		tapRow(category(4), 0);
		Intent view = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("application/pdf", view.getType());
		assertEquals(Uri.fromFile(new File("/sdcard/xhrd/Content/4/book-001.pdf")), view.getData());
		assertArrayEquals(Files.readAllBytes(new File(StandIn.DATA, "catalogue/book-001.pdf").toPath()),
				Files.readAllBytes(new File("/sdcard/xhrd/Content/4/book-001.pdf").toPath()));
	}

	@Test
	public void aRightsObjectForAnotherDeviceGivesASystemError() throws Exception {
		registerDevice();
		// The server's record of this device now holds another certificate, so the rights object
		// it issues cannot be decrypted with this device's key.
		copyAsset("PlatformCert.der", new File(StandIn.STATE, "devices/" + terminalId + ".der"));
		downloadBook();
		tapRow(category(4), 0);
		assertTrue(message(dialog()), message(dialog()).startsWith("系统错误码-"));
		assertFalse(new File("/sdcard/xhrd/Content/4/book-001.pdf").exists());
		assertNull(shadowOf(app).getNextStartedActivity());
	}

	@Test
	public void anItemWithoutItsRightsObjectIsDamaged() {
		// No .ro file exists in RO for this item, so the tap reports a damaged file.
		item("book-001", 4, null, 3);
		tapRow(category(4), 0);
		assertEquals("文件损坏或不完整，请长按屏幕删除后重新下载...", message(dialog()));
	}

	@Test
	public void aFileOfAnotherTypeIsNotSupported() throws Exception {
		ContentInfo notes = item("notes", 4, null, 3);
		notes.setCoUrl(CONTENT + "co/notes.txt");
		notes.setOriginFileType(".txt");
		// The record is deleted and inserted again so that the changed CO URL and file type reach
		// the database.
		DBHelper.getInstance(app).deleteContentRecord("notes");
		DBHelper.getInstance(app).insertContentRecord(notes);
		RO.mkdirs();
		// An empty .ro file is enough to get past the rights check to the file type check.
		new File(RO, "notes.ro").createNewFile();
		tapRow(category(4), 0);
		assertEquals("文件格式暂不支持（格式为.txt）", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void theMenuPausesAndContinuesDownloads() throws Exception {
		item("waiting", 4, null, 0);
		item("loading", 4, null, 1);
		ContentListActivity list = category(4);
		int loading = rows(list).indexOf("name loading");
		// Pausing the loading item sets status 2 and starts the download service with tag 1 and
		// the item; continuing sets status 1 and uses tag 2.
		choose(list, loading, "暂停");
		assertEquals(2, status("loading"));
		Intent pause = shadowOf(app).getNextStartedService();
		assertEquals("1", pause.getStringExtra("tag"));
		assertEquals("loading", ((ContentInfo) pause.getSerializableExtra("cInfo")).getProductGuid());

		choose(list, rows(list).indexOf("name loading"), "继续下载");
		assertEquals(1, status("loading"));
		assertEquals("2", shadowOf(app).getNextStartedService().getStringExtra("tag"));

		// A waiting item is only marked as paused; no service is started for it.
		choose(list, rows(list).indexOf("name waiting"), "暂停");
		assertEquals(2, status("waiting"));
		assertNull(shadowOf(app).getNextStartedService());
	}

	@Test
	public void deletingAnUnfinishedDownloadTellsTheServer() throws Exception {
		registerDevice();
		String list = CONTENT + "boss/downloadList.do?TerminalID=" + terminalId;
		item("DI-0001", 3, null, 0);
		item("DI-0002", 3, null, 1);
		item("DI-0003", 3, null, 2);
		ContentListActivity activity = category(3);
		for (String guid : new String[] { "DI-0001", "DI-0002", "DI-0003" }) {
			// Each item is deleted through the menu and the confirm dialog; its record goes at
			// once, and the report to the server is awaited until the server's list no longer
			// names it.
			choose(activity, rows(activity).indexOf("name " + guid), "删除");
			tap(dialog(), AlertDialog.BUTTON_POSITIVE);
			assertTrue(DBHelper.getInstance(app).getContentRecordByGuid(guid).isEmpty());
			waitFor("the report of " + guid, () -> !HttpDownloader.download(list).contains(guid));
		}
		Intent cancel = shadowOf(app).getNextStartedService();
		assertEquals(DownloadService.class.getName(), cancel.getComponent().getClassName());
		assertEquals("1", cancel.getStringExtra("tag"));
	}

	@Test
	public void deletingRemovesCompletedItemsWithTheirFilesAlsoByDirectory() throws Exception {
		// Items a and b sit under 报纸%日报 and c has no path; each gets an empty .dcf and an .ro,
		// added in co, ro order, so files 0-1 belong to a, 2-3 to b and 4-5 to c.
		ContentInfo[] done = { item("a", 104, "报纸%日报%2011-05-05", 3), item("b", 104, "报纸%日报%2011-05-04", 3),
				item("c", 104, null, 3) };
		List<File> files = new ArrayList<>();
		for (ContentInfo c : done) {
			File co = new File("/sdcard/xhrd/Content/104/" + c.getProductGuid() + ".dcf");
			File ro = new File(RO, c.getProductGuid() + ".ro");
			co.getParentFile().mkdirs();
			RO.mkdirs();
			co.createNewFile();
			ro.createNewFile();
			files.add(co);
			files.add(ro);
		}
		ContentListActivity list = category(104);
		choose(list, rows(list).indexOf("name c"), "删除");
		tap(dialog(), AlertDialog.BUTTON_POSITIVE);
		assertFalse(files.get(4).exists() || files.get(5).exists());
		assertEquals(List.of("报纸/"), rows(list));

		tapRow(list, 0);
		tapRow(list, 0);
		// Deleting the 2011-05-05 directory removes a's record and files but keeps b's, so one
		// record remains.
		choose(list, rows(list).indexOf("2011-05-05/"), "删除");
		tap(dialog(), AlertDialog.BUTTON_POSITIVE);
		assertFalse(files.get(0).exists() || files.get(1).exists());
		assertTrue(files.get(2).exists() && files.get(3).exists());
		assertTrue(DBHelper.getInstance(app).getContentRecordByGuid("a").isEmpty());
		assertEquals(1, DBHelper.getInstance(app).getContentRecord().size());
	}
}
