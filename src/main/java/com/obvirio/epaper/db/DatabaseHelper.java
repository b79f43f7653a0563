/*
 * Defines the SQLite schema of mpaper.db and holds the single connection that every persistence
 * subclass uses. Each enum lists one table's column names, and the build methods turn those names
 * into the CREATE TABLE statements that onCreate runs on a new file. onUpgrade instead brings an
 * older file forward step by step to DATABASE_VERSION. The static db field and dbLock belong to
 * the class, not to an instance, so openDB, getDatabase and closeDB called on any subclass open or
 * close the same handle for all of them.
 */
package com.obvirio.epaper.db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;

import com.obvirio.epaper.log.Log;

/**
 * SQLite数据库创建和更新
 */
public class DatabaseHelper extends SQLiteOpenHelper {

	public static final String DATABASE_NAME = "mpaper.db";

	/**
	 * Raising this makes SQLiteOpenHelper call onUpgrade on existing files. A new version
	 * therefore needs a new step there and the same change in the matching build method, or new
	 * and upgraded databases end up with different columns.
	 */
	public static final int DATABASE_VERSION = 6;

	/**
	 * Static, so one lock serialises database work across every persistence class, not just within
	 * one instance.
	 */
	protected static Object dbLock = new Object();

	/**
	 * Opened lazily by openDB or getDatabase and set back to null by closeDB. The subclasses'
	 * insert, delete and query read it without checking, so it must be open before they run.
	 */
	protected static SQLiteDatabase db = null;

	protected static final String TABLE_DOWNLOAD_TASKS = "download_tasks";
	protected static final String TABLE_LOCAL_DELETE_PAPER = "local_deleted_paper";
	protected static final String TABLE_BOOKMARKS = "bookmarks";
	public static final String TABLE_LOCAL_PAPER = "local_paper";
	public static final String TABLE_PAY_INFO = "pay_info";
	public static final String TABLE_ONLINE_NEWS = "online_news";

	/**
	 * Column names in SQL come from the constant names through toString, so renaming or removing a
	 * constant changes the schema and loses access to columns in existing files. Constant order
	 * does not matter to BookmarkPersistence or DeletedPaperPersistence, because their queries
	 * look columns up by name.
	 */
	public enum OnlineNewsColumns {
		id,                   // 新闻内容ID（网络的MessageId）
		createTaskTime,       // 创建时间（入库时间）
		productId,            // 报ID
		category,             // 新闻类别
		title,                // 新闻标题
		subTitle,             // 新闻副标题
		pubTime,              // 发布时间（网络的PublishTime）
		img,                  // 列表中图片
		cacheImgPath,         // 图片缓存路径
		url,                  // 新闻的网络路径
		cacheHtmlPath,        // 网页缓存路径
		topImg,               // 大图片
		cacheTopImgPath,      // 大图片的路径
		productName,          // 报名称
		isTop,                // 是否置顶
		skinId,               // 皮肤ID
		isRead               // 是否已阅读
	}  

	public enum DownloadTaskColumns {
		id, type, priority, status, url, createTaskTime, startDownloadTime, finishDownloadTime, failureTimes, msgId, filePath, range, fileSize, paperTitle, productId, productName, pubTime, lock, skinId, vType,
		pt, repeat, point, price, description
	}

	public enum LocalPaperColumns {
		id, url, createTaskTime, startDownloadTime, finishDownloadTime, failureTimes, msgId, filePath, fileSize, paperTitle, productId, productName, pubTime, lock, lastReadTime, subTitles, thumbnailFilePath, lastReadPosition,
		skinId, vType,
		pt, repeat, point, price, description
	}

	/**
	 * id is filled in by SQLite and read back by BookmarkPersistence.query, but its insert never
	 * writes it.
	 */
	public enum BookmarkColumns {
		id, paperId, position, percent, description, createTaskTime
	}
	
	public enum PayInfoColumns{
	    id,
	    msgId,
	    isPay
	}

	public enum DeletedPaperColumns {
		msgId, pubTime
	}

	public DatabaseHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	public DatabaseHelper(Context context, SQLiteDatabase.CursorFactory factory) {
		super(context, DATABASE_NAME, factory, DATABASE_VERSION);
	}

