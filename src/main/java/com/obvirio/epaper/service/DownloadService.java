/*
 * Keeps a queue of paper download tasks and runs them one at a time through a single download
 * handler, for which this service is the listener. Tasks come from the query timer, from clients
 * through addTaskList, or from the database through retrieveTaskQueue. Handler events copy
 * selected fields into the queued task, move finished papers onto the shelf, and decide whether to
 * retry, stop or start the next task. mIsStarted and mDownloadHandler form the shared state that
 * every start and stop path checks, and releaseDownloadHandler must clear them before another task
 * can start. Clients bind either to a remote stub to register status callbacks or to a local
 * binder to reach this object, and queue changes are pushed to those callbacks through
 * notifyDataChanged.
 */
package com.obvirio.epaper.service;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.RemoteCallbackList;
import android.os.RemoteException;
import android.provider.Settings;

import com.obvirio.epaper.cache.PayInfo;
import com.obvirio.epaper.db.CachePersistence;
import com.obvirio.epaper.db.DatabaseHelper;
import com.obvirio.epaper.db.DownloadXebPaperTaskPersistence;
import com.obvirio.epaper.db.Expression;
import com.obvirio.epaper.download.AbstractDownloadHandler;
import com.obvirio.epaper.download.DownloadXebPaperHandler;
import com.obvirio.epaper.download.IDownloadListener;
import com.obvirio.epaper.download.task.DownloadTask;
import com.obvirio.epaper.download.task.DownloadXebPaperTask;
import com.obvirio.epaper.file.FileUtil;
import com.obvirio.epaper.log.Log;
import com.obvirio.epaper.paper.PaperShelfManager;
import com.obvirio.epaper.paper.PaperShelfUtil;
import com.obvirio.epaper.paper.PaperStatReportManager;
import com.obvirio.epaper.util.ToastUtil;
import com.obvirio.epaper.util.Util;

import java.util.Iterator;
import java.util.List;

/**
 * Download service entry.
 */
