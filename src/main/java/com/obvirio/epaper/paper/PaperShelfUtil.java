/*
 * Checks whether a download task's msgId already exists in the local paper table, so a paper is
 * not added twice; the task overload returns false for null and otherwise delegates to the msgId
 * overload.
 */
package com.obvirio.epaper.paper;

import android.content.Context;

import com.obvirio.epaper.db.DatabaseHelper;
import com.obvirio.epaper.db.Expression;
import com.obvirio.epaper.db.LocalPaperPersistence;
import com.obvirio.epaper.download.task.DownloadXebPaperTask;

import java.util.List;

/**
 * <p>书架工具类
 */
public final class PaperShelfUtil {	

	public static final boolean isDuplicatedTask (DownloadXebPaperTask paper, Context context) {
		if (paper == null) {
			return false;
		}
		
		return isDuplicatedTask(paper.getMsgId(),context);
	}
	
	/**
	 * Opens and closes its own LocalPaperPersistence; any matching row counts as a duplicate.
	 */
	public static final boolean isDuplicatedTask (String msgId,Context context) {
		LocalPaperPersistence persistence = new LocalPaperPersistence(
				context);
		persistence.open();
		Expression expression = new Expression();
		expression.eq(DatabaseHelper.LocalPaperColumns.msgId.toString(), msgId);
		List list = persistence.query(expression);
		persistence.close();

		return list != null && list.size() > 0;
	}
}
