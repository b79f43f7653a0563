/*
 * Tests the main window as launched from the launcher or from a notification. The checks cover
 * which tab shows first (the stand when the shelf is empty, the shelf when it has papers or the
 * new-paper alert opened it), the uid fetched on first start, the dialogs that end the app when no
 * uid can be had, the bottom buttons and their badges, and how Back closes search, asks to exit
 * and reports the quit. MainWindow supplies the device, service and launch, and StubControl the
 * server state and recorded reports.
 */
package com.obvirio.epaper.mainwin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.obvirio.epaper.ConfigureManager;
import com.obvirio.epaper.StubControl;
import com.obvirio.epaper.activities.MainActivity;
import com.obvirio.epaper.activities.ViewInteractiveListActivity;
import com.obvirio.epaper.activities.ViewLocalPaperActivity;
import com.obvirio.epaper.activities.ViewMoreSettingsActivity;
import com.obvirio.epaper.activities.ViewOnlineNewsActivity;
import com.obvirio.epaper.activities.ViewSubscribeHomeActivity;
import com.obvirio.epaper.download.task.DownloadXebPaperTask;
import com.obvirio.epaper.market.R;
import com.obvirio.epaper.service.DownloadService;
import com.obvirio.epaper.service.NotificationManagerImpl;
import com.obvirio.epaper.shelf.ShelfPapers;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** The main window as launched: the uid and first tab, the bottom bar and its badges, Back. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	/**
	 * Set only by tests that need a running, bindable DownloadService; tearDown destroys it when
	 * present.
	 */
	private ServiceController<DownloadService> service;

	@Before
	public void setUp() throws Exception {
		// Reset before each test, so the quit-report count starts from the reports of this test
		// alone.
		MainWindow.device();
		StubControl.call("DownloadStub", "reset");
	}

	@After
	public void tearDown() {
		// The server is brought back up after every test, so one that took it down leaves nothing
		// behind.
		StubControl.up();
		if (service != null) {
			service.destroy();
		}
		// Closing the shared database keeps shelved papers from leaking into the next test.
		ShelfPapers.closeDatabase();
	}

	private static Activity tab(MainActivity main) {
		// Null until the first tab has been started.
		return main.getLocalActivityManager().getCurrentActivity();
	}

	/** The container shows exactly the current tab's window, and its button alone is checked. */
	private static void assertShows(MainActivity main, Class<?> screen, int button) {
		Activity tab = tab(main);
		assertEquals(screen, tab.getClass());
		// Each tab is registered in the LocalActivityManager under its screen class's simple name.
		assertEquals(screen.getSimpleName(), main.getLocalActivityManager().getCurrentId());
		ViewGroup container = (ViewGroup) main.findViewById(R.id.main_container);
		assertEquals(1, container.getChildCount());
		// The single child is the decor view of the current tab's own window.
		assertSame(tab.getWindow().getDecorView(), container.getChildAt(0));
		for (int id : new int[] {R.id.main_bottom_stand, R.id.main_bottom_paper, R.id.main_bottom_online,
				R.id.main_bottom_interact, R.id.main_bottom_more}) {
			// Exactly one bottom button, the expected one, is checked.
			assertEquals(id == button, ((RadioButton) main.findViewById(id)).isChecked());
		}
	}

	private static AlertDialog dialog() {
		// Dialogs follow asynchronous work, so this waits for a showing alert that is not a
		// progress dialog.
		MainWindow.until("a dialog", () -> MainWindow.dialog() != null);
		return MainWindow.dialog();
	}

	private static String message(AlertDialog dialog) {
		return shadowOf(dialog).getMessage().toString();
	}

	@Test
	public void firstStartTakesUidFromServerAndShowsStand() {
		// launch() returns only once the first tab exists.
		MainActivity main = MainWindow.launch().get();

		assertShows(main, ViewSubscribeHomeActivity.class, R.id.main_bottom_stand);
		String uid = PreferenceManager.getDefaultSharedPreferences(main).getString("uid", null);
		// The uid is stored under "uid" in the default preferences; the assertion message shows it
		// on failure.
		assertTrue(uid, uid != null && uid.startsWith("U"));
		// ConfigureManager reads back the same stored value.
		assertEquals(uid, new ConfigureManager(main).getUID());
	}

	@Test
	public void papersOnShelfShowShelfFirst() throws Exception {
		service = MainWindow.service();
		// One paper on the shelf is enough to make the shelf the first tab.
		ShelfPapers.shelve("10010001", "Morning Daily");

		MainActivity main = MainWindow.launch().get();

		assertShows(main, ViewLocalPaperActivity.class, R.id.main_bottom_paper);
	}

	@Test
	public void newPaperAlertOpensShelf() throws Exception {
		service = MainWindow.service();
		DownloadXebPaperTask task = new DownloadXebPaperTask();
		task.setPaperTitle("Morning Daily");
		Context context = MainWindow.context();
		// The alert takes a list of tasks; a single task titled like a paper is enough to produce
		// one notification.
		NotificationManagerImpl.getInstance(context).updateNewPaperAlert(new ArrayList<Object>(Collections.singletonList(task)));
		NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification alert = shadowOf(nm).getAllNotifications().get(0);
		// getSavedIntent gives the intent wrapped in the notification's PendingIntent.
		Intent tap = shadowOf(alert.contentIntent).getSavedIntent();
		assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());

		// an empty shelf would open the stand; the alert's intent opens the shelf
		MainActivity main = MainWindow.launch(tap).get();

		assertShows(main, ViewLocalPaperActivity.class, R.id.main_bottom_paper);
	}

	@Test
	public void serverDownWithoutUidEndsApp() {
		StubControl.down();
		// start() is used and not launch(), since launch() waits for a tab that never appears
		// here.
		MainActivity main = MainWindow.start(MainWindow.launcher()).get();

		AlertDialog dialog = dialog();
		assertEquals(main.getString(R.string.can_not_getuid), message(dialog));
		// The uid dialog cannot be cancelled, so the user must answer it.
		assertFalse(shadowOf(dialog).isCancelable());
		// No tab has been started, because the uid never came.
		assertEquals(null, tab(main));
		// Back before any tab exists asks to exit as usual
		main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals(main.getString(R.string.common_exit_message), message(dialog()));
		MainWindow.click(dialog, DialogInterface.BUTTON_POSITIVE);
		assertTrue(main.isFinishing());
	}

	@Test
	public void noNetworkWithoutUidEndsAppWithoutAsking() {
		ConnectivityManager cm = (ConnectivityManager) MainWindow.context().getSystemService(Context.CONNECTIVITY_SERVICE);
		// A null active network means no connection at all.
		shadowOf(cm).setActiveNetworkInfo(null);
		MainActivity main = MainWindow.start(MainWindow.launcher()).get();

		AlertDialog dialog = dialog();
		assertEquals(main.getString(R.string.dialog_network_invaild_and_uid_null), message(dialog));
		// A single press of the positive button finishes the app, with no exit question in
		// between.
		MainWindow.click(dialog, DialogInterface.BUTTON_POSITIVE);
		assertTrue(main.isFinishing());
	}

	@Test
	public void bottomButtonsShowTheirTabsAndBadgesCountUnread() throws Exception {
		service = MainWindow.service();
		ShelfPapers.shelve("10010001", "Morning Daily");
		ShelfPapers.shelve("10030001", "Sports Weekly");
		MainActivity main = MainWindow.launch().get();
		TextView papers = (TextView) main.findViewById(R.id.unread_local_paper);
		assertEquals(View.VISIBLE, papers.getVisibility());
		// Two shelved papers give the shelf badge 2.
		assertEquals("2", papers.getText().toString());

		// The order ends on the shelf, so each button switches away from another tab.
		Object[][] buttons = {
				{R.id.main_bottom_stand, ViewSubscribeHomeActivity.class},
				{R.id.main_bottom_online, ViewOnlineNewsActivity.class},
				{R.id.main_bottom_more, ViewMoreSettingsActivity.class},
				{R.id.main_bottom_interact, ViewInteractiveListActivity.class},
				{R.id.main_bottom_paper, ViewLocalPaperActivity.class}};
		for (Object[] b : buttons) {
			main.findViewById((Integer) b[0]).performClick();
			// The tab switch finishes in work posted to the main looper, so it is run before
			// checking.
			shadowOf(android.os.Looper.getMainLooper()).idle();
			assertShows(main, (Class<?>) b[1], (Integer) b[0]);
		}

		main.findViewById(R.id.main_bottom_interact).performClick();
		ListView topics = (ListView) tab(main).findViewById(R.id.interact_topic_item_list);
		TextView unread = (TextView) main.findViewById(R.id.unread_interact);
		// Topics load asynchronously, so this waits until both the rows and the badge show.
		MainWindow.until("the topics", () -> topics.getAdapter().getCount() > 0 && unread.getVisibility() == View.VISIBLE);
		// On a fresh start every topic is unread, so the badge equals the row count.
		assertEquals(String.valueOf(topics.getAdapter().getCount()), unread.getText().toString());
	}

	@Test
	public void backClosesSearchThenAsksAndReportsQuit() throws Exception {
		service = MainWindow.service();
		ShelfPapers.shelve("10010001", "Morning Daily");
		MainActivity main = MainWindow.launch().get();
		Activity shelf = tab(main);
		View plate = shelf.findViewById(R.id.search_plate);
		shadowOf(shelf).clickMenuItem(R.id.menuitem_localpaper_search);
		assertEquals(View.VISIBLE, plate.getVisibility());
		// Cleared so that the null check below sees only dialogs raised by Back.
		ShadowAlertDialog.reset();

		// The first Back only closes the open search plate and raises no dialog.
		main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals(View.GONE, plate.getVisibility());
		assertEquals(null, ShadowAlertDialog.getLatestAlertDialog());
		assertFalse(main.isFinishing());

		main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		AlertDialog ask = dialog();
		assertEquals(main.getString(R.string.common_exit_message), message(ask));
		// Choosing the negative button keeps the app running.
		MainWindow.click(ask, DialogInterface.BUTTON_NEGATIVE);
		assertFalse(main.isFinishing());

		main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		MainWindow.click(dialog(), DialogInterface.BUTTON_POSITIVE);
		assertTrue(main.isFinishing());
		// The quit report is sent asynchronously and must arrive exactly once.
		MainWindow.until("the quit report", () -> quitReports() == 1);
	}

	private static int quitReports() {
		int n = 0;
		for (Object report : (List<?>) StubControl.call("DownloadStub", "reports")) {
			// Counts reports of type 2 with result 0 by their fixed prefix.
			n += ((String) report).startsWith("type=2&result=0&uuid=") ? 1 : 0;
		}
		return n;
	}
}
