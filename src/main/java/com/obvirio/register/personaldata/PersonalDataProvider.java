/*
 * Exposes the personaldata table through a content provider. onCreate builds a DBHelper, and
 * delete, insert and query then pass their selection, arguments and values straight to
 * SQLiteDatabase on the fixed table, whatever the incoming URI's path is. getType returns null,
 * and update changes nothing and reports zero rows.
 */
package com.obvirio.register.personaldata;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import com.obvirio.register.db.DBHelper;

public class PersonalDataProvider extends ContentProvider {

	public static final String AUTHORITY = "com.foread.mobile.personaldata.PersonalDataProvider";
	private DBHelper helper = null;
	public static final String TABLE_NAME="personaldata";
	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return helper.getWritableDatabase().delete(TABLE_NAME, selection, selectionArgs);
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		long rowId = helper.getReadableDatabase().insert(TABLE_NAME,"uid=?,mobile=?,isonline=?,email=?,sex=?,birthday=?,address=?,luid=?", values);
		// Returns the caller's URI with the new row id appended; when SQLiteDatabase.insert fails
		// it returns -1, and that value is appended as well.
		return ContentUris.withAppendedId(uri, rowId);
	}

	@Override
	public boolean onCreate() {
		helper = new DBHelper(getContext());
		return helper != null ? true : false;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sortOrder) {
		// When no order is given, the newest rows come first, since id autoincrements.
		return helper.getReadableDatabase().query(TABLE_NAME, projection, selection, selectionArgs, null, null, sortOrder == null ? "id DESC" : sortOrder);
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection,
			String[] selectionArgs) {
		return 0;
	}

}
