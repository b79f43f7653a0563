/*
 * Thin wrapper over OnlineNewsPersistence. Each method creates a new persistence object, opens it,
 * runs one insert, delete or paged query on the online news table and closes it before returning,
 * so no connection outlives a call. createDir touches only the file system and makes one folder
 * per timestamp.
 */
package com.obvirio.epaper.paper;

import android.content.Context;

import com.obvirio.epaper.cache.OnlineNewsInfo;
import com.obvirio.epaper.db.DatabaseHelper;
import com.obvirio.epaper.db.Expression;
import com.obvirio.epaper.db.OnlineNewsPersistence;
import com.obvirio.epaper.log.Log;

import java.io.File;
import java.util.List;

/**
 * <p>
 * 在线新闻管理器：读写 online_news 表，并创建新闻图片的缓存目录。
 */
public class OnlineNewsManager {

	private Context context;

	public OnlineNewsManager(Context context) {
		this.context = context;
	}

	/**
	 * <p>
	 * 在 basePath 下创建以 time 命名的目录。
	 * 
	 * @return 目录路径
	 */
	public String createDir(String basePath, long time) {
		File dir = new File(basePath, String.valueOf(time));
		// exists is checked first so that an existing folder is not taken for a failure. A failed
		// mkdirs only logs and the path is returned anyway, so callers cannot assume the folder is
		// there.
		if (!dir.exists() && !dir.mkdirs()) {
			Log.w("Unexception failure when create dir " + dir);
		}
		return dir.getAbsolutePath();
	}

	/**
	 * <p>
	 * 添加一条在线新闻。
	 * 
	 * @return true 成功, false 失败。
	 */
	public boolean addOnlineNewsItem(OnlineNewsInfo info) {
		if (info == null) {
			Log.w("Unexception online news null object when add online news");
			return false;
		}
		OnlineNewsPersistence persistence = new OnlineNewsPersistence(context);
		persistence.open();
		// An insert id of 0 or below, such as -1, counts as failure.
		long newInsertId = persistence.insert(info);
		persistence.close();

		return newInsertId > 0;
	}

	/**
	 * <p>
	 * 按条件删除在线新闻。
	 * 
	 * @return 删除的条数
	 */
	public int deleteOnlineNewsItems(String whereClause) {
		OnlineNewsPersistence persistence = new OnlineNewsPersistence(context);
		persistence.open();
		Expression expression = new Expression();
		// The caller's text becomes the whole delete condition exactly as given.
		expression.sql(whereClause);
		int deleteRows = persistence.delete(expression);
		persistence.close();

		return deleteRows;
	}

	/**
	 * <p>
	 * 按条件分页查询在线新闻，按入库顺序排列。
	 * 
	 * @param start
	 *            起始位置
	 * @param pageSize
	 *            条数
	 */
	public List queryOnlineNewsItems(String whereClause, int start, int pageSize) {
		OnlineNewsPersistence persistence = new OnlineNewsPersistence(context);
		persistence.open();
		// ORDER BY rowid keeps pages in insertion order. For example start 10 and pageSize 10 give
		// LIMIT 10 OFFSET 10, which returns rows 11 to 20.
		List list = persistence.query("SELECT * FROM " + DatabaseHelper.TABLE_ONLINE_NEWS + " WHERE "
				+ whereClause + " ORDER BY rowid LIMIT ? OFFSET ?", String.valueOf(pageSize), String.valueOf(start));
		persistence.close();

		return list;
	}
}
