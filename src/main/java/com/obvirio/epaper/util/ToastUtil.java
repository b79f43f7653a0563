/*
 * Four wrappers that create a toast and show it at once, by resource id or by text, short or long.
 * Toast needs a thread with a Looper, normally the main thread.
 */
package com.obvirio.epaper.util;

import android.content.Context;
import android.widget.Toast;

/**
 * Short and long toasts from a string resource or a text.
 */
public class ToastUtil {

	public static void ToastShort(Context context, int resId) {
		Toast.makeText(context, resId, Toast.LENGTH_SHORT).show();
	}

	public static void ToastShort(Context context, String text) {
		Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
	}

	public static void ToastLong(Context context, int resId) {
		Toast.makeText(context, resId, Toast.LENGTH_LONG).show();
	}

	public static void ToastLong(Context context, String text) {
		Toast.makeText(context, text, Toast.LENGTH_LONG).show();
	}
}
