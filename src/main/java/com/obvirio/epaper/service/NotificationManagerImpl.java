/*
 * Builds and refreshes one status-bar notification that serves both as a paper download progress
 * display and as a new-paper alert. updateXebDownload and updateNewPaperAlert first set shared
 * state (notificationType, title, defaults, mPendingIntent and, for downloads, task). They then
 * call showXebDownloadNotification, which fills a new RemoteViews through setRemoteViews and posts
 * it under the fixed id 0, so each update replaces the one before. Finished downloads are recorded
 * in notifyIds by uuid. The size of that map drives the "N papers" title and the count badge, and
 * clearNotification removes an entry from it.
 */
package com.obvirio.epaper.service;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.RemoteViews;

import com.obvirio.epaper.activities.MainActivity;
import com.obvirio.epaper.activities.XebMagazineReaderActivity;
import com.obvirio.epaper.activities.XebPaperReaderActivity;
import com.obvirio.epaper.cache.LocalPaperInfo;
import com.obvirio.epaper.db.DatabaseHelper;
import com.obvirio.epaper.db.Expression;
import com.obvirio.epaper.db.LocalPaperPersistence;
import com.obvirio.epaper.download.task.DownloadXebPaperTask;
import com.obvirio.epaper.market.R;

import java.util.Hashtable;
import java.util.List;

/**
 * 下载时显示的通知栏提示
 *
 */
public class NotificationManagerImpl extends AbstractNotificationManager {

	/**
	 * 
	 * 下载xeb文件的通知栏显示类型
	 */
	private final int NOTIFICATION_TYPE_XEB_DOWNLOAD = 0;
	/**
	 * 
	 * 有新报纸提醒
	 */
	private final int NOTIFICATION_TYPE_NEW_PAPER_ALERT = 1;
	
	/**
	 * 
	 * 通知栏显示类型
	 */
	private int notificationType = NOTIFICATION_TYPE_XEB_DOWNLOAD;

	protected PendingIntent mPendingIntent;

	protected Notification mNotification;

	private static NotificationManagerImpl instance;
	
	/**
	 * 提示类型（铃声、指示灯）
	 * 4 -- 指示灯
	 * 1 -- 铃声
	 */
	private int defaults = Notification.DEFAULT_LIGHTS;
	
	private DownloadXebPaperTask task;
	
	private String title = "目前暂无报纸下载";

	public NotificationManagerImpl(Context context) {
		super(context);
	}

	/**
	 * 获取唯一实例
	 * 
	 * @param context
	 * @return
	 */
	public static NotificationManagerImpl getInstance(Context context) {

		if (instance == null) {
			instance = new NotificationManagerImpl(context);
		}
		return instance;
	}

	/**
	 * Returns one more than the largest id saved so far, with a floor of 1, so the first id is 2
	 * and saved ids {2, 3} give 4; the result becomes the request code of the tap PendingIntent.
	 */
	private int buildUniqueNotifyId() {
		int max = 1;
		for (Integer id : notifyIds.values()) {
			max = (id > max) ? id : max;
		}
		return (max + 1);
	}

	/**
	 * Looks up the local paper row whose id column equals uuid and returns the first match, or
	 * null for an empty uuid or no row; updateXebDownload uses a null result to skip notifying a
	 * finished download.
	 */
	private LocalPaperInfo getPaperInfo(String uuid) {
		if (TextUtils.isEmpty(uuid)) {
			return null;
		}

		LocalPaperPersistence persistence = new LocalPaperPersistence(mContext);
		persistence.open();
		Expression exp = new Expression();
		exp.eq(DatabaseHelper.LocalPaperColumns.id.toString(), uuid);
		List<LocalPaperInfo> localpapers = persistence.query(exp);
		persistence.close();

		if (localpapers == null || localpapers.size() <= 0) {
			return null;
		}

		return localpapers.get(0);

	}

	/**
	 * 保存通知栏通知的ID
	 * 
	 * @param uuid
	 * @param notifyId
	 */
	private void saveNotifyId(String uuid, int notifyId) {
		// An empty uuid is ignored, and the map is created on first use; saving the same uuid
		// again overwrites its id and does not grow the count.
		if (!TextUtils.isEmpty(uuid)) {
			if (notifyIds == null) {
				notifyIds = new Hashtable<String, Integer>();
			}
			notifyIds.put(uuid, notifyId);
		}
	}



