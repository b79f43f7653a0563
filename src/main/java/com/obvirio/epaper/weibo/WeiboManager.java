/*
 * Keeps one Weibo session and one share switch in a private preferences file. Every method ignores
 * its type argument, so all types share the same keys. Sharing is on only when the switch is set
 * and the token has not expired.
 */
package com.obvirio.epaper.weibo;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

/**
 * Keeps the Weibo session (token and its expiry) and the share switch in SharedPreferences. Type 1
 * is Sina Weibo, the only type there is.
 */
public class WeiboManager {

	private static final String PREFS_NAME = "weibo";
	private static final String KEY_CHECKED = "webo_checked";
	private static final String KEY_TOKEN = "access_token";
	private static final String KEY_EXPIRES_AT = "expires_at";

	private final SharedPreferences prefs;

	public WeiboManager(Context context) {
		prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
	}

	/** A stored token that has not expired. */
	public boolean isWeiboSessionValid(int type) {
		// A session saved with expiresIn 0 has expires_at equal to the time of saving, so it reads
		// as expired at once.
		return !TextUtils.isEmpty(getAccessToken(type))
				&& prefs.getLong(KEY_EXPIRES_AT, 0) > System.currentTimeMillis();
	}

	public boolean isWeiBoChecked(int type) {
		return prefs.getBoolean(KEY_CHECKED, false);
	}

	public void setWeiBoChecked(int type, boolean checked) {
		saveBooleanValueToSharePreference(KEY_CHECKED, checked);
	}

	public boolean isWeiboShare(int type) {
		return isWeiboSessionValid(type) && isWeiBoChecked(type);
	}

	public void saveBooleanValueToSharePreference(String key, boolean value) {
		prefs.edit().putBoolean(key, value).commit();
	}

	public String getAccessToken(int type) {
		return prefs.getString(KEY_TOKEN, null);
	}

	/** Stores the token that sign-in gave, valid for expiresIn seconds from now. */
	public void saveSession(int type, String token, long expiresIn) {
		// Turns seconds into an absolute time in milliseconds: 3600 gives now plus 3,600,000.
		// commit writes the values before it returns.
		prefs.edit().putString(KEY_TOKEN, token)
				.putLong(KEY_EXPIRES_AT, System.currentTimeMillis() + expiresIn * 1000).commit();
	}
}
