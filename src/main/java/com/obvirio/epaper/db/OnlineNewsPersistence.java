/*
 * Stores OnlineNewsInfo records in the online news table, using the db handle and dbLock inherited
 * from DatabaseHelper. insert and update copy each field into ContentValues, storing the read and
 * top flags as 1 or 0. Both query overloads rebuild objects from cursor rows by column name and
 * map any positive flag value to true. Rows are updated by matching their url, not their id. Each
 * database call runs under synchronized(dbLock), and the database is opened only through open.
 */
package com.obvirio.epaper.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.obvirio.epaper.cache.Cache;
import com.obvirio.epaper.cache.OnlineNewsInfo;
import com.obvirio.epaper.log.Log;

import java.util.ArrayList;
import java.util.List;

public class OnlineNewsPersistence extends DatabaseHelper implements CachePersistence {

	/**
	 * Passes the context and cursor factory unchanged to DatabaseHelper; no fields of its own are
	 * set.
	 */
	public OnlineNewsPersistence(Context context, SQLiteDatabase.CursorFactory factory) {
		super(context, factory);
	}

	public OnlineNewsPersistence(Context context) {
		super(context);
	}

	/**
	 * Delegates to the inherited openDB. No other method here opens the database, so this must
	 * have made db usable before any read or write.
	 */
	@Override
	public void open() {
		openDB();
	}

	@Override
	public synchronized void close() {
	}

	/**
	 * All statements in this class use this table name, both the Expression-based ones and the
	 * write paths.
	 */
	@Override
	public String getTableName() {
		return TABLE_ONLINE_NEWS;
	}

	/**
	 * Takes the WHERE clause verbatim from expression.toSql() with no bound arguments, so the
	 * expression must carry its values inside the SQL and must not be null. Returns the number of
	 * rows SQLite deleted.
	 */
	@Override
	public int delete(Expression expression) {
		synchronized (dbLock) {
			String whereClause = expression.toSql();
			return db.delete(getTableName(), whereClause, null);
		}
	}

	/**
	 * Adds one row with every news field and returns its row ID, or -1 when SQLiteDatabase.insert
	 * fails to add it. A Cache that is not an OnlineNewsInfo fails at the cast before anything is
	 * written.
	 */
	@Override
	public long insert(Cache cache) {
		synchronized (dbLock) {
			ContentValues values = new ContentValues();
			OnlineNewsInfo onlineNewsInfo = (OnlineNewsInfo) cache;
			values.put(OnlineNewsColumns.id.toString(),
					onlineNewsInfo.getId());
			values.put(OnlineNewsColumns.createTaskTime.toString(),
					onlineNewsInfo.getCreateTaskTime());
			values.put(OnlineNewsColumns.productId.toString(),
					onlineNewsInfo.getProductId());
			values.put(OnlineNewsColumns.category.toString(),
					onlineNewsInfo.getCategory());
			values.put(OnlineNewsColumns.title.toString(),
					onlineNewsInfo.getTitle());
			values.put(OnlineNewsColumns.subTitle.toString(), onlineNewsInfo.getSubTitle());
			values.put(OnlineNewsColumns.pubTime.toString(), onlineNewsInfo.getPubTime());
			values.put(OnlineNewsColumns.img.toString(),
					onlineNewsInfo.getImg());
			values.put(OnlineNewsColumns.url.toString(),
					onlineNewsInfo.getUrl());
			values.put(OnlineNewsColumns.topImg.toString(),
					onlineNewsInfo.getTopImg());
			values.put(OnlineNewsColumns.productName.toString(),
					onlineNewsInfo.getProductName());
			values.put(OnlineNewsColumns.skinId.toString(),
					onlineNewsInfo.getSkinId());
			values.put(OnlineNewsColumns.cacheImgPath.toString(),
					onlineNewsInfo.getCacheImgPath());
			values.put(OnlineNewsColumns.cacheHtmlPath.toString(),
					onlineNewsInfo.getCacheHtmlPath());
			values.put(OnlineNewsColumns.cacheTopImgPath.toString(),
					onlineNewsInfo.getCacheTopImgPath());
			// The read and top flags are stored as 1 or 0, since SQLite has no boolean; both query
			// methods treat any positive value as true.
			values.put(OnlineNewsColumns.isRead.toString(),
					onlineNewsInfo.isRead() ? 1 : 0);
			values.put(OnlineNewsColumns.isTop.toString(),
					onlineNewsInfo.isTop() ? 1 : 0);

			return db.insert(getTableName(), null, values);
		}
	}

	@Override
	public int update(String whereClause, Cache cache, String[] whereArgs) {
		return 0;
	}

