/*
 * Read flag, last read time and lock flag of a paper file; only the time and the lock can be set
 * here.
 */
package com.obvirio.epaper.file;

/**
 * Reading and lock state of a paper file.
 */
public interface IFileStatus {

	boolean isRead();

	long getLastReadTime();

	void setLastReadTime(long lastReadTime);

	boolean isLock();

	void setLock(boolean lock);
}
