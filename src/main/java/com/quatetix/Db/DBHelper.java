/*
 * Stores category and content records in two SQLite tables, tb_category and tb_content, through
 * the helper held in m_db. Each write re-fetches the writable handle from the helper and runs one
 * insert, delete or update. Inserts and deletes then close that handle; updates leave it open.
 * Each read opens a readable handle, copies every cursor row into a CategoryInfo or ContentInfo,
 * then closes the cursor and the handle. Every public instance method is synchronized, so calls on
 * one DBHelper run one at a time over the shared db and m_ReadDB fields. The category listing can
 * also fold content rows into directory entries, using '%' as the path separator.
 */
package com.quatetix.Db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.quatetix.CategoryInfo;
import com.quatetix.ContentInfo;
import com.quatetix.EReaderLog;

import java.util.ArrayList;

/**
 * One instance is normally shared through getInstance, but the public constructor can still create
 * more, each with its own helper and handles.
 */
public class DBHelper {
	/**
	 * Helper that creates or opens content.db at VERSION; both database handles below come from
	 * it.
	 */
	private DatebaseHelper m_db;
	/**
	 * Write handle, re-fetched at the start of every write and closed again after inserts and
	 * deletes.
	 */
	private SQLiteDatabase db;
	/**
	 * Read handle, replaced on every query and closed once the rows have been copied out.
	 */
	private SQLiteDatabase m_ReadDB;
	public static final String DB_NAME = "content.db";
	public static final int VERSION = 2;
	/**
	 * volatile so the unlocked first null check in getInstance never sees a partly built object.
	 */
	private static volatile DBHelper instance = null;
	public static final String LOGTAG = "DBHelper";

	/**
	 * Opens the writable handle at once, so db is set before any other method runs.
	 */
	public DBHelper(Context context) {
		// 实例化帮助类对象
		m_db = new DatebaseHelper(context, DB_NAME, null, VERSION);
		// 使用帮助类的方法返回SQLiteDatabase对象
		db = m_db.getWritableDatabase();
	}

	/**
	 * Only the first call's Context builds the instance; later calls return that same object
	 * whatever context they pass.
	 */
	public static synchronized DBHelper getInstance(Context context) {
		if (instance == null) {
			synchronized (DBHelper.class) {
				if (instance == null) {
					instance = new DBHelper(context);
				}
			}
		}

		return instance;
	}

	/**
	 * Despite its name it returns nothing: it refreshes db from the helper, so a handle closed by
	 * closeDatabase can be used again.
	 */
	public synchronized void getWritableDatabase() {
		db = m_db.getWritableDatabase();
	}

	/**
	 * Closes only the write handle; the next write must call getWritableDatabase first, as every
	 * write method here does.
	 */
	public synchronized void closeDatabase() {
		db.close();
	}

	public synchronized long insertCategoryRecord(CategoryInfo categoryInfo) {
		return insertCategoryRecord(categoryInfo.getCategoryId(), categoryInfo.getCategoryName());
	}

	/**
	 * Returns the new row id, or -1 if SQLiteDatabase.insert reports an error; 0 comes back only
	 * when an SQLException escapes, for example from opening the database.
	 */
	public synchronized long insertCategoryRecord(int nCategoryId, String sCategoryName) {
		long rv = 0;
		try {
			getWritableDatabase();
			ContentValues values = new ContentValues();
			values.put("CategoryID", nCategoryId);
			values.put("CategoryName", sCategoryName);
			rv = db.insert("tb_category", "CategoryID", values);
			closeDatabase();
		} catch (SQLException e) {
			Log.e(LOGTAG, "insertCategoryRecord failed");
		}
		return rv;
	}

	public synchronized ArrayList<CategoryInfo> getCategoryRecord() {
		// Default listing: all columns, all rows, highest CategoryID first.
		return getCategoryRecord(null, null, null, null, null, "CategoryID DESC");
	}

	public synchronized ArrayList<CategoryInfo> getCategoryRecord(String[] columns, String selection, String[] selectionArgs, String groupBy,
			String having, String orderBy) {
		return getCategoryRecord(columns, selection, selectionArgs, groupBy, having, orderBy, null);
	}

