/*
 * Answers only openFile. The URI's path is treated as an absolute file path, and the file is
 * opened read-only when its canonical form lies inside the app's files directory. Every other
 * provider call returns null or 0.
 */
package com.obvirio.epaper.xeb.provider;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Serves the block files that XebParser caches under the app's files directory to the reader's
 * WebViews: content://com.obvirio.epaper.market.htmlfileprovider followed by the file's absolute path.
 */
public class XebContentProvider extends ContentProvider {

	/**
	 * Number of characters in the base content URI that comes before a file's path.
	 */
	public static final int BASE_URI_LEN = "content://com.obvirio.epaper.market.htmlfileprovider".length();

	@Override
	public boolean onCreate() {
		return true;
	}

	@Override
	public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
		File file = new File(uri.getPath());
		try {
			// Canonical paths resolve '..' and symbolic links before the check. The added
			// separator keeps a sibling directory such as files2/ from passing as inside files/.
			if (!file.getCanonicalPath().startsWith(getContext().getFilesDir().getCanonicalPath() + File.separator)) {
				throw new FileNotFoundException(uri.toString());
			}
		} catch (IOException e) {
			throw new FileNotFoundException(uri.toString());
		}
		// Opens the file read-only, whatever mode was asked for.
		return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		return null;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return 0;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		return 0;
	}
}
