/*
 * Drives the shelf tab inside a launched main window. setUp prepares the device and a running
 * DownloadService for each test. Each test seeds papers with ShelfPapers or paused tasks with
 * MainWindow before openShelf, because the tab reads them when it opens. Tests then act through
 * menus, long-press option dialogs, the batch operation screen, storage broadcasts and service
 * notices. Helpers read the adapter's mixed rows (LocalPaperInfo for papers, DownloadXebPaperTask
 * for tasks), draw rows so progress is laid out, and pick dialog entries by their label text.
 */
package com.obvirio.epaper.mainwin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.AlarmManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.DataSetObserver;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.obvirio.epaper.StubControl;
import com.obvirio.epaper.activities.MainActivity;
import com.obvirio.epaper.activities.SubLocalPaperOperationActivity;
import com.obvirio.epaper.activities.ViewLocalPaperActivity;
import com.obvirio.epaper.activities.adapter.BaseTaskListAdapter;
import com.obvirio.epaper.activities.XebMagazineReaderActivity;
import com.obvirio.epaper.activities.XebPaperReaderActivity;
import com.obvirio.epaper.cache.LocalPaperInfo;
import com.obvirio.epaper.db.DeletedPaperPersistence;
import com.obvirio.epaper.db.Expression;
import com.obvirio.epaper.download.task.DownloadXebPaperTask;
import com.obvirio.epaper.market.R;
import com.obvirio.epaper.net.NetworkRequest;
import com.obvirio.epaper.paper.PaperShelfManager;
import com.obvirio.epaper.service.DownloadService;
import com.obvirio.epaper.shelf.ShelfPapers;
import com.obvirio.epaper.widget.CustomProgressBar;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** The shelf tab (ViewLocalPaperActivity) in the launched main window. */
@RunWith(RobolectricTestRunner.class)
public class ShelfTest {

	/**
	 * The application context, taken when the test instance is made.
	 */
	private final Context context = RuntimeEnvironment.getApplication();
	private ServiceController<DownloadService> service;
	/**
	 * window, main, shelf and list are set by openShelf and stay null in a test until it runs.
	 */
	private ActivityController<MainActivity> window;
	private MainActivity main;
	private ViewLocalPaperActivity shelf;
	private ListView list;

	@Before
	public void setUp() throws Exception {
		MainWindow.device();
		StubControl.call("DownloadStub", "reset");
		// The service is built before every launch so the shelf's bindings connect; tearDown
		// destroys it.
		service = MainWindow.service();
	}

	@After
	public void tearDown() {
		// DownloadStub is released before the service is destroyed.
		StubControl.call("DownloadStub", "release");
		service.destroy();
		ShelfPapers.closeDatabase();
	}