	/**
	 * The projection must include CategoryID and CategoryName, or getColumnIndexOrThrow throws
	 * IllegalArgumentException, which the SQLException handler does not catch.
	 */
	public synchronized ArrayList<CategoryInfo> getCategoryRecord(String[] columns, String selection, String[] selectionArgs, String groupBy,
			String having, String orderBy, String limit) {
		ArrayList<CategoryInfo> array = new ArrayList<CategoryInfo>();
		try {
			m_ReadDB = m_db.getReadableDatabase();
			Cursor c = m_ReadDB.query("tb_category", columns, selection, selectionArgs, groupBy, having, orderBy, limit);
			int nCategoryIdIndex = c.getColumnIndexOrThrow("CategoryID");
			int nCategoryNameIndex = c.getColumnIndexOrThrow("CategoryName");
			// On an empty result moveToFirst leaves the cursor after the last row, so the loop
			// never runs and an empty list is returned.
			for (c.moveToFirst(); !c.isAfterLast(); c.moveToNext()) {
				CategoryInfo categoryInfo = new CategoryInfo();
				categoryInfo.setCategoryId(c.getInt(nCategoryIdIndex));
				categoryInfo.setCategoryName(c.getString(nCategoryNameIndex));
				array.add(categoryInfo);
			}
			c.close();
			m_ReadDB.close();
		} catch (SQLException e) {
			Log.e(LOGTAG, "getCategoryRecord failed");
		}
		return array;
	}

	public synchronized int deleteCategoryRecord() {
		return deleteCategoryRecord(null, null);
	}

	/**
	 * A null whereClause deletes every row of tb_category.
	 */
	public synchronized int deleteCategoryRecord(String whereClause, String[] whereArgs) {
		int rv = 0;
		try {
			getWritableDatabase();
			rv = db.delete("tb_category", whereClause, whereArgs);
			closeDatabase();
		} catch (SQLException e) {
			Log.e(LOGTAG, "deleteCategoryRecord failed");
		}
		return rv;
	}

	/**
	 * Arguments are positional, so their order must match the long overload exactly; swapping two
	 * String fields would still compile but store values in the wrong columns.
	 */
	public synchronized long insertContentRecord(ContentInfo contentInfo) {
		return insertContentRecord(contentInfo.getProductGuid(), contentInfo.getCategoryId(), contentInfo.getContentName(),
				contentInfo.getAuthor(), contentInfo.getPressName(), contentInfo.getOriginFileType(), contentInfo.getContentSize(),
				contentInfo.getOnShelvesDate(), contentInfo.getStatus(), contentInfo.getContentSource(), contentInfo.getProductPath(),
				contentInfo.getPublishDate(), contentInfo.getPressId(), contentInfo.getVersion(), contentInfo.getLanguageCode(),
				contentInfo.getLanguageName(), contentInfo.getDeliveryCreateDate(), contentInfo.getLastAccessTime(),
				contentInfo.getDownloadItemId(), contentInfo.getCoUrl(), contentInfo.getRoUrl(), contentInfo.getThumbUrl(),
				contentInfo.getCoMD5(), contentInfo.getRoMD5(), contentInfo.getSpeed(), contentInfo.getBreakPoint(), contentInfo.getProgress(), contentInfo.getDownloadTime());
	}

