/*
 * Gathers app settings and client identity in one object: fixed values such as timeouts, codes and
 * the build number, screen metrics captured once in the constructor, and user preferences read
 * from and written to the default SharedPreferences. Version strings combine the installed
 * package's versionName with the fixed build number and suffix, and checkVersionUpdate parses the
 * same underscore-separated shape that getSoftwareVersion builds. The user id comes from
 * LoginUtils first and falls back to a preference. Preference getters read at call time, so a
 * saved value is seen by the next call.
 */
package com.obvirio.epaper;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.graphics.Typeface;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;

import com.obvirio.epaper.log.Log;
import com.obvirio.epaper.market.R;
import com.obvirio.register.LoginUtils;

public class ConfigureManager {

	public static final int DEFAULT_SAVE_DAYS = 7;
	public static final boolean DEFAULT_SAVE_FOREVER = true;

	public static final boolean isFreeMode = false;
	public final static boolean isCustomFontFamily = false;
	private int defaultTimeOut = 20 * 1000; // ms
	private long defaultScheduleInterval = 1 * 60 * 1000; // ms
	private String version = "1.00";
	private String scode = "docool.standard";
	
	private String pcode = "docool";
	
	private SharedPreferences mSharedPreferences;
	private Context mContext;
	private int widthPixels;
	private int heightPixels;
	private float density;
	private final String GREECE_VERSION = "beta";
	private final String buildNumber = "130722";
	
	
	private final int cs = 141;

	// client name
	public String getClientName() {
		// With the fixed scode and channel 200 this yields docool.standard_android.200.
		StringBuilder sb = new StringBuilder();
		sb.append(scode).append("_android.").append(getChannelType());
		return sb.toString();
	}


	private final String HtmlTag_default = "";
	private final String HtmlTag_fzktjt = "<html><style type=\"text/css\">@font-face {font-family: MyFont;src: url(\"file:///android_asset/fonts/fzktjt.ttf\")}body {font-family: MyFont;}</style>";
	

	public ConfigureManager(Context context) {
		this.mContext = context;
		mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
		DisplayMetrics dm = context.getResources().getDisplayMetrics();
		density = dm.density;
		// Width always holds the shorter side and height the longer, whatever the current
		// orientation: a 1920x1080 landscape screen is stored as width 1080, height 1920.
		if (dm.widthPixels < dm.heightPixels) {
			widthPixels = dm.widthPixels;
			heightPixels = dm.heightPixels;
		} else {
			widthPixels = dm.heightPixels;
			heightPixels = dm.widthPixels;
		}
	}

	public long getDefaultScheduleInterval() {
		return defaultScheduleInterval;
	}

	public int getDefaultTimeOut() {
		return defaultTimeOut;
	}

	public String getDeviceId() {
		TelephonyManager tm = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
		return tm.getDeviceId();
	}

	public Typeface getTypeface() {
		// getFontFamilySettingValue returns "0" unconditionally, so this returns Typeface.DEFAULT;
		// the "1" branch would load fzktjt.ttf from assets on each call.
		Typeface tf = Typeface.DEFAULT;
		if ("0".equals(getFontFamilySettingValue())) {
			return tf;
		} else if ("1".equals(getFontFamilySettingValue())) {
			tf = Typeface.createFromAsset(mContext.getAssets(),"fonts/fzktjt.ttf");
		}
		return tf;
	}

	public String getFontFamilyHtmlTag(){
		// Only setting "1" gives HtmlTag_fzktjt; "0" and any other value give the empty default
		// tag.
		if (!"0".equals(getFontFamilySettingValue())) {
			if ("1".equals(getFontFamilySettingValue())) {
				return HtmlTag_fzktjt;
			}
		}
		return HtmlTag_default;
	}
	
	public String getFontSettingValue() {
		// Falls back to "1" both when preferences are missing and when the key was never saved;
		// the key name comes from a string resource, so renaming that resource changes which
		// stored value is read.
		return mSharedPreferences == null ? "1": mSharedPreferences.getString(mContext.getString(R.string.PREFS_KEY_READER_FONT),"1");
	}

	
	public String getFontFamilySettingValue() {
		return "0";
	}

	public void saveFontSettingValue(String fontSetting) {
		if (mSharedPreferences != null) {
			SharedPreferences.Editor editor = mSharedPreferences.edit();
			editor.putString(mContext.getString(R.string.PREFS_KEY_READER_FONT), fontSetting);
			// commit writes synchronously and blocks the calling thread until the value is stored.
			editor.commit();
		}
	}
	
	public void saveFontFamilySettingValue(String fontFamilySetting) {
		if (mSharedPreferences != null) {
			SharedPreferences.Editor editor = mSharedPreferences.edit();
			editor.putString(mContext.getString(R.string.PREFS_KEY_SOFT_FONT_FAMILY), fontFamilySetting);
			editor.commit();
		}
	}

