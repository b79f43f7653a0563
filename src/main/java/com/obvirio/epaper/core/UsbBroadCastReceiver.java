/*
 * Keeps one static listener list shared by all receiver instances and passes storage broadcasts on
 * to it.
 */
package com.obvirio.epaper.core;

import java.util.ArrayList;
import java.util.List;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Hands the storage card's eject and mount broadcasts on to the screens that registered.
 */
public class UsbBroadCastReceiver extends BroadcastReceiver {

	private static final List<IUsbListener> sListeners = new ArrayList<IUsbListener>();

	/**
	 * Adding a listener twice has no effect; these static methods and onReceive all lock on the
	 * class.
	 */
	public static synchronized void addListener(IUsbListener listener) {
		if (!sListeners.contains(listener)) {
			sListeners.add(listener);
		}
	}

	public static synchronized void removeListener(IUsbListener listener) {
		sListeners.remove(listener);
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		List<IUsbListener> listeners;
		synchronized (UsbBroadCastReceiver.class) {
			// Copied under the lock so that listeners can register or unregister during a callback
			// without disturbing the loop.
			listeners = new ArrayList<IUsbListener>(sListeners);
		}
		for (IUsbListener listener : listeners) {
			// Mounted calls onSdConnect. Eject, unmounted, removed and bad removal all call
			// onSdEject, so one card removal can reach it more than once. Other actions reach no
			// listener.
			if (Intent.ACTION_MEDIA_MOUNTED.equals(action)) {
				listener.onSdConnect();
			} else if (Intent.ACTION_MEDIA_EJECT.equals(action)
					|| Intent.ACTION_MEDIA_UNMOUNTED.equals(action)
					|| Intent.ACTION_MEDIA_REMOVED.equals(action)
					|| Intent.ACTION_MEDIA_BAD_REMOVAL.equals(action)) {
				listener.onSdEject();
			}
		}
	}
}