	/**
	 * Each argument goes to the tb_content column of the same name; sLastAccessTime is a long
	 * despite its prefix. The null-column hack is never used, since values always holds all 28
	 * columns.
	 */
	public synchronized long insertContentRecord(String sProductGuid, int nCategoryId, String sContentName, String sAuthor, String sPressName,
			String sOriginFileType, long lContentSize, String sOnShelvesDate, int nStatus, String sContentSource, String sProductPath,
			String sPublishDate, String sPressId, String sVersion, String sLanguageCode, String sLanguageName, String sDeliveryCreateDate,
			long sLastAccessTime, String sDownloadItemID, String sCoUrl, String sRoUrl, String sThumbUrl, String sCoMD5, String sRoMD5, int nSpeed, long lBreakPoint, int nProgress, long lDownloadTime) {
		long rv = 0;
		try {
			getWritableDatabase();
			ContentValues values = new ContentValues();
			values.put("ProductGuid", sProductGuid);
			values.put("CategoryId", nCategoryId);
			values.put("ContentName", sContentName);
			values.put("Author", sAuthor);
			values.put("PressName", sPressName);
			values.put("OriginFileType", sOriginFileType);
			values.put("ContentSize", lContentSize);
			values.put("OnShelvesDate", sOnShelvesDate);
			values.put("Status", nStatus);
			values.put("ContentSource", sContentSource);
			values.put("ProductPath", sProductPath);
			values.put("PublishDate", sPublishDate);
			values.put("PressId", sPressId);
			values.put("Version", sVersion);
			values.put("LanguageCode", sLanguageCode);
			values.put("LanguageName", sLanguageName);
			values.put("DeliveryCreateDate", sDeliveryCreateDate);
			values.put("LastAccessTime", sLastAccessTime);
			values.put("DownloadItemID",sDownloadItemID);
			values.put("CoUrl", sCoUrl);
			values.put("RoUrl", sRoUrl);
			values.put("ThumbUrl", sThumbUrl);
			values.put("CoMD5", sCoMD5);
			values.put("RoMD5", sRoMD5);
			values.put("Speed", nSpeed);
			values.put("BreakPoint", lBreakPoint);
			values.put("Progress", nProgress);
			values.put("DownloadTime", lDownloadTime);
			rv = db.insert("tb_content", "ProductGuid", values);
			closeDatabase();
		} catch (SQLException e) {
			Log.e(LOGTAG, "insertContentRecord failed");
		}
		return rv;
	}

	public synchronized ArrayList<ContentInfo> getContentRecord() {
		// Default content listing: every row, newest DownloadTime first.
		return getContentRecord(null, null, null, null, null, "DownloadTime DESC");
	}

	/**
	 * String.valueOf turns a null guid into the text "null", so a null argument matches only rows
	 * holding that text, never rows whose ProductGuid is SQL NULL.
	 */
	public synchronized ArrayList<ContentInfo> getContentRecordByGuid(String ProductGuid){
		return getContentRecord(
				null, "ProductGuid = ?", new String[] { String.valueOf(ProductGuid) }, 
				null, null, null);
	}
	
	public synchronized ArrayList<ContentInfo> getContentRecordByStatus(int status){
		// status is spliced in as a decimal literal; since it is an int, it cannot change the
		// shape of the SQL.
		return getContentRecord(
				null, "Status = " + status, null, 
				null, null, "DownloadTime DESC");
	}
	public synchronized ArrayList<ContentInfo> getContentRecordByCat(int CategoryId){
		return getContentRecord(
				null, "CategoryId = " + CategoryId, null, 
				null, null, "DownloadTime DESC");
	}
	
