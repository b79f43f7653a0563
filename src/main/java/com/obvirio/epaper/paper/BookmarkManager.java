/*
 * Stores, lists and deletes reading bookmarks for local papers through BookmarkPersistence. Every
 * method opens its own persistence object, runs one insert, query or delete, and closes it before
 * evaluating the result, so no connection outlives a call. Queries are Expression equality filters
 * on bookmark columns: an empty Expression for all bookmarks, paperId for one paper, and paperId
 * plus position for the existence check.
 */
package com.obvirio.epaper.paper;

import android.content.Context;

import com.obvirio.epaper.cache.LocalPaperInfo;
import com.obvirio.epaper.db.BookmarkPersistence;
import com.obvirio.epaper.db.DatabaseHelper;
import com.obvirio.epaper.db.Expression;
import com.obvirio.epaper.log.Log;
import com.obvirio.epaper.reader.Bookmark;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * <p>
 * 书签管理器
 */
public class BookmarkManager {

	private Context context;

	public BookmarkManager(Context context) {
		this.context = context;
	}

	/**
	 * <p>
	 * 添加书签信息。
	 * 
	 * @param bookmark
	 *            书签数据
	 * @return true 成功, false 失败。
	 */
	private boolean addBookmark(Bookmark bookmark) {
		// Succeeds only when insert returns a row id above 0; a null bookmark is logged and
		// reported as false without touching the database.
		boolean isSuccess = false;
		if (bookmark == null) {
			Log.w("Unexception bookmark null object when add bookmark");
		} else {
			BookmarkPersistence persistence = new BookmarkPersistence(context);
			persistence.open();
			long newInsertId = persistence.insert(bookmark);

			persistence.close();

			if (newInsertId > 0) {
				isSuccess = true;
			}
		}

		return isSuccess;
	}

	/**
	 * <p>
	 * 根据查询表达式获取书签列表
	 * 
	 * @param expression
	 *            查询表达式
	 * @return 书签列表
	 */
	private ArrayList getBookmarks(Expression expression) {
		// Returns null for a null expression or a null query result; otherwise returns a new list
		// copied from the query, with each element cast to Bookmark.
		ArrayList bookmarks = null;
		if (expression == null) {
			Log.w("Unexcepted null query expression");
		} else {
			BookmarkPersistence persistence = new BookmarkPersistence(context);
			persistence.open();
			List list = persistence.query(expression);

			persistence.close();

			if (list != null) {
				bookmarks = new ArrayList();
				Iterator iter = list.iterator();
				while (iter.hasNext()) {
					bookmarks.add((Bookmark) iter.next());
				}
			}
		}

		return bookmarks;
	}

	/**
	 * <p>
	 * 添加书签信息。
	 * 
	 * @param localPaperInfo
	 *            报纸信息
	 * @param position
	 *            书签位置
	 * @param description
	 *            书签描述
	 * @return true 成功, false 失败。
	 */
	public boolean addBookmark(LocalPaperInfo localPaperInfo, int position,
			String description) {
		// Percent always starts at 0 and the creation time is the current wall-clock time in
		// milliseconds; localPaperInfo must not be null because its uuid is read directly.
		Bookmark bookmark = new Bookmark();
		bookmark.setPaperId(localPaperInfo.getUuid());
		bookmark.setPosition(position);
		bookmark.setPercent(0);
		bookmark.setDescription(description);
		bookmark.setCreateTime(System.currentTimeMillis());

		return addBookmark(bookmark);
	}

	/**
	 * <p>
	 * 删除书签信息。
	 * 
	 * @param bookmark
	 *            书签数据
	 * @return true 成功, false 失败。
	 */
	public boolean deleteBookmark(Bookmark bookmark) {
		boolean isSuccess = false;
		if (bookmark == null) {
			Log.w("Unexception bookmark null object when delete bookmark");
		} else {
			BookmarkPersistence persistence = new BookmarkPersistence(context);
			persistence.open();
			Expression expression = new Expression();
			// Deletes by id only, so the other fields of the passed bookmark are ignored; success
			// means at least one row was removed.
			expression.eq(DatabaseHelper.BookmarkColumns.id.toString(), bookmark.getId());
			int deleteRows = persistence.delete(expression);
			persistence.close();

			isSuccess = deleteRows > 0;
		}

		return isSuccess;
	}

	/**
	 * <p>
	 * 获取书签列表
	 * 
	 * @return 书签列表
	 */
	public ArrayList getBookmarks() {
		// An empty Expression adds no condition, so every stored bookmark is returned.
		return getBookmarks(new Expression());
	}

	/**
	 * <p>
	 * 根据报纸信息获取书签列表
	 * 
	 * @param localPaperInfo
	 *            报纸信息
	 * @return 书签列表
	 */
	public ArrayList getBookmarks(LocalPaperInfo localPaperInfo) {
		ArrayList bookmarks = null;
		if (localPaperInfo == null) {
			Log.w("Unexception LocalPaperInfo null object when get bookmark list");	
		} else {
			Expression expression = new Expression();
			expression.eq(DatabaseHelper.BookmarkColumns.paperId.toString(),
					localPaperInfo.getUuid());
			bookmarks = getBookmarks(expression);
		}

		return bookmarks;
	}

	/**
	 * True when at least one bookmark matches both the paper uuid and the exact position; info
	 * must not be null because its uuid is read directly.
	 */
	public boolean isExistBookmark(LocalPaperInfo info, int position) {
		BookmarkPersistence persistence = new BookmarkPersistence(context);
		persistence.open();
		Expression expression = new Expression();
		expression.eq(DatabaseHelper.BookmarkColumns.paperId.toString(), info.getUuid());
		expression.eq(DatabaseHelper.BookmarkColumns.position.toString(), position);
		List list = persistence.query(expression);
		persistence.close();
		
		return (list != null && (list.size() > 0));
	}
}
