/*
 * Common contract for a table-backed store: open the shared database, then insert, query, update
 * or delete Cache objects in the table that getTableName names.
 */
package com.obvirio.epaper.db;

import com.obvirio.epaper.cache.Cache;

import java.util.List;

public interface CachePersistence {

	public void open();

	public void close();

	public long insert(Cache obj);

	public int delete(Expression expr);

	public List query(Expression expr);

	public int merge(Cache obj);

	public int update(String expr, Cache obj);

	public int update(String expr, Cache obj, String[] value);

	public String getTableName();

}
