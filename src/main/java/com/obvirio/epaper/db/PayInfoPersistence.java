/*
 * Stores PayInfo records as rows of the pay-info table, with the uuid in the id column, the msgId,
 * and the isPay flag held as the integer 1 or 0. insert, update, query and delete each wrap their
 * use of db in a block synchronized on dbLock, so those calls run one at a time. open delegates to
 * openDB, and close leaves the database as it is.
 */
package com.obvirio.epaper.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.obvirio.epaper.cache.Cache;
import com.obvirio.epaper.cache.PayInfo;

import java.util.ArrayList;
import java.util.List;

public class PayInfoPersistence extends DatabaseHelper implements
		CachePersistence {

	public PayInfoPersistence(Context context) {
		super(context);
	}

	public PayInfoPersistence(Context context, SQLiteDatabase.CursorFactory factory) {
		super(context, factory);
	}

	@Override
	public synchronized void close() {
		// intentionally does nothing
	}

	@Override
	public int delete(Expression where) {

		int result = -1;

		synchronized (dbLock) {

			// The expression's SQL becomes the whole WHERE clause with no bound arguments, so any
			// values must already be inside the text that toSql returns.
			String whereClause = where.toSql();
			String[] whereArgs = null;

			// SQLiteDatabase.delete returns the number of rows removed, which is 0 when nothing
			// matches.
			result = db.delete(getTableName(), whereClause, whereArgs);
		}

		return result;

	}

	@Override
	public String getTableName() {
		return TABLE_PAY_INFO;
	}

	@Override
	public long insert(Cache cache) {

		long result = -1;

		synchronized (dbLock) {

			ContentValues values = new ContentValues();
			PayInfo payInfo = (PayInfo) cache;

			values.put(PayInfoColumns.id.toString(), payInfo.getUuid());
			values.put(PayInfoColumns.msgId.toString(), payInfo.getMsgId());

			// SQLite has no boolean type, so the flag is written as 1 or 0, and query reads any
			// value above 0 back as true.
			if (payInfo.getIsPay()) {
				values.put(PayInfoColumns.isPay.toString(), 1);
			} else {
				values.put(PayInfoColumns.isPay.toString(), 0);
			}

			// SQLiteDatabase.insert returns the new row id, or -1 when the row could not be
			// inserted, for example on a constraint conflict.
			result = db.insert(getTableName(), null, values);

		}

		return result;
	}

	@Override
	public int merge(Cache cache) {
		return 0;
	}

	@Override
	public void open() {
		openDB();
	}

	@Override
	public List query(Expression where) {

		List result = null;

		synchronized (dbLock) {

			String[] columns = null;// all column
			String whereClause = null;
			String[] whereArgs = null;
			String orderBy = null;

			// A null expression leaves the clause null, which selects every row of the table.
			if (where != null) {
				whereClause = where.toSql();
			}

			Cursor cursor = db.query(false, getTableName(), columns,
					whereClause, whereArgs, null, null, orderBy, null);

			// When no row matches, moveToFirst returns false and the caller gets an empty list
			// rather than null.
			result = new ArrayList();
			if (cursor.moveToFirst()) {

				do {

					PayInfo payInfo = new PayInfo();
					payInfo.setUuid(cursor.getString(cursor
							.getColumnIndex(PayInfoColumns.id.toString())));
					payInfo.setMsgId(cursor.getString(cursor
							.getColumnIndex(PayInfoColumns.msgId.toString())));
					if (cursor.getInt(cursor.getColumnIndex(PayInfoColumns.isPay
							.toString())) > 0) {
						payInfo.setIsPay(true);
					} else {
						payInfo.setIsPay(false);
					}

					result.add(payInfo);

				} while (cursor.moveToNext());

			}

			// Every row has been copied into a PayInfo object by this point, so the returned
			// objects do not depend on the cursor.
			cursor.close();
		}

		return result;
	}

	@Override
	public int update(String uuid, Cache cache) {

		int result = -1;

		synchronized (dbLock) {

			String whereClause = "";
			String[] whereArgs = null;

			// The row is found by matching the id column against the uuid argument. The id written
			// in values comes from cache, so the row's id becomes cache's uuid whenever the two
			// differ.
			whereClause = "id=?";
			whereArgs = new String[] { String.valueOf(uuid) };

			ContentValues values = new ContentValues();
			PayInfo payInfo = (PayInfo) cache;

			values.put(PayInfoColumns.id.toString(), payInfo.getUuid());
			values.put(PayInfoColumns.msgId.toString(), payInfo.getMsgId());
			if (payInfo.getIsPay()) {
				values.put(PayInfoColumns.isPay.toString(), 1);
			} else {
				values.put(PayInfoColumns.isPay.toString(), 0);
			}

			// SQLiteDatabase.update returns the count of rows changed, which is 0 when no row has
			// that id.
			result = db.update(getTableName(), values, whereClause, whereArgs);
		}

		return result;
	}

	@Override
	public int update(String uuid, Cache cache, String[] updateFilds) {
		return 0;
	}

}
