/*
 * Static helpers that put the Robolectric device into the state the main window expects and launch
 * it. device() resets storage and the notification singleton, and service() runs DownloadService
 * by hand and registers its binders. launch() resolves the launcher activity and runs MainActivity
 * until a tab exists, while start() returns without waiting. halfDownloaded seeds a paused
 * download's part file and task row. The tests usually call device(), then service(), then any
 * seeding, and only then launch.
 */
package com.obvirio.epaper.mainwin;

import com.obvirio.epaper.Wait;
import com.obvirio.epaper.shelf.ShelfPapers;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Environment;
import android.os.Looper;

import com.obvirio.epaper.activities.MainActivity;
import com.obvirio.epaper.db.DownloadXebPaperTaskPersistence;
import com.obvirio.epaper.download.task.DownloadXebPaperTask;
import com.obvirio.epaper.service.DownloadService;
import com.obvirio.epaper.service.IBinderService;
import com.obvirio.epaper.service.NotificationManagerImpl;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.IOException;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

/**
 * Test helper: the device as the main window finds it (storage mounted, the download service
 * running and bindable, a download stopped half way) and the launch from the launcher's intent.
 */
final class MainWindow {
	/**
	 * Only static helpers, so no instances.
	 */
	private MainWindow() {
	}

	static Context context() {
		return RuntimeEnvironment.getApplication();
	}

	/** Storage mounted; no notification singleton left from an earlier test's context. */
	static void device() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// The reflection depends on NotificationManagerImpl keeping a static field named
		// "instance"; a rename makes getDeclaredField throw NoSuchFieldException.
		Field instance = NotificationManagerImpl.class.getDeclaredField("instance");
		instance.setAccessible(true);
		// A null receiver sets the static field, so the next getInstance builds a new singleton on
		// this test's application.
		instance.set(null, null);
	}

	/**
	 * Robolectric records startService without running the service: it is created here and its
	 * two bindings (the local binder, the callback interface) answered as Android would.
	 */
	static ServiceController<DownloadService> service() {
		Context app = context();
		ServiceController<DownloadService> controller = Robolectric.buildService(DownloadService.class,
				new Intent(app, DownloadService.class).setAction("com.obvirio.epaper.market.service.action.startService"))
				.create().startCommand(0, 1);
		ShadowApplication shadow = shadowOf(RuntimeEnvironment.getApplication());
		// Each of the two bind actions is given the binder onBind returns for it, so bindService
		// calls from the app's screens connect to this instance.
		for (String action : new String[] {IBinderService.ACTION_BINDER_SERVICE, IBinderService.ACTION_REMOTE_SERVICE}) {
			// The registration is keyed by this intent, an action plus the service class, so the
			// app's bind intents must be built the same way.
			Intent bind = new Intent(action).setClassName(app, DownloadService.class.getName());
			shadow.setComponentNameAndServiceForBindServiceForIntent(bind,
					new ComponentName(app, DownloadService.class), controller.get().onBind(bind));
		}
		return controller;
	}

	/** MainActivity started from the launcher's intent, run until its first tab shows. */
	static ActivityController<MainActivity> launch() {
		return launch(launcher());
	}

	/** The launcher's intent: MAIN/LAUNCHER resolved through the manifest. */
	static Intent launcher() {
		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setPackage(context().getPackageName());
		// Takes the first matching activity; get(0) throws if the manifest declares no launcher
		// activity.
		ResolveInfo entry = context().getPackageManager().queryIntentActivities(launcher, 0).get(0);
		// The intent is made explicit so that buildActivity runs the class the manifest names.
		return launcher.setClassName(entry.activityInfo.packageName, entry.activityInfo.name);
	}

	/** MainActivity started from the given intent (a notification's), run until its first tab shows. */
	static ActivityController<MainActivity> launch(Intent intent) {
		ActivityController<MainActivity> controller = start(intent);
		MainActivity main = controller.get();
		// A tab appears only once the start-up work posted by onCreate has run, so this polls
		// until it does.
		until("the first tab", () -> main.getLocalActivityManager().getCurrentActivity() != null);
		return controller;
	}

	static ActivityController<MainActivity> start(Intent intent) {
		// setup() runs create, start and resume and returns without waiting for a tab.
		return Robolectric.buildActivity(MainActivity.class, intent).setup();
	}

	/** The alert showing now (progress dialogs left out), or null. */
	static AlertDialog dialog() {
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		// ProgressDialog is a subclass of AlertDialog, so it has to be excluded explicitly.
		return d != null && d.isShowing() && !(d instanceof ProgressDialog) ? d : null;
	}

	/** Presses a dialog button; its handler runs on the main looper. */
	static void click(AlertDialog dialog, int which) {
		dialog.getButton(which).performClick();
		// The button's handler runs only once the main looper is idled.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** A download stopped half way: its part file and its row in the task table. */
	static DownloadXebPaperTask halfDownloaded(String msgId, String title) throws IOException {
		byte[] bytes = ShelfPapers.fetch(msgId);
		// Half of the paper's bytes are stored as the part file. For 1000 bytes, 500 are stored,
		// the size is 1000 and the range 500, which the shelf shows as 50%.
		DownloadXebPaperTask task = ShelfPapers.downloaded(context(), msgId, Arrays.copyOf(bytes, bytes.length / 2));
		task.setFileSize(bytes.length);
		task.setRange(bytes.length / 2);
		task.setPaperTitle(title);
		task.setStatus(4);
		// The task row is written and the table closed before the app starts, so the shelf finds
		// the task when it loads.
		DownloadXebPaperTaskPersistence p = new DownloadXebPaperTaskPersistence(context());
		p.open();
		p.insert(task);
		p.close();
		return task;
	}

	static void until(String what, BooleanSupplier condition) {
		Wait.until(what, condition);
	}
}