public class DownloadService extends Service implements IDownloadListener,
		IBinderService, IFeedback, IReceiveCommand {

	/**
	 * Stays null until addTaskList or retrieveTaskQueue creates it; most methods treat a null
	 * queue the same as an empty one.
	 */
	private DownloadTaskQueue queue = null;
	

	/**
	 * The one active handler, or null when idle; startTask creates it and releaseDownloadHandler
	 * releases and clears it, so at most one download runs at a time.
	 */
	private AbstractDownloadHandler mDownloadHandler = null;
	/**
	 * True while a handler owns a download; startTask, stopTask and the auto-advance checks in the
	 * listener callbacks all branch on it.
	 */
	private boolean mIsStarted = false;

	protected static final int MODE_AUTO = 1;
	protected static final int MODE_MANUAL = 2;

	private static final boolean wakeLockEnable = false;
	private PowerManager.WakeLock wakeLock;
	private Context context;
	CachePersistence cpService;

	/** The Constant RETRY_TIMES. */
	protected final int RETRY_TIMES = 5;

	/**
	 * Holds the clients registered through mBinderRemoteService; notifyDataChanged walks it to
	 * push status messages, and onDestroy kills it.
	 */
	final RemoteCallbackList mCallbacks = new RemoteCallbackList();

	private PaperShelfManager mPaperShelfManager;
	private PaperStatReportManager mPaperStatReportManager;

	/**
	 * Created in onCreate; the receiver and refreshQueryTask trigger queries through it, and its
	 * results come back through notifyQueryResult.
	 */
	QueryTimer timer;

	private int mode = MODE_AUTO;

	/**
	 * Listens for the two actions registered in onCreate: a task-start request that triggers a
	 * timer query, and a client-upgrade event that stops the running download.
	 */
	private BroadcastReceiver mReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (action == null) {
				Log.w("intent action is null");
			} else {
				if (action
						.equals(INTENT_ACTION_DOWNLOAD_TASK_START)) {
					boolean notifyCallback = false;
					// Used only when the intent has no extras; if extras exist but lack the key,
					// Bundle.getString returns null instead.
					String productType = "0";
					Bundle data = intent.getExtras();
					if (data != null) {
						notifyCallback = data
								.getBoolean("notifyCallback",
										false);
						productType = data
								.getString("productType");
					}
					if (timer == null) {
						Log.w("unexpected QueryTimer object is null");
					} else {
						timer.startQueryDownloadTask(notifyCallback,
								productType);
					}
				} else if (action
						.equals(INTENT_ACTION_CLIENT_UPGRADE)) {
					stopTaskQueue();
				}
			}
		}
	};

	/**
	 * Remote interface that only registers or unregisters status callbacks; null callbacks are
	 * ignored rather than stored.
	 */
	private final IRemoteService.Stub mBinderRemoteService = new IRemoteService.Stub() {
		public void registerCallback(IRemoteServiceCallback cb) {
			if (cb != null) {
				mCallbacks.register(cb);
			}
		}

		public void unregisterCallback(IRemoteServiceCallback cb) {
			if (cb != null) {
				mCallbacks.unregister(cb);
			}
		}
	};

	/**
	 * Serialises broadcasts, because RemoteCallbackList allows only one
	 * beginBroadcast/finishBroadcast pair to be open at a time.
	 */
	Object callbackLock = new Object();

	/**
	 * Notify data changed.
	 */
	public void notifyDataChanged(int message, int errCode) {
		if (mCallbacks == null) {
			Log.e("unexcepted no callback found");
			return;
		}
		synchronized (callbackLock) {
			// beginBroadcast snapshots the registered callbacks; every item must be read between
			// it and finishBroadcast, which must always run to close the snapshot.
			final int N = mCallbacks.beginBroadcast();
			for (int i = 0; i < N; i++) {
				try {
					((IRemoteServiceCallback) mCallbacks.getBroadcastItem(i))
							.notifyStatusChanged(message, errCode);
				} catch (RemoteException e) {
					// A failing callback is only logged, so the remaining callbacks still receive
					// the message.
					e.printStackTrace();
				}
			}
			mCallbacks.finishBroadcast();
		}
	}

	/**
	 * Query result from QueryTimer: 1013 new tasks, 1012 none, else the failure code. The
	 * screens toast the code.
	 */
	@Override
	public void notifyQueryResult(int errCode, boolean notify, int msgType) {
		if (notify) {
			// Example: msgType 1013 sends MESSAGE_QUERY_ADD_TASK_SUCCESS, 1012 sends
			// MESSAGE_QUERY_NO_TASK, and any other value, such as a failure code, sends
			// MESSAGE_QUERY_ERROR; the raw msgType always travels as the errCode argument.
			notifyDataChanged(msgType == 1013 ? MESSAGE_QUERY_ADD_TASK_SUCCESS
					: msgType == 1012 ? MESSAGE_QUERY_NO_TASK : MESSAGE_QUERY_ERROR, msgType);
		}
	}

	/**
	 * Copies from srcTask to desTask only the fields whose column names appear in updateCols,
	 * matched against the DownloadTaskColumns enum names; a name with no matching branch leaves
	 * desTask unchanged.
	 */
	private void copyDownloadXebPaperTaskFields(String[] updateCols,
			DownloadXebPaperTask srcTask, DownloadXebPaperTask desTask) {
		if (srcTask == null || desTask == null) {
			Log.w("The src or dest task is null while update the download xeb paper task field");
		} else {
			for (int i = 0; i < updateCols.length; i++) {
				String colName = updateCols[i];
				if (colName.equals(DatabaseHelper.DownloadTaskColumns.type
						.toString())) {
					desTask.setType(srcTask.getType());
				} else if (colName
						.equals(DatabaseHelper.DownloadTaskColumns.priority
								.toString())) {
					desTask.setPriority(srcTask.getPriority());
				} else if (colName
						.equals(DatabaseHelper.DownloadTaskColumns.status
								.toString())) {
					desTask.setStatus(srcTask.getStatus());
				} else if (colName
						.equals(DatabaseHelper.DownloadTaskColumns.url
								.toString())) {
					desTask.setUrl(srcTask.getUrl());
				} else if (colName
						.equals(DatabaseHelper.DownloadTaskColumns.createTaskTime
								.toString())) {
					desTask.setCreateTaskTime(srcTask.getCreateTaskTime());
				} else if (colName
						.equals(DatabaseHelper.DownloadTaskColumns.startDownloadTime
								.toString())) {
					desTask.setStartDownloadTime(srcTask
							.getStartDownloadTime());
				} else if (colName
						.equals(DatabaseHelper.DownloadTaskColumns.finishDownloadTime
								.toString())) {
					desTask.setFinishDownloadTime(srcTask
							.getFinishDownloadTime());
				} else if (colName
						.equals(DatabaseHelper.DownloadTaskColumns.failureTimes
								.toString())) {
					desTask.setFailureTimes(srcTask.getFailureTimes());
				} else if (colName
						.equals(DatabaseHelper.DownloadTaskColumns.msgId
								.toString())) {
					desTask.setMsgId(srcTask.getMsgId());
				} else if (colName
						.equals(DatabaseHelper.DownloadTaskColumns.filePath
								.toString())) {
					desTask.setFilePath(srcTask.getFilePath());
				} else if (colName
						.equals(DatabaseHelper.DownloadTaskColumns.fileSize
								.toString())) {
					desTask.setFileSize(srcTask.getFileSize());
				} else if (colName
						.equals(DatabaseHelper.DownloadTaskColumns.paperTitle
								.toString())) {
					desTask.setPaperTitle(srcTask.getPaperTitle());
				} else if (colName
						.equals(DatabaseHelper.DownloadTaskColumns.productId
								.toString())) {
					desTask.setProductId(srcTask.getProductId());
				} else if (colName
						.equals(DatabaseHelper.DownloadTaskColumns.productName
								.toString())) {
					desTask.setProductName(srcTask.getProductName());
				} else if (colName
						.equals(DatabaseHelper.DownloadTaskColumns.pubTime
								.toString())) {
					desTask.setPubTime(srcTask.getPubTime());
				} else if (colName
						.equals(DatabaseHelper.DownloadTaskColumns.lock
								.toString())) {
					desTask.setLock(srcTask.isLock());
				} else if (colName
						.equals(DatabaseHelper.DownloadTaskColumns.skinId
								.toString())) {
					desTask.setSkinId(srcTask.getSkinId());
				}

			}
		}
	}

	/**
	 * Exist task, compared by message id.
	 * 
	 * @param task
	 *            the task
	 * @return true, if successful
	 */
	private boolean existTask(DownloadTask task) {
		// A null task counts as existing, so addTaskList never inserts it.
		if (task == null) {
			return true;
		} else {
			boolean ret = false;
			// Matching uses the message id here, while updateTask and updateTasks then match queue
			// entries by uuid.
			String taskId = ((DownloadXebPaperTask)task).getMsgId();
			if (queue == null) {
				Log.w("The download queue is null");
			} else if (queue.isEmpty()) {
				ret = false;
			} else {
				DownloadXebPaperTask tmpTask = null;
				Iterator it = queue.iterator();
				while (it.hasNext()) {
					tmpTask = (DownloadXebPaperTask) it.next();
					// A null taskId never matches, because equals(null) is false.
					if (tmpTask != null && tmpTask.getMsgId() != null && tmpTask.getMsgId()
							.equals(taskId)) {
						ret = true;
						break;
					}
				}
			}
			return ret;
		}
	}

	/**
	 * Shared by onStart and onStartCommand. The boot action always calls retrieveTaskQueue, which
	 * keeps a non-empty queue; the start action reloads only an absent or empty queue; any other
	 * action returns before startTaskQueue.
	 */
	private void handleCommand(Intent intent) {
		if (intent == null) {
			Log.w("Unexcepted null Intent recieved on DownloadService!");
		} else {
			// check type
			String action = intent.getAction();
			if (action == null || action.equals("")) {
				Log.w("Unexcepted intent action recieved on DownloadService!");
			} else {
				if (INTENT_ACTION_INIT_ON_BOOT
						.equals(action)) {
					retrieveTaskQueue();
				} else if (INTENT_ACTION_START_SERVICE
						.equals(action)) {
					if (queue == null || queue.isEmpty()) {
						retrieveTaskQueue();
						Log.i("intent action on service retrieve task queue");
					}
				} else {
					return;
				}
				startTaskQueue();
			}
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Returning null for an unknown action gives the client no interface.
		String action = intent.getAction();
		IBinder binder = null;
		if (ACTION_REMOTE_SERVICE.equals(action)) {
			Log.i("----- DownloadService onBind - Binder RemoteService -----");
			// Remote clients get the callback-registration stub.
			binder = this.mBinderRemoteService;
		} else if (ACTION_BINDER_SERVICE
				.equals(action)) {
			Log.i("----- DownloadService onBind - Binder Service -----");
			// Clients asking for the plain binder service get DownloadServiceBinder, whose
			// getService hands out this object directly.
			binder = this.binder;
		} else {
			Log.w("no bind service found");
		}
		return binder;
	}

	@Override
	public void onCreate() {
		Log.i("----- DownloadService onCreate -----");

		// ---------------------------------
		context = this.getApplicationContext();
		// Built before the timer and receiver, because query and completion handling both rely on
		// these managers.
		mPaperShelfManager = new PaperShelfManager(context);
		mPaperStatReportManager = new PaperStatReportManager(context);
		timer = new QueryTimer(this.getBaseContext(), this);
		// delay 30s and start query first time
		timer.schedule(30000L, false, "0", false);
		// set wifi does not close when screen close.
		Settings.System.putInt(context.getContentResolver(),
				android.provider.Settings.System.WIFI_SLEEP_POLICY,
				Settings.System.WIFI_SLEEP_POLICY_NEVER);
		// Registered here and unregistered in onDestroy, so the receiver lives exactly as long as
		// the service.
		IntentFilter filter = new IntentFilter();
		filter.addAction(INTENT_ACTION_DOWNLOAD_TASK_START);
		filter.addAction(INTENT_ACTION_CLIENT_UPGRADE);
		registerReceiver(mReceiver, filter);
		// Must be set before any command arrives, because retrieveTaskQueue locks on and queries
		// cpService.
		cpService = new DownloadXebPaperTaskPersistence(context);
	}

	@Override
	public void onDestroy() {
		Log.i("----- DownloadService onDestroy -----");
		// clear all notification after close service.
		NotificationManagerImpl.getInstance(this).clearAllNotification();
		ToastUtil.ToastShort(this, "Close the servcie");
		mCallbacks.kill();
		saveDownloadQueue();
		// Released only if some path set it; this class never acquires it.
		if (wakeLock != null) {
			wakeLock.release();
			wakeLock = null;
		}
		unregisterReceiver(mReceiver);
	}

	@Override
	public void onDownloadBreakPoint(AbstractDownloadHandler handler) {
		// Called when the connection drops mid-download; the same five progress columns used by
		// the other callbacks are copied into the queued task first.
		DownloadTask task = handler.getTask();
		if (task == null) {
			Log.w("The download handler task is null");
		} else {
			// synchronize task status
			updateTask(
					task,
					new String[] {
							DatabaseHelper.DownloadTaskColumns.range.toString(),
							DatabaseHelper.DownloadTaskColumns.status
									.toString(),
							DatabaseHelper.DownloadTaskColumns.startDownloadTime
									.toString(),
							DatabaseHelper.DownloadTaskColumns.fileSize
									.toString(),
							DatabaseHelper.DownloadTaskColumns.failureTimes
									.toString() });

			Log.i("task connection break");
			// Clears mIsStarted, so the startTask below can create a fresh handler instead of
			// treating the task as already running.
			releaseDownloadHandler();
			// restart a still downloading task only if the network exists
			if (Util.checkNetWorkState(context) && 3 == task.getStatus()) {
				startTask(task);
			} else {
				Log.w("netword is not available, not try.");
				stopTask(task);

			}
		}
	}

	@Override
	public void onDownloadCompleted(AbstractDownloadHandler handler) {
		// Decides among four outcomes: the paper is already on the shelf, a duplicate file exists,
		// adding to the shelf fails, or it succeeds.
		DownloadTask task = handler.getTask();
		if (task == null) {
			Log.w("The download handler task is null");
		} else {
			Log.i("The task download completed task id (" + task.getUuid()
					+ ")");
			// Releasing before the branches below lets startNextTask open a new handler.
			releaseDownloadHandler();

			if (mPaperShelfManager == null) {
				Log.e("unexcepted paper shelf manager null");
			} else {
				// Duplicate paper: the queued task and its downloaded file are dropped, then the
				// queue advances.
				if (PaperShelfUtil.isDuplicatedTask(
						(DownloadXebPaperTask) task, this)) {
					if (queue == null || queue.isEmpty()) {
						// nothing to remove, just check if start next task
					} else {
						queue.remove(task);
						FileUtil.deleteFile(((DownloadXebPaperTask) task)
								.getFilePath());
						// update broadcast
						notifyDataChanged(MESSAGE_UPDATE_TASK_AND_PAPER, -1);
					}
					if (mode == MODE_AUTO) {
						if (!mIsStarted) {
							startNextTask();
						}
					}
					Log.w("check the duplicated download the paper");
				} else if (mPaperShelfManager
						.existDuplicatedFile(((DownloadXebPaperTask) task)
								.getFilePath())) {
					if (queue == null || queue.isEmpty()) {
						// nothing to remove
					} else {
						queue.remove(task);
						FileUtil.deleteFile(((DownloadXebPaperTask) task)
								.getFilePath());
						// update broadcast
						notifyDataChanged(MESSAGE_UPDATE_TASK_AND_PAPER, -1);
					}
					if (mode == MODE_AUTO) {
						if (!mIsStarted) {
							startNextTask();
						}
					}
					Log.i("paper shelf is exist duplicated file");
				} else if (!mPaperShelfManager
						.addPaper((DownloadXebPaperTask) task)) {
					// add paper to shelf failed, reset the task to error
					FileUtil.deleteFile(((DownloadXebPaperTask) task)
							.getFilePath());
					((DownloadXebPaperTask) task).setFileSize(0);
					((DownloadXebPaperTask) task).setRange(0);
					((DownloadXebPaperTask) task)
							.setStatus(5);
					notifyDataChanged(MESSAGE_ADD_TASK_ERROR, -1);
					if (mPaperStatReportManager == null) {
						mPaperStatReportManager = new PaperStatReportManager(
								context);
					}
					mPaperStatReportManager.addReportTask(
							((DownloadXebPaperTask) task),
							PaperStatReportManager.STAT_FAILURE);
					startNextTask();
				} else {
					// delete pay info record
					DownloadXebPaperTask tmptask = (DownloadXebPaperTask) task;
					PayInfo pi = new PayInfo();
					pi.setMsgId(tmptask.getMsgId());
					mPaperShelfManager.deletePayInfo(pi);
					// sync task to queue
					boolean isNoMoreWifi = false;
					// Starts true only for a task outside free time; after removal it stays true
					// only if the queue is then empty. Example: a non-free-time task that was the
					// last in the queue passes true; if two tasks remained, false.
					if (tmptask.isInFreeTime()) {
						isNoMoreWifi = false;
					} else {
						isNoMoreWifi = true;
					}
					if (queue != null && !queue.isEmpty()) {
						queue.remove(task);
						// update broadcast
						notifyDataChanged(MESSAGE_UPDATE_TASK_AND_PAPER, -1);
						if (isNoMoreWifi && queue.size() == 0) {
							isNoMoreWifi = true;
						} else {
							isNoMoreWifi = false;
						}
					}
					NotificationManagerImpl.getInstance(this).updateXebDownload(
							tmptask, isNoMoreWifi);
					if (mPaperStatReportManager == null) {
						mPaperStatReportManager = new PaperStatReportManager(
								context);
					}
					mPaperStatReportManager.addReportTask(
							((DownloadXebPaperTask) task),
							PaperStatReportManager.STAT_SUCCESS);

					if (mode == MODE_AUTO) {
						if (!mIsStarted) {
							startNextTask();
						}
					}
				}
			}
		}
	}

	@Override
	public void onDownloadError(AbstractDownloadHandler handler, int errorCode) {

		// Notifications are cleared before anything else, even when the handler has no task.
		NotificationManagerImpl.getInstance(this).clearAllNotification();

		DownloadTask task = handler.getTask();
		if (task == null) {
			Log.w("The download handler task is null");
		} else {
			if (mPaperStatReportManager == null) {
				mPaperStatReportManager = new PaperStatReportManager(context);
			}
			// Every error is reported as a failure before deciding whether to retry.
			mPaperStatReportManager.addReportTask(
					(DownloadXebPaperTask) task,
					PaperStatReportManager.STAT_FAILURE);

			// Error code 1008 removes the task and its file through delTask and moves on without
			// retry.
			if (errorCode == 1008) {
				delTask(task);
				// update broadcast
				notifyDataChanged(MESSAGE_DOWNLOAD_ERROR, errorCode);
				releaseDownloadHandler();
				if (mode == MODE_AUTO) {
					if (!mIsStarted) {
						startNextTask();
					}
				}
			} else {
				Log.i("The task download failure task id (" + task.getUuid()
						+ ")");
				// sync task to queue
				updateTask(
						task,
						new String[] {
								DatabaseHelper.DownloadTaskColumns.range
										.toString(),
								DatabaseHelper.DownloadTaskColumns.status
										.toString(),
								DatabaseHelper.DownloadTaskColumns.startDownloadTime
										.toString(),
								DatabaseHelper.DownloadTaskColumns.fileSize
										.toString(),
								DatabaseHelper.DownloadTaskColumns.failureTimes
										.toString() });
				// update broadcast
				notifyDataChanged(MESSAGE_UPDATE_DOWNLOAD_TASK, -1);
				releaseDownloadHandler();
				// update broadcast err_code
				notifyDataChanged(MESSAGE_DOWNLOAD_ERROR, errorCode);
				// retry the task until the retry limit is exceeded, then
				// start next task
				if (task.getFailureTimes() < this.RETRY_TIMES) {
					if (!Util.checkNetWorkState(context)) {
						Log.w("netword is not available, not try.");
					} else {
						startTask(task);
					}
				} else {
					Log.i("The task retry times is super than the limit number");
					// start next task
					if (mode == MODE_AUTO) {
						if (!mIsStarted) {
							startNextTask();
						}
					}
				}
			}

		}

	}

	@Override
	public void onDownloadProcess(AbstractDownloadHandler handler, int percent) {
		// Progress reaches the queue through the synced range and fileSize columns, then the
		// notification is refreshed.
		DownloadTask task = handler.getTask();
		if (task == null) {
			Log.w("the download handler task is null");
		} else {
			// sync task to queue to show the process
			updateTask(
					task,
					new String[] {
							DatabaseHelper.DownloadTaskColumns.range.toString(),
							DatabaseHelper.DownloadTaskColumns.status
									.toString(),
							DatabaseHelper.DownloadTaskColumns.startDownloadTime
									.toString(),
							DatabaseHelper.DownloadTaskColumns.fileSize
									.toString(),
							DatabaseHelper.DownloadTaskColumns.failureTimes
									.toString() });

			// update broadcast
			notifyDataChanged(MESSAGE_UPDATE_DOWNLOAD_TASK, -1);
			NotificationManagerImpl.getInstance(this).updateXebDownload((DownloadXebPaperTask) task,
					false);

		}

	}

	@Override
	public void onDownloadStarted(AbstractDownloadHandler handler) {
		DownloadTask task = handler.getTask();
		if (task == null) {
			Log.w("The download handler task is null");
		} else {
			Log.i("start The task download, the task id (" + task.getUuid()
					+ ")");
			// update broadcast
			notifyDataChanged(MESSAGE_UPDATE_DOWNLOAD_TASK, -1);
			// start download notification
			boolean isNoMoreWifi = false;
			// Range 0 means the download begins from the first byte rather than resuming.
			if (((DownloadXebPaperTask) task).getRange() == 0) {
				isNoMoreWifi = true;
			} else {
				isNoMoreWifi = false;
			}
			NotificationManagerImpl.getInstance(this).updateXebDownload((DownloadXebPaperTask) task,
					isNoMoreWifi);
		}

	}

	@Override
	public void onDownloadStatusChanged(AbstractDownloadHandler handler,
			int statusCode) {
		// the task status is synchronized in onDownloadCompleted,
		// onDownloadError, onDownloadBreakPoint and onDownloadTerminated
	}

	@Override
	public void onDownloadTerminated(AbstractDownloadHandler handler) {
		// A terminated task keeps its synced fields and stays queued; unlike the other callbacks
		// this one never starts the next task.
		DownloadTask task = handler.getTask();
		if (task == null) {
			Log.w("the download handler task is null");
		} else {
			Log.i("the task download terminated, the task id (" + task.getUuid()
					+ ")");
			updateTask(
					task,
					new String[] {
							DatabaseHelper.DownloadTaskColumns.range.toString(),
							DatabaseHelper.DownloadTaskColumns.status
									.toString(),
							DatabaseHelper.DownloadTaskColumns.startDownloadTime
									.toString(),
							DatabaseHelper.DownloadTaskColumns.fileSize
									.toString(),
							DatabaseHelper.DownloadTaskColumns.failureTimes
									.toString() });

			releaseDownloadHandler();
			// update broadcast
			notifyDataChanged(MESSAGE_UPDATE_DOWNLOAD_TASK, -1);

			if (mode == MODE_AUTO) {
				if (mIsStarted) {
				} else {
				}
			}
			// NOTE - no start task here !
			// the task is not fail on terminated, so keep it in the queue

			NotificationManagerImpl.getInstance(this).clearAllNotification();

		}
	}

	private void releaseDownloadHandler() {
		// Cleared before release so that anything triggered during release already sees the
		// service as idle.
		mIsStarted = false;

		if (mDownloadHandler != null) {
			mDownloadHandler.release();

			mDownloadHandler = null;
		}
	}

	private void saveDownloadQueue() {
		if (queue == null || queue.isEmpty()) {
			Log.w("The task is empty while save the download queue");
		}
	}

	private void startNextTask() {
		Log.i("start next task");
		// Assumes queue is non-null; all callers run after a task was added or a handler finished.
		// A null nextTask is only logged by startTask.
		DownloadTask task = queue.nextTask();
		startTask(task);
	}

	/**
	 * Update task.
	 * 
	 * @param task
	 *            the task
	 */
	private void updateTask(DownloadTask task, String[] updateCols) {
		// Null task, null queue and empty queue are each logged and ignored.
		if (task == null) {
			Log.w("the task that will be update is null");
		} else if (queue == null) {
			Log.w("the download queue is empty while update the task");
		} else if (queue.isEmpty()) {
			Log.w("the download queue is empty while update the task");
		} else {
			// existTask matches by message id; the loop below then finds the entry by uuid, and
			// only the first match is changed.
			if (existTask(task)) {
				DownloadTask tmpTask = null;
				for (int i = 0; i < queue.size(); i++) {
					tmpTask = (DownloadTask) queue.get(i);
					if (tmpTask != null && tmpTask.getUuid() != null
							&& tmpTask.getUuid().equals(task.getUuid())) {
						// existed task found
						if (updateCols == null) {
							// With no column list the incoming object replaces the queued entry
							// entirely.
							tmpTask = task;// replace , not very safe.
							// sometimes may update queue with old task data!
						} else {
							// Field copying needs both objects to be paper tasks; otherwise the
							// update aborts without writing anything.
							if (!(tmpTask instanceof DownloadXebPaperTask)) {
								Log.w("Unexcepted Download Task type");
								return;
							} else if (!(task instanceof DownloadXebPaperTask)) {
								Log.w("Unexcepted Download Task type");
								return;
							} else {
								DownloadXebPaperTask srcTask = (DownloadXebPaperTask) task;
								DownloadXebPaperTask desTask = (DownloadXebPaperTask) tmpTask;
								copyDownloadXebPaperTaskFields(updateCols,
										srcTask, desTask);
							}
						}
						// Writes the entry back at the same index, whether it was replaced or
						// edited in place.
						queue.set(i, tmpTask);
						tmpTask = null;
						break;
					} else {
						tmpTask = null;
					}
				}
			} else {
				Log.w("the task that will be update is not exist in download queue");
			}
		}
	}

	/**
	 * Update tasks.
	 * 
	 * @param tasks
	 *            the tasks
	 * @param updateCols
	 *            update column names
	 */
	private void updateTasks(List<DownloadTask> tasks, String[] updateCols) {
		if (tasks == null) {
			Log.w("The task list that will be update is null");
		} else if (queue == null) {
			Log.w("The download queue is empty while update the task list");
		} else if (queue.isEmpty()) {
			Log.w("The download queue is empty while update the task list");
		} else {
			// Unlike updateTask, each incoming task scans the whole queue without breaking, so
			// every entry with the same uuid is updated; one entry of the wrong type aborts the
			// rest of the list.
			Iterator<DownloadTask> it = tasks.iterator();
			DownloadTask task = null;
			DownloadTask tmpTask = null;
			while (it.hasNext()) {
				task = it.next();
				for (int i = 0; i < queue.size(); i++) {
					tmpTask = (DownloadTask) queue.get(i);

					if (tmpTask.getUuid().equals(task.getUuid())) {
						// existed task found
						if (!(task instanceof DownloadXebPaperTask)) {
							Log.w("Unexcepted Download Task type");
							return;
						} else if (!(tmpTask instanceof DownloadXebPaperTask)) {
							Log.w("Unexcepted Download Task type");
							return;
						} else if (updateCols == null) {
							queue.set(i, task);// replace , not very safe.
													// sometimes may update queue
													// with old task data!
							Log.i("update the total task to queue success");
						} else {
							copyDownloadXebPaperTaskFields(updateCols, ((DownloadXebPaperTask) task),
									(DownloadXebPaperTask) tmpTask);
							Log.i("update the download task specified fields to queue "
									+ "success , the task is ("
									+ tmpTask.getUuid() + ")");
						}
					}
				}
			}
			task = null;
			tmpTask = null;
		}
	}

	/**
	 * Update task lock status.
	 * 
	 * @param task
	 *            the task
	 * @param lock
	 *            the lock
	 * @param notify
	 *            the notify
	 */
	private void updateTaskLockStatus(DownloadTask task, boolean lock,
			boolean notify) {
		// The queue must contain the task by equals before the lock flag is changed.
		if (task == null) {
			Log.w("The task that will change lock status is null");
		} else if (queue == null || !queue.contains(task)) {
			Log.w("The download task list don't contains the task while change "
					+ "the task lock status");
		} else {
			if (!(task instanceof DownloadXebPaperTask)) {
				Log.w("Unexcepted task type that will change the lock status");
			} else {
				((DownloadXebPaperTask) task).setLock(lock);
				updateTask(task,
						new String[] { DatabaseHelper.DownloadTaskColumns.lock
								.toString() });
				notifyDataChanged(MESSAGE_UPDATE_DOWNLOAD_TASK, -1);
			}
		}
	}

	@Override
	public void addTaskList(List tasks) {
		// The queue is created lazily with the application context when the first tasks arrive.
		if (tasks == null || tasks.isEmpty()) {
			Log.w("the task list that will be add to queue is empty");
		} else {
			if (queue == null) {
				queue = new DownloadTaskQueue(context, cpService);
			}
			Iterator it = tasks.iterator();
			DownloadTask task = null;
			while (it.hasNext()) {
				task = (DownloadTask) it.next();
				// Because each accepted task is added immediately, a duplicate message id later in
				// the same list is also skipped.
				if (existTask(task)) {
					Log.w("the task that be add is duplicated, the task id ("
							+ task.getUuid() + ")");
				} else {
					queue.add(task);
					Log.i("add task to download queue success, the task id ("
							+ task.getUuid() + ")");
				}
			}
			task = null;
			it = null;

			// One broadcast covers the whole batch; the queue then advances only if no download is
			// running.
			notifyDataChanged(MESSAGE_UPDATE_DOWNLOAD_TASK, -1);
			Log.i("the download queue is start is " + mIsStarted);
			if (mode == MODE_AUTO) {
				if (!mIsStarted) {

					startNextTask();

				}
			}
		}
	}

	@Override
	public void delTask(DownloadTask task) {
		if (task == null) {
			Log.w("the task that will be deleted is null");
		} else if (queue == null) {
			Log.w("the queue is empty while delete task from it");
		} else if (queue.isEmpty()) {
			Log.w("the queue is empty while delete task from it");
		} else {
			Log.i("delete the task from the queue, task id (" + task.getUuid()
					+ ")");
			// The file is deleted only when the task was actually in the queue.
			if (queue.remove(task)) {
				FileUtil.deleteFile(((DownloadXebPaperTask) task).getFilePath());
				notifyDataChanged(MESSAGE_UPDATE_DOWNLOAD_TASK, -1);
			}
		}
	}

	@Override
	public void delTaskList(List tasks) {
	}

	@Override
	public DownloadTaskQueue getDownloadQueue() {
		// Loads from the database only when the queue is missing or empty, then returns the live
		// queue object.
		retrieveTaskQueue();
		return queue;
	}

	@Override
	public void lockTask(DownloadTask task) {
		updateTaskLockStatus(task, true, true);
	}

	@Override
	public void lockTaskList(List tasks) {
		if (tasks == null || tasks.isEmpty()) {
			Log.w("The task list that will change lock status is empty");
		} else if (queue == null) {
			Log.w("The download queue that will lock item in it is empty");
		} else if (queue.isEmpty()) {
			Log.w("The download queue that will lock item in it is empty");
		} else {
			updateTasks(
					tasks,
					new String[] { DatabaseHelper.DownloadTaskColumns.lock
							.toString() });
			notifyDataChanged(MESSAGE_UPDATE_DOWNLOAD_TASK, -1);
		}
	}

	@Override
	public void reStartErrorTaskInQueue() {
		// start task queue
		if (false == Util.checkNetWorkState(context)) {
			Log.w("network is not available");
		} else {
			if (queue == null || queue.isEmpty()) {
				retrieveTaskQueue();
			}
			startTaskQueue();
		}
	}

	@Override
	public void refreshQueryTask(boolean notifyCallback, String productType) {
		if (timer == null) {
			Log.e("unexcepted null timer when refresh query task");
		} else {
			Log.i("manual refresh query task");
			// Manual refresh passes true as the last argument, where onCreate's delayed first
			// query passes false.
			timer.schedule(notifyCallback, productType, true);
		}
	}

	@Override
	public void retrieveTaskQueue() {
		Log.i(">>>>> start retrieve the download task queue");
		// A non-empty queue is kept as is; a null or empty one is replaced by a fresh queue loaded
		// from the database.
		if (queue != null && !queue.isEmpty()) {
			Log.w("there is task exist when retrieve task queue");

		} else {
			queue = new DownloadTaskQueue(this, cpService);
			List objects = null;
			// Locking on cpService keeps open, query and close from interleaving with other users
			// of the same persistence object.
			synchronized (cpService) {
				cpService.open();

				Expression exp = new Expression();
				objects = cpService.query(exp);

				cpService.close();
			}
			// An empty result leaves the freshly created empty queue in place.
			if (objects == null || objects.isEmpty()) {
				// Don't retrieve null data, or there will be NullPointerException
				return;
			}
		
			queue.retrieve(objects);

			Log.i(">>>>> finish retrieve the download task queue, total tasks is "
					+ queue.size());
		}

	}

	@Override
	public void startTask(DownloadTask task) {
		// A task must be present in the queue (by equals) to be started.
		if (task == null) {
			Log.w("the null task when start the task");
		} else if (queue == null || !queue.contains(task)) {
			Log.w("The download task list do not contains this task");
		} else {
			// Idle: the flag is set and a new paper handler is created with this service as
			// listener before it starts.
			if (!mIsStarted) {
				mIsStarted = true;
				mDownloadHandler = new DownloadXebPaperHandler(context,
						(DownloadXebPaperTask) task, this);
				mDownloadHandler.start();
			} else if (mDownloadHandler == null) {
				Log.e("Unexcepted null download handle while start the task");
			} else {
				DownloadTask tmpTask = mDownloadHandler.getTask();
				if (tmpTask != null && tmpTask.equals(task)) {
					Log.w("the task is downloading already!");
				} else {
					// Busy with a different task: the requested task only gets status 1 and is
					// synced and broadcast; it does not interrupt the running download.
					task.setStatus(1);
					updateTask(task, new String[]{DatabaseHelper.DownloadTaskColumns.status.toString()});
					// update broadcast
					notifyDataChanged(MESSAGE_UPDATE_DOWNLOAD_TASK, -1);
				}
			}
		}
	}

	@Override
	public void startTaskQueue() {
       // Does nothing while a download runs.
       if (!mIsStarted) {
            
			DownloadTask task = queue.nextTask();
    	    // When nextTask yields nothing, the first queued task is retried only if it is in
    	    // error; otherwise the queue stays idle. An empty queue passes null to startTask,
    	    // which logs it.
    	    if((task == null) && (queue.size() > 0)) {
				task = (DownloadTask) queue.getFirst();
				if(task.isError()) {
					task.setStatus(3);
					Log.i("redownload a task at error staus, and set it's status to DOWNLOADING.");
				}
				else
					return;
				
		    }
			
			startTask(task);
			
		}

	}

	@Override
	public void stopTask(DownloadTask task) {
		if (task != null) {
			if (queue == null || !queue.contains(task)) {

				Log.w("the download task list don't contains this task");
			} else {

				// Idle: the task is marked status 4 directly, since no handler needs stopping.
				if (!mIsStarted) {
					task.setStatus(4);
					updateTask(task,
							new String[] { DatabaseHelper.DownloadTaskColumns.status
									.toString() });
					// update broadcast
					notifyDataChanged(MESSAGE_UPDATE_DOWNLOAD_TASK, -1);
				} else if (mDownloadHandler == null) {
					Log.e("unexcepted null download handler while stop the task");
				} else {
					// try to stop download first
					DownloadTask tmpTask = mDownloadHandler.getTask();
					// The running task's handler is stopped and the flag cleared at once, so a
					// following startTask can create a new handler.
					if (tmpTask != null && tmpTask.equals(task)) {
						// stopping!
						mIsStarted = false;
						mDownloadHandler.stop();
					} else {
						// A task that is queued but not running is only marked status 4.
						task.setStatus(4);
						updateTask(task,
								new String[] { DatabaseHelper.DownloadTaskColumns.status
										.toString() });
						// update broadcast
						notifyDataChanged(MESSAGE_UPDATE_DOWNLOAD_TASK, -1);
					}
				}

			}
		}
	}

	@Override
	public void stopTaskQueue() {
		// Ensures the queue object exists before scanning it.
		retrieveTaskQueue();

		DownloadTask task = null;
		// Finds the first task reporting isDownloading; if none does, task ends as null and
		// stopTask ignores it.
		for (int i = 0; i < queue.size(); i++) {
			task = (DownloadTask) queue.get(i);
			if (task.isDownloading()) {
				break;
			} else {
				task = null;
			}
		}

		stopTask(task);
	}

	@Override
	public void unlockTask(DownloadTask task) {
		updateTaskLockStatus(task, false, true);
	}

	@Override
	public void onStart(Intent intent, int startid) {
		handleCommand(intent);
	}

	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// handleCommand must cope with a null intent, which the system passes when it restarts a
		// sticky service with no pending start.
		handleCommand(intent);

		// We want this service to continue running until it is explicitly
		// stopped, so return sticky.
		return START_STICKY;
	}

	/**
	 * Binder.
	 */
	public class DownloadServiceBinder extends Binder {
		/**
		 * Gives in-process clients direct access to this service object.
		 */
		public Service getService() {
			return DownloadService.this;
		}
	}

	public DownloadService() {
	}

	// This is the object that receives interactions from clients.
	private final IBinder binder = new DownloadServiceBinder();
}