	/**
	 * 下载任务表创建语句
	 */
	public String buildDownloadTaskTableCreateSQL() {
		StringBuffer sb = new StringBuffer();
		sb.append("CREATE TABLE ").append(TABLE_DOWNLOAD_TASKS);
		// id is a TEXT primary key, so the caller supplies each task's id instead of SQLite
		// generating it.
		sb.append(" ( " + DownloadTaskColumns.id).append(" TEXT PRIMARY KEY, ");
		sb.append(DownloadTaskColumns.type).append(" INTEGER, ");
		sb.append(DownloadTaskColumns.priority).append(" INTEGER, ");
		sb.append(DownloadTaskColumns.status).append(" INTEGER, ");
		sb.append(DownloadTaskColumns.url).append(" TEXT, ");
		sb.append(DownloadTaskColumns.createTaskTime).append(" INTEGER, ");
		sb.append(DownloadTaskColumns.startDownloadTime).append(" INTEGER, ");
		sb.append(DownloadTaskColumns.finishDownloadTime).append(" INTEGER, ");
		sb.append(DownloadTaskColumns.failureTimes).append(" INTEGER, ");
		sb.append(DownloadTaskColumns.msgId).append(" TEXT, ");
		sb.append(DownloadTaskColumns.filePath).append(" TEXT, ");
		sb.append(DownloadTaskColumns.range).append(" INTEGER, ");
		sb.append(DownloadTaskColumns.fileSize).append(" INTEGER, ");
		sb.append(DownloadTaskColumns.paperTitle).append(" TEXT, ");
		sb.append(DownloadTaskColumns.productId).append(" TEXT, ");
		sb.append(DownloadTaskColumns.productName).append(" TEXT, ");
		sb.append(DownloadTaskColumns.pubTime).append(" INTEGER, ");
		sb.append(DownloadTaskColumns.lock).append(" INTEGER, ");
		// These four columns default to 0, the same value the version-4 upgrade step gives rows
		// that already existed.
		sb.append(DownloadTaskColumns.pt).append(" INTEGER DEFAULT 0, ");
		sb.append(DownloadTaskColumns.repeat).append(" INTEGER DEFAULT 0, ");
		sb.append(DownloadTaskColumns.point).append(" INTEGER DEFAULT 0, ");
		sb.append(DownloadTaskColumns.price).append(" INTEGER DEFAULT 0, ");
		sb.append(DownloadTaskColumns.vType).append(" TEXT, ");
		sb.append(DownloadTaskColumns.description).append(" TEXT, ");
		sb.append(DownloadTaskColumns.skinId).append(" INTEGER").append(");");
		return sb.toString();

	}

	public String buildLocalPaperTableCreateSQL() {
		StringBuilder sql = new StringBuilder();
		sql.append("CREATE TABLE ").append(TABLE_LOCAL_PAPER);
		sql.append(" ( " + LocalPaperColumns.id).append(" TEXT PRIMARY KEY, ");
		sql.append(LocalPaperColumns.url).append(" TEXT, ");
		sql.append(LocalPaperColumns.createTaskTime).append(" INTEGER, ");
		sql.append(LocalPaperColumns.startDownloadTime).append(" INTEGER, ");
		sql.append(LocalPaperColumns.finishDownloadTime).append(" INTEGER, ");
		sql.append(LocalPaperColumns.failureTimes).append(" INTEGER, ");
		sql.append(LocalPaperColumns.msgId).append(" TEXT, ");
		sql.append(LocalPaperColumns.filePath).append(" TEXT, ");
		sql.append(LocalPaperColumns.fileSize).append(" INTEGER, ");
		sql.append(LocalPaperColumns.paperTitle).append(" TEXT, ");
		sql.append(LocalPaperColumns.productId).append(" TEXT, ");
		sql.append(LocalPaperColumns.productName).append(" TEXT, ");
		sql.append(LocalPaperColumns.pubTime).append(" INTEGER, ");
		sql.append(LocalPaperColumns.lock).append(" INTEGER, ");
		sql.append(LocalPaperColumns.skinId).append(" INTEGER, ");
		sql.append(LocalPaperColumns.lastReadTime).append(" INTEGER, ");
		sql.append(LocalPaperColumns.subTitles).append(" TEXT, ");
		sql.append(LocalPaperColumns.thumbnailFilePath).append(" TEXT, ");
		sql.append(LocalPaperColumns.pt).append(" INTEGER DEFAULT 0, ");
		sql.append(LocalPaperColumns.repeat).append(" INTEGER DEFAULT 0, ");
		sql.append(LocalPaperColumns.point).append(" INTEGER DEFAULT 0, ");
		sql.append(LocalPaperColumns.price).append(" INTEGER DEFAULT 0, ");
		sql.append(LocalPaperColumns.vType).append(" TEXT, ");
		sql.append(LocalPaperColumns.description).append(" TEXT, ");
		// Defaults to 0, as the version-1 upgrade step does for existing rows.
		sql.append(LocalPaperColumns.lastReadPosition).append(" INTEGER DEFAULT 0");
		sql.append(");");
		return sql.toString();
	}