	/**
	 * Matches rows on the url column and rewrites all columns, url included. A news item whose
	 * getUrl() differs from the url argument therefore moves the row to the new url, and later
	 * updates must use that new value. Returns the number of rows changed, 0 when no row has that
	 * url.
	 */
	@Override
	public int update(String url, Cache cache) {
		synchronized (dbLock) {
			// Built from OnlineNewsColumns.url so the WHERE column is the same name that insert
			// writes.
			String whereClause = OnlineNewsColumns.url.toString() + "=?";
			ContentValues values = new ContentValues();
			OnlineNewsInfo onlineNewsInfo = (OnlineNewsInfo) cache;
			values.put(OnlineNewsColumns.id.toString(),
					onlineNewsInfo.getId());
			values.put(OnlineNewsColumns.createTaskTime.toString(),
					onlineNewsInfo.getCreateTaskTime());
			values.put(OnlineNewsColumns.productId.toString(),
					onlineNewsInfo.getProductId());
			values.put(OnlineNewsColumns.category.toString(),
					onlineNewsInfo.getCategory());
			values.put(OnlineNewsColumns.title.toString(),
					onlineNewsInfo.getTitle());
			values.put(OnlineNewsColumns.subTitle.toString(), onlineNewsInfo.getSubTitle());
			values.put(OnlineNewsColumns.pubTime.toString(),  onlineNewsInfo.getPubTime());
			values.put(OnlineNewsColumns.img.toString(),
					onlineNewsInfo.getImg());
			values.put(OnlineNewsColumns.url.toString(), onlineNewsInfo.getUrl());
			values.put(OnlineNewsColumns.topImg.toString(),
					onlineNewsInfo.getTopImg());
			values.put(OnlineNewsColumns.productName.toString(),
					onlineNewsInfo.getProductName());
			values.put(OnlineNewsColumns.skinId.toString(),
					onlineNewsInfo.getSkinId());
			values.put(OnlineNewsColumns.cacheImgPath.toString(),
					onlineNewsInfo.getCacheImgPath());
			values.put(OnlineNewsColumns.cacheHtmlPath.toString(),
					onlineNewsInfo.getCacheHtmlPath());
			values.put(OnlineNewsColumns.cacheTopImgPath.toString(),
					onlineNewsInfo.getCacheTopImgPath());
			values.put(OnlineNewsColumns.isRead.toString(),
					onlineNewsInfo.isRead() ? 1 : 0);
			values.put(OnlineNewsColumns.isTop.toString(),
					onlineNewsInfo.isTop() ? 1 : 0);
			// String.valueOf turns a null url into the text "null", so such a call only matches a
			// row whose url is literally that text.
			return db.update(getTableName(), values, whereClause,
					new String[] { String.valueOf(url) });
		}
	}

