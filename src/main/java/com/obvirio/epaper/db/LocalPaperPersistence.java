/*
 * Maps LocalPaperInfo objects to and from rows of the local paper table, using the SQLite handle
 * and lock inherited from DatabaseHelper. insert and update flatten every field into
 * ContentValues, storing the lock flag as 1 or 0 and the subtitle array as one ';'-joined string.
 * query rebuilds the objects by reversing both conversions. Every database call runs inside
 * synchronized(dbLock), so callers that share that lock never interleave statements. The other
 * methods use the inherited db field directly and never open it themselves; only open calls
 * openDB.
 */
package com.obvirio.epaper.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.obvirio.epaper.cache.Cache;
import com.obvirio.epaper.cache.LocalPaperInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * 处理LocalPaper 持久化
 * 
 */
public class LocalPaperPersistence extends DatabaseHelper implements
		CachePersistence {

	/**
	 * Hands the context and cursor factory straight to DatabaseHelper; this class keeps no state
	 * of its own beyond what the superclass holds.
	 */
	public LocalPaperPersistence(Context context, SQLiteDatabase.CursorFactory factory) {
		super(context, factory);
	}

	public LocalPaperPersistence(Context context) {
		super(context);
	}

	/**
	 * Delegates to the inherited openDB. This is the only place the class opens the database, so
	 * db must be usable before delete, insert, update or query is called.
	 */
	@Override
	public void open() {
		openDB();
	}

	@Override
	public synchronized void close() {
	}

	/**
	 * Every statement in this class targets this name, so changing it moves all reads and writes
	 * together.
	 */
	@Override
	public String getTableName() {
		return TABLE_LOCAL_PAPER;
	}

	/**
	 * The WHERE clause comes entirely from expression.toSql() with no bound arguments, so any
	 * values must already be written into that SQL. Unlike query, a null expression is not checked
	 * here, so the caller must pass one. Returns the count of deleted rows that
	 * SQLiteDatabase.delete reports.
	 */
	@Override
	public int delete(Expression expression) {
		synchronized (dbLock) {
			String whereClause = expression.toSql();
			return db.delete(getTableName(), whereClause, null);
		}
	}

	/**
	 * Writes one row holding every field of the paper and returns the new row ID, or -1 when
	 * SQLiteDatabase.insert cannot add the row. The cast means a Cache of any other type fails
	 * before anything is written.
	 */
	@Override
	public long insert(Cache cache) {
		synchronized (dbLock) {
			ContentValues values = new ContentValues();
			LocalPaperInfo paperInfo = (LocalPaperInfo) cache;
			values.put(LocalPaperColumns.id.toString(),
					paperInfo.getUuid());
			values.put(LocalPaperColumns.url.toString(),
					paperInfo.getUrl());
			values.put(LocalPaperColumns.createTaskTime.toString(),
					paperInfo.getCreateTaskTime());
			values.put(LocalPaperColumns.startDownloadTime.toString(),
					paperInfo.getStartDownloadTime());
			values.put(LocalPaperColumns.finishDownloadTime.toString(),
					paperInfo.getFinishDownloadTime());
			values.put(LocalPaperColumns.failureTimes.toString(),
					paperInfo.getFailureTimes());
			values.put(LocalPaperColumns.msgId.toString(),
					paperInfo.getMsgId());
			values.put(LocalPaperColumns.filePath.toString(),
					paperInfo.getFilePath());
			values.put(LocalPaperColumns.fileSize.toString(),
					paperInfo.getFileSize());
			values.put(LocalPaperColumns.paperTitle.toString(),
					paperInfo.getPaperTitle());
			values.put(LocalPaperColumns.productId.toString(),
					paperInfo.getProductId());
			values.put(LocalPaperColumns.productName.toString(),
					paperInfo.getProductName());
			values.put(LocalPaperColumns.pubTime.toString(),
					paperInfo.getPubTime());
			// SQLite has no boolean type, so the flag is stored as 1 or 0; query maps any positive
			// value back to true.
			values.put(LocalPaperColumns.lock.toString(),
					paperInfo.isLock() ? 1 : 0);
			values.put(LocalPaperColumns.lastReadTime.toString(),
					paperInfo.getLastReadTime());
			values.put(LocalPaperColumns.lastReadPosition.toString(),
					paperInfo.getLastReadPosition());
			// Packs the subtitle array into one text column: for example, {"Sports","Finance"}
			// becomes "Sports;Finance". A subtitle that itself contains ';' comes back from query
			// as two separate entries, so the round trip holds only for subtitles without that
			// character.
			String subTitles = TextUtils.join(";", paperInfo.getSubTitles());
			values.put(LocalPaperColumns.subTitles.toString(), subTitles);
			values.put(LocalPaperColumns.thumbnailFilePath.toString(),
					paperInfo.getThumbnailFilePath());
			values.put(LocalPaperColumns.skinId.toString(), paperInfo.getSkinId());
			values.put(LocalPaperColumns.pt.toString(), paperInfo.getPt());
			values.put(LocalPaperColumns.repeat.toString(), paperInfo.getRepeat());
			values.put(LocalPaperColumns.point.toString(), paperInfo.getPoint());
			values.put(LocalPaperColumns.price.toString(), paperInfo.getPrice());
			values.put(LocalPaperColumns.description.toString(), paperInfo.getDescription());
			values.put(LocalPaperColumns.vType.toString(), paperInfo.getvType());
			return db.insert(getTableName(), null, values);
		}
	}

	@Override
	public int update(String whereClause, Cache cache, String[] whereArgs) {
		return 0;
	}

	/**
	 * Rewrites every column of the row whose id equals uuid, including id itself. Passing a paper
	 * whose getUuid() differs from uuid therefore changes the row's key: update("a", paper with
	 * uuid "b") leaves that row with id "b". Returns the number of rows changed, 0 when no id
	 * matched.
	 */
	@Override
	public int update(String uuid, Cache cache) {
		//local_paper_id
		synchronized (dbLock) {
			// The literal column name must stay equal to LocalPaperColumns.id.toString(), which is
			// the column insert writes the uuid into.
			String whereClause = "id=?";
			ContentValues values = new ContentValues();
			LocalPaperInfo paperInfo = (LocalPaperInfo) cache;
			values.put(LocalPaperColumns.id.toString(),
					paperInfo.getUuid());
			values.put(LocalPaperColumns.url.toString(),
					paperInfo.getUrl());
			values.put(LocalPaperColumns.createTaskTime.toString(),
					paperInfo.getCreateTaskTime());
			values.put(LocalPaperColumns.startDownloadTime.toString(),
					paperInfo.getStartDownloadTime());
			values.put(LocalPaperColumns.finishDownloadTime.toString(),
					paperInfo.getFinishDownloadTime());
			values.put(LocalPaperColumns.failureTimes.toString(),
					paperInfo.getFailureTimes());
			values.put(LocalPaperColumns.msgId.toString(),
					paperInfo.getMsgId());
			values.put(LocalPaperColumns.filePath.toString(),
					paperInfo.getFilePath());
			values.put(LocalPaperColumns.fileSize.toString(),
					paperInfo.getFileSize());
			values.put(LocalPaperColumns.paperTitle.toString(),
					paperInfo.getPaperTitle());
			values.put(LocalPaperColumns.productId.toString(),
					paperInfo.getProductId());
			values.put(LocalPaperColumns.productName.toString(),
					paperInfo.getProductName());
			values.put(LocalPaperColumns.pubTime.toString(),
					paperInfo.getPubTime());
			values.put(LocalPaperColumns.lock.toString(),
					paperInfo.isLock() ? 1 : 0);
			values.put(LocalPaperColumns.lastReadTime.toString(),
					paperInfo.getLastReadTime());
			values.put(LocalPaperColumns.lastReadPosition.toString(),
					paperInfo.getLastReadPosition());
			String subTitles = TextUtils.join(";", paperInfo.getSubTitles());
			values.put(LocalPaperColumns.subTitles.toString(), subTitles);
			values.put(LocalPaperColumns.thumbnailFilePath.toString(),
					paperInfo.getThumbnailFilePath());
			values.put(LocalPaperColumns.skinId.toString(), paperInfo.getSkinId());
			values.put(LocalPaperColumns.pt.toString(), paperInfo.getPt());
			values.put(LocalPaperColumns.repeat.toString(), paperInfo.getRepeat());
			values.put(LocalPaperColumns.point.toString(), paperInfo.getPoint());
			values.put(LocalPaperColumns.price.toString(), paperInfo.getPrice());
			values.put(LocalPaperColumns.description.toString(), paperInfo.getDescription());
			values.put(LocalPaperColumns.vType.toString(), paperInfo.getvType());

			// String.valueOf turns a null uuid into the text "null", so such a call matches only a
			// row whose id is that text.
			return db.update(getTableName(), values, whereClause,
					new String[] { String.valueOf(uuid) });
		}
	}

	/**
	 * A null expression leaves whereClause null, which selects the whole table. No ORDER BY is
	 * given, so the list comes back in whatever order SQLite returns the rows. All columns are
	 * fetched and looked up by name, so their position in the table does not matter.
	 */
	@Override
	public List query(Expression expression) {
		synchronized (dbLock) {
			String whereClause = null;
			if (expression != null) {
				whereClause = expression.toSql();
			}
			Cursor cursor = db.query(false, getTableName(), null, whereClause,
					null, null, null, null, null);
			List<LocalPaperInfo> localPaperInfoList = new ArrayList<LocalPaperInfo>();
			// moveToFirst returns false on an empty result, which skips the loop and yields an
			// empty list rather than null.
			if (cursor.moveToFirst()) {
				do {
					LocalPaperInfo paperInfo = new LocalPaperInfo();
					paperInfo.setUuid(cursor.getString(cursor.getColumnIndex(LocalPaperColumns.id.toString())));
					paperInfo.setUrl(cursor.getString(cursor.getColumnIndex(LocalPaperColumns.url.toString())));
					paperInfo.setCreateTaskTime(cursor.getLong(cursor.getColumnIndex(LocalPaperColumns.createTaskTime.toString())));
					paperInfo.setStartDownloadTime(cursor.getLong(cursor.getColumnIndex(LocalPaperColumns.startDownloadTime.toString())));
					paperInfo.setFinishDownloadTime(cursor.getLong(cursor.getColumnIndex(LocalPaperColumns.finishDownloadTime.toString())));
					paperInfo.setFailureTimes(cursor.getInt(cursor.getColumnIndex(LocalPaperColumns.failureTimes.toString())));
					paperInfo.setMsgId(cursor.getString(cursor.getColumnIndex(LocalPaperColumns.msgId.toString())));
					paperInfo.setFilePath(cursor.getString(cursor.getColumnIndex(LocalPaperColumns.filePath.toString())));
					paperInfo.setFileSize(cursor.getLong(cursor.getColumnIndex(LocalPaperColumns.fileSize.toString())));
					paperInfo.setPaperTitle(cursor.getString(cursor.getColumnIndex(LocalPaperColumns.paperTitle.toString())));
					paperInfo.setProductId(cursor.getString(cursor.getColumnIndex(LocalPaperColumns.productId.toString())));
					paperInfo.setProductName(cursor.getString(cursor.getColumnIndex(LocalPaperColumns.productName.toString())));
					paperInfo.setPubTime(cursor.getLong(cursor.getColumnIndex(LocalPaperColumns.pubTime.toString())));
					int readLock = cursor.getInt(cursor.getColumnIndex(LocalPaperColumns.lock.toString()));
					// Reverses the 1-or-0 encoding from insert; any positive stored value counts
					// as locked.
					paperInfo.setLock(readLock > 0 ? true : false);
					paperInfo.setLastReadTime(cursor.getLong(cursor.getColumnIndex(LocalPaperColumns.lastReadTime.toString())));
					paperInfo.setLastReadPosition(cursor.getInt(cursor.getColumnIndex(LocalPaperColumns.lastReadPosition.toString())));
					// Reverses the ';' join from insert, so "Sports;Finance" comes back as
					// {"Sports","Finance"}. An empty stored string gives an empty array.
					String[] subTitles = TextUtils.split(cursor.getString(cursor.getColumnIndex(LocalPaperColumns.subTitles.toString())), ";");
					paperInfo.setSubTitles(subTitles);
					paperInfo.setThumbnailFilePath(cursor.getString(cursor.getColumnIndex(LocalPaperColumns.thumbnailFilePath.toString())));
					paperInfo.setSkinId(cursor.getInt(cursor.getColumnIndex(LocalPaperColumns.skinId.toString())));
					paperInfo.setPoint(cursor.getInt(cursor.getColumnIndex(LocalPaperColumns.point.toString())));
					paperInfo.setPrice(cursor.getInt(cursor.getColumnIndex(LocalPaperColumns.price.toString())));
					paperInfo.setPt(cursor.getInt(cursor.getColumnIndex(LocalPaperColumns.pt.toString())));
					paperInfo.setRepeat(cursor.getInt(cursor.getColumnIndex(LocalPaperColumns.repeat.toString())));
					paperInfo.setvType(cursor.getString(cursor.getColumnIndex(LocalPaperColumns.vType.toString())));					
					paperInfo.setDescription(cursor.getString(cursor.getColumnIndex(LocalPaperColumns.description.toString())));
					localPaperInfoList.add(paperInfo);

				} while (cursor.moveToNext());
			}
			// The cursor is closed while still holding dbLock. The returned list holds only
			// objects already copied out of it.
			cursor.close();
			return localPaperInfoList;
		}
	}

	
	@Override
	public int merge(Cache cache) {
		return 0;
	}
	

}