	private void showXebDownloadNotification() {
		if (mNotification == null) {
			mNotification = new Notification();
		}

		if (mPendingIntent == null) {

			// Falls back to an empty Intent with request code 0 when no caller has set one, so
			// contentIntent is never left null.
			mPendingIntent = PendingIntent.getActivity(mContext, 0,
					new Intent(), PendingIntent.FLAG_UPDATE_CURRENT);
		}
		mNotification.contentIntent = mPendingIntent;
		mNotification.defaults = defaults;

		mNotification.icon = R.drawable.icon;
		mNotification.flags = Notification.FLAG_AUTO_CANCEL;

		// A new RemoteViews is inflated on each post, so texts and visibilities set for the other
		// notification type do not carry over.
		mNotification.contentView = new RemoteViews(mContext.getPackageName(),
				R.layout.notification_download_xeb);
		
		setRemoteViews(mNotification.contentView);
		// The download type constant doubles as the notification id, so downloads and new-paper
		// alerts share one slot and overwrite each other.
		mNotificationManager.notify(NOTIFICATION_TYPE_XEB_DOWNLOAD , mNotification);
	}

	/**
	 * 清除通知栏信息
	 * 
	 * @param uuid
	 */
	public void clearNotification(String uuid) {
		if (!TextUtils.isEmpty(uuid)) {
			if (notifyIds != null && notifyIds.containsKey(uuid)) {
				if (mNotificationManager != null) {
					// Cancels the shared id 0, which removes whatever notification is showing, and
					// then forgets the uuid so the badge count drops by one.
					mNotificationManager.cancel(NOTIFICATION_TYPE_XEB_DOWNLOAD);
					notifyIds.remove(uuid);
				}
			}
		}
	}

	@Override
	protected void setRemoteViews(RemoteViews remoteviews) {

		if(notificationType == NOTIFICATION_TYPE_XEB_DOWNLOAD){
			
			// task is only assigned by updateXebDownload, which also sets this type, so it is
			// present whenever this branch runs; sizes are narrowed from long to int here.
			int fileSize = (int) task.getFileSize();
			int range = (int) task.getRange();
			int speed = task.getSpeed();
			
			
			if(!TextUtils.isEmpty(title)){
				
				remoteviews.setTextViewText(R.id.name, title);
			}
			
			
			if(fileSize > 0){
				
				String range_info = numberFormat(range, true);
				String fileSize_info = numberFormat(fileSize, true);
				StringBuilder sb_speed = new StringBuilder();
				sb_speed.append(numberFormat(speed, false));
				sb_speed.append("/S");
				// Multiplies in long so range*100 cannot overflow int; for example range 3,000,000
				// and fileSize 12,000,000 give 25.
				int pro = (int) ((range*100L)/fileSize);
				
				remoteviews.setTextViewText(R.id.range, range_info + "/" + fileSize_info);
				remoteviews.setProgressBar(R.id.progress, 100, pro, false);
				remoteviews.setTextViewText(R.id.speed, sb_speed);
				remoteviews.setTextViewText(R.id.info, "");
				
				
				// On a complete download the byte and speed texts are blanked, the bar is reset to
				// 0 and the info line shows the tap prompt instead.
				if(range==fileSize && range>0){
					remoteviews.setTextViewText(R.id.range, "");
					remoteviews.setTextViewText(R.id.speed, "");
					remoteviews.setProgressBar(R.id.progress, 100, 0, false);
					remoteviews.setTextViewText(R.id.info, "点击查看");
				}
				
			}else{
				remoteviews.setTextViewText(R.id.info, "");
			}

			
			remoteviews.setViewVisibility(R.id.news_count, View.VISIBLE);
			remoteviews.setViewVisibility(R.id.news_count_icon, View.VISIBLE);
			StringBuilder sb_text = new StringBuilder();
			// The badge shows how many finished downloads are recorded in notifyIds.
			sb_text.append(notifyIds.size());
			
			if(!TextUtils.isEmpty(sb_text)){
				remoteviews.setTextViewText(R.id.news_count, sb_text);
			}
			
		}else if(notificationType == NOTIFICATION_TYPE_NEW_PAPER_ALERT){
			
			if(!TextUtils.isEmpty(title)){
				
				remoteviews.setTextViewText(R.id.name, title);
			}
			
			remoteviews.setTextViewText(R.id.info, "点击更新报纸");
			// The alert layout hides the count badge and its icon that the download branch shows.
			remoteviews.setViewVisibility(R.id.news_count, View.GONE);
			remoteviews.setViewVisibility(R.id.news_count_icon, View.GONE);
			
		}
	}
	
