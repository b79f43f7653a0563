/*
 * Stateless static helpers for the account screens. They read device and network identity, produce
 * MD5 and DES hex strings, join request URLs, read replies into text or a tag-to-text map, check
 * input, and read or write the default preferences. Only the compiled patterns are shared.
 */
package com.obvirio.epaper.util;

import android.content.Context;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.obvirio.epaper.log.Log;
import com.obvirio.epaper.net.ApnManager;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

/**
 * Helpers of the account screens: resources by name, device and network identity, request URLs,
 * replies, input checks and the default preferences.
 */
public class Utils {

	public static int getResId(Context context, String type, String name) {
		// getIdentifier returns 0 when no resource has that type and name, for example type
		// "drawable" with an unknown name.
		return context.getResources().getIdentifier(name, type, context.getPackageName());
	}

	public static boolean isNetAvailable(Context context) {
		return Common.checkNetWorkState(context);
	}

	/** The IMEI, or ANDROID_ID when it may not be read. */
	public static String getDeviceId(Context context) {
		String id = null;
		try {
			TelephonyManager tm = (TelephonyManager) context
					.getSystemService(Context.TELEPHONY_SERVICE);
			// Reading the IMEI can be refused; the exception is logged and the fallback below
			// runs.
			id = tm.getDeviceId();
		} catch (Exception e) {
			Log.w("getDeviceId: " + e);
		}
		if (id == null || id.length() == 0) {
			// Also taken when the phone returns an empty or null id.
			id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		}
		return id;
	}

	/** "0" wifi, "1" mobile, "2" mobile through cmwap. */
	public static String getNetType(Context context) {
		// A mobile connection through cmwap wins even when wifi is also up.
		if (Common.isMobileAvailable(context) && new ApnManager(context).isCmwapDefaultApn()) {
			return "2";
		}
		// With no network at all this still gives "1".
		return Common.isWifiAvailable(context) ? "0" : "1";
	}

	/** MD5 as 32 lower-case hex digits. */
	public static String getMD5Str(String str) {
		try {
			return toHex(MessageDigest.getInstance("MD5").digest(str.getBytes("UTF-8")));
		} catch (Exception e) {
			// null when str is null or MD5 or UTF-8 is unavailable.
			return null;
		}
	}

	/** DES of the text under the 8-byte key, as lower-case hex. */
	public static String encryptMode(String text, String key) {
		try {
			// PKCS5 pads to the next multiple of 8 bytes, so 5 bytes of text give 8 bytes (16 hex
			// digits) and 8 bytes give 16 bytes (32 hex digits).
			Cipher cipher = Cipher.getInstance("DES/ECB/PKCS5Padding");
			cipher.init(Cipher.ENCRYPT_MODE, SecretKeyFactory.getInstance("DES")
					.generateSecret(new DESKeySpec(key.getBytes("UTF-8"))));
			return toHex(cipher.doFinal(text.getBytes("UTF-8")));
		} catch (Exception e) {
			Log.w("encryptMode: " + e);
			return null;
		}
	}

	private static String toHex(byte[] bytes) {
		StringBuilder sb = new StringBuilder();
		for (byte b : bytes) {
			// Adding 0x100 forces three hex digits and substring(1) drops the leading 1, so byte
			// 0x0a becomes "0a", not "a".
			sb.append(Integer.toHexString((b & 0xff) + 0x100).substring(1));
		}
		return sb.toString();
	}

	public static String encode(String str) {
		try {
			return URLEncoder.encode(str, "UTF-8");
		} catch (Exception e) {
			// Falls back to the raw text when UTF-8 encoding fails.
			return str;
		}
	}

	/** base?k1=v1&k2=v2; the values are taken as they are. */
	public static String getURL(String base, HashMap<String, String> params) {
		StringBuilder sb = new StringBuilder(base);
		// Uses & when base already has a query: "a?x=1" with y=2 gives "a?x=1&y=2". HashMap order
		// is not fixed, so parameter order can vary.
		char sep = base.indexOf('?') < 0 ? '?' : '&';
		for (Map.Entry<String, String> e : params.entrySet()) {
			// Values are appended raw; any that need escaping must go through encode first.
			sb.append(sep).append(e.getKey()).append('=').append(e.getValue());
			sep = '&';
		}
		return sb.toString();
	}

	/** The whole stream as UTF-8 text, or null on error. */
	public static String getString(InputStream is) {
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			int n;
			while ((n = is.read(buf)) != -1) {
				out.write(buf, 0, n);
			}
			is.close();
			// Decoded only after the whole stream is read, so a multi-byte character split across
			// two reads stays intact.
			return new String(out.toByteArray(), "UTF-8");
		} catch (Exception e) {
			Log.w("getString: " + e);
			return null;
		}
	}

	/**
	 * Maps each leaf tag of a flat reply such as &lt;epaper&gt;&lt;result&gt;0&lt;/result&gt;
	 * &lt;/epaper&gt; to its text. Null on error or an incomplete reply.
	 */
	public static HashMap<String, String> parseXml(InputStream is) {
		HashMap<String, String> map = new HashMap<String, String>();
		try {
			XmlPullParser parser = XmlPullParserFactory.newInstance().newPullParser();
			parser.setInput(is, "UTF-8");
			String tag = null;
			boolean complete = false;
			StringBuilder text = new StringBuilder();
			for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
				if (event == XmlPullParser.START_TAG) {
					tag = parser.getName();
					// Each start tag clears the text, so only the text of the innermost open
					// element is kept.
					text.setLength(0);
				} else if (event == XmlPullParser.TEXT && tag != null) {
					text.append(parser.getText());
				} else if (event == XmlPullParser.END_TAG) {
					// Keeps only leaves. After <result>0</result> the tag is reset to null, so
					// </epaper> does not match and adds nothing.
					if (parser.getName().equals(tag)) {
						// A tag that appears twice keeps its last text.
						map.put(tag, text.toString().trim());
					}
					tag = null;
					// At an end tag the depth still counts the closing element, so depth 1 means
					// the root has just closed.
					complete = parser.getDepth() == 1;
				}
			}
			// A reply cut off before its root closes is an error too.
			return complete ? map : null;
		} catch (Exception e) {
			Log.w("parseXml: " + e);
			return null;
		}
	}

	/**
	 * 4 to 16 ASCII letters or digits: "ab12" passes and "ab_1" fails.
	 */
	private static final Pattern PWD = Pattern.compile("^[A-Za-z0-9]{4,16}$");
	/**
	 * 1 followed by exactly ten digits; 12 digits or a leading 0 fail.
	 */
	private static final Pattern MOBILE = Pattern.compile("^1\\d{10}$");
	private static final Pattern EMAIL = Pattern.compile("^[\\w.+-]+@[\\w-]+(\\.[\\w-]+)+$");

	public static boolean checkPwd(String pwd) {
		return pwd != null && PWD.matcher(pwd).matches();
	}

	public static boolean isMobileNum(String mobile) {
		return mobile != null && MOBILE.matcher(mobile).matches();
	}

	public static boolean isEmail(String email) {
		return email != null && EMAIL.matcher(email).matches();
	}

	public static String getDataFromPreferences(Context context, String key) {
		// null when the key was never saved.
		return PreferenceManager.getDefaultSharedPreferences(context).getString(key, null);
	}

	public static void saveData2Preferences(Context context, String key, String value) {
		// Written with commit, so the value is stored before the next screen reads it.
		PreferenceManager.getDefaultSharedPreferences(context).edit().putString(key, value).commit();
	}
}