	/**
	 * Lists one category's content as a one-level folder view under sProductPath. The first row to
	 * show a new first segment below the prefix becomes a directory entry named after it, and
	 * later rows with that segment are dropped. Example with prefix "A" and rows "A", "A%B",
	 * "A%B%C", "A%D" in query order: "A" stays a plain item, "A%B" becomes directory "B", "A%B%C"
	 * is dropped and "A%D" becomes directory "D".
	 */
	public synchronized ArrayList<ContentInfo> getContentRecordByCat(int CategoryId, String sProductPath){
		EReaderLog.log(LOGTAG, EReaderLog.LOG_TRACE, "in getContentRecordByCat");
		EReaderLog.log(LOGTAG, EReaderLog.LOG_TRACE, "CategoryId:"+CategoryId);
		EReaderLog.log(LOGTAG, EReaderLog.LOG_TRACE, "sProductPath:"+sProductPath);
		// With a prefix the rows come in PublishDate DESC order, and that order decides which row
		// of each subfolder is kept as its directory entry.
		ArrayList<ContentInfo> total = null;
		// The path is compared as plain text, case and all: rows at the prefix itself and rows
		// whose path begins with the prefix and a '%' separator. A '%' or '_' in the prefix is no
		// wildcard here.
		if (sProductPath == null)
			total = getContentRecord(null, "CategoryId = " + CategoryId, null, null, null,
					"DownloadTime DESC");
		else			
			total = getContentRecord(null, "CategoryId = " + CategoryId + " AND " + 
				  "(ProductPath = ? OR substr(ProductPath, 1, length(?)) = ?)" ,
				  new String[] { sProductPath, sProductPath + "%", sProductPath + "%" },
				  null, null, "PublishDate DESC");
		EReaderLog.log(LOGTAG, EReaderLog.LOG_TRACE, "getContentRecord,return size:"+total.size());
		
		// Segment names already turned into directory entries during this pass; the list lives
		// only for this call.
		ArrayList<DirectoryInfo> dir = new ArrayList<DirectoryInfo>();
		
		// Rows are removed in place, so each removal is followed by i-- to revisit the slot now
		// holding the next row.
		for (int i=0; i<total.size(); i++){
			ContentInfo contentInfo = total.get(i);
			// Rows without a path are kept unchanged and never grouped.
			if (contentInfo.getProductPath() == null)
				continue;
			// True when this row's first segment below the prefix is already a directory entry.
			boolean rv = isPathExistInDirList(dir, sProductPath, contentInfo.getProductPath());
			if (!rv){
				// For a non-null prefix the query returns only rows at the prefix or below it, so
				// a null segment here means the row sits exactly at the prefix and is kept as a
				// plain item. With a null prefix the segment is never null, so every row with a
				// path is grouped by its first segment, and even "X" becomes directory "X".
				if(getDirectoryName(sProductPath, contentInfo.getProductPath()) == null){
					if (sProductPath!=null)
						if (contentInfo.getProductPath().startsWith(sProductPath) &&
								!contentInfo.getProductPath().equals(sProductPath)){
							total.remove(i);
							i--;
						}							
				}else{
					EReaderLog.log(LOGTAG, EReaderLog.LOG_TRACE, "addPathToDirList:"+getDirectoryName(sProductPath, contentInfo.getProductPath()));
					// Record the segment first, so later rows in the same subfolder are recognised
					// and dropped.
					addPathToDirList(dir, sProductPath, contentInfo.getProductPath());
					
					// The kept row object itself is changed: it is flagged as a directory and its
					// ProductName is replaced by the segment.
					contentInfo.setIsDirectory(true);
					contentInfo.setProductName(getDirectoryName(sProductPath, contentInfo.getProductPath()));
				}
			}else{
				EReaderLog.log(LOGTAG, EReaderLog.LOG_TRACE, "isPathExistInDirList return true, delete content");
				total.remove(i);
				i--;
			}				
		}
		
		EReaderLog.log(LOGTAG, EReaderLog.LOG_TRACE, "getContentRecordByCat,return size:"+total.size());
		return total;
	}		
	
	public synchronized ArrayList<ContentInfo> getContentRecord(String[] columns, String selection, String[] selectionArgs, String groupBy,
			String having, String orderBy) {
		return getContentRecord(columns, selection, selectionArgs, groupBy, having, orderBy, null);
	}