	public String getFrom() {
		StringBuilder sb = new StringBuilder();
		sb.append(getChannelType());
		return sb.toString();
	}

	public int getWidthPixels() {
		return widthPixels;
	}

	public int getHeightPixels() {
		return heightPixels;
	}

	public float getDensity() {
		// A zero density is reported as 1, so callers that scale or divide by it get a usable
		// factor.
		return density == 0 ? 1 : density;
	}

	public String getVersion() {
		return version;
	}

	/**
	 * compare two string whether number1 bigger than number2
	 * 
	 * @param number1
	 * @param number2
	 * @return true for number1 bigger than number2, otherwise false
	 */
	private boolean compareString(String number1, String number2) {
		// Integer.valueOf throws NumberFormatException for a non-numeric part such as "1a", and it
		// propagates out of checkVersionUpdate.
		Integer i1 = Integer.valueOf(number1);
		Integer i2 = Integer.valueOf(number2);
		return i1 > i2 ? true : false;
	}

	/**
	 * 
	 * @param versionStr
	 *            '_'-separated string of five parts; the fourth part holds the
	 *            new version as vA.B.C.D
	 * @return true when the new version is higher than the installed one
	 */
	public boolean checkVersionUpdate(String versionStr) {
		boolean needUpdate = false;
		String[] versions = versionStr.split("_");
		if (versions != null && versions.length == 5) {
			// Drops the leading "v" of the fourth part: for
			// docool.standard_android.200_480.800_v2.1.0.130722_beta this gives 2.1.0.130722,
			// which splits into four numbers.
			String newVersionStr = versions[3].substring(1);
			String[] newVersions = newVersionStr.split("\\.");
			if (newVersions != null && newVersions.length == 4) {
				PackageInfo packageInfo = null;
				try {
					// A lookup failure leaves packageInfo null, and the check then ends with
					// false.
					packageInfo = mContext.getPackageManager().getPackageInfo(
							mContext.getPackageName(), 0);
				} catch (Exception e) {
				}
				if (packageInfo != null
						&& !TextUtils.isEmpty(packageInfo.versionName)) {
					String oldVersionStr = packageInfo.versionName;
					String[] oldVersions = oldVersionStr.split("\\.");
					// Compares part by part from the left and stops at the first differing part:
					// new 2.1.0.130722 against installed 2.0.9 stops at the second part with 1 > 0
					// and returns true; if every compared part is equal the result stays false.
					for (int i = 0; i < oldVersions.length; i++) {
						if (compareString(newVersions[i], oldVersions[i])) {
							needUpdate = true;
							break;
						}
						// A lower new part ends the loop without setting needUpdate, so a lower
						// version is not reported as an update even when its later parts are
						// higher.
						if (compareString(oldVersions[i], newVersions[i])) {
							break;
						}
					}
				}
			}
		}

		return needUpdate;
	}

	private String getChannelType() {
		StringBuilder sb = new StringBuilder();
		sb.append(BuildConfigure.CHANNE_TYPE);
		return sb.toString();
	}

	/**
	 * @return the version as v<versionName>.<build number>_<greece version>
	 */
	public String getSimpleSoftwareVersion() {
		// For versionName 2.1.0 this builds v2.1.0.130722_beta; when the package info or its
		// versionName is unavailable the result is v0.0.1.130722_beta.
		StringBuilder sb = new StringBuilder();
		sb.append("v");
		PackageInfo packageInfo = null;
		try {
			packageInfo = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0);
		} catch (Exception e) {
		}
		if (packageInfo != null && !TextUtils.isEmpty(packageInfo.versionName)) {
			sb.append(packageInfo.versionName);
		} else {
			sb.append("0.0.1"); // default version
		}