	public String buildBookmarkTableCreateSQL() {
		StringBuilder sql = new StringBuilder();
		sql.append("CREATE TABLE ").append(TABLE_BOOKMARKS);
		// AUTOINCREMENT makes SQLite hand out ids itself and never reuse the id of a deleted
		// bookmark.
		sql.append(" ( " + BookmarkColumns.id).append(" INTEGER PRIMARY KEY AUTOINCREMENT, ");
		sql.append(BookmarkColumns.paperId).append(" TEXT, ");
		sql.append(BookmarkColumns.position).append(" INTEGER, ");
		sql.append(BookmarkColumns.percent).append(" REAL, ");
		sql.append(BookmarkColumns.description).append(" TEXT, ");
		sql.append(BookmarkColumns.createTaskTime).append(" INTEGER");
		sql.append(");");
		return sql.toString();
	}

	public String buildDeletedPaperTableCreateSQL() {
		StringBuilder sql = new StringBuilder();
		sql.append("CREATE TABLE ").append(TABLE_LOCAL_DELETE_PAPER);
		// msgId is the primary key, so each message id can be recorded only once; a second insert
		// with the same msgId fails.
		sql.append(" ( " + DeletedPaperColumns.msgId).append(" TEXT PRIMARY KEY, ");
		sql.append(DeletedPaperColumns.pubTime).append(" INTEGER ");
		sql.append(");");
		return sql.toString();
	}
	
	public String buildOnlineNewsTableCreateSQL(){
		StringBuilder sql = new StringBuilder();
		sql.append("CREATE TABLE ").append(TABLE_ONLINE_NEWS);
		// The key here is url, not id, so there is one row per link; id is an ordinary TEXT column
		// that may repeat.
		sql.append(" ( " + OnlineNewsColumns.url).append(" TEXT PRIMARY KEY, ");
		sql.append(OnlineNewsColumns.createTaskTime).append(" INTEGER, ");
		sql.append(OnlineNewsColumns.productId).append(" TEXT, ");
		sql.append(OnlineNewsColumns.category).append(" TEXT, ");
		sql.append(OnlineNewsColumns.title).append(" TEXT, ");
		sql.append(OnlineNewsColumns.subTitle).append(" TEXT, ");
		// Stored as TEXT here, unlike the INTEGER pubTime of the paper tables.
		sql.append(OnlineNewsColumns.pubTime).append(" TEXT, ");
		sql.append(OnlineNewsColumns.img).append(" TEXT, ");
		sql.append(OnlineNewsColumns.id).append(" TEXT, ");
		sql.append(OnlineNewsColumns.topImg).append(" TEXT, ");
		sql.append(OnlineNewsColumns.productName).append(" TEXT, ");
		sql.append(OnlineNewsColumns.cacheImgPath).append(" TEXT, ");
		sql.append(OnlineNewsColumns.cacheHtmlPath).append(" TEXT, ");
		sql.append(OnlineNewsColumns.cacheTopImgPath).append(" TEXT, ");
		sql.append(OnlineNewsColumns.skinId).append(" INTEGER, ");
		sql.append(OnlineNewsColumns.isTop).append(" INTEGER, ");
		sql.append(OnlineNewsColumns.isRead).append(" INTEGER DEFAULT 0");
		sql.append(");");
		return sql.toString();
	}
	
	
	/**
	 * 购买信息表创建语句
	 */
	public String buildPayInfoTableCreateSQL(){
	    StringBuilder sql = new StringBuilder();
        sql.append("CREATE TABLE ").append(TABLE_PAY_INFO);
        // msgId is the key, so each message has at most one purchase row.
        sql.append(" ( " + PayInfoColumns.msgId).append(" TEXT PRIMARY KEY, ");
        sql.append(PayInfoColumns.id).append(" TEXT, ");
        sql.append(PayInfoColumns.isPay).append(" INTEGER ");
        sql.append(");");
        return sql.toString();
	}
	
