/*
 * Stores Bookmark records (paper id, position, percent, description and creation time) in the
 * bookmarks table. It uses the connection and lock that DatabaseHelper keeps in static fields, so
 * it shares one database handle with the other persistence classes. open() must run first, because
 * insert, delete and query use that handle without opening it. insert flattens a Bookmark into a
 * row, and query rebuilds one Bookmark per matching row, reading each column by name.
 */
package com.obvirio.epaper.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.obvirio.epaper.cache.Cache;
import com.obvirio.epaper.reader.Bookmark;

import java.util.ArrayList;
import java.util.List;

public class BookmarkPersistence extends DatabaseHelper implements CachePersistence {

	public BookmarkPersistence(Context context) {
		super(context);
	}
	
	public BookmarkPersistence(Context context, SQLiteDatabase.CursorFactory factory) {
		super(context, factory);
	}

	/**
	 * Leaves the shared connection open; only closeDB releases it, and then it is gone for every
	 * persistence class at once.
	 */
	public synchronized void close() {
	}

	/**
	 * The expression's SQL becomes the WHERE clause with no bound arguments, and the result is the
	 * number of rows removed; expr must be non-null because toSql is called on it directly.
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
		return DatabaseHelper.TABLE_BOOKMARKS;
	}

	/**
	 * id is left out so SQLite assigns it; the result is the new row id, or -1 if SQLite rejects
	 * the row. The argument must be a Bookmark or the cast throws.
	 */
	public long insert(Cache bookmark) {
		long rowID = -1;
		synchronized (dbLock) {
			ContentValues values = new ContentValues();
			Bookmark temp = (Bookmark) bookmark;
			values.put(BookmarkColumns.paperId.toString(), temp.getPaperId());
			values.put(BookmarkColumns.position.toString(), temp.getPosition());
			values.put(BookmarkColumns.percent.toString(), temp.getPercent());
			values.put(BookmarkColumns.description.toString(), temp.getDescription());
			values.put(BookmarkColumns.createTaskTime.toString(), temp.getCreateTime());
			rowID = db.insert(getTableName(), null, values);
		}
		return rowID;
	}

	public int merge(Cache bookmark) {
		return 0;
	}

	public void open() {
		openDB();
	}

	/**
	 * A null expression gives a null WHERE clause, so every bookmark comes back; an empty table
	 * gives an empty list, not null.
	 */
	public List query(Expression expr) {
		List result = null;
		synchronized (dbLock) {
			String sql = expr != null ? expr.toSql() : null;
			Cursor c = db.query(false, getTableName(), null, sql, null, null, null, null, null);
			result = new ArrayList();

			boolean ret = c.moveToFirst();
			while (ret) {
				Bookmark temp = new Bookmark();
				temp.setId(c.getInt(c.getColumnIndex(BookmarkColumns.id
						.toString())));

				temp.setPaperId(c.getString(c
						.getColumnIndex(BookmarkColumns.paperId.toString())));
				temp.setPosition(c.getInt(c
						.getColumnIndex(BookmarkColumns.position.toString())));
				temp.setPercent(c.getFloat(c
						.getColumnIndex(BookmarkColumns.percent.toString())));
				temp.setDescription(c
						.getString(c
								.getColumnIndex(BookmarkColumns.description
										.toString())));
				temp.setCreateTime(c
						.getLong(c
								.getColumnIndex(BookmarkColumns.createTaskTime
										.toString())));
				result.add(temp);
				ret = c.moveToNext();
			}
			c.close();
		}
		return result;
	}

	public int update(String expr, Cache bookmark, String[] value) {
		return 0;
	}

	public int update(String expr, Cache obj) {
		return 0;
	}
}
