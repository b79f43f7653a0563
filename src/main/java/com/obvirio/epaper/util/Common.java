/*
 * Static helpers that keep no state. The network checks ask ConnectivityManager on every call,
 * using the active network for the general and cmmm checks and a fixed network type for the wifi
 * and mobile checks. printInputStream drains a stream for the log and hands back an in-memory
 * copy, so the caller can still parse what was logged. The task and SMS helpers go through
 * ActivityManager and an SMS intent.
 */
package com.obvirio.epaper.util;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;

import com.obvirio.epaper.log.Log;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

/**
 * Network, storage, task and SMS helpers.
 */
public class Common {

	private static NetworkInfo getActiveNetwork(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		// No ConnectivityManager or no active network gives null, and every caller treats that as
		// not connected.
		return cm == null ? null : cm.getActiveNetworkInfo();
	}

	private static boolean isConnected(Context context, int type) {
		ConnectivityManager cm = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Looks up one network type whatever is active, so wifi and mobile can both report
		// connected at the same time.
		NetworkInfo info = cm == null ? null : cm.getNetworkInfo(type);
		return info != null && info.isConnected();
	}

	/** An active network is connected. */
	public static boolean checkNetWorkState(Context context) {
		// An active network that is present but still connecting gives false.
		NetworkInfo info = getActiveNetwork(context);
		return info != null && info.isConnected();
	}

	public static boolean isNetworkConnected(Context context) {
		return checkNetWorkState(context);
	}

	public static boolean isWifiAvailable(Context context) {
		return isConnected(context, ConnectivityManager.TYPE_WIFI);
	}

	public static boolean isMobileAvailable(Context context) {
		return isConnected(context, ConnectivityManager.TYPE_MOBILE);
	}

	/** The active network goes through the access point "cmmm". */
	public static boolean isCMMMDefaultAPNAvailable(Context context) {
		try {
			NetworkInfo info = getActiveNetwork(context);
			// Compared ignoring case, so a null extra info gives false.
			return info != null && "cmmm".equalsIgnoreCase(info.getExtraInfo());
		} catch (Exception e) {
			return false;
		}
	}

	/** Must not log: Log.toFile calls it. */
	public static boolean isExternalStorageAvailable() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * Reads the whole stream, logs it and returns a stream over the same bytes.
	 */
	public static InputStream printInputStream(InputStream in) throws IOException {
		if (in == null) {
			return null;
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[4096];
		int n;
		try {
			while ((n = in.read(buf)) != -1) {
				out.write(buf, 0, n);
			}
		} finally {
			// The caller's stream is closed even when a read fails, and only the copy is returned.
			in.close();
		}
		byte[] data = out.toByteArray();
		// The bytes are decoded as UTF-8 only for the log. The returned bytes are untouched, so a
		// body in another encoding still reaches the caller intact.
		Log.d(new String(data, "UTF-8"));
		return new ByteArrayInputStream(data);
	}

	/** The activity of that class is on top of the running task. */
	public static boolean isActivityRunning(Context context, String className) {
		try {
			ActivityManager am = (ActivityManager) context
					.getSystemService(Context.ACTIVITY_SERVICE);
			// Only the frontmost task is asked for, so an activity in a background task gives
			// false.
			List<ActivityManager.RunningTaskInfo> tasks = am.getRunningTasks(1);
			if (tasks != null && !tasks.isEmpty()) {
				ComponentName top = tasks.get(0).topActivity;
				// className must be the full class name as ComponentName reports it.
				return top != null && className.equals(top.getClassName());
			}
		} catch (Exception e) {
			// A refused permission or a missing service gives false after a warning.
			Log.w("isActivityRunning: " + e);
		}
		return false;
	}

	/** Opens the system SMS app with the number and text filled in. */
	public static void sendSMSBySys(Context context, String number, String body) {
		Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:" + number));
		intent.putExtra("sms_body", body);
		// NEW_TASK lets a context that is not an activity, such as a service, start the SMS
		// screen.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}
}
