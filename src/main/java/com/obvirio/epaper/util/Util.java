/*
 * Small static helpers. The network check passes through to Common, expireDays counts elapsed
 * whole days, and launchEmailToIntent opens a mail composer.
 */
package com.obvirio.epaper.util;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/**
 * Network state, paper age and mail helpers.
 */
public class Util {

	private static final long DAY_MS = 24L * 60 * 60 * 1000;

	public static boolean checkNetWorkState(Context context) {
		return Common.checkNetWorkState(context);
	}

	/** Whole days from pubTime to now, both in milliseconds. */
	public static long expireDays(long now, long pubTime) {
		// Integer division truncates toward zero, so 47 hours gives 1, and a pubTime 47 hours
		// after now gives -1.
		return (now - pubTime) / DAY_MS;
	}

	/** Opens a mail app to write to emailTo; shows failMsg if there is none. */
	public static void launchEmailToIntent(Context context, String subject, String emailTo,
			boolean newTask, String failMsg) {
		Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + emailTo));
		intent.putExtra(Intent.EXTRA_SUBJECT, subject);
		if (newTask) {
			// Needed when context is not an activity, such as an application context.
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		try {
			context.startActivity(intent);
		} catch (ActivityNotFoundException e) {
			// Reached when no app handles mailto, so the user sees failMsg instead of a crash.
			ToastUtil.ToastShort(context, failMsg);
		}
	}
}