		sb.append(".").append(buildNumber);
		sb.append("_").append(GREECE_VERSION);
		return sb.toString();
	}

	public String getSoftwareVersion() {
		StringBuilder sb = new StringBuilder();
		// get client name
		sb.append(getClientName());

		// A fixed resolution field, not the measured widthPixels and heightPixels.
		sb.append("_480.800");

		sb.append("_v");
		// get software version as A.B.C.D
		PackageInfo packageInfo = null;
		try {
			packageInfo = mContext.getPackageManager().getPackageInfo(
					mContext.getPackageName(), 0);
		} catch (Exception e) {
		}
		if (packageInfo != null
				&& !TextUtils.isEmpty(packageInfo.versionName)) {
			sb.append(packageInfo.versionName);
		}else{
			sb.append("0.0.1");	//default version
		}

		// Full result for versionName 2.1.0:
		// docool.standard_android.200_480.800_v2.1.0.130722_beta, five underscore-separated parts,
		// the shape checkVersionUpdate expects.
		sb.append(".").append(this.buildNumber);
		sb.append("_").append(GREECE_VERSION);
		return sb.toString();
	}

	public int getCs() {
		return this.cs;
	}

	
	public String getUID() {
		// The login store is tried first; an empty or null result falls back to the locally saved
		// preference, which itself defaults to the empty string.
		String uid = LoginUtils.getUid(mContext);
		if(TextUtils.isEmpty(uid)){
			uid = getUIDfromPreference();
		}
		Log.i("uid get : " + uid);
		return uid;
	}

	public void saveUID(String uid) {
		// Empty or null ids are ignored; otherwise the id goes to the login database, and only
		// when that insert reports failure is it written to preferences instead.
		if (!TextUtils.isEmpty(uid)) {
			if(LoginUtils.insertUid2DB(mContext, uid)){
				Log.i("uid saved : " + uid);
			}else{
				saveUIDtoPreference(uid);
			}
		}
	}
	
	public String getUIDfromPreference() {
		return mSharedPreferences == null ? ""
				: mSharedPreferences.getString(
						mContext.getString(R.string.PREFS_KEY_LOCAL_UID), "");
	}

	public void saveUIDtoPreference(String uid) {
		if (mSharedPreferences != null) {
			SharedPreferences.Editor editor = mSharedPreferences.edit();
			editor.putString(
					mContext.getString(R.string.PREFS_KEY_LOCAL_UID), uid);
			editor.commit();
			Log.i("uid saved : " + uid);
		}
	}

	public String getScode() {
		return this.scode;
	}

	public boolean isFreeNetworkModeOpen() {
		return isFreeMode;
	}

	public boolean isWifiOnly() {
		// False when preferences are missing or the key is unset, so Wi-Fi-only stays off unless
		// the key holds true.
		if (mSharedPreferences != null) {
			return mSharedPreferences.getBoolean(mContext.getResources()
					.getString(R.string.PREFS_KEY_WIFI_ONLY), false);
		}
		return false;
	}

	public String addDownloadData(Context context) {
		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
		sharedPreferences.getBoolean(context.getString(R.string.PREFS_KEY_RECEIVE_FULL_PAPER), false);
		StringBuilder sb = new StringBuilder(); 
		// The result is ?from= plus the channel type, e.g. ?from=200.
		sb.append("?from=");
		sb.append(getFrom());
		return sb.toString();
	}

	public boolean isReceiveFullPaper(Context context) {
		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
		// Reads through the given context's default preferences, not the instance's cached ones;
		// false when unset.
		return sharedPreferences.getBoolean(context.getString(R.string.PREFS_KEY_RECEIVE_FULL_PAPER), false);
	}

	/** The setting under this key reads "do not download a deleted paper again". */
	public boolean isDownloadDeletedPaper() {
		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(mContext);
		// Inverted: an unset key reads false, so this returns true and deleted papers may be
		// downloaded again; once the key is set to true it returns false.
		return !sharedPreferences.getBoolean(mContext.getResources().getString(R.string.PREFS_NO_DOWNLOAD_DUPLICATE_PAPER), false);
	}

	public boolean isNetworkOpen() {
		boolean networkOpen = true;
		if (mSharedPreferences != null) {
			String networkOpenKey = mContext.getResources().getString(R.string.PREFS_KEY_NETWORK_SWITCHER);
			// Defaults to true, so the network counts as on when preferences are missing or the
			// switch was never stored.
			networkOpen = mSharedPreferences.getBoolean(networkOpenKey, true);
		}
		return networkOpen;
	}

	/**
	 * @return The value of whether should save the paper persistent.
	 */
	public boolean shouldSavePaperForever() {
		return mSharedPreferences == null ? DEFAULT_SAVE_FOREVER : mSharedPreferences.getBoolean(mContext.getString(R.string.PREFS_KEY_SAVE_FOREVER),DEFAULT_SAVE_FOREVER);
	}
	
	/**
	 * @return The day value of how long the paper should be stored.
	 */
	public int getPaperSaveDays() {
		// Missing preferences or an unset key give DEFAULT_SAVE_DAYS, 7 days; the stored value
		// must be an int for getInt to read it.
		return mSharedPreferences == null ? DEFAULT_SAVE_DAYS : mSharedPreferences.getInt(mContext.getString(R.string.PREFS_KEY_SAVE_DAYS), DEFAULT_SAVE_DAYS);
	}

	public boolean isFlipPageSound() {
		return mSharedPreferences == null ? false : mSharedPreferences.getBoolean(mContext.getString(R.string.PREFS_KEY_READER_SOUND), false);
	}

	public String getPcode() {
		return pcode;
	}
	
	/**
	 * Changes pcode for this instance only; each new ConfigureManager starts with "docool".
	 */
	public void setPcode(String pcode) {
		this.pcode = pcode;
	}

}