	/**
	 * Every content read ends here. The projection must include all 28 columns read below, or
	 * getColumnIndexOrThrow throws IllegalArgumentException, which this handler does not catch.
	 */
	public synchronized ArrayList<ContentInfo> getContentRecord(String[] columns, String selection, String[] selectionArgs, String groupBy,
			String having, String orderBy, String limit) {
		ArrayList<ContentInfo> array = new ArrayList<ContentInfo>();
		try {
			// m_ReadDB is shared by all reads; synchronization keeps two queries from replacing it
			// in the middle of a read.
			m_ReadDB = m_db.getReadableDatabase();
			Cursor c = m_ReadDB.query("tb_content", columns, selection, selectionArgs, groupBy, having, orderBy, limit);
			int nProductGuidIndex = c.getColumnIndexOrThrow("ProductGuid");
			int nCategoryIdIndex = c.getColumnIndexOrThrow("CategoryId");
			int nContentNameIndex = c.getColumnIndexOrThrow("ContentName");
			int nAuthorIndex = c.getColumnIndexOrThrow("Author");
			int nPressNameIndex = c.getColumnIndexOrThrow("PressName");
			int nOriginFileTypeIndex = c.getColumnIndexOrThrow("OriginFileType");
			int nContentSizeIndex = c.getColumnIndexOrThrow("ContentSize");
			int nOnShelvesDateIndex = c.getColumnIndexOrThrow("OnShelvesDate");
			int nStatusIndex = c.getColumnIndexOrThrow("Status");
			int nContentSourceIndex = c.getColumnIndexOrThrow("ContentSource");
			int nProductPathIndex = c.getColumnIndexOrThrow("ProductPath");
			int nPublishDateIndex = c.getColumnIndexOrThrow("PublishDate");
			int nPressIdIndex = c.getColumnIndexOrThrow("PressId");
			int nVersionIndex = c.getColumnIndexOrThrow("Version");
			int nLanguageCodeIndex = c.getColumnIndexOrThrow("LanguageCode");
			int nLanguageNameIndex = c.getColumnIndexOrThrow("LanguageName");
			int nDeliveryCreateDateIndex = c.getColumnIndexOrThrow("DeliveryCreateDate");
			int nLastAccessTimeIndex = c.getColumnIndexOrThrow("LastAccessTime");
			int nDownloadItemIDIndex = c.getColumnIndexOrThrow("DownloadItemID");
			int nCoUrlIndex = c.getColumnIndexOrThrow("CoUrl");
			int nRoUrlIndex = c.getColumnIndexOrThrow("RoUrl");
			int nThumbUrlIndex = c.getColumnIndexOrThrow("ThumbUrl");
			int nCoMD5Index = c.getColumnIndexOrThrow("CoMD5");
			int nRoMD5Index = c.getColumnIndexOrThrow("RoMD5");
			int nSpeedIndex = c.getColumnIndexOrThrow("Speed");
			int nBreakpointIndex = c.getColumnIndexOrThrow("BreakPoint");
			int nProgressIndex = c.getColumnIndexOrThrow("Progress");
			int nDownloadTimeIndex = c.getColumnIndexOrThrow("DownloadTime");

			// Each row is copied into a fresh ContentInfo, so the returned list does not depend on
			// the cursor closed below.
			for (c.moveToFirst(); !c.isAfterLast(); c.moveToNext()) {
				ContentInfo contentInfo = new ContentInfo();
				contentInfo.setProductGuid(c.getString(nProductGuidIndex));
				contentInfo.setCategoryId(c.getInt(nCategoryIdIndex));
				contentInfo.setContentName(c.getString(nContentNameIndex));
				contentInfo.setAuthor(c.getString(nAuthorIndex));
				contentInfo.setPressName(c.getString(nPressNameIndex));
				contentInfo.setOriginFileType(c.getString(nOriginFileTypeIndex));
				contentInfo.setContentSize(c.getLong(nContentSizeIndex));
				contentInfo.setOnShelvesDate(c.getString(nOnShelvesDateIndex));
				contentInfo.setStatus(c.getInt(nStatusIndex));
				contentInfo.setContentSource(c.getString(nContentSourceIndex));
				contentInfo.setProductPath(c.getString(nProductPathIndex));
				contentInfo.setPublishDate(c.getString(nPublishDateIndex));
				contentInfo.setPressId(c.getString(nPressIdIndex));
				contentInfo.setVersion(c.getString(nVersionIndex));
				contentInfo.setLanguageCode(c.getString(nLanguageCodeIndex));
				contentInfo.setLanguageName(c.getString(nLanguageNameIndex));
				contentInfo.setDeliveryCreateDate(c.getString(nDeliveryCreateDateIndex));
				contentInfo.setLastAccessTime(c.getLong(nLastAccessTimeIndex));
				contentInfo.setDownloadItemId(c.getString(nDownloadItemIDIndex));
				contentInfo.setCoUrl(c.getString(nCoUrlIndex));
				contentInfo.setRoUrl(c.getString(nRoUrlIndex));
				contentInfo.setThumbUrl(c.getString(nThumbUrlIndex));
				contentInfo.setCoMD5(c.getString(nCoMD5Index));
				contentInfo.setRoMD5(c.getString(nRoMD5Index));
				contentInfo.setSpeed(c.getInt(nSpeedIndex));
				contentInfo.setBreakPoint(c.getLong(nBreakpointIndex));
				contentInfo.setProgress(c.getInt(nProgressIndex));
				contentInfo.setDownloadTime(c.getLong(nDownloadTimeIndex));
				array.add(contentInfo);
			}
			c.close();
			m_ReadDB.close();
		} catch (SQLException e) {
			Log.e(LOGTAG, "getContentRecord failed");
		}
		return array;
	}

