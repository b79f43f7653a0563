/*
 * Asks the telephony content provider for the preferred APN's name and compares it with cmwap.
 * Utils.getNetType uses the answer only while a mobile network is connected.
 */
package com.obvirio.epaper.net;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

/**
 * Reads the preferred APN, to tell whether requests must go through the CMWAP proxy.
 */
public class ApnManager {

	private static final Uri PREFERRED_APN_URI = Uri
			.parse("content://telephony/carriers/preferapn");

	private Context mContext;

	public ApnManager(Context context) {
		this.mContext = context;
	}

	/**
	 * True when the preferred APN is "cmwap", in any case. Any failure, a refused permission
	 * included, gives false.
	 */
	public boolean isCmwapDefaultApn() {
		Cursor cursor = null;
		try {
			cursor = mContext.getContentResolver().query(PREFERRED_APN_URI,
					new String[] { "apn" }, null, null, null);
			// An empty cursor, as when there is no preferred APN row, falls through to false.
			if (cursor != null && cursor.moveToFirst()) {
				return "cmwap".equalsIgnoreCase(cursor.getString(0));
			}
		} catch (Exception e) {
			// no readable preferred APN
		} finally {
			// Closed in finally, so the cursor is released even on the early return inside try.
			if (cursor != null) {
				cursor.close();
			}
		}
		return false;
	}
}
