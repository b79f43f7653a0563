/*
 * Drives DownloadService through its binder the way the screens do, against the stub server, which
 * the test steers with StubControl: DownloadStub sets failures and holds and records Range headers
 * and reports. Each test starts the service with startService and subscribes a uid. It then
 * triggers the query by firing the alarm that query schedules, and polls the task table, the
 * shelf, the stub's records and the callback messages with waitFor. The shelf database connection
 * and the notification singleton outlive a single test, so setUp and tearDown reset or close them
 * and stop any running download.
 */
package com.obvirio.epaper.download;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.obvirio.epaper.ConfigureManager;
import com.obvirio.epaper.StubControl;
import com.obvirio.epaper.Wait;
import com.obvirio.epaper.activities.XebPaperReaderActivity;
import com.obvirio.epaper.cache.LocalPaperInfo;
import com.obvirio.epaper.db.DownloadXebPaperTaskPersistence;
import com.obvirio.epaper.db.Expression;
import com.obvirio.epaper.db.LocalPaperPersistence;
import com.obvirio.epaper.download.task.DownloadTask;
import com.obvirio.epaper.download.task.DownloadXebPaperTask;
import com.obvirio.epaper.file.LocalFileManager;
import com.obvirio.epaper.market.R;
import com.obvirio.epaper.net.NetworkRequest;
import com.obvirio.epaper.paper.PaperShelfManager;
import com.obvirio.epaper.service.DownloadService;
import com.obvirio.epaper.service.DownloadTaskQueue;
import com.obvirio.epaper.service.IBinderService;
import com.obvirio.epaper.service.IRemoteService;
import com.obvirio.epaper.service.IRemoteServiceCallback;
import com.obvirio.epaper.service.NotificationManagerImpl;
import com.obvirio.epaper.shelf.ShelfPapers;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * The download service as the screens drive it: a query through the alarm and AlarmReceiver queues
 * new papers, a queued paper downloads in Range chunks onto the shelf across a stop and a restart,
 * and failed downloads are retried, reported and passed to the screens by their code.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class DownloadServiceTest {

	private final Context context = RuntimeEnvironment.getApplication();
	/**
	 * Set only by startService; it stays null in tests that build no service, which tearDown
	 * checks.
	 */
	private ServiceController<DownloadService> controller;
	/**
	 * The in-process binder interface taken from onBind, through which tests queue, start and stop
	 * tasks.
	 */
	private IBinderService binder;
	/** What the service told the screens: "what:arg" of each notifyStatusChanged. */
	private final List<String> messages = Collections.synchronizedList(new ArrayList<String>());

	@Before
	public void setUp() throws Exception {
		// the notification singleton would keep an earlier test's context
		Field instance = NotificationManagerImpl.class.getDeclaredField("instance");
		instance.setAccessible(true);
		// With the static field cleared, the next getInstance builds a fresh instance with this
		// test's context.
		instance.set(null, null);
		// Puts DownloadStub back to its starting state, so failures set and ranges or reports
		// recorded by an earlier test do not carry over into the exact counts checked here.
		StubControl.call("DownloadStub", "reset");
		// a download thread of an earlier test that wrote after its tearDown left the shared connection on that test's file
		ShelfPapers.closeDatabase();
		// Set before any service starts, so the service sees external storage as mounted.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
	}

	@After
	public void tearDown() {
		// the queue stops before the held download is let go, so no download runs on into the next test
		if (controller != null) {
			controller.get().stopTaskQueue();
		}
		StubControl.call("DownloadStub", "release");
		if (controller != null) {
			controller.destroy();
		}
		// Closed again so that the next test opens its own connection.
		ShelfPapers.closeDatabase();
	}

	@Test
	public void refreshQueuesNewPapersSkippingShelvedAndDeleted() throws Exception {
		// Four products: 2001's issue is put on the shelf and 1003's into the deleted list, so
		// only 1001 and 1002 should be queued.
		subscribe("dl-query", "1001", "1002", "1003", "2001");
		onShelf("20010001");
		LocalPaperInfo deleted = new LocalPaperInfo();
		deleted.setUuid("10030001_1");
		deleted.setMsgId("10030001");
		new PaperShelfManager(context).addPaperToDeletedPaper(deleted);
		// With this setting on, a paper in the deleted list is not downloaded again; the next test
		// leaves it unset.
		PreferenceManager.getDefaultSharedPreferences(context).edit()
				.putBoolean(context.getString(R.string.PREFS_NO_DOWNLOAD_DUPLICATE_PAPER), true).commit();
		// the first download is held half way, so the queue stays as the query left it
		StubControl.call("DownloadStub", "fail", "10010001", new Integer[] {-1});
		// Both issues are held, since either may be the first to start.
		StubControl.call("DownloadStub", "fail", "10020001", new Integer[] {-1});
		startService();

		binder.refreshQueryTask(true, "0,1,2,3");
		// The query runs only when the alarm that refreshQueryTask set goes off; see fireAlarm.
		fireAlarm();

		// Polls until the query has written exactly the two expected tasks to the table.
		waitFor(() -> storedTasks().size() == 2);
		assertTrue(messages.contains("6:1013"));
		List<DownloadXebPaperTask> tasks = storedTasks();
		List<String> msgIds = new ArrayList<String>();
		for (DownloadXebPaperTask t : tasks) {
			msgIds.add(t.getMsgId());
			// Each task's URL and part file are built from its msgId: the file is msgId.xebt in
			// the key_download folder, and the size comes from the query.
			assertEquals("http://mobile.epaper.example/papers/" + t.getMsgId() + ".xeb", t.getUrl());
			assertEquals(new File(new LocalFileManager(context).getPath("key_download"), t.getMsgId() + ".xebt").getPath(),
					t.getFilePath());
			assertTrue(t.getFileSize() > 0);
		}
		// Sorted because the order in which the table returns rows is not part of what is checked.
		Collections.sort(msgIds);
		assertEquals(Arrays.asList("10010001", "10020001"), msgIds);
		// The in-memory queue holds the same two tasks as the table.
		assertEquals(2, binder.getDownloadQueue().size());
		// the server's <time> sets the next query an hour ahead
		ShadowAlarmManager alarms = shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE));
		// 3000 s is below the hour but far beyond the immediate alarm that fireAlarm took, so only
		// a newly scheduled query passes.
		waitFor(() -> alarms.peekNextScheduledAlarm() != null
				&& alarms.peekNextScheduledAlarm().triggerAtTime > System.currentTimeMillis() + 3000 * 1000L);
		// Stops the held download so its thread does not outlive the test.
		stopDownloading();
	}

	@Test
	public void deletedPaperIsQueuedAgainWhenTheSettingIsOff() throws Exception {
		subscribe("dl-deleted", "1003");
		LocalPaperInfo deleted = new LocalPaperInfo();
		deleted.setUuid("10030001_1");
		deleted.setMsgId("10030001");
		new PaperShelfManager(context).addPaperToDeletedPaper(deleted);
		// Held, so the task stays in the table long enough to be read.
		StubControl.call("DownloadStub", "fail", "10030001", new Integer[] {-1});
		startService();

		// PREFS_NO_DOWNLOAD_DUPLICATE_PAPER is left unset here, and the deleted issue is queued
		// all the same.
		binder.refreshQueryTask(true, "0");
		fireAlarm();

		waitFor(() -> !storedTasks().isEmpty());
		assertEquals("10030001", storedTasks().get(0).getMsgId());
		stopDownloading();
	}

	@Test
	public void stoppedDownloadResumesAfterRestartAndLandsOnTheShelf() throws Exception {
		// heldHalfWay leaves the part file at exactly half of the size, with the stub holding the
		// connection.
		DownloadXebPaperTask task = heldHalfWay("dl-resume", "1001", "10010001");
		long size = task.getFileSize();
		File part = new File(task.getFilePath());
		assertTrue(messages.contains("1:-1"));

		// stopTask is given the queue's own task object, found by uuid, not the copy read from the
		// table.
		binder.stopTask(binder.getDownloadQueue().getTask(task.getUuid()));
		// The stop is written to the table as status 4; this stored state is what the next service
		// picks up.
		assertEquals(4, storedTasks().get(0).getStatus());
		// The hold is released before destroy, so the first service's download thread is not left
		// waiting on the stub.
		StubControl.call("DownloadStub", "release");
		controller.destroy();

		// a new service finds the stopped task, and the user starts it again
		messages.clear();
		startService();
		// The new service has rebuilt its queue from the table, so the task is found by uuid and
		// is still stopped.
		DownloadXebPaperTask stopped = (DownloadXebPaperTask) binder.getDownloadQueue().getTask(task.getUuid());
		assertTrue(stopped.isStop());
		binder.startTask(stopped);
		waitFor(() -> new PaperShelfManager(context).statisticsPaperCount() == 1);

		// Two Range requests, each for 204800 bytes: the first from byte 0, the second from where
		// the part file stopped; with a size of 409600 the second is bytes=204800-409599.
		assertEquals(Arrays.asList("bytes=0-204799", "bytes=" + size / 2 + "-" + (size / 2 + 204799)),
				StubControl.call("DownloadStub", "ranges", "10010001"));
		// The finished task leaves the table, the paper lands on the shelf at full length, and the
		// .xebt part file is gone.
		waitFor(() -> storedTasks().isEmpty());
		LocalPaperInfo paper = (LocalPaperInfo) new PaperShelfManager(context).loadPaperList().get(0);
		assertEquals("10010001", paper.getMsgId());
		assertEquals(size, new File(paper.getFilePath()).length());
		assertFalse(part.exists());
		waitFor(() -> messages.contains("3:-1"));
		// Exactly one report under the .xeb name with result=0; it is waited for because it may
		// come after the shelf entry appears.
		waitFor(() -> reports("type=1&name=10010001.xeb&productId=1001&msgId=10010001&result=0&") == 1);

		// The completion notification is posted as id 0; its RemoteViews are inflated into a
		// throwaway parent so the texts can be read.
		Notification n = shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(0);
		FrameLayout parent = new FrameLayout(context);
		android.view.View v = n.contentView.apply(context, parent);
		assertEquals("Morning Daily下载完成", ((TextView) v.findViewById(R.id.name)).getText().toString());
		assertEquals("点击查看", ((TextView) v.findViewById(R.id.info)).getText().toString());
		// Tapping the notification opens the reader on the shelved paper, passed whole as a
		// Serializable extra.
		Intent open = shadowOf(n.contentIntent).getSavedIntent();
		assertEquals(XebPaperReaderActivity.class.getName(), open.getComponent().getClassName());
		assertEquals(paper.getUuid(), ((LocalPaperInfo) open.getSerializableExtra("key_read_paper")).getUuid());
	}

	@Test
	public void storedTaskKeepsItsFinishTimeAndRange() {
		DownloadXebPaperTask task = new DownloadXebPaperTask();
		task.setUuid("10010001_1");
		task.setMsgId("10010001");
		task.setFinishDownloadTime(1000L);
		// Goes straight to the persistence without a service and reads back through storedTasks,
		// which opens its own instance each time.
		DownloadXebPaperTaskPersistence p = new DownloadXebPaperTaskPersistence(context);
		p.open();
		p.insert(task);
		assertEquals(1000L, storedTasks().get(0).getFinishDownloadTime());

		task.setFinishDownloadTime(2000L);
		p.merge(task);
		assertEquals(2000L, storedTasks().get(0).getFinishDownloadTime());

		task.setFinishDownloadTime(3000L);
		// A null column list still writes the finish time.
		p.update(task.getUuid(), task, null);
		assertEquals(3000L, storedTasks().get(0).getFinishDownloadTime());

		task.setRange(4096L);
		// Naming only range in the column list still stores the range.
		p.update(task.getUuid(), task, new String[] {"range"});
		p.close();
		assertEquals(4096L, storedTasks().get(0).getRange());
	}

	@Test
	public void failingDownloadIsRetriedToTheLimitAndReported() throws Exception {
		subscribe("dl-error", "1003");
		// One code per try: a 404, then four 500s, five failed tries in all.
		StubControl.call("DownloadStub", "fail", "10030001", new Integer[] {404, 500, 500, 500, 500});
		startService();
		binder.refreshQueryTask(false, "0");
		fireAlarm();

		// failureTimes reaches 5 and the task ends in error; nothing reaches the shelf.
		waitFor(() -> !storedTasks().isEmpty() && storedTasks().get(0).getFailureTimes() == 5);
		DownloadXebPaperTask task = storedTasks().get(0);
		assertTrue(task.isError());
		// Each try sent one Range request, so there are five in all.
		assertEquals(5, ((List<?>) StubControl.call("DownloadStub", "ranges", "10030001")).size());
		assertTrue(messages.contains("4:1001"));
		assertTrue(messages.contains("4:1002"));
		// Every failed try was reported, under the part file's .xebt name and with result=1.
		assertEquals(5, reports("type=1&name=10030001.xebt&productId=1003&msgId=10030001&result=1&"));
		assertEquals(0, new PaperShelfManager(context).statisticsPaperCount());
	}

	@Test
	public void cutDownloadIsRetriedFromThePartFile() throws Exception {
		DownloadXebPaperTask task = heldHalfWay("dl-cut", "1003", "10030001");
		long size = task.getFileSize();

		// the connection ends with half of the body sent
		StubControl.call("DownloadStub", "release");

		// The same task retries by itself, with no stop or start from the test.
		waitFor(() -> new PaperShelfManager(context).statisticsPaperCount() == 1);
		// The retry's Range starts at size/2, after the bytes already in the part file.
		assertEquals(Arrays.asList("bytes=0-204799", "bytes=" + size / 2 + "-" + (size / 2 + 204799)),
				StubControl.call("DownloadStub", "ranges", "10030001"));
		assertTrue(messages.contains("4:1021"));
		// One failure report for the cut try, then one success report under the .xeb name.
		assertEquals(1, reports("type=1&name=10030001.xebt&productId=1003&msgId=10030001&result=1&"));
		waitFor(() -> reports("type=1&name=10030001.xeb&productId=1003&msgId=10030001&result=0&") == 1);
	}

	@Test
	public void resumedDownloadWhosePartFileIsGoneStartsAgainFromTheFirstByte() throws Exception {
		DownloadXebPaperTask task = heldHalfWay("dl-gone", "1003", "10030001");
		long size = task.getFileSize();
		File part = new File(task.getFilePath());
		// The queue's task object, used for both the stop and the start.
		DownloadTask queued = binder.getDownloadQueue().getTask(task.getUuid());
		binder.stopTask(queued);
		// the user starts it again, and this run too is held half way through the rest
		StubControl.call("DownloadStub", "fail", "10030001", new Integer[] {-1});
		binder.startTask(queued);
		// Half of the remaining bytes: with size 409600 this is 204800 + 102400 = 307200; writing
		// size - size/2 keeps odd sizes right, since 409601 also gives 204800 + 102400.
		waitFor(() -> part.length() == size / 2 + (size - size / 2) / 2);

		// the part file is lost, and the held run ends cut
		assertTrue(part.delete());
		StubControl.call("DownloadStub", "release");

		// Three Range requests: the first run, the resume from size/2, and a fresh one from byte 0
		// after the part file was lost.
		waitFor(() -> ((List<?>) StubControl.call("DownloadStub", "ranges", "10030001")).size() == 3);
		assertEquals(Arrays.asList("bytes=0-204799", "bytes=" + size / 2 + "-" + (size / 2 + 204799), "bytes=0-204799"),
				StubControl.call("DownloadStub", "ranges", "10030001"));
		waitFor(() -> new PaperShelfManager(context).statisticsPaperCount() == 1);
		LocalPaperInfo paper = (LocalPaperInfo) new PaperShelfManager(context).loadPaperList().get(0);
		// The shelved file is complete even though the part file was deleted mid-run.
		assertEquals(size, new File(paper.getFilePath()).length());
	}

	@Test
	public void paperFileAlreadyInTheShelfFolderLetsTheNextTaskStart() throws Exception {
		subscribe("dl-shelf-file", "1001", "1002");
		// The shelf folder already holds both issues' packed .xeb files before the service starts.
		File shelf = new File(new LocalFileManager(context).getPath("key_xeb"));
		shelf.mkdirs();
		for (String msgId : new String[] {"10010001", "10020001"}) {
			Files.write(new File(shelf, msgId + ".xeb").toPath(), (byte[]) StubControl.call("PaperStub", "pack", msgId));
		}
		startService();
		binder.refreshQueryTask(false, "0");
		fireAlarm();

		// Each issue is requested once and the table ends empty: the first task, meeting its file
		// already in place, does not keep the second from starting.
		waitFor(() -> ((List<?>) StubControl.call("DownloadStub", "ranges", "10010001")).size() == 1
				&& ((List<?>) StubControl.call("DownloadStub", "ranges", "10020001")).size() == 1 && storedTasks().isEmpty());
	}

	@Test
	public void paperLinkWithoutSuffixIsQueuedAndTheNextQueryScheduled() throws Exception {
		subscribe("dl-link", "1003");
		// The query now gives the issue a link with no .xeb suffix.
		StubControl.call("DownloadStub", "link", "10030001", "http://mobile.epaper.example/papers/10030001");
		startService();
		binder.refreshQueryTask(false, "0");
		fireAlarm();

		waitFor(() -> !storedTasks().isEmpty());
		// The part file is still named msgId.xebt.
		assertEquals(new File(new LocalFileManager(context).getPath("key_download"), "10030001.xebt").getPath(),
				storedTasks().get(0).getFilePath());
		ShadowAlarmManager alarms = shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE));
		waitFor(() -> alarms.peekNextScheduledAlarm() != null
				&& alarms.peekNextScheduledAlarm().triggerAtTime > System.currentTimeMillis() + 3000 * 1000L);
		// the stub serves no file at that link: the test ends when the last of the five tries is reported
		waitFor(() -> Collections.frequency(new ArrayList<String>(messages), "4:1001") == 5);
	}

	@Test
	public void queueKeepsTasksInPriorityOrderWhenAddedAndRetrieved() {
		// A queue built directly on the persistence, without the service.
		DownloadTaskQueue queue = new DownloadTaskQueue(context, new DownloadXebPaperTaskPersistence(context));
		queue.add(task("10010001", 0));
		queue.add(task("10020001", 1));
		queue.add(task("10030001", 0));
		// Higher priority goes first; the two tasks at priority 0 keep the order they were added
		// in.
		List<String> expected = Arrays.asList("10020001", "10010001", "10030001");
		assertEquals(expected, msgIds(queue));

		DownloadTaskQueue retrieved = new DownloadTaskQueue(context, new DownloadXebPaperTaskPersistence(context));
		// The tasks that add stored are read back from the table, and retrieve must rebuild the
		// same order from them.
		retrieved.retrieve(storedTasks());
		assertEquals(expected, msgIds(retrieved));
	}

	@Test
	public void notificationShowsTheProgressOfALargePaperAndIsClearedByItsUuid() {
		// setUp cleared the singleton, so this instance is built with this test's context.
		NotificationManagerImpl notifications = NotificationManagerImpl.getInstance(context);
		NotificationManager system = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		DownloadXebPaperTask task = task("10010001", 0);
		// 25000000 of 30000000 is 83.3 percent, shown as 83; 25000000 * 100 is 2,500,000,000, past
		// Integer.MAX_VALUE, so 83 comes out only if the percentage is worked out without int
		// overflow.
		task.setFileSize(30000000);
		task.setRange(25000000);
		notifications.updateXebDownload(task, false);
		android.view.View v = shadowOf(system).getNotification(0).contentView.apply(context, new FrameLayout(context));
		assertEquals(83, ((ProgressBar) v.findViewById(R.id.progress)).getProgress());

		onShelf("10010001");
		task.setRange(30000000);
		notifications.updateXebDownload(task, false);
		// clearNotification takes the task's uuid and removes the notification that was posted as
		// id 0.
		notifications.clearNotification(task.getUuid());
		assertEquals(null, shadowOf(system).getNotification(0));
	}

	/** The service as the list screens start and bind it. */
	private void startService() throws Exception {
		// The action the list screens start the service with; startCommand(0, 1) passes flags 0
		// and start id 1.
		Intent start = new Intent(context, DownloadService.class).setAction("com.obvirio.epaper.market.service.action.startService");
		controller = Robolectric.buildService(DownloadService.class, start).create().startCommand(0, 1);
		DownloadService service = controller.get();
		// onBind gives the local binder for ACTION_BINDER_SERVICE and the AIDL binder for
		// ACTION_REMOTE_SERVICE.
		binder = (IBinderService) ((DownloadService.DownloadServiceBinder) service.onBind(
				new Intent(IBinderService.ACTION_BINDER_SERVICE))).getService();
		IRemoteService remote = IRemoteService.Stub.asInterface(service.onBind(new Intent(IBinderService.ACTION_REMOTE_SERVICE)));
		// Registered before any query runs, so every later status change is recorded; messages is
		// synchronized because the test reads it while this callback adds to it.
		remote.registerCallback(new IRemoteServiceCallback.Stub() {
			public void notifyStatusChanged(int what, int code) {
				messages.add(what + ":" + code);
			}
		});
	}

	/** The query alarm goes off: QueryTimer's PendingIntent reaches AlarmReceiver. */
	private void fireAlarm() throws Exception {
		ShadowAlarmManager alarms = shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE));
		// getNextScheduledAlarm removes the alarm it returns, so later peeks see only an alarm
		// that the query schedules afterwards.
		ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
		// The query alarm must be due at once, within a second.
		assertTrue(alarm.triggerAtTime <= System.currentTimeMillis() + 1000);
		alarm.operation.send();
		// Runs the broadcast to AlarmReceiver on the main looper.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The user's uid subscribes to the products (the operator bills it for priced ones). */
	private void subscribe(String uid, String... pids) throws Exception {
		// The uid is saved for the app's own requests and marked paid on the stub.
		new ConfigureManager(context).saveUIDtoPreference(uid);
		StubControl.call("StandStub", "markPaid", uid);
		for (String pid : pids) {
			// Only the request's effect on the server matters; its stream is closed unread.
			new NetworkRequest(context).buildRequestInputStream(NetworkRequest.URI_SUB + "?pid=" + pid, "GET", null).close();
		}
	}

	private void onShelf(String msgId) {
		LocalPaperInfo info = new LocalPaperInfo();
		info.setUuid(msgId + "_1");
		info.setMsgId(msgId);
		info.setSubTitles(new String[0]);
		LocalPaperPersistence p = new LocalPaperPersistence(context);
		p.open();
		p.insert(info);
		p.close();
	}

	@SuppressWarnings("unchecked")
	private List<DownloadXebPaperTask> storedTasks() {
		// A fresh persistence on each call, opened and closed around one query, so it can be
		// called freely inside waitFor polls; an empty Expression reads every stored task.
		DownloadXebPaperTaskPersistence p = new DownloadXebPaperTaskPersistence(context);
		p.open();
		List<DownloadXebPaperTask> list = p.query(new Expression());
		p.close();
		return list;
	}

	/** Stops the held download once it has begun, so that nothing runs on after the test. */
	private void stopDownloading() throws Exception {
		// A one-element array because the lambda can capture only effectively final locals; if
		// several tasks are downloading, the last one found is kept.
		DownloadTask[] running = new DownloadTask[1];
		waitFor(() -> {
			for (Object t : binder.getDownloadQueue()) {
				if (((DownloadTask) t).isDownloading()) {
					running[0] = (DownloadTask) t;
				}
			}
			return running[0] != null;
		});
		binder.stopTask(running[0]);
	}

	/** The uid subscribes, the query queues the issue, and its download is held at half of the file. */
	private DownloadXebPaperTask heldHalfWay(String uid, String productId, String msgId) throws Exception {
		subscribe(uid, productId);
		// fail with -1 makes the stub hold the response once half of the file has been sent.
		StubControl.call("DownloadStub", "fail", msgId, new Integer[] {-1});
		startService();
		binder.refreshQueryTask(false, "0");
		fireAlarm();
		waitFor(() -> !storedTasks().isEmpty());
		DownloadXebPaperTask task = storedTasks().get(0);
		// The part file reaches exactly half of the size that the query gave, where the stub holds
		// it.
		waitFor(() -> new File(task.getFilePath()).length() == task.getFileSize() / 2);
		// The task returned is the row read from the table, not the queue's object; callers look
		// that up by uuid.
		return task;
	}

	/** A waiting task of msgId, as the query builds it. */
	private static DownloadXebPaperTask task(String msgId, int priority) {
		DownloadXebPaperTask task = new DownloadXebPaperTask();
		task.setUuid(msgId + "_1");
		task.setMsgId(msgId);
		task.setPaperTitle("Paper " + msgId);
		task.setStatus(1);
		task.setPriority(priority);
		return task;
	}

	private static List<String> msgIds(List<?> tasks) {
		List<String> ids = new ArrayList<String>();
		for (Object t : tasks) {
			ids.add(((DownloadXebPaperTask) t).getMsgId());
		}
		return ids;
	}

	/** How many reports the statistics server got that start so. */
	private static int reports(String start) {
		int n = 0;
		for (Object report : (List<?>) StubControl.call("DownloadStub", "reports")) {
			// Each prefix ends in '&', so its last field, such as result=0, is matched whole.
			n += ((String) report).startsWith(start) ? 1 : 0;
		}
		return n;
	}

	private static void waitFor(BooleanSupplier condition) {
		Wait.until("the service", condition);
	}
}