	/**
	 * A null expression leaves whereClause null and returns the whole table. No ORDER BY is given,
	 * so rows arrive in whatever order SQLite returns them.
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
			List<OnlineNewsInfo> onlineNewsList = new ArrayList<OnlineNewsInfo>();
			// On an empty result moveToFirst returns false, so the method returns an empty list
			// rather than null.
			if (cursor.moveToFirst()) {
				do {
					OnlineNewsInfo onlineNewsInfo = new OnlineNewsInfo();
					onlineNewsInfo.setId(cursor.getString(cursor.getColumnIndex(OnlineNewsColumns.id.toString())));
					onlineNewsInfo.setCreateTaskTime(cursor.getLong(cursor.getColumnIndex(OnlineNewsColumns.createTaskTime.toString())));
					onlineNewsInfo.setTitle(cursor.getString(cursor.getColumnIndex(OnlineNewsColumns.title.toString())));
					onlineNewsInfo.setProductId(cursor.getString(cursor.getColumnIndex(OnlineNewsColumns.productId.toString())));
					onlineNewsInfo.setCategory(cursor.getString(cursor.getColumnIndex(OnlineNewsColumns.category.toString())));
					onlineNewsInfo.setSubTitle(cursor.getString(cursor.getColumnIndex(OnlineNewsColumns.subTitle.toString())));
					// pubTime is read with getString whatever type insert stored it as. A numeric
					// value therefore comes back as its text form, which SQLite converts on read.
					onlineNewsInfo.setPubTime(cursor.getString(cursor.getColumnIndex(OnlineNewsColumns.pubTime.toString())));
					onlineNewsInfo.setImg(cursor.getString(cursor.getColumnIndex(OnlineNewsColumns.img.toString())));
					onlineNewsInfo.setUrl(cursor.getString(cursor.getColumnIndex(OnlineNewsColumns.url.toString())));
					onlineNewsInfo.setTopImg(cursor.getString(cursor.getColumnIndex(OnlineNewsColumns.topImg.toString())));
					onlineNewsInfo.setProductName(cursor.getString(cursor.getColumnIndex(OnlineNewsColumns.productName.toString())));
					onlineNewsInfo.setSkinId(cursor.getInt(cursor.getColumnIndex(OnlineNewsColumns.skinId.toString())));
					onlineNewsInfo.setCacheImgPath(cursor.getString(cursor.getColumnIndex(OnlineNewsColumns.cacheImgPath.toString())));
					onlineNewsInfo.setCacheHtmlPath(cursor.getString(cursor.getColumnIndex(OnlineNewsColumns.cacheHtmlPath.toString())));
					onlineNewsInfo.setCacheTopImgPath(cursor.getString(cursor.getColumnIndex(OnlineNewsColumns.cacheTopImgPath.toString())));
					int isRead = cursor.getInt(cursor.getColumnIndex(OnlineNewsColumns.isRead.toString()));
					// Reverses the 1-or-0 encoding; any positive stored value means the item has
					// been read, and the same rule applies to isTop below.
					onlineNewsInfo.setRead(isRead > 0 ? true : false);
					int isTop = cursor.getInt(cursor.getColumnIndex(OnlineNewsColumns.isTop.toString()));
					onlineNewsInfo.setTop(isTop > 0 ? true : false);
					onlineNewsList.add(onlineNewsInfo);

				} while (cursor.moveToNext());
			}
			// Closed while dbLock is still held, after every row has been copied into plain
			// objects.
			cursor.close();
			return onlineNewsList;
		}
	}
	
	/**
	 * Runs caller-supplied SQL with its ? placeholders bound to args in order, then maps rows
	 * exactly as query(Expression) does. The SQL must return every OnlineNewsColumns column under
	 * its own name, because each one is looked up with getColumnIndex. SELECT * on the online news
	 * table meets this; a narrower column list leaves some lookups without a match.
	 */
	public List query(String sql, String... args){
			synchronized (dbLock) {
				List<OnlineNewsInfo> onlineNewsList = new ArrayList<OnlineNewsInfo>();
				Cursor cursor = db.rawQuery(sql, args);
				if (cursor.moveToFirst()) {
					do {
						OnlineNewsInfo onlineNewsInfo = new OnlineNewsInfo();
						onlineNewsInfo.setId(cursor.getString(cursor.getColumnIndex(OnlineNewsColumns.id.toString())));
						onlineNewsInfo.setCreateTaskTime(cursor.getLong(cursor.getColumnIndex(OnlineNewsColumns.createTaskTime.toString())));
						onlineNewsInfo.setTitle(cursor.getString(cursor.getColumnIndex(OnlineNewsColumns.title.toString())));
						onlineNewsInfo.setProductId(cursor.getString(cursor.getColumnIndex(OnlineNewsColumns.productId.toString())));
						onlineNewsInfo.setCategory(cursor.getString(cursor.getColumnIndex(OnlineNewsColumns.category.toString())));
						onlineNewsInfo.setSubTitle(cursor.getString(cursor.getColumnIndex(OnlineNewsColumns.subTitle.toString())));
						onlineNewsInfo.setPubTime(cursor.getString(cursor.getColumnIndex(OnlineNewsColumns.pubTime.toString())));
						onlineNewsInfo.setImg(cursor.getString(cursor.getColumnIndex(OnlineNewsColumns.img.toString())));
						onlineNewsInfo.setUrl(cursor.getString(cursor.getColumnIndex(OnlineNewsColumns.url.toString())));
						onlineNewsInfo.setTopImg(cursor.getString(cursor.getColumnIndex(OnlineNewsColumns.topImg.toString())));
						onlineNewsInfo.setProductName(cursor.getString(cursor.getColumnIndex(OnlineNewsColumns.productName.toString())));
						onlineNewsInfo.setSkinId(cursor.getInt(cursor.getColumnIndex(OnlineNewsColumns.skinId.toString())));
						onlineNewsInfo.setCacheImgPath(cursor.getString(cursor.getColumnIndex(OnlineNewsColumns.cacheImgPath.toString())));
						onlineNewsInfo.setCacheHtmlPath(cursor.getString(cursor.getColumnIndex(OnlineNewsColumns.cacheHtmlPath.toString())));
						onlineNewsInfo.setCacheTopImgPath(cursor.getString(cursor.getColumnIndex(OnlineNewsColumns.cacheTopImgPath.toString())));
						int isRead = cursor.getInt(cursor.getColumnIndex(OnlineNewsColumns.isRead.toString()));
						onlineNewsInfo.setRead(isRead > 0 ? true : false);
						int isTop = cursor.getInt(cursor.getColumnIndex(OnlineNewsColumns.isTop.toString()));
						onlineNewsInfo.setTop(isTop > 0 ? true : false);
						onlineNewsList.add(onlineNewsInfo);

					} while (cursor.moveToNext());
				}
				cursor.close();
				// Logs the mapped row count through the project's Log wrapper after the cursor is
				// closed, so it reports what the caller actually receives.
				Log.d("list size = "+onlineNewsList.size());
				return onlineNewsList;
			}
	}

	@Override
	public int merge(Cache cache) {
		return 0;
	}

}
