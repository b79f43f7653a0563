/*
 * Forwarding receiver: every broadcast it gets, whatever its action, becomes the start broadcast
 * with the same extras.
 */
package com.obvirio.epaper.service.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.obvirio.epaper.service.IReceiveCommand;

/**
 * Gets the query alarm (action transfer) and the settings screen's refresh (action start), both
 * sent to it by class, and passes them on as the start action that DownloadService listens for.
 */
public class AlarmReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		Intent start = new Intent(IReceiveCommand.INTENT_ACTION_DOWNLOAD_TASK_START);
		// Limits the forwarded broadcast to this app's package, so receivers in other apps do not
		// get it.
		start.setPackage(context.getPackageName());
		// Extras are copied only when present, so an alarm without extras still forwards a bare
		// start.
		if (intent.getExtras() != null) {
			start.putExtras(intent.getExtras());
		}
		context.sendBroadcast(start);
	}
}