	/** Launches the app and opens the shelf tab, its service bound. */
	private void openShelf() {
		window = MainWindow.launch();
		main = window.get();
		// The shelf button is clicked even when the shelf is already first, so the current tab is
		// known to be the shelf.
		main.findViewById(R.id.main_bottom_paper).performClick();
		shelf = (ViewLocalPaperActivity) main.getLocalActivityManager().getCurrentActivity();
		list = (ListView) shelf.findViewById(R.id.list_task);
		// Work the tab posted when it opened, such as loading the list, runs here.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private List<String> titles() {
		List<String> titles = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			Object item = list.getAdapter().getItem(i);
			// Papers and tasks keep their titles in different classes; any other item type fails
			// the cast.
			titles.add(item instanceof LocalPaperInfo ? ((LocalPaperInfo) item).getPaperTitle()
					: ((DownloadXebPaperTask) item).getPaperTitle());
		}
		return titles;
	}

	/** A row as the list draws it (twice: the progress bar takes its size on the first draw). */
	private View row(int position) {
		View row = list.getAdapter().getView(position, null, list);
		// Exactly 480 wide with an unspecified height, so the row takes its natural height.
		row.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
		row.layout(0, 0, 480, row.getMeasuredHeight());
		// createBitmap rejects a zero height, hence the minimum of 1.
		Canvas canvas = new Canvas(Bitmap.createBitmap(480, Math.max(1, row.getMeasuredHeight()), Bitmap.Config.ARGB_8888));
		for (int i = 0; i < 3; i++) {
			row.draw(canvas);
		}
		return row;
	}

	private static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	/** Long-presses a row and picks the option with that label. */
	private void option(int position, int label) {
		// The listener is called directly with no view, using the position as the id.
		list.getOnItemLongClickListener().onItemLongClick(list, null, position, position);
		AlertDialog menu = MainWindow.dialog();
		CharSequence[] items = shadowOf(menu).getItems();
		for (int i = 0; i < items.length; i++) {
			// Options are matched by the localized label text, so the label must be the one the
			// dialog shows.
			if (items[i].toString().equals(context.getString(label))) {
				shadowOf(menu).clickOnItem(i);
				shadowOf(Looper.getMainLooper()).idle();
				return;
			}
		}
		// No item matched, so the test fails naming the missing label.
		throw new AssertionError("no option " + context.getString(label));
	}

	private List<String> options(int position) {
		list.getOnItemLongClickListener().onItemLongClick(list, null, position, position);
		AlertDialog menu = MainWindow.dialog();
		List<String> labels = new ArrayList<String>();
		for (CharSequence c : shadowOf(menu).getItems()) {
			labels.add(c.toString());
		}
		// Dismissed so the next dialog() call does not find this menu.
		menu.dismiss();
		return labels;
	}

	private LocalPaperInfo paper(String uuid) {
		// Null once no shelf row has that uuid, which the delete test relies on.
		return new PaperShelfManager(context).queryLocalPaperById(uuid);
	}

	@SuppressWarnings("unchecked")
	private List<LocalPaperInfo> deleted() {
		DeletedPaperPersistence p = new DeletedPaperPersistence(context);
		p.open();
		List<LocalPaperInfo> rows = p.query(new Expression());
		p.close();
		return rows;
	}

	/** The operation screen the shelf's menu item starts, run with the intent it got. */
	private SubLocalPaperOperationActivity operation(int menuItem, int operator) {
		shadowOf(shelf).clickMenuItem(menuItem);
		// The operation screen is only recorded here; it is built by hand below with the same
		// intent.
		Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(SubLocalPaperOperationActivity.class.getName(), intent.getComponent().getClassName());
		// The default -1 makes a missing operator extra fail the check.
		assertEquals(operator, intent.getIntExtra(SubLocalPaperOperationActivity.KEY_OPT_TYPE, -1));
		SubLocalPaperOperationActivity screen = Robolectric.buildActivity(SubLocalPaperOperationActivity.class, intent).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		return screen;
	}

	@Test
	public void listsPapersAndTasksWithProgress() throws Exception {
		ShelfPapers.shelve("10010001", "Morning Daily");
		MainWindow.halfDownloaded("10020001", "Evening Post");
		openShelf();

		// One shelved paper plus one paused task.
		assertEquals(2, list.getAdapter().getCount());
		int t = titles().indexOf("Evening Post");
		View taskRow = row(t);
		CustomProgressBar bar = (CustomProgressBar) taskRow.findViewById(R.id.list_item_task_progress);
		assertEquals(View.VISIBLE, bar.getVisibility());
		// Child 1 of the progress bar is its percentage text; 50% follows from the half-length
		// range.
		assertEquals("50%", ((TextView) bar.getChildAt(1)).getText().toString());
		// A paused task's button offers to start it.
		assertEquals(context.getString(R.string.task_start), text(taskRow, R.id.list_item_task_btn_download));

		View paperRow = row(titles().indexOf("Morning Daily"));
		LocalPaperInfo paper = (LocalPaperInfo) list.getAdapter().getItem(titles().indexOf("Morning Daily"));
		assertEquals(View.GONE, paperRow.findViewById(R.id.list_item_task_progress).getVisibility());
		assertEquals(View.GONE, paperRow.findViewById(R.id.list_item_task_btn_download).getVisibility());
		// The size is shown in whole kilobytes by integer division; for example, 153600 bytes show
		// as "150K".
		assertEquals(paper.getFileSize() / 1024 + "K", text(paperRow, R.id.list_item_task_filesize));
		assertEquals(paper.getSubTitles()[0], text(paperRow, R.id.list_item_task_content0));
	}

	@Test
	public void listHearsOfChangesOnlyWhenItsRowsChange() throws Exception {
		MainWindow.halfDownloaded("10020001", "Evening Post");
		openShelf();
		// A one-element array lets the anonymous observer count calls.
		final int[] changes = {0};
		list.getAdapter().registerDataSetObserver(new DataSetObserver() {
			@Override
			public void onChanged() {
				changes[0]++;
			}
		});

		// drawing a task's progress is no change: a notice there would draw the rows again, endlessly
		row(0);
		assertEquals(0, changes[0]);
		// the tasks dropped from the list (as in search mode) are a change
		((BaseTaskListAdapter) list.getAdapter()).updateTaskList(service.get().getDownloadQueue(), true);
		// The only row was the task, so dropping tasks leaves 0 rows and exactly one notice.
		assertEquals(0, list.getAdapter().getCount());
		assertEquals(1, changes[0]);
	}

	@Test
	public void reusedRowsShowOnlyTheirOwnItem() throws Exception {
		ShelfPapers.shelve("10010001", "Morning Daily");
		MainWindow.halfDownloaded("10020001", "Evening Post");
		openShelf();

		int t = titles().indexOf("Evening Post");
		View taskRow = row(t);
		ImageView icon = (ImageView) taskRow.findViewById(R.id.list_item_task_img);
		assertTrue(icon.getDrawable() != null);
		// the row reused for a finished, unlocked download keeps no paused overlay
		((DownloadXebPaperTask) list.getAdapter().getItem(t)).setStatus(6);
		// Passing the old row as convertView makes the adapter reuse it for the changed item.
		list.getAdapter().getView(t, taskRow, list);
		assertNull(icon.getDrawable());

		// the row of a paper with subtitles reused for one without keeps none of them
		int p = titles().indexOf("Morning Daily");
		View paperRow = row(p);
		((LocalPaperInfo) list.getAdapter().getItem(p)).setSubTitles(new String[0]);
		// With an empty subtitle array, both subtitle lines are reset to blank and not left
		// showing the old text.
		list.getAdapter().getView(p, paperRow, list);
		assertEquals("", text(paperRow, R.id.list_item_task_content0));
		assertEquals("", text(paperRow, R.id.list_item_task_content1));
	}

	@Test
	public void searchFiltersByTitleOrSubtitle() throws Exception {
		ShelfPapers.shelve("10010001", "Morning Daily");
		ShelfPapers.shelve("10030001", "Sports Weekly");
		openShelf();
		// The subtitle is read from the stored paper, so the search uses data the shelf really
		// has.
		String subtitle = ((LocalPaperInfo) list.getAdapter().getItem(titles().indexOf("Sports Weekly"))).getSubTitles()[0];

		shadowOf(shelf).clickMenuItem(R.id.menuitem_localpaper_search);
		assertEquals(View.VISIBLE, shelf.findViewById(R.id.search_plate).getVisibility());
		EditText query = (EditText) shelf.findViewById(R.id.search_src_text);
		// Setting the text filters at once; the titles are read with no looper idle.
		query.setText("Morning");
		assertEquals(List.of("Morning Daily"), titles());
		query.setText(subtitle);
		assertEquals(List.of("Sports Weekly"), titles());

		shelf.findViewById(R.id.search_cancel_btn).performClick();
		assertEquals(View.GONE, shelf.findViewById(R.id.search_plate).getVisibility());
		assertEquals(2, titles().size());
	}

	@Test
	public void savedSortAppliesAtStartAndSortMenuChangesIt() throws Exception {
		ShelfPapers.shelve("10020001", "Evening Post");
		// The pause gives the two papers different shelving times to sort by.
		Thread.sleep(20);
		ShelfPapers.shelve("10010001", "Morning Daily");
		// The stored value is one more than the dialog index: 3 shows as checked item 2, and
		// picking item 0 stores 1.
		PreferenceManager.getDefaultSharedPreferences(context).edit().putInt("sort_by", 3).commit();
		openShelf();
		assertEquals(List.of("Evening Post", "Morning Daily"), titles());

		shadowOf(shelf).clickMenuItem(R.id.menuitem_localpaper_sort);
		AlertDialog sort = MainWindow.dialog();
		assertEquals(2, sort.getListView().getCheckedItemPosition());
		shadowOf(sort).clickOnItem(0);

		assertEquals(List.of("Morning Daily", "Evening Post"), titles());
		assertEquals(1, PreferenceManager.getDefaultSharedPreferences(context).getInt("sort_by", 0));
	}

	@Test
	public void requestNowQueriesServiceAndListsNewPaper() throws Exception {
		openShelf();
		new NetworkRequest(context).buildRequestInputStream(NetworkRequest.URI_SUB + "?pid=1001", "GET", null).close();

		shadowOf(shelf).clickMenuItem(R.id.menuitem_localpaper_request);
		assertEquals(context.getString(R.string.msg_query_task_now), ShadowToast.getTextOfLatestToast());
		ShadowAlarmManager alarms = shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE));
		ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
		// Due within a second, so the query is scheduled for now.
		assertTrue(alarm.triggerAtTime <= System.currentTimeMillis() + 1000);
		// Robolectric fires no alarms, so the alarm's PendingIntent is sent by hand.
		alarm.operation.send();

		MainWindow.until("the new paper", () -> titles().contains("Morning Daily"));
	}

	@Test
	public void batchDeleteRemovesCheckedPapersAndRemembersThem() throws Exception {
		ShelfPapers.shelve("10010001", "Morning Daily");
		ShelfPapers.shelve("10030001", "Sports Weekly");
		openShelf();

		// The operator extra is 0 for the delete screen and 1 for the lock screen.
		SubLocalPaperOperationActivity screen = operation(R.id.menuitem_localpaper_delete, 0);
		ListView rows = (ListView) screen.findViewById(R.id.paper_task_list);
		assertEquals(2, rows.getAdapter().getCount());
		Button operate = (Button) screen.findViewById(R.id.button_operation);
		// The button stays disabled until at least one row is checked.
		assertFalse(operate.isEnabled());
		screen.findViewById(R.id.button_check_all).performClick();
		assertTrue(operate.isEnabled());
		operate.performClick();
		// Deleting asks for confirmation before it runs.
		MainWindow.click(MainWindow.dialog(), DialogInterface.BUTTON_POSITIVE);

		assertTrue(screen.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
		assertEquals(0, new PaperShelfManager(context).statisticsPaperCount());
		assertEquals(2, deleted().size());
		// Robolectric does not pass the finished screen's result back, so the shelf is handed it
		// directly.
		shadowOf(shelf).callOnActivityResult(2, Activity.RESULT_OK, null);
		assertEquals(0, list.getAdapter().getCount());
	}

	@Test
	public void batchLockLocksCheckedPapersAndTasks() throws Exception {
		LocalPaperInfo shelved = ShelfPapers.shelve("10010001", "Morning Daily");
		MainWindow.halfDownloaded("10020001", "Evening Post");
		openShelf();

		SubLocalPaperOperationActivity screen = operation(R.id.menuitem_localpaper_lock, 1);
		ListView rows = (ListView) screen.findViewById(R.id.paper_task_list);
		// Tasks reach the operation screen from the service asynchronously.
		MainWindow.until("the task", () -> rows.getAdapter().getCount() == 2);
		// Task rows on the operation screen show no download button.
		assertEquals(View.GONE, rows.getAdapter().getView(1, null, rows).findViewById(R.id.list_item_task_btn_download).getVisibility());
		screen.findViewById(R.id.button_check_all).performClick();
		screen.findViewById(R.id.button_operation).performClick();

		assertTrue(screen.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
		assertTrue(paper(shelved.getUuid()).isLock());
		// The lock lands on the task object held in the service's queue.
		DownloadXebPaperTask queued = (DownloadXebPaperTask) service.get().getDownloadQueue().get(0);
		assertTrue(queued.isLock());
	}

	@Test
	public void taskOptionsStopRestartLockUnlockDelete() throws Exception {
		MainWindow.halfDownloaded("10020001", "Evening Post");
		openShelf();
		DownloadXebPaperTask task = (DownloadXebPaperTask) list.getAdapter().getItem(0);
		// A paused, unlocked task offers restart, lock and delete, in that order.
		assertEquals(List.of(context.getString(R.string.dialog_restart_download), context.getString(R.string.dialog_lock_paper),
				context.getString(R.string.dialog_delete_paper)), options(0));

		option(0, R.string.dialog_lock_paper);
		assertTrue(task.isLock());
		// Once locked, the same position offers unlocking in place of locking.
		option(0, R.string.dialog_unlock_paper);
		assertFalse(task.isLock());

		// the rest of the file is held half way by the stand-in, so the download stays running
		StubControl.call("DownloadStub", "fail", "10020001", new Integer[] {-1});
		option(0, R.string.dialog_restart_download);
		// Status is polled through the task's own getters, since the service changes it on its own
		// thread.
		MainWindow.until("the download", task::isDownloading);
		option(0, R.string.dialog_stop_download);
		MainWindow.until("the stop", task::isStop);

		option(0, R.string.dialog_delete_paper);
		MainWindow.click(MainWindow.dialog(), DialogInterface.BUTTON_POSITIVE);
		// The service removes the task first, and the list only empties after that.
		MainWindow.until("the removal", () -> service.get().getDownloadQueue().isEmpty());
		MainWindow.until("the list", () -> list.getAdapter().getCount() == 0);
	}

	@Test
	public void paperOptionsLockUnlockDelete() throws Exception {
		LocalPaperInfo shelved = ShelfPapers.shelve("10010001", "Morning Daily");
		openShelf();

		// a real long press shows the options and does not also open the paper
		// the layout pass a frame would run (Robolectric runs none for the tab's window here)
		list.forceLayout();
		list.measure(View.MeasureSpec.makeMeasureSpec(list.getWidth(), View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(list.getHeight(), View.MeasureSpec.EXACTLY));
		list.layout(list.getLeft(), list.getTop(), list.getRight(), list.getBottom());
		View row = list.getChildAt(0);
		// The touch is aimed at the centre of the first row.
		float x = row.getLeft() + row.getWidth() / 2f, y = row.getTop() + row.getHeight() / 2f;
		long down = SystemClock.uptimeMillis();
		list.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
		// Idling past the long-press timeout, plus a margin, lets the long-press callback fire
		// before the finger lifts.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getLongPressTimeout() + 500));
		list.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
		shadowOf(Looper.getMainLooper()).idle();
		// No reader was started, so the release after the long press did not count as a tap.
		assertEquals(null, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
		AlertDialog menu = MainWindow.dialog();
		// The options menu is titled with the paper's title.
		assertEquals("Morning Daily", shadowOf(menu).getTitle().toString());
		menu.dismiss();

		option(0, R.string.dialog_lock_paper);
		assertTrue(paper(shelved.getUuid()).isLock());
		// a locked paper offers only unlocking
		assertEquals(List.of(context.getString(R.string.dialog_unlock_paper)), options(0));
		option(0, R.string.dialog_unlock_paper);
		assertFalse(paper(shelved.getUuid()).isLock());

		option(0, R.string.dialog_delete_paper);
		MainWindow.click(MainWindow.dialog(), DialogInterface.BUTTON_POSITIVE);
		assertEquals(null, paper(shelved.getUuid()));
		// The deleted paper's row is kept with its msgId in the deleted-paper table.
		assertEquals("10010001", deleted().get(0).getMsgId());
		assertEquals(0, list.getAdapter().getCount());
	}

	@Test
	public void storageEjectEmptiesListAndMountBringsItBack() throws Exception {
		ShelfPapers.shelve("10010001", "Morning Daily");
		openShelf();

		deliver(new Intent(Intent.ACTION_MEDIA_EJECT, Uri.parse("file:///sdcard")));
		// On eject, the shelf drops its adapter altogether.
		assertEquals(null, list.getAdapter());
		deliver(new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri.parse("file:///sdcard")));
		assertEquals(List.of("Morning Daily"), titles());
	}

	@Test
	public void closedShelfHearsNoMoreStorageEvents() throws Exception {
		ShelfPapers.shelve("10010001", "Morning Daily");
		openShelf();

		window.pause().stop().destroy();
		deliver(new Intent(Intent.ACTION_MEDIA_EJECT, Uri.parse("file:///sdcard")));
		// The adapter survives, so the eject reached no shelf after destroy.
		assertTrue(list.getAdapter() != null);
	}

	@Test
	public void pausedShelfHearsNothingFromTheServiceUntilResumed() throws Exception {
		// as on Android, unbinding does not report the service disconnected
		shadowOf(RuntimeEnvironment.getApplication()).setUnbindServiceCallsOnServiceDisconnected(false);
		openShelf();
		// Only the shelf tab is paused, as when another screen comes to the front.
		ShadowInstrumentation.getInstrumentation().callActivityOnPause(shelf);
		// Cleared so the null check below sees only toasts raised while paused.
		ShadowToast.reset();
		// a download fails while another screen is in front
		service.get().notifyDataChanged(4, 2);
		shadowOf(Looper.getMainLooper()).idle();
		// No toast while paused, so the shelf heard nothing from the service.
		assertEquals(null, ShadowToast.getTextOfLatestToast());

		// After resuming and idling, the same notice from the service does reach the shelf.
		ShadowInstrumentation.getInstrumentation().callActivityOnResume(shelf);
		shadowOf(Looper.getMainLooper()).idle();
		service.get().notifyDataChanged(4, 2);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(context.getString(R.string.msg_network_unavailable), ShadowToast.getTextOfLatestToast());
	}

	/** The system's storage broadcast, handed to the receivers the manifest registers for it. */
	private void deliver(Intent broadcast) {
		List<BroadcastReceiver> receivers = shadowOf(RuntimeEnvironment.getApplication()).getReceiversForIntent(broadcast);
		// Exactly one manifest receiver must match the action, and it is invoked directly.
		assertEquals(1, receivers.size());
		receivers.get(0).onReceive(context, broadcast);
		// Work the receiver posted runs before the test checks the list.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void tappingPaperOpensItsReader() throws Exception {
		ShelfPapers.shelve("10010001", "Morning Daily");
		ShelfPapers.shelve("20010001", "City Magazine");
		openShelf();

		shadowOf(list).performItemClick(titles().indexOf("Morning Daily"));
		Intent read = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(XebPaperReaderActivity.class.getName(), read.getComponent().getClassName());
		// The reader's intent carries the chosen LocalPaperInfo under "key_read_paper".
		assertEquals("10010001", ((LocalPaperInfo) read.getSerializableExtra("key_read_paper")).getMsgId());
		Activity reader = Robolectric.buildActivity(XebPaperReaderActivity.class, read).setup().get();
		// The reader builds from that intent and stays open.
		assertFalse(reader.isFinishing());

		shadowOf(list).performItemClick(titles().indexOf("City Magazine"));
		read = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		// The second shelved item opens the magazine reader, not the paper reader.
		assertEquals(XebMagazineReaderActivity.class.getName(), read.getComponent().getClassName());
	}
}
