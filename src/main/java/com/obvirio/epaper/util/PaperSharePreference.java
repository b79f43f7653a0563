/*
 * Wraps one private preferences file with a getter and a setter per key. Every setter writes
 * through commit, so the value is on disk when it returns, at the cost of blocking the calling
 * thread. The download count is the only int, and it is added to rather than replaced.
 */
package com.obvirio.epaper.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Versions of the cached online lists, the last read paper and the magazine download count.
 * Strings are null until set.
 */
public class PaperSharePreference {

	/**
	 * Name of the preferences file; changing it leaves the stored values behind.
	 */
	private static final String NAME = "paper_prefs";
	private static final String KEY_RECOMMEND_VER = "recommend_ver";
	/**
	 * The key strings are the names stored on disk, so renaming one loses its saved value.
	 */
	private static final String KEY_STAND_TAB_LAST_MODIFY = "stand_tab_last_modify";
	private static final String KEY_MORE_VER = "more_ver";
	private static final String KEY_SUB_MORE_VER = "sub_more_ver";
	private static final String KEY_ONLINE_NEWS_TAB_LAST_MODIFY = "online_news_tab_last_modify";
	private static final String KEY_LAST_READ_PAPER = "last_read_paper";
	private static final String KEY_MAG_DOWNLOAD_COUNT = "mag_download_count";

	private final SharedPreferences mPrefs;

	public PaperSharePreference(Context context) {
		mPrefs = context.getSharedPreferences(NAME, Context.MODE_PRIVATE);
	}

	private String get(String key) {
		return mPrefs.getString(key, null);
	}

	private void put(String key, String value) {
		// commit blocks until written; its success result is not returned to the caller.
		mPrefs.edit().putString(key, value).commit();
	}

	public String getRecommendVer() {
		return get(KEY_RECOMMEND_VER);
	}

	public void setRecommendVer(String ver) {
		put(KEY_RECOMMEND_VER, ver);
	}

	public String getStandTabLastModify() {
		return get(KEY_STAND_TAB_LAST_MODIFY);
	}

	public void setStandTabLastModify(String lastModify) {
		put(KEY_STAND_TAB_LAST_MODIFY, lastModify);
	}

	public String getMoreVer() {
		return get(KEY_MORE_VER);
	}

	public void setMoreVer(String ver) {
		put(KEY_MORE_VER, ver);
	}

	public String getSubMoreVer() {
		return get(KEY_SUB_MORE_VER);
	}

	public void setSubMoreVer(String ver) {
		put(KEY_SUB_MORE_VER, ver);
	}

	public String getOnlineNewsTabLastModify() {
		return get(KEY_ONLINE_NEWS_TAB_LAST_MODIFY);
	}

	public void setOnlineNewsTabLastModify(String lastModify) {
		put(KEY_ONLINE_NEWS_TAB_LAST_MODIFY, lastModify);
	}

	public String getLastReadPaper() {
		return get(KEY_LAST_READ_PAPER);
	}

	/**
	 * Passing null removes the key, so the getter then returns null again.
	 */
	public void saveLastReadPaper(String msgId) {
		put(KEY_LAST_READ_PAPER, msgId);
	}

	public int getMagDownloadCount() {
		// 0 before the first add.
		return mPrefs.getInt(KEY_MAG_DOWNLOAD_COUNT, 0);
	}

	public void addMagDownloadCount(int count) {
		// Adds to the stored count instead of setting it: with 3 stored, a count of 2 stores 5,
		// and a negative count lowers it.
		mPrefs.edit().putInt(KEY_MAG_DOWNLOAD_COUNT, getMagDownloadCount() + count).commit();
	}
}