	/**
	 * Opens the writable database only when no connection exists yet, so repeated open() calls
	 * from different persistence classes reuse one handle. getWritableDatabase may run onCreate or
	 * onUpgrade at this point.
	 */
	protected void openDB() {
		synchronized (dbLock) {
			if (db == null) {
				Log.i("open database.");
				db = getWritableDatabase();
			}
		}
	}

	/**
	 * Closes the one shared connection for every persistence class; resetting db to null lets the
	 * next openDB or getDatabase reopen the file.
	 */
	public void closeDB() {
		synchronized (dbLock) {
			if (null != db) {
				Log.i("close database.");
				db.close();
				db = null;
			}
		}
	}

	/**
	 * Same lazy open as openDB, but it also returns the handle. This is the shared connection, so
	 * a closeDB on any instance closes it under the caller.
	 */
	public SQLiteDatabase getDatabase() {
		SQLiteDatabase database;
		synchronized (dbLock) {
			if (null == db) {
				db = getWritableDatabase();
			}
			database = db;
		}
		return database;
	}

	/**
	 * Runs only when the file does not exist yet and creates all six tables at the current schema,
	 * so none of the upgrade steps apply to such a file.
	 */
	@Override
	public void onCreate(SQLiteDatabase db) {
		Log.i("----- on Create database -----");
		db.execSQL(buildDownloadTaskTableCreateSQL());
		db.execSQL(buildLocalPaperTableCreateSQL());
		db.execSQL(buildBookmarkTableCreateSQL());
		db.execSQL(buildDeletedPaperTableCreateSQL());
		db.execSQL(buildOnlineNewsTableCreateSQL());
		db.execSQL(buildPayInfoTableCreateSQL());
	}

