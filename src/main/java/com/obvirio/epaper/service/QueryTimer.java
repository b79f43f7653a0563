/*
 * Polls a server for papers to download and turns the reply into download tasks.
 * startQueryDownloadTask runs QueryDownloadTimerTask on a new thread, which requests the list,
 * records inFreeTime and builds tasks through buildDownloadTaskList. The thread then reports a
 * result code, hands the tasks to the IFeedback callback and calls schedule, which sets an
 * AlarmManager wake-up broadcast to AlarmReceiver after the interval the server returned. On any
 * failure, handleException reports the error and reschedules with the configured default interval.
 * manual, inFreeTime and delayToRetry are shared between schedule callers and the query thread, so
 * their values come from the latest write.
 */
package com.obvirio.epaper.service;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.obvirio.epaper.ConfigureManager;
import com.obvirio.epaper.db.DatabaseHelper;
import com.obvirio.epaper.db.DeletedPaperPersistence;
import com.obvirio.epaper.db.Expression;
import com.obvirio.epaper.db.LocalPaperPersistence;
import com.obvirio.epaper.download.task.DownloadXebPaperTask;
import com.obvirio.epaper.file.LocalFileManager;
import com.obvirio.epaper.log.Log;
import com.obvirio.epaper.net.NetworkConnectionException;
import com.obvirio.epaper.net.NetworkRequest;
import com.obvirio.epaper.service.receiver.AlarmReceiver;
import com.obvirio.epaper.util.Common;
import com.obvirio.epaper.xmlparser.ResponseTypeXmlParser;
import com.obvirio.epaper.xmlparser.data.XmlResponse;
import com.obvirio.epaper.xmlparser.data.XmlResponseItem;

import java.io.File;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

public class QueryTimer {

	/**
	 * Suffix put on every save path built by buildDownloadSaveFilePath.
	 */
	public static final String PAPER_SUFFIX_TMP = "xebt";
	
	/**
	 * 记录上一次查询是否为手动发起,传入的值
	 */
	private boolean manual;

	/**
	 * 记录上一次查询是否在免费时段，由服务端信息解析
	 */
	private boolean inFreeTime;

	private Context context = null;

	private SimpleDateFormat sdf;

	/**
	 * Last delay in milliseconds handed to schedule, taken from the server interval or the
	 * configured default.
	 */
	private long delayToRetry;

	private IFeedback callback = null;
	private ConfigureManager mConfigureManager;
	private NotificationManagerImpl mNotificationManagerImpl;
	
	// 本地报纸管理类，用于分配下载报纸的存储路径
	private LocalFileManager mLocalFileManager;

	private AlarmManager timer;

	public QueryTimer(Context context, IFeedback callback) {
		this.context = context;
		this.callback = callback;
		this.sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		mLocalFileManager = new LocalFileManager(context);
		mConfigureManager = new ConfigureManager(context);
		mNotificationManagerImpl = NotificationManagerImpl.getInstance(context);
		timer = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
	}

	/**
	 * 创建xeb报纸对应的下载路径
	 * 
	 * @param url
	 *            下载地址
	 * 
	 * @return 保存报纸的路径:mLocalFileManager.getPath("key_download")+"/"+uuid+
	 *         ".xebt"
	 */
	private String buildDownloadSaveFilePath(String url) {

		// Path is the download directory, a separator, then the name part of the url with the
		// ".xebt" suffix. Example: ".../p/abc.xeb" gives ".../abc.xebt", and ".../p/abc" gives
		// ".../abc.xebt" too.
		StringBuilder path = new StringBuilder(mLocalFileManager
				.getPath(mLocalFileManager.PATH_KEY_DOWNLOAD)).append(
				File.separatorChar);
		// 1.取出最后一个 "/" 和 最后一个 "." 之间的部分作为uuid
		String uuid = url.substring(url.lastIndexOf('/') + 1,
				url.lastIndexOf('.') > url.lastIndexOf('/') ? url.lastIndexOf('.') : url.length());
		 path.append(uuid).append(".").append(PAPER_SUFFIX_TMP);
		 
		return path.toString();
	}

