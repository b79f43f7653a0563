/*
 * Serves local papers through a content provider. onCreate builds the persistence object and a
 * UriMatcher for the authority formed from the app's package name, a dot and the provider name,
 * and registers both the paper path and the paper/# path. Of these, query answers only the paper
 * path: it reads the twenty most recently read rows of local_paper directly from the database with
 * raw SQL.
 */
package com.obvirio.epaper.db.provider;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.net.Uri;

import com.obvirio.epaper.db.DatabaseHelper;
import com.obvirio.epaper.db.LocalPaperPersistence;

public class LocalPaperProvider extends ContentProvider {

	private LocalPaperPersistence persistence;
	private UriMatcher mUriMatcher;

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return 0;
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		return null;
	}

	@Override
	public boolean onCreate() {
		persistence = new LocalPaperPersistence(getContext());
		StringBuilder builder = new StringBuilder();
		builder.append(getContext().getPackageName());
		builder.append(".");
		builder.append(LocalPaperProviderConstant.PROVIDER_NAME);
		// With NO_MATCH as the root code, match returns -1 for any URI that was not registered,
		// and that value reaches no case in query, so the cursor stays null.
		mUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
		mUriMatcher.addURI(builder.toString(),
				LocalPaperProviderConstant.PAPER,
				LocalPaperProviderConstant.CODE_PAPER);
		mUriMatcher.addURI(builder.toString(),
				LocalPaperProviderConstant.PAPER_SIGN,
				LocalPaperProviderConstant.CODE_PAPER_SIGN);
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sortOrder) {
		Cursor cursor = null;
		switch (mUriMatcher.match(uri)) {
		case LocalPaperProviderConstant.CODE_PAPER:
			// The column names are built with String.valueOf on the enum constants, so the text
			// they produce must equal the column names of local_paper.
			String colId = String.valueOf(DatabaseHelper.LocalPaperColumns.msgId);
			String colTitle = String.valueOf(DatabaseHelper.LocalPaperColumns.paperTitle);
			String colCover = String.valueOf(DatabaseHelper.LocalPaperColumns.thumbnailFilePath);
			String colLastReadTime = String.valueOf(DatabaseHelper.LocalPaperColumns.lastReadTime);
			String orderBy = String.valueOf(DatabaseHelper.LocalPaperColumns.lastReadTime);
			// query calls open before each use of getDatabase.
			persistence.open();
			StringBuilder builder = new StringBuilder();
			// ORDER BY lastReadTime DESC puts the newest reads first, and LIMIT 0,20 skips no rows
			// and keeps at most 20.
			builder.append("SELECT ").append(colId).append(",").append(colTitle).append(",")
					.append(colCover).append(",").append(colLastReadTime)
					.append(" FROM local_paper ORDER BY ").append(orderBy)
					.append(" DESC LIMIT 0,20;");
			
			// The cursor goes back to the caller still open. The caller's projection, selection,
			// selectionArgs and sortOrder are not used by this query.
			cursor = persistence.getDatabase().rawQuery(builder.toString(), null);
			
			builder.setLength(0);
			break;
		case LocalPaperProviderConstant.CODE_PAPER_SIGN:
			break;
		}

		return cursor;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection,
			String[] selectionArgs) {
		return 0;
	}

}
