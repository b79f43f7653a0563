/*
 * Stores download tasks as rows of one SQLite table and rebuilds DownloadXebPaperTask objects from
 * those rows. Each column is named by a DownloadTaskColumns constant's toString, so insert, both
 * update forms, putValues and query must cover the same columns for a task to round-trip
 * unchanged. merge counts rows with the task's id to choose between update and insert, while query
 * and delete take their WHERE text from an Expression. Every database call runs in a block
 * synchronized on the inherited dbLock and uses the inherited db handle. The Cache arguments are
 * cast to DownloadXebPaperTask, so any other Cache type fails with ClassCastException.
 */
package com.obvirio.epaper.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.obvirio.epaper.cache.Cache;
import com.obvirio.epaper.download.task.DownloadXebPaperTask;
import com.obvirio.epaper.log.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * Implements CachePersistence over the table named by getTableName; both constructors only hand
 * their arguments to DatabaseHelper.
 */
public class DownloadXebPaperTaskPersistence extends DatabaseHelper implements
		CachePersistence {
	public DownloadXebPaperTaskPersistence(Context context) {
		super(context);
	}

	public DownloadXebPaperTaskPersistence(Context context, SQLiteDatabase.CursorFactory cursorFactory) {
		super(context,cursorFactory);
	}


	/**
	 * Reports whether at least one row has an id equal to cache.uuid, read from the field rather
	 * than through getUuid; with no database handle it throws RuntimeException instead of
	 * returning false.
	 */
	private boolean existCache(Cache cache) {
      boolean ret = false;
      synchronized(dbLock) {
	      if (db == null) {		
				throw new RuntimeException();
	      }
		// Builds SELECT COUNT(*)  nums FROM <table> WHERE id=?, where the appended nums is a
		// column alias so the count can be looked up by name below.
		StringBuffer sb = new StringBuffer();
		sb.append("SELECT COUNT(*) ");
		sb.append(" nums");
		sb.append(" FROM ");
		sb.append(getTableName());
		
		sb.append(" WHERE ");
		sb.append(DownloadTaskColumns.id);
		sb.append("=");		
		sb.append("?");		
		
		// The uuid is bound as a parameter, so quotes inside it cannot break the statement.
		Cursor c = db.rawQuery(sb.toString(), new String[] { String.valueOf(cache.uuid) });
		// COUNT(*) always yields exactly one row, so moveToFirst succeeds even when nothing
		// matches; for example, two rows with the id give nums 2 and true, and none give 0 and
		// false.
		if (c.moveToFirst()) {
			int nums = c.getInt(c.getColumnIndex("nums"));
			if (nums > 0) {			
				ret = true;
			}
		}
	
		c.close();
      }
		return ret;
	
	}

	/**
	 * 合并缓存，不存在则插入，存在则更新。
	 * 
	 * 
	 */
	public int merge(Cache cache) {
		int result = 0;
		boolean exists = true;
		// A present id is updated in place, keyed by getUuid, and an absent one is inserted as a
		// new row.
		exists = this.existCache(cache);
		if (exists) {
			result = update(cache.getUuid(), cache);
		} else {
			// Row IDs above Integer.MAX_VALUE wrap in the int cast, for example 2147483648 becomes
			// -2147483648, which the check below then reports as 0.
			result = (int) insert(cache);
		}
		// insert returns the new row ID or -1, and update returns the number of rows changed, so
		// both collapse to 1 for success and 0 otherwise; for example, row ID 57 gives 1, -1 gives
		// 0, and an update touching no row gives 0.
		if (result > 0) {
			result = 1;
		} else {
			result = 0;
		}
		return result;

	}

	/**
	 * Only calls the inherited openDB; existCache throws while the inherited db handle is still
	 * null.
	 */
	public void open() {

		this.openDB();
	}

	public synchronized void close() {
	}

	/**
	 * 获得表格名称
	 */
	public String getTableName() {
		return TABLE_DOWNLOAD_TASKS;
	}

	/**
	 * 插入一条数据
	 * 
	 * 
	 */
	public long insert(Cache cache) {
		long ret = -1;
		synchronized(dbLock) {
			ContentValues values = new ContentValues();
			DownloadXebPaperTask task = (DownloadXebPaperTask)cache;
		    Log.i("insert the download task, the task uuid -> " + task.getUuid());
			// The id column gets the task's uuid, which merge and both update methods later match
			// on, and this column list must stay in step with query and update.
			values.put(DownloadTaskColumns.id.toString(), task.getUuid());
			values.put(DownloadTaskColumns.type.toString(), task.getType());
			values.put(DownloadTaskColumns.priority.toString(), task.getPriority());
			values.put(DownloadTaskColumns.status.toString(), task.getStatus());
			values.put(DownloadTaskColumns.url.toString(), task.getUrl());
			values.put(DownloadTaskColumns.createTaskTime.toString(), task.getCreateTaskTime());
			values.put(DownloadTaskColumns.startDownloadTime.toString(), task.getStartDownloadTime());
			values.put(DownloadTaskColumns.finishDownloadTime.toString(), task.getFinishDownloadTime());
			values.put(DownloadTaskColumns.failureTimes.toString(), task.getFailureTimes());
			values.put(DownloadTaskColumns.msgId.toString(), task.getMsgId());
			values.put(DownloadTaskColumns.filePath.toString(), task.getFilePath());
			values.put(DownloadTaskColumns.range.toString(), task.getRange());
			values.put(DownloadTaskColumns.fileSize.toString(), task.getFileSize());
			values.put(DownloadTaskColumns.paperTitle.toString(), task.getPaperTitle());
			values.put(DownloadTaskColumns.productId.toString(), task.getProductId());
			values.put(DownloadTaskColumns.productName.toString(), task.getProductName());
			values.put(DownloadTaskColumns.pubTime.toString(), task.getPubTime());
			values.put(DownloadTaskColumns.lock.toString(), task.isLock()?1:0); //lock->int
			values.put(DownloadTaskColumns.skinId.toString(), task.getSkinId());
			values.put(DownloadTaskColumns.pt.toString(), task.getPt());
			values.put(DownloadTaskColumns.repeat.toString(), task.getRepeat());
			values.put(DownloadTaskColumns.point.toString(), task.getPoint());
			values.put(DownloadTaskColumns.price.toString(), task.getPrice());
			values.put(DownloadTaskColumns.description.toString(), task.getDescription());
			values.put(DownloadTaskColumns.vType.toString(), task.getvType());
			// A null nullColumnHack is acceptable because values is never empty here; if SQLite
			// rejects the row, for example through a table constraint, insert returns -1 instead
			// of throwing.
			ret = db.insert(getTableName(), null, values);
		}
		return ret;
	}

	/**
	 * 根据表达式删除缓存数据。
	 * 
	 * 
	 */
	public int delete(Expression exp) {
		// exp must be non-null because toSql is called on it without a check; its text goes in
		// unchanged as the WHERE clause, and the result is the number of rows removed.
		synchronized(dbLock) {
			String sql = exp.toSql();
			String table = this.getTableName();
			return db.delete(table, sql, null);
		}
	}

	/**
	 * 根据表达式查询数据
	 * 
	 */
	public List query(Expression exp) {
       // A null exp passes a null selection, which selects every row; otherwise the Expression
       // text is the WHERE clause, with no bound arguments.
       synchronized(dbLock) {
		String sql = null;
		if (exp != null) {
			sql = exp.toSql();
		}
		Cursor c = db.query(false, getTableName(), null, sql, null, null, null,
				null, null);

		// Each element is a new DownloadXebPaperTask built from one row; no matching rows give an
		// empty list, never null.
		List result = new ArrayList();
		if (c.moveToFirst()) {
			do {
				DownloadXebPaperTask task = new DownloadXebPaperTask();
				// Columns are located by name with getColumnIndex, so the table's column order
				// does not matter, but every name read here must exist in the table.
				task.setUuid(c.getString(c.getColumnIndex(DownloadTaskColumns.id.toString())));
				task.setType(c.getInt(c.getColumnIndex(DownloadTaskColumns.type.toString())));
				task.setPriority(c.getInt(c.getColumnIndex(DownloadTaskColumns.priority.toString())));
				task.setStatus(c.getInt(c.getColumnIndex(DownloadTaskColumns.status.toString())));
				task.setUrl(c.getString(c.getColumnIndex(DownloadTaskColumns.url.toString())));
				task.setCreateTaskTime(c.getLong(c.getColumnIndex(DownloadTaskColumns.createTaskTime.toString())));
				task.setStartDownloadTime(c.getLong(c.getColumnIndex(DownloadTaskColumns.startDownloadTime.toString())));
				task.setFinishDownloadTime(c.getLong(c.getColumnIndex(DownloadTaskColumns.finishDownloadTime.toString())));
				task.setFailureTimes(c.getInt(c.getColumnIndex(DownloadTaskColumns.failureTimes.toString())));
				task.setMsgId(c.getString(c.getColumnIndex(DownloadTaskColumns.msgId.toString())));
				task.setFilePath(c.getString(c.getColumnIndex(DownloadTaskColumns.filePath.toString())));
				task.setRange(c.getLong(c.getColumnIndex(DownloadTaskColumns.range.toString())));
				task.setFileSize(c.getLong(c.getColumnIndex(DownloadTaskColumns.fileSize.toString())));
				task.setPaperTitle(c.getString(c.getColumnIndex(DownloadTaskColumns.paperTitle.toString())));
				task.setProductId(c.getString(c.getColumnIndex(DownloadTaskColumns.productId.toString())));
				task.setProductName(c.getString(c.getColumnIndex(DownloadTaskColumns.productName.toString())));
				task.setPubTime(c.getLong(c.getColumnIndex(DownloadTaskColumns.pubTime.toString())));
				// Any stored value above 0 reads back as locked, which matches the 1 or 0 written
				// by insert and update.
				task.setLock(c.getInt(c.getColumnIndex(DownloadTaskColumns.lock.toString())) > 0); //lock->int
				task.setSkinId(c.getInt(c.getColumnIndex(DownloadTaskColumns.skinId.toString())));
				task.setPoint(c.getInt(c.getColumnIndex(DownloadTaskColumns.point.toString())));
				task.setPrice(c.getInt(c.getColumnIndex(DownloadTaskColumns.price.toString())));
				task.setPt(c.getInt(c.getColumnIndex(DownloadTaskColumns.pt.toString())));
				task.setRepeat(c.getInt(c.getColumnIndex(DownloadTaskColumns.repeat.toString())));
				task.setvType(c.getString(c.getColumnIndex(DownloadTaskColumns.vType.toString())));
				task.setDescription(c.getString(c.getColumnIndex(DownloadTaskColumns.description.toString())));			
				result.add(task);
			} while (c.moveToNext());
		}
		// The cursor is closed before returning; the tasks in result only hold values read out of
		// it.
		c.close();
		return result;
       }
	}

	/**
	 * 更新一条数据
	 * 
	 * 
	 */
	public int update(String uuid, Cache cache) {
		int ret = -1;
		synchronized(dbLock) {
		// Rows are matched by the uuid argument while the id column is overwritten with
		// task.getUuid(), so update("a", task with uuid "b") moves row a to id b.
		String where = DownloadTaskColumns.id + "=?";
		ContentValues values = new ContentValues();
		DownloadXebPaperTask task = (DownloadXebPaperTask)cache;
		values.put(DownloadTaskColumns.id.toString(), task.getUuid());
		values.put(DownloadTaskColumns.type.toString(), task.getType());
		values.put(DownloadTaskColumns.priority.toString(), task.getPriority());
		values.put(DownloadTaskColumns.status.toString(), task.getStatus());
		values.put(DownloadTaskColumns.url.toString(), task.getUrl());
		values.put(DownloadTaskColumns.createTaskTime.toString(), task.getCreateTaskTime());
		values.put(DownloadTaskColumns.startDownloadTime.toString(), task.getStartDownloadTime());
		values.put(DownloadTaskColumns.finishDownloadTime.toString(), task.getFinishDownloadTime());
		values.put(DownloadTaskColumns.failureTimes.toString(), task.getFailureTimes());
		values.put(DownloadTaskColumns.msgId.toString(), task.getMsgId());
		values.put(DownloadTaskColumns.filePath.toString(), task.getFilePath());
		values.put(DownloadTaskColumns.range.toString(), task.getRange());
		values.put(DownloadTaskColumns.fileSize.toString(), task.getFileSize());
		values.put(DownloadTaskColumns.paperTitle.toString(), task.getPaperTitle());
		values.put(DownloadTaskColumns.productId.toString(), task.getProductId());
		values.put(DownloadTaskColumns.productName.toString(), task.getProductName());
		values.put(DownloadTaskColumns.pubTime.toString(), task.getPubTime());
		values.put(DownloadTaskColumns.lock.toString(), task.isLock()?1:0); //lock->int
		values.put(DownloadTaskColumns.skinId.toString(), task.getSkinId());
		values.put(DownloadTaskColumns.pt.toString(), task.getPt());
		values.put(DownloadTaskColumns.repeat.toString(), task.getRepeat());
		values.put(DownloadTaskColumns.point.toString(), task.getPoint());
		values.put(DownloadTaskColumns.price.toString(), task.getPrice());
		values.put(DownloadTaskColumns.description.toString(), task.getDescription());
		values.put(DownloadTaskColumns.vType.toString(), task.getvType());
		// Returns the number of rows changed, 0 when no row has that id.
		ret = db.update(getTableName(), values, where, new String[] { String.valueOf(uuid) });
		return ret;
		}
	}

	
	/**
	 * 更新一条数据
	 * 
	 * 
	 */
	public int update(String uuid, Cache cache, String columns[]) {
		int ret = -1;
		synchronized(dbLock) {		
		String where = DownloadTaskColumns.id + "=?";
		ContentValues values = new ContentValues();
		DownloadXebPaperTask task = (DownloadXebPaperTask)cache;
	

		// Only names equal to some DownloadTaskColumns constant's toString are written and others
		// are skipped silently; for example, {"status", "range", "foo"} writes status and range
		// only, and a repeated name just sets the same key again.
		if (columns != null) {
			for (int i = 0; i < columns.length; i++) {
				// Every requested name is compared with all enum constants, so the work is the
				// array length times the number of constants.
				for (DownloadTaskColumns col : DownloadTaskColumns.values()) {
					if (col.toString().equals(columns[i])) {
						this.putValues(values, col.toString(), task);
					}
				}
			}
		} else {
			// A null array writes every column, exactly as the two-argument update does.
			values.put(DownloadTaskColumns.id.toString(), task.getUuid());
			values.put(DownloadTaskColumns.type.toString(), task.getType());
			values.put(DownloadTaskColumns.priority.toString(), task.getPriority());
			values.put(DownloadTaskColumns.status.toString(), task.getStatus());
			values.put(DownloadTaskColumns.url.toString(), task.getUrl());
			values.put(DownloadTaskColumns.createTaskTime.toString(), task.getCreateTaskTime());
			values.put(DownloadTaskColumns.startDownloadTime.toString(), task.getStartDownloadTime());
			values.put(DownloadTaskColumns.finishDownloadTime.toString(), task.getFinishDownloadTime());
			values.put(DownloadTaskColumns.failureTimes.toString(), task.getFailureTimes());
			values.put(DownloadTaskColumns.msgId.toString(), task.getMsgId());
			values.put(DownloadTaskColumns.filePath.toString(), task.getFilePath());
			values.put(DownloadTaskColumns.range.toString(), task.getRange());
			values.put(DownloadTaskColumns.fileSize.toString(), task.getFileSize());
			values.put(DownloadTaskColumns.paperTitle.toString(), task.getPaperTitle());
			values.put(DownloadTaskColumns.productId.toString(), task.getProductId());
			values.put(DownloadTaskColumns.productName.toString(), task.getProductName());
			values.put(DownloadTaskColumns.pubTime.toString(), task.getPubTime());
			values.put(DownloadTaskColumns.lock.toString(), task.isLock()?1:0); //lock->int
			values.put(DownloadTaskColumns.skinId.toString(), task.getSkinId());
			values.put(DownloadTaskColumns.pt.toString(), task.getPt());
			values.put(DownloadTaskColumns.repeat.toString(), task.getRepeat());
			values.put(DownloadTaskColumns.point.toString(), task.getPoint());
			values.put(DownloadTaskColumns.price.toString(), task.getPrice());
			values.put(DownloadTaskColumns.description.toString(), task.getDescription());
			values.put(DownloadTaskColumns.vType.toString(), task.getvType());

		}
		
		// When columns is non-null but matches no column, values stays empty, and
		// SQLiteDatabase.update rejects empty values with IllegalArgumentException.
		ret = db.update(getTableName(), values, where, new String[] { String.valueOf(uuid) });
		return ret;
		}
	}
	/**
	 * Adds the single column named by key, taking its value from the matching task getter; a key
	 * matching no column adds nothing, and lock is stored as 1 or 0 as in insert.
	 */
	private void putValues(ContentValues values, String key, DownloadXebPaperTask task) {
		       if(key.equals(DownloadTaskColumns.id.toString())) {
				values.put(key,task.getUuid());
				}
			else if (key.equals(DownloadTaskColumns.type.toString())) {
				values.put(key, task.getType());
			}
			else if (key.equals(DownloadTaskColumns.priority.toString())) {
				values.put(key, task.getPriority());
			}
			else if (key.equals(DownloadTaskColumns.status.toString())) {
				values.put(key, task.getStatus());
			}
			else if (key.equals(DownloadTaskColumns.url.toString())) {
				values.put(key,task.getUrl());
			}
			else if (key.equals(DownloadTaskColumns.createTaskTime.toString())) {
				values.put(key, task.getCreateTaskTime());
			}
			else if (key.equals(DownloadTaskColumns.startDownloadTime.toString())) {
				values.put(key, task.getStartDownloadTime());
			}
			else if (key.equals(DownloadTaskColumns.finishDownloadTime.toString())) {
				values.put(key, task.getFinishDownloadTime());
			}
			else if (key.equals(DownloadTaskColumns.failureTimes.toString())) {
				values.put(key, task.getFailureTimes());
			}
			else if (key.equals(DownloadTaskColumns.msgId.toString())) {
				values.put(key, task.getMsgId());
			}
			else if (key.equals(DownloadTaskColumns.filePath.toString())) {
				values.put(key, task.getFilePath());
			}
			else if (key.equals(DownloadTaskColumns.range.toString())) {
				values.put(key, task.getRange());
			}
			else if (key.equals(DownloadTaskColumns.fileSize.toString())) {
				values.put(key, task.getFileSize());
			}
			else if (key.equals(DownloadTaskColumns.paperTitle.toString())) {
				values.put(key, task.getPaperTitle());
			}
			else if (key.equals(DownloadTaskColumns.productId.toString())) {
				values.put(key, task.getProductId());
			}
			else if (key.equals(DownloadTaskColumns.productName.toString())) {
				values.put(key, task.getProductName());
			}
			else if (key.equals(DownloadTaskColumns.pubTime.toString())) {
				values.put(key, task.getPubTime());
			}
			else if (key.equals(DownloadTaskColumns.lock.toString())) {
				values.put(key, task.isLock()?1:0);
			}
			else if (key.equals(DownloadTaskColumns.skinId.toString())) {
				values.put(key, task.getSkinId());
			}
			
			else if(key.equals(DownloadTaskColumns.pt.toString())) {
				values.put(DownloadTaskColumns.pt.toString(), task.getPt());
			} else if(key.equals(DownloadTaskColumns.repeat.toString())) {
				values.put(DownloadTaskColumns.repeat.toString(), task.getRepeat());
			} else if(key.equals(DownloadTaskColumns.point.toString())) {
				values.put(DownloadTaskColumns.point.toString(), task.getPoint());
			} else if(key.equals(DownloadTaskColumns.price.toString())) {
				values.put(DownloadTaskColumns.price.toString(), task.getPrice());
			} else if(key.equals(DownloadTaskColumns.description.toString())) {
				values.put(DownloadTaskColumns.description.toString(), task.getDescription());
			} else if(key.equals(DownloadTaskColumns.vType.toString())) {
				values.put(DownloadTaskColumns.vType.toString(), task.getvType());
			}
			
			
	}
}
