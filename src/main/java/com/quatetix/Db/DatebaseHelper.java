/*
 * Creates and upgrades the app's SQLite schema through Android's SQLiteOpenHelper. The constructor
 * hands the database name and version to the framework. The framework then calls onCreate for a
 * new database file, or onUpgrade when the stored version is lower. Both paths go through
 * createTable, which builds tb_content and tb_category from the shared column-name and type
 * constants. Those constants are public, so queries elsewhere can use the same names the schema
 * was created with. The upgrade from version 1 to 2 rebuilds tb_content while carrying its rows
 * over.
 */
package com.quatetix.Db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DatebaseHelper extends SQLiteOpenHelper
{
    //int 类型
    public final static String INTEGER = " Integer ";
    //String 类型
    public final static String STRING = " text ";
    //double 类型
    public final static String DOUBLE = " Double ";
    //float 类型
    public final static String FLOAT = " Float ";
    //long类型
    public final static String LONG = " Long ";
    //short类型
    public final static String SHORT = " Short ";
    //字节型
    public final static String BYTES = " Blob ";
    
    
    //tb_content表名称常量
    public final static String TB_CONTENT_NAME = "tb_content";
    /**
     * Column names for tb_content. ProductGuid is its primary key, so a second row with the same
     * GUID breaks the unique constraint unless the insert uses a conflict clause.
     */
    public final static String TB_CONTENT_COL_PRODUCT_GUID = "ProductGuid";
    public final static String TB_CONTENT_COL_CATEGORY_ID = "CategoryId";
    public final static String TB_CONTENT_COL_CONTENT_NAME = "ContentName";
    public final static String TB_CONTENT_COL_AUTHOR = "Author";
    public final static String TB_CONTENT_COL_PRESS_NAME = "PressName";
    public final static String TB_CONTENT_COL_ORIGIN_FILE_TYPE = "OriginFileType";
    public final static String TB_CONTENT_COL_CONTENT_SIZE = "ContentSize";
    public final static String TB_CONTENT_COL_ONSHELVES_DATE = "OnShelvesDate";
    public final static String TB_CONTENT_COL_STATUS = "Status";
    public final static String TB_CONTENT_COL_CONTENT_SOURCE = "ContentSource";
    public final static String TB_CONTENT_COL_PRODUCT_PATH = "ProductPath";
    public final static String TB_CONTENT_COL_PUBLISH_DATE = "PublishDate";
    public final static String TB_CONTENT_COL_PRESS_ID = "PressId";
    public final static String TB_CONTENT_COL_VERSION = "Version";
    public final static String TB_CONTENT_COL_LANGUAGE_CODE = "LanguageCode";
    public final static String TB_CONTENT_COL_LANGUAGE_NAME = "LanguageName";
    public final static String TB_CONTENT_COL_DELIVERY_CREATE_DATE = "DeliveryCreateDate";
    public final static String TB_CONTENT_COL_LAST_ACCESS_TIME = "LastAccessTime";
    public final static String TB_CONTENT_COL_DOWNLOADITEMID = "DownloadItemID";
    public final static String TB_CONTENT_COL_CO_URL = "CoUrl";
    public final static String TB_CONTENT_COL_RO_URL = "RoUrl";
    public final static String TB_CONTENT_COL_THUMB_URL = "ThumbUrl";
    public final static String TB_CONTENT_COL_CO_MD5 = "CoMD5";
    public final static String TB_CONTENT_COL_RO_MD5 = "RoMD5";
    public final static String TB_CONTENT_COL_SPEED = "Speed";
    public final static String TB_CONTENT_COL_BREAKPOINT = "BreakPoint";
    public final static String TB_CONTENT_COL_PROGRESS = "Progress";
    public final static String TB_CONTENT_COL_DOWNLOAD_TIME = "DownloadTime";

    //tb_category表名称常量
    public final static String TB_CATEGORY_NAME = "tb_category";
    /**
     * Column names for tb_category, whose integer CategoryID is its primary key.
     */
    public final static String TB_CATEGORY_COL_CATEGORY_ID = "CategoryID";
    public final static String TB_CATEGORY_COL_CATEGORY_NAME = "CategoryName";

    /**
     * createTable builds neither of these tables; onUpgrade drops tables with these two names,
     * spelled out literally, when moving from version 1 to 2.
     */
    public final static String TB_DOWNLOAD_NAME = "tb_download";
    public final static String TB_RECENT_NAME = "tb_recent";

    /**
     * On first open, the framework compares version with the version stored in the database file
     * and runs onCreate or onUpgrade accordingly; factory may be null to get the default cursor.
     */
    public DatebaseHelper(Context context,String name,SQLiteDatabase.CursorFactory factory,int version)
    {
        //必须通过super调用父类当中的构造函数
        super(context,name,factory,version);
    }
    
    @Override
    public void onCreate(SQLiteDatabase db)
    {
        // Runs only when the database has no schema yet, so both tables are built here from
        // scratch.
        createTable(db);
    }

    @Override
    public void onOpen(SQLiteDatabase db)
    {
        // Adds nothing to the framework's default open handling.
        super.onOpen(db);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
    {
        // Only the step from exactly 1 to exactly 2 changes anything; for any other pair of
        // versions the schema is left as it is.
        if (oldVersion == 1 && newVersion == 2)
        {
           
            // The steps below depend on their order: drop the two obsolete tables, move tb_content
            // aside, recreate it, copy the rows back, then drop the moved copy.
            String dbName_tb_content = TB_CONTENT_NAME;
            // 若第一个数据库的版本为1，升级到2，那么修改数据库部分
            db.execSQL("DROP TABLE IF EXISTS tb_download");
            db.execSQL("DROP TABLE IF EXISTS tb_recent");
            //备份原表tb_content
            String tmpSuffix = "tmp_";
            // Renaming keeps the old rows as tmp_tb_content, so createTable finds no tb_content
            // and creates it with all current columns, while tb_category still exists and is
            // skipped by IF NOT EXISTS. The INSERT that follows needs the 18 selected columns in
            // the old table and fills 19 columns. ContentSource, ProductPath, PublishDate,
            // PressId, Version, LanguageCode, LanguageName, DeliveryCreateDate and LastAccessTime
            // stay NULL. DownloadTime gets one millisecond timestamp, taken when the SQL string is
            // built, so every copied row shares the same value.
            db.execSQL("ALTER TABLE " + dbName_tb_content + " RENAME TO " + tmpSuffix + dbName_tb_content);
            //重建表tb_content
            createTable(db);
            //将原表备份数据插入到新表中
            db.execSQL("INSERT INTO " + dbName_tb_content + "(" + TB_CONTENT_COL_PRODUCT_GUID + "," + TB_CONTENT_COL_CATEGORY_ID 
                    + "," + TB_CONTENT_COL_CONTENT_NAME + "," + TB_CONTENT_COL_AUTHOR + "," + TB_CONTENT_COL_PRESS_NAME + "," + TB_CONTENT_COL_ORIGIN_FILE_TYPE 
                    + "," + TB_CONTENT_COL_CONTENT_SIZE + "," + TB_CONTENT_COL_ONSHELVES_DATE + "," + TB_CONTENT_COL_STATUS + "," + TB_CONTENT_COL_CO_URL 
                    + "," + TB_CONTENT_COL_RO_URL + "," + TB_CONTENT_COL_THUMB_URL + "," + TB_CONTENT_COL_CO_MD5 + "," + TB_CONTENT_COL_RO_MD5 + "," 
                    + TB_CONTENT_COL_SPEED + "," + TB_CONTENT_COL_BREAKPOINT + "," + TB_CONTENT_COL_DOWNLOADITEMID 
                    + "," + TB_CONTENT_COL_PROGRESS + "," + TB_CONTENT_COL_DOWNLOAD_TIME + ")" 
                    + " SELECT " + TB_CONTENT_COL_PRODUCT_GUID + "," + TB_CONTENT_COL_CATEGORY_ID + "," + TB_CONTENT_COL_CONTENT_NAME + "," 
                    + TB_CONTENT_COL_AUTHOR + "," + TB_CONTENT_COL_PRESS_NAME + "," + TB_CONTENT_COL_ORIGIN_FILE_TYPE + "," + TB_CONTENT_COL_CONTENT_SIZE 
                    + "," + TB_CONTENT_COL_ONSHELVES_DATE + "," + TB_CONTENT_COL_STATUS + "," + TB_CONTENT_COL_CO_URL + "," + TB_CONTENT_COL_RO_URL 
                    + "," + TB_CONTENT_COL_THUMB_URL + "," + TB_CONTENT_COL_CO_MD5 + "," + TB_CONTENT_COL_RO_MD5 + "," + TB_CONTENT_COL_SPEED 
                    + "," + TB_CONTENT_COL_BREAKPOINT + "," + TB_CONTENT_COL_DOWNLOADITEMID + "," + TB_CONTENT_COL_PROGRESS
                    + "," + Long.toString(System.currentTimeMillis())
                    + " FROM " + tmpSuffix + dbName_tb_content);
            //删除备份表
            db.execSQL("DROP TABLE IF EXISTS " + tmpSuffix + dbName_tb_content);    
        }
    }
    
    /**
     * Both statements use CREATE TABLE IF NOT EXISTS, so an existing table and its rows are left
     * untouched; onUpgrade relies on this to rebuild only tb_content.
     */
    private void createTable(SQLiteDatabase db){
      //表的创建
        String sqlCreateTbContent = "CREATE TABLE IF NOT EXISTS "+ TB_CONTENT_NAME +" (" 
                + TB_CONTENT_COL_PRODUCT_GUID + STRING + " PRIMARY KEY," 
                + TB_CONTENT_COL_CATEGORY_ID + INTEGER + "," 
                + TB_CONTENT_COL_CONTENT_NAME + STRING + "," 
                + TB_CONTENT_COL_AUTHOR + STRING + "," 
                + TB_CONTENT_COL_PRESS_NAME + STRING + "," 
                + TB_CONTENT_COL_ORIGIN_FILE_TYPE + STRING + "," 
                + TB_CONTENT_COL_CONTENT_SIZE + LONG + "," 
                + TB_CONTENT_COL_ONSHELVES_DATE + STRING + "," 
                + TB_CONTENT_COL_STATUS + INTEGER + "," 
                + TB_CONTENT_COL_CONTENT_SOURCE + STRING + "," 
                + TB_CONTENT_COL_PRODUCT_PATH + STRING + "," 
                + TB_CONTENT_COL_PUBLISH_DATE + STRING + "," 
                + TB_CONTENT_COL_PRESS_ID + STRING + "," 
                + TB_CONTENT_COL_VERSION + STRING + ","
                + TB_CONTENT_COL_LANGUAGE_CODE + STRING + "," 
                + TB_CONTENT_COL_LANGUAGE_NAME + STRING + "," 
                + TB_CONTENT_COL_DELIVERY_CREATE_DATE + STRING + "," 
                + TB_CONTENT_COL_LAST_ACCESS_TIME + LONG + "," 
                + TB_CONTENT_COL_DOWNLOADITEMID + STRING + "," 
                + TB_CONTENT_COL_CO_URL + STRING + ","
                + TB_CONTENT_COL_RO_URL + STRING + ","
                + TB_CONTENT_COL_THUMB_URL + STRING + ","
                + TB_CONTENT_COL_CO_MD5 + STRING + ","
                + TB_CONTENT_COL_RO_MD5 + STRING + "," 
                + TB_CONTENT_COL_SPEED + INTEGER + ","   
                + TB_CONTENT_COL_BREAKPOINT + LONG + ","  
                + TB_CONTENT_COL_PROGRESS + INTEGER + "," 
                + TB_CONTENT_COL_DOWNLOAD_TIME + LONG  
                + " )";
        db.execSQL(sqlCreateTbContent);
        // tb_category holds pairs of integer id and name, keyed by CategoryID.
        String sqlCreateTbCategory = "CREATE TABLE IF NOT EXISTS "+ TB_CATEGORY_NAME +" (" 
                + TB_CATEGORY_COL_CATEGORY_ID + INTEGER + " PRIMARY KEY,"
                + TB_CATEGORY_COL_CATEGORY_NAME + STRING 
                + " )";
        db.execSQL(sqlCreateTbCategory);
    }
}