	/**
	 * 根据服务端返回的信息构建需要下载的任务列表
	 * 
	 * @param elements
	 *            报纸信息列表
	 * @return
	 */
	private List buildDownloadTaskList(List<XmlResponseItem> elements) {
		// Each server item is checked in turn. It is skipped when it was deleted locally and
		// re-downloading deleted papers is off, when a local paper with its msgId exists, or when
		// a queued task has the same msgId. Otherwise it becomes a new task starting at range 0
		// with status 1.
		List<DownloadXebPaperTask> list = new ArrayList<DownloadXebPaperTask>();

		// 数据库操作记录
		LocalPaperPersistence persistence = new LocalPaperPersistence(context);
		persistence.open();

		for (XmlResponseItem item : elements) {
			
			if(!mConfigureManager.isDownloadDeletedPaper()){
				
				// A separate deleted-paper persistence is opened and closed for each item; any
				// matching row causes the item to be skipped.
				DeletedPaperPersistence deletedPersistence = new DeletedPaperPersistence(context);
				deletedPersistence.open();
				Expression exp = new Expression();
				exp.eq(DatabaseHelper.DeletedPaperColumns.msgId.toString(), item.getMsgId());
				List deletedPapers = deletedPersistence.query(exp);
				deletedPersistence.close();
				if(deletedPapers != null && !deletedPapers.isEmpty()){
					//continue to next item...
					continue;
				}
			}
			
			Expression expression = new Expression();
			expression.eq(DatabaseHelper.LocalPaperColumns.msgId.toString(),
					item.getMsgId());
			List localPapers = persistence.query(expression);
			if (localPapers != null && !localPapers.isEmpty()) {
				// paper exist
				Log.v("paper exist:" + item.getMsgId());
				Log.e("paper skinId:" + item.getSkinId());
			} else {
				// check if already in queue
				if (!existTaskinQueue(item.getMsgId())) {
					DownloadXebPaperTask task = new DownloadXebPaperTask();
					task.setType(1);
					task.setCreateTaskTime(System.currentTimeMillis());
					task.setMsgId(item.getMsgId());
					task.setUrl(item.getPaperUrl());
					task.setPaperTitle(item.getPaperTitle());// 报纸名

					task.setProductId(item.getProductId());// 报纸id
					task.setProductName(item.getProductName());// 报纸名称

					task.setStatus(1);
					task.setFailureTimes(0);
					task.setFilePath(buildDownloadSaveFilePath(item
							.getPaperUrl()));
					task.setPriority(0);
					task.setRange(0);
					// The uuid is msgId plus the current time, so repeated downloads of one msgId
					// get distinct uuids and notification map keys.
					task.setUuid(buildUUid(item.getMsgId()));
					task.setFileSize(item.getFileSize());
					task.setInFreeTime(inFreeTime);
					// xeb 匹配信息
					task.setSkinId(item.getSkinId()); // 皮肤ID
					task.setPoint(item.getPoint());
					task.setPt(item.getPt());
					task.setRepeat(item.getRepeat()); // repeat id

					task.setvType(item.getvType());
					task.setPrice(0f);
					task.setDescription("");
					task.setPubTime(System.currentTimeMillis());

					Log.d(">>>>> build task ( " + task.getUuid() + ", "
							+ task.getProductName() + ", filePath "
							+ task.getFilePath() + " )");
					list.add(task);
				}

			}
		}
		persistence.close();

		Log.d("build task size = " + list.size());

		// In free-network mode, a scheduled query outside free time only raises the new-paper
		// alert and returns an empty list, so nothing is downloaded; a manual query or one in free
		// time keeps the tasks.
		if (mConfigureManager.isFreeNetworkModeOpen()) {
			if (inFreeTime == false && manual == false) {
				// 非免费时段且非手动查询时只提醒新报纸，不下载
				Log.debug("build task but clear it. inFreeTime = " + inFreeTime
						+ ", manual = " + manual);
				if (list.size() > 0) {
					mNotificationManagerImpl.updateNewPaperAlert(list);
					list.clear();
				}
			}
		}
		return list;

	}

	/**
	 * For msgId "m1" the result is "m1_" followed by the current time in milliseconds.
	 */
	private String buildUUid(String msgId) {
		StringBuilder uuid = new StringBuilder();
		uuid.append(msgId).append("_").append(System.currentTimeMillis());
		return uuid.toString();
	}

	/**
	 * Check whether download exist in wait queue and current downloading mTask.
	 * 
	 * @return true if in queue, or false
	 */
	private boolean existTaskinQueue(String msgId) {
		// A non-null callback is cast to DownloadService here, so it must be that type; every task
		// in its queue is compared by msgId.
		if (callback != null) {
			DownloadService service = (DownloadService) callback;
			DownloadTaskQueue queue = service.getDownloadQueue();
			if (queue != null) {

				for (Iterator it = queue.iterator(); it.hasNext();) {
					DownloadXebPaperTask d = (DownloadXebPaperTask) it.next();
					if (d.getMsgId().equals(msgId)) {
						return true;
					}
				}
			}
		}
		return false;
	}

	/**
	 * Reports result code 0 with the failure type, then reschedules with the configured default
	 * interval, without notifying the client and with manual cleared.
	 */
	private void handleException(boolean notifyCallback, String productType,
			int msgType) {
		if (callback != null) {
			callback.notifyQueryResult(0,
					notifyCallback, msgType);
		}
		this.delayToRetry = mConfigureManager.getDefaultScheduleInterval();
		schedule(delayToRetry, false, productType, false);
		Log.debug("handle exception message type " + msgType);
	}

	public boolean isInFreeTime() {
		return inFreeTime;
	}

