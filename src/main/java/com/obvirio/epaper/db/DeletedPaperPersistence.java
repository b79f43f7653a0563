/*
 * Keeps msgId and publish-time pairs in the local_deleted_paper table over DatabaseHelper's shared
 * connection. Entries go in and come out as LocalPaperInfo objects, of which only msgId and
 * pubTime are used. open() must run before insert, delete or query.
 */
package com.obvirio.epaper.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.obvirio.epaper.cache.Cache;
import com.obvirio.epaper.cache.LocalPaperInfo;

import java.util.ArrayList;
import java.util.List;

public class DeletedPaperPersistence extends DatabaseHelper implements
		CachePersistence {

	public DeletedPaperPersistence(Context context) {
		super(context);
	}

	public DeletedPaperPersistence(Context context, SQLiteDatabase.CursorFactory factory) {
		super(context, factory);
	}

	public synchronized void close() {
	}

	/**
	 * expr must be non-null; its SQL becomes the WHERE clause, and the count of removed rows is
	 * returned.
	 */
	public int delete(Expression expr) {
		int del = 0;
		synchronized (dbLock) {
			String sql = expr.toSql();
			del = db.delete(getTableName(), sql, null);
		}
		return del;
	}

	public String getTableName() {
		return DatabaseHelper.TABLE_LOCAL_DELETE_PAPER;
	}

	/**
	 * Returns the new row id, or -1 when SQLite rejects the row, as it does for a msgId that is
	 * already present. obj must be a LocalPaperInfo or the cast throws.
	 */
	public long insert(Cache obj) {
		long rowID = -1;
		synchronized (dbLock) {
			ContentValues values = new ContentValues();
			LocalPaperInfo paperinfo = (LocalPaperInfo) obj;
			values.put(DeletedPaperColumns.msgId.toString(),
					paperinfo.getMsgId());
			values.put(DeletedPaperColumns.pubTime.toString(),
					paperinfo.getPubTime());
			rowID = db.insert(getTableName(), null, values);
		}
		return rowID;
	}

	public int merge(Cache obj) {
		return 0;
	}

	public void open() {
		openDB();
	}

	/**
	 * Each returned LocalPaperInfo has only msgId and pubTime set; a null expression lists every
	 * row, and no match gives an empty list.
	 */
	public List query(Expression expr) {
		List result = null;
		synchronized (dbLock) {
			String sql = expr != null ? expr.toSql() : null;
			Cursor c = db.query(false, getTableName(), null, sql, null, null,
					null, null, null);
			result = new ArrayList();
			boolean ret = c.moveToFirst();
			while (ret) {
				LocalPaperInfo temp = new LocalPaperInfo();
				temp.setMsgId(c.getString(c.getColumnIndex(DeletedPaperColumns.msgId.toString())));
				temp.setPubTime(c.getLong(c.getColumnIndex(DeletedPaperColumns.pubTime.toString())));
				result.add(temp);
				ret = c.moveToNext();
			}
			c.close();
		}
		return result;
	}

	public int update(String expr, Cache obj, String[] value) {
		return 0;
	}

	public int update(String expr, Cache obj) {
		return 0;
	}

}