	/**
	 * Returns true whenever execSQL does not throw, even if no row has that guid. Returns false
	 * without touching the database when the guid or the column is null. The write handle stays
	 * open afterwards.
	 */
	public synchronized boolean updateContentRecord(String sProductGuid, String sCol, String value) {
		boolean rv = false;
		if (sProductGuid == null || sCol == null)
			return rv;
		// sCol is pasted into the SQL text, so callers must pass a real tb_content column name.
		// The value is bound as given, and null is stored as NULL.
		String sql = "update tb_content set " + sCol + " = ?" +
				"  where ProductGuid = ?";
		try {
			getWritableDatabase();
			db.execSQL(sql, new Object[] { value, sProductGuid });
			rv = true;
		} catch (SQLException e) {
			Log.e(LOGTAG, "unpdateContentRecord failed");
		}
		return rv;
	}

	/**
	 * value is written into the SQL as a decimal literal and only the guid is bound; sCol is
	 * spliced in as in the String overload.
	 */
	public synchronized boolean updateContentRecord(String sProductGuid, String sCol, int value) {
		boolean rv = false;
		if (sProductGuid == null || sCol == null)
			return rv;
		String sql = "update tb_content set " + sCol + " = " + value +
				" where ProductGuid = ?";
		try {
			getWritableDatabase();
			db.execSQL(sql, new Object[] { sProductGuid });
			rv = true;
		} catch (SQLException e) {
			Log.e(LOGTAG, "unpdateContentRecord failed");
		}
		return rv;
	}

	/**
	 * Same as the int overload, for long values that may exceed the int range.
	 */
	public synchronized boolean updateContentRecord(String sProductGuid, String sCol, long value) {
		boolean rv = false;
		if (sProductGuid == null || sCol == null)
			return rv;
		String sql = "update tb_content set " + sCol + " = " + value +
				" where ProductGuid = ?";
		try {
			getWritableDatabase();
			db.execSQL(sql, new Object[] { sProductGuid });
			rv = true;
		} catch (SQLException e) {
			Log.e(LOGTAG, "unpdateContentRecord failed");
		}
		return rv;
	}

	/**
	 * A null whereClause removes every tb_content row.
	 */
	public synchronized int deleteContentRecord() {
		return deleteContentRecord(null, null);
	}
	
	/**
	 * As in getContentRecordByGuid, a null guid becomes the text "null".
	 */
	public synchronized int deleteContentRecord(String ProductGuid){
		return deleteContentRecord(
				"ProductGuid=?",
				new String[] { String.valueOf(ProductGuid) });
	}
	
	/**
	 * productPath is a LIKE pattern, not a literal: '%', which is also the path separator, matches
	 * any run of characters and '_' matches any single one. SQLite's LIKE ignores ASCII case by
	 * default, so "A%B" also deletes "A%X%B" or "ab". Only rows in the category whose Status
	 * equals 3 are removed.
	 */
	public synchronized int deleteContentRecord(int categoryID, String productPath){
		return deleteContentRecord(
				"CategoryId = " + categoryID + " AND " + 
						"ProductPath like ?" + 
						"  AND Status = 3", new String[] { String.valueOf(productPath) });
	}
	/**
	 * Reopens the write handle, deletes and closes it again; returns the count from delete, or 0
	 * when an SQLException is caught.
	 */
	public synchronized int deleteContentRecord(String whereClause, String[] whereArgs){
		int rv = 0;
		try {
			getWritableDatabase();
			rv = db.delete("tb_content", whereClause, whereArgs);
			closeDatabase();
		} catch (SQLException e) {
			Log.e(LOGTAG, "deleteContentRecord failed");
		}
		return rv;
	}
	