	public void schedule(long delay, boolean notifyCallback,
			String productType, boolean manual) {
		
		// Stored for the next buildDownloadTaskList call; every reschedule made inside this class
		// passes false.
		this.manual = manual;
		
		Intent intent = new Intent(context, AlarmReceiver.class);
		intent
				.setAction(IReceiveCommand.INTENT_ACTION_DOWNLOAD_TASK_TRANSFER);
		Bundle bundle = new Bundle();
		bundle.putBoolean("notifyCallback", notifyCallback);
		bundle.putString("productType", productType);
		intent.putExtras(bundle);
		// Request code 0 with an equal intent yields the same PendingIntent each time, so
		// AlarmManager.set replaces any pending alarm rather than adding a second one.
		PendingIntent sender = PendingIntent.getBroadcast(context, 0, intent,
				PendingIntent.FLAG_UPDATE_CURRENT);

		long triggerTime = System.currentTimeMillis() + delay;
		timer = (AlarmManager) context
				.getSystemService(Context.ALARM_SERVICE);
		// RTC_WAKEUP fires at wall-clock time and wakes the device if it is asleep.
		timer.set(AlarmManager.RTC_WAKEUP, triggerTime, sender);

		StringBuilder sb = new StringBuilder();
		sb.append("The query timer will schedule in ");
		sb.append(delay).append(" ms, the query operation will");
		if (!notifyCallback) {
			sb.append(" do not");
		}
		sb.append(" need to notify the client.");
		Log.d(sb.toString());

		Log
				.debug("The query at time="
						+ new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS")
								.format(new Date(triggerTime)));

	}

	/**
	 * Schedules with a delay of 0, so the alarm fires as soon as the system delivers it.
	 */
	public void schedule(boolean notifyCallback, String productType, boolean manual) {
		schedule(0, notifyCallback, productType, manual);
	}

	public void setInFreeTime(boolean inFreeTime) {
		this.inFreeTime = inFreeTime;
	}

	public void startQueryDownloadTask(boolean notifyCallback,
			String productType) {
		new QueryDownloadTimerTask(notifyCallback, productType).start();
	}

	private class QueryDownloadTimerTask extends Thread {

		private boolean notify = false;

		private String productType = "0";

		public QueryDownloadTimerTask(boolean notifyCallback, String productType) {
			this.notify = notifyCallback;
			this.productType = productType;
		}

		/**
		 * The request URL is the query endpoint plus the configured download parameters and the
		 * product type. inFreeTime is written from this thread and then read by
		 * buildDownloadTaskList in the same run.
		 */
		public void run() {
			String url;
			XmlResponse response;
			try {

				NetworkRequest request = new NetworkRequest(context);
				StringBuilder sb = new StringBuilder(
						"http://mobile.epaper.example/req/mncp/npdis/dl_inq.do");
				String data = mConfigureManager.addDownloadData(context);
				sb.append(data);
				sb.append("&pt=");
				sb.append(productType);
				url = sb.toString();

				InputStream is = Common.printInputStream(request
						.buildRequestInputStream(url,
								"GET", null));
				ResponseTypeXmlParser parser = new ResponseTypeXmlParser();
				response = (XmlResponse) parser.parse(is);
				inFreeTime = response.isInFreeTime();
				Log.debug("inFreeTime = " + inFreeTime + ", manual = "
						+ manual);
			} catch (NetworkConnectionException e) {
				// Network failures report the type carried by the exception, while any other
				// failure, including a parse error, reports 1019; both paths reschedule and return
				// before the response is used.
				handleException(notify, productType, e.getMsgType());
				e.printStackTrace();
				Log.w("" + e);
				return;
			} catch (Exception e) {
				handleException(notify, productType,
						1019);
				e.printStackTrace();
				Log.w("" + e);
				return;
			}

			List elementList = response.getElements();
			if (elementList == null || elementList.isEmpty()) {
				if (callback != null) {
					callback.notifyQueryResult(
							0, notify,
							1012);
				}

				// The server interval is in seconds, so 1800 becomes 1,800,000 ms.
				QueryTimer.this.delayToRetry = response.getInterval() * 1000L;
				schedule(QueryTimer.this.delayToRetry, false, productType,
						false);

				Log
						.i("Query list is empty, schedule timer to start the task in "
								+ QueryTimer.this.delayToRetry);
			} else {
				List list = buildDownloadTaskList(elementList);

				if (callback != null) {
					// New tasks report 1013. An empty result reports 1012 and asks the callback to
					// restart failed tasks in its queue. addTaskList is called in both cases, even
					// with an empty list.
					if (list.size() > 0) {
						callback
								.notifyQueryResult(
										0,
										notify,
										1013);
					} else {
						callback
								.notifyQueryResult(
										0,
										notify,
										1012);
						callback.reStartErrorTaskInQueue();
					}
					callback.addTaskList(list);
				}

				QueryTimer.this.delayToRetry = response.getInterval() * 1000L;
				schedule(QueryTimer.this.delayToRetry, false, productType,
						false);

				Log.i("Query list success, add " + list.size()
						+ " tasks, schedule timer to start the task in "
						+ QueryTimer.this.delayToRetry);
			}
		}
	}

}