	/**
	 * The checks are not exclusive: each step applies to every version below it, so an old file
	 * passes through all later steps in order. For example, oldVersion 3 creates the online news
	 * table, then adds the six new columns to both paper tables, then creates the pay info table.
	 * oldVersion 1 runs every step.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		Log.i("start upgrading database from version " + oldVersion + " to " + newVersion);
		try {
			// Version-1 files lack lastReadPosition and the bookmarks table; DEFAULT 0 fills the
			// new column in existing rows.
			if (oldVersion == 1) {
				db.execSQL("ALTER TABLE " + TABLE_LOCAL_PAPER + " ADD COLUMN " + LocalPaperColumns.lastReadPosition.toString() + " INTEGER DEFAULT 0;");
				db.execSQL(buildBookmarkTableCreateSQL());
				Log.i("success upgrade database from version " + oldVersion + " to " + newVersion);
			}

			// Also true for version 1, so a version-1 file gets this step right after the one
			// above.
			if (oldVersion == 2 || oldVersion == 1) {
				db.execSQL(buildDeletedPaperTableCreateSQL());
				db.execSQL("ALTER TABLE " + TABLE_DOWNLOAD_TASKS + " ADD COLUMN " + DownloadTaskColumns.skinId.toString() + " INTEGER DEFAULT 0;");
				db.execSQL("ALTER TABLE " + TABLE_LOCAL_PAPER + " ADD COLUMN " + LocalPaperColumns.skinId.toString() + " INTEGER DEFAULT 0;");
				Log.i("success add table from version " + oldVersion + " to " + newVersion);
			}
			if(oldVersion <= 3){
				db.execSQL(buildOnlineNewsTableCreateSQL());
				Log.i("success add table from version " + oldVersion + " to " + newVersion);
			}
			// Adds the same six columns to both paper tables. Each ALTER TABLE gets its own
			// execSQL call, since execSQL runs a single statement, and setLength(0) empties the
			// builder before the next one.
			if (oldVersion <= 4) {
				StringBuilder sb = new StringBuilder();
				sb.append("ALTER TABLE ").append(TABLE_DOWNLOAD_TASKS).append(" ADD COLUMN ").append(DownloadTaskColumns.pt.toString()).append(" INTEGER DEFAULT 0; ");
				db.execSQL(sb.toString());
				sb.setLength(0);
				sb.append("ALTER TABLE ").append(TABLE_DOWNLOAD_TASKS).append(" ADD COLUMN ").append(DownloadTaskColumns.repeat.toString()).append(" INTEGER DEFAULT 0; ");
				db.execSQL(sb.toString());
				sb.setLength(0);
				sb.append("ALTER TABLE ").append(TABLE_DOWNLOAD_TASKS).append(" ADD COLUMN ").append(DownloadTaskColumns.point.toString()).append(" INTEGER DEFAULT 0; ");
				db.execSQL(sb.toString());
				sb.setLength(0);
				sb.append("ALTER TABLE ").append(TABLE_DOWNLOAD_TASKS).append(" ADD COLUMN ").append(DownloadTaskColumns.price.toString()).append(" INTEGER DEFAULT 0; ");
				db.execSQL(sb.toString());
				sb.setLength(0);
				sb.append("ALTER TABLE ").append(TABLE_DOWNLOAD_TASKS).append(" ADD COLUMN ").append(DownloadTaskColumns.vType.toString()).append(" TEXT;");
				db.execSQL(sb.toString());
				sb.setLength(0);
				sb.append("ALTER TABLE ").append(TABLE_DOWNLOAD_TASKS).append(" ADD COLUMN ").append(DownloadTaskColumns.description.toString()).append(" TEXT;");
				db.execSQL(sb.toString());
				sb.setLength(0);
				sb.append("ALTER TABLE ").append(TABLE_LOCAL_PAPER).append(" ADD COLUMN ").append(LocalPaperColumns.pt.toString()).append(" INTEGER DEFAULT 0;");
				db.execSQL(sb.toString());
				sb.setLength(0);
				sb.append("ALTER TABLE ").append(TABLE_LOCAL_PAPER).append(" ADD COLUMN ").append(LocalPaperColumns.repeat.toString()).append(" INTEGER DEFAULT 0;");
				db.execSQL(sb.toString());
				sb.setLength(0);
				sb.append("ALTER TABLE ").append(TABLE_LOCAL_PAPER).append(" ADD COLUMN ").append(LocalPaperColumns.point.toString()).append(" INTEGER DEFAULT 0;");
				db.execSQL(sb.toString());
				sb.setLength(0);
				sb.append("ALTER TABLE ").append(TABLE_LOCAL_PAPER).append(" ADD COLUMN ").append(LocalPaperColumns.price.toString()).append(" INTEGER DEFAULT 0;");
				db.execSQL(sb.toString());
				sb.setLength(0);
				sb.append("ALTER TABLE ").append(TABLE_LOCAL_PAPER).append(" ADD COLUMN ").append(LocalPaperColumns.vType.toString()).append(" TEXT; ");
				db.execSQL(sb.toString());
				sb.setLength(0);
				sb.append("ALTER TABLE ").append(TABLE_LOCAL_PAPER).append(" ADD COLUMN ").append(LocalPaperColumns.description.toString()).append(" TEXT;");
				db.execSQL(sb.toString());
			}
			// Last step, reached by every file older than version 6.
			if (oldVersion <= 5) {
			    db.execSQL(buildPayInfoTableCreateSQL());
			}
		} catch (Exception e) {
			// A failed statement skips every later step. The exception leaves onUpgrade, so the
			// helper rolls the upgrade back and keeps oldVersion, and the next open retries it.
			Log.e("" + e);
			e.printStackTrace();
			throw e;
		}
	}

	

	/**
	 * 判断某张表是否存在
	 * 
	 * @param tableName
	 *            表名
	 */
	public boolean tableIsExist(SQLiteDatabase db, String tableName) {
		// Counts sqlite_master rows of type table that match the trimmed name. A null or empty
		// name, or any exception during the query, gives false, so a failed query looks the same
		// as a missing table.
		boolean result = false;
		if (TextUtils.isEmpty(tableName)) {
			return false;
		}
		Cursor cursor = null;
		try {
			String sql = "select count(*) as c from Sqlite_master  where type ='table' and name =? ";
			cursor = db.rawQuery(sql, new String[] { tableName.trim() });
			if (cursor.moveToNext()) {
				int count = cursor.getInt(0);
				if (count > 0) {
					result = true;
				}
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}
}