	/**
	 * Holds one segment name recorded by getContentRecordByCat while it folds rows into directory
	 * entries.
	 */
	private class DirectoryInfo{
		private String m_sPath;
		private boolean m_bExistInContentList=false;
		
		public void setPath(String sPath){
			m_sPath = sPath;
		}
		
		public void setExistInContentList(boolean bExistInContentList){
			m_bExistInContentList = bExistInContentList;
		}
		
		public String getPath(){
			return m_sPath;
		}
		
		public boolean getExistInContentList(){
			return m_bExistInContentList;
		}
	}
	
	/**
	 * Recomputes the row's segment and scans dir linearly for an equal name. A null dir, a null
	 * path or a null segment (a row at the prefix itself) gives false. The caller adds an entry
	 * only after checking that its segment is non-null, so getPath() is never null in the scan.
	 */
	private boolean isPathExistInDirList(ArrayList<DirectoryInfo> dir, String sPrefix, String sPath){
		boolean rv = false;
		if (dir == null || sPath == null)
			return rv;
		
		String sDirectoryName = getDirectoryName(sPrefix, sPath);
		if (sDirectoryName == null)
			return rv;
		
		for (int i=0; i<dir.size(); i++){
			DirectoryInfo info = dir.get(i);
			if (info.getPath().equals(getDirectoryName(sPrefix, sPath)))
				return true;		
		}
		return rv;
	}
	
	/**
	 * Stores the row's segment as a new entry without checking for duplicates; the caller checks
	 * isPathExistInDirList first.
	 */
	private void addPathToDirList(ArrayList<DirectoryInfo> dir, String sPrefix, String sPath){
		if (dir == null || sPath == null)
			return;
		
		DirectoryInfo newDirInfo = new DirectoryInfo();
		newDirInfo.setPath(getDirectoryName(sPrefix, sPath));
		newDirInfo.setExistInContentList(false);
		dir.add(newDirInfo);		
	}
	
	// Paths use '%' as separator; returns the first segment after the prefix, or null if there is none.
	public static String getDirectoryName(String sPrefix, String sPath){
		// With a null prefix sPath must not be null, since indexOf is called on it; the callers
		// here check for that first. With a null prefix, "A%B%C" gives "A" and "X" gives "X".
		String sRv = null;
		int iStart = 0;
		int iEnd = 0;
		if (sPrefix == null){
			iEnd = sPath.indexOf("%");
			if (iEnd == -1)
				iEnd = sPath.length();
			sRv = sPath.substring(0, iEnd);
			return sRv;
		}else{
			if (sPath == null)
				return sRv;
			
			// Returns null unless sPath starts with the prefix followed by '%'.
			if (!sPath.startsWith(sPrefix) || sPath.equals(sPrefix) ||
					!sPath.startsWith(sPrefix + "%"))
				return sRv;
			else{
				// Skips the prefix and its separator, then cuts at the next '%' or at the end.
				// Example: prefix "A" and path "A%B%C" give iStart 2 and rest "B%C" with '%' at 1,
				// so iEnd is 3 and the result is "B". "A%B" gives "B", and "A%" gives the empty
				// string.
				iStart = sPrefix.length()+1;
				if (sPath.substring(sPrefix.length()+1).indexOf("%") == -1)
					iEnd = sPath.length();
				else
					iEnd = sPrefix.length()+1 + sPath.substring(sPrefix.length()+1).indexOf("%");
				sRv = sPath.substring(iStart, iEnd);
				return sRv;	
			}
		}
	}
}
