/*
 * Tracks which interactive topics the user has read in the private SharedPreferences file
 * topic_status, keyed by topic id, with the local time of the last read stored as a yyyyMMddHHmmss
 * string. readTopic writes that time, and hasReadTopic checks that an entry exists.
 * hasUnreadComment compares a topic's latest comment time against the stored time.
 */
package com.obvirio.epaper.paper;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 互动话题管理器实现类
 */
public class InteractiveTopicManagerImpl implements IInteractiveTopicManager {
	
	private final String PREF_TOPIC_STATUS = "topic_status"; 

	private Context context;
	
	public InteractiveTopicManagerImpl(Context context) {
		this.context = context;
	}

	@Override
	public boolean hasReadTopic(String topicId) {
		if (TextUtils.isEmpty(topicId)) {
			return false;
		}
		
		SharedPreferences sharedPreferences = context.getSharedPreferences(PREF_TOPIC_STATUS, Context.MODE_PRIVATE);
		String readTime = sharedPreferences.getString(topicId, null);
		return !TextUtils.isEmpty(readTime);
	}
	
	@Override
	public boolean hasUnreadComment(String topicId, String lastReviewTime) {
		
		if (TextUtils.isEmpty(topicId) || TextUtils.isEmpty(lastReviewTime)) {
			return false;
		}
		
		SharedPreferences sharedPreferences = context.getSharedPreferences(PREF_TOPIC_STATUS, Context.MODE_PRIVATE);
		String storedLastReviewTime = sharedPreferences.getString(topicId, "0");
		// Plain string comparison: equal-width digit timestamps sort in time order, and a
		// never-read topic defaults to "0", so any comment time starting with a digit above 0
		// counts as unread.
		return lastReviewTime.compareTo(storedLastReviewTime) > 0;
	}

	@Override
	public boolean readTopic(String topicId) {
		boolean isSuccess = false;
		if (TextUtils.isEmpty(topicId)) {
			return isSuccess;
		}

		SharedPreferences sharedPreferences = context.getSharedPreferences(PREF_TOPIC_STATUS, Context.MODE_PRIVATE);
		DateFormat df = new SimpleDateFormat("yyyyMMddHHmmss");
		String readTime = df.format(new Date());
		SharedPreferences.Editor editor = sharedPreferences.edit();
		editor.putString(topicId, readTime);
		// commit writes synchronously, and its result is returned as the success flag.
		isSuccess = editor.commit();
		
		return isSuccess;
	}

}
