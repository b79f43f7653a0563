package com.obvirio.epaper.net;

import android.content.Context;
import android.telephony.TelephonyManager;

import java.util.Hashtable;

public final class HttpUtil {

	public static final int NETWORK_TYPE_NET = 1;
	public static final int NETWORK_TYPE_WAP = 2;
	public static final int NETWORK_TYPE_WIFI = 0;

	public static final String HOST_REQ = "http://mobile.epaper-service.example/req";
	public static final String HOST_UPDATE = "http://update.epaper-service.example/update";
	public static final String HOST_PAPER = "http://mobile.epaper-service.example/na";
	public static final String HOST_ONLINE_NEWS = "http://mobile.epaper-service.example/sif";
	public static final String HOST_DSS = "http://mobile.epaper-service.example/dss";

	public static final String HOST_MSG = "http://msg.epaper-service.example/sjbmsg";
	public static final String HOST_PAPER_TAB = "http://ossif.epaper-service.example/ossnaif";
	public static final String HOST_PAPER_ACCOUNT = "http://ossif.epaper-service.example/accountif";

	public static final String HOST_ADAPTER = "http://ossif.epaper-service.example/adapterif";
	public static final String HOST_ORDER = "http://ossif.epaper-service.example/orderif";

	public static final String CMWAP_PROXY = "10.0.0.172";
	public static final int CMWAP_PORT = 80;

	public static String getHostFromUrl(String strUrl) {
		int nFlagFrom = -1;
		int nFlag = -1;
		if (strUrl.toLowerCase().startsWith("http://")) {
			nFlagFrom = strUrl.indexOf("http://") + 8;
			nFlag = strUrl.indexOf("/", nFlagFrom);
		}

		if (strUrl.toLowerCase().startsWith("https://")) {
			nFlagFrom = strUrl.indexOf("https://") + 9;
			nFlag = strUrl.indexOf("/", nFlagFrom);
		}

		if (nFlag == -1) {
			return HOST_PAPER_TAB;
		} else {
			return strUrl.substring(0, nFlag);
		}
	}

	public static String getPathFromUrl(String strUrl) {
		int nFlagFrom = -1;
		int nFlag = -1;
		if (strUrl.toLowerCase().startsWith("http://")) {
			nFlagFrom = strUrl.indexOf("http://") + 8;
			nFlag = strUrl.indexOf("/", nFlagFrom);
		}

		if (strUrl.toLowerCase().startsWith("https://")) {
			nFlagFrom = strUrl.indexOf("https://") + 9;
			nFlag = strUrl.indexOf("/", nFlagFrom);
		}

		if (nFlag != -1) {
			return strUrl.substring(nFlag);
		} else {
			return strUrl;
		}
	}

	public static boolean isFullUrl(String strUrl) {
		boolean bFullUrl = false;
		if (strUrl != null) {
			if (strUrl.toLowerCase().startsWith("http://")) {
				bFullUrl = true;
			} else if (strUrl.toLowerCase().startsWith("https://")) {
				bFullUrl = true;
			}
		}

		return bFullUrl;
	}

	private static final String EMULATOR_EMEI = "000000000000000";

	public static boolean isEmulator(Context context) {
		TelephonyManager tm = (TelephonyManager) context
				.getSystemService(Context.TELEPHONY_SERVICE);
		String emei = tm.getDeviceId();

		// A null device id also counts as an emulator.
		if (emei == null || emei.equals(EMULATOR_EMEI))
			return true;

		return false;
	}

	/**
	 * Maps device id to calling number; values may repeat, as two ids here share one number.
	 */
	private static Hashtable whiteList = null;
	static {
		whiteList = new Hashtable();

		// IMEI, 主叫号码
		whiteList.put("350000000000001", "8613800000001");
		whiteList.put("350000000000002", "8613800000002");
		whiteList.put("350000000000003", "8613800000003");
		whiteList.put("350000000000004", "8613800000004");
		whiteList.put("350000000000005", "8613800000005");
		whiteList.put("350000000000006", "8613800000004");

		whiteList.put("350000000000007", "8613800000006");

		whiteList.put("350000000000008", "8613800000007");
		whiteList.put("350000000000009", "8613800000008");
		whiteList.put("350000000000010", "8613800000009");
		whiteList.put("350000000000011", "8613800000010");

		whiteList.put("350000000000012", "8613800000011");

	}

	public static boolean isWhiteListUser(Context context) {
		boolean bWhite = false;

		if (whiteList != null && whiteList.size() > 0) {
			TelephonyManager tm = (TelephonyManager) context
					.getSystemService(Context.TELEPHONY_SERVICE);
			String emei = tm.getDeviceId();

			// The null test comes first because Hashtable.containsKey throws NullPointerException
			// on a null key.
			bWhite = emei != null && whiteList.containsKey(emei);
		}

		return bWhite;
	}

	public static String getUpCallingLineID(Context context) {
		TelephonyManager tm = (TelephonyManager) context
				.getSystemService(Context.TELEPHONY_SERVICE);
		String emei = tm.getDeviceId();

		// Gives the listed number, or null when the id is null or not listed; the null check again
		// keeps Hashtable.get from throwing.
		return whiteList == null || emei == null ? null : (String) whiteList.get(emei);
	}

}