	/**
	 * 新报纸提醒
	 * @param list 报纸列表。存放的是DownloadXebPaperTask
	 */
	public void updateNewPaperAlert(List list){
		
		// Title is "N papers updated" for more than one task or the task's paper title for exactly
		// one; an empty list keeps the previous title. The alert rings and lights, and tapping
		// opens MainActivity on the local tab. FLAG_CANCEL_CURRENT replaces any earlier
		// PendingIntent with request code 0, so the new extras take effect.
		notificationType = NOTIFICATION_TYPE_NEW_PAPER_ALERT;
		
		if(list !=null){
			
			int size = list.size();
			
			if(size > 1){
				
				title = size + "份报纸有最新更新";
			}else if(size == 1){
				
				DownloadXebPaperTask t = (DownloadXebPaperTask)list.get(0);
				if(t !=null){
					
					title = t.getPaperTitle() + "有最新报纸";
				}
			}
			
			this.defaults = Notification.DEFAULT_SOUND | Notification.DEFAULT_LIGHTS;
			
			Intent intent = new Intent(mContext, MainActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
			Bundle bundle = new Bundle();
			bundle.putBoolean("key_new_paper_update", true);
			bundle.putString("tabname", "local");
			intent.putExtras(bundle);
			mPendingIntent = PendingIntent.getActivity(mContext, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);
			
			showXebDownloadNotification();
		}
	}

	/**
	 * 更新xeb下载的消息提醒栏信息
	 * 
	 * @param task
	 */
	public void updateXebDownload(DownloadXebPaperTask task, boolean isRing) {
		// A download counts as finished only when range equals fileSize and is above 0. Progress
		// updates stay silent because defaults is reset to 0, and sound plus lights are added only
		// for a finished download with isRing set. A finished download with no local paper row
		// returns without posting anything.
		notificationType = NOTIFICATION_TYPE_XEB_DOWNLOAD;
		this.task = task;
		this.title = task.getPaperTitle();
		
		String uuid = task.getUuid();
		boolean isSuccess = task.getRange() == task.getFileSize() && task.getRange()>0;
		int notifyId = 1;
		int count = 0;
		LocalPaperInfo info = null;
		this.defaults = 0;
		if (isSuccess) {
			// 首先判断是否需要需要提醒
			info = getPaperInfo(uuid);
			if (info == null) {
				return;
			}

			notifyId = buildUniqueNotifyId();
			saveNotifyId(uuid, notifyId);

			// "下载完成"文字提示
			count = notifyIds.size();

			// With two finished papers recorded, for example, the title reads "2份报纸下载完成"; a single
			// one names its paper.
			if (count > 1) {
				
				this.title = notifyIds.size() + "份报纸下载完成";
			} else if (count == 1) {
				this.title = task.getPaperTitle() + "下载完成";
			} else {
				
				this.title = task.getPaperTitle();
			}

			if(isRing){
				this.defaults = Notification.DEFAULT_SOUND | Notification.DEFAULT_LIGHTS;
			}
		}
		
		// For an unfinished download notifyId stays 1 and count stays 0, so progress updates open
		// MainActivity.
		if (count > 1 || isSuccess == false) {
			// 下载失败和下载多分报纸情况下，点击通知要跳转到报纸库
			Intent intent = new Intent(mContext, MainActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
			mPendingIntent = PendingIntent.getActivity(mContext, notifyId,
					intent, PendingIntent.FLAG_UPDATE_CURRENT);
		} else if (count == 1) {
			Intent intent = new Intent(mContext, XebPaperReaderActivity.class);
			if ("1".equals(info.getvType())) {
				intent.setClass(mContext, XebMagazineReaderActivity.class);
			} else {
				intent.setClass(mContext, XebPaperReaderActivity.class);
			}
			Bundle bundle = new Bundle();
			bundle.putSerializable("key_read_paper", info);
			intent.putExtras(bundle);
			mPendingIntent = PendingIntent.getActivity(mContext, notifyId,
					intent, PendingIntent.FLAG_UPDATE_CURRENT);

		}

		showXebDownloadNotification();
	}


}
