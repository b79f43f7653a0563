/*
 * Hands runnables to one process-wide cached thread pool, reached through a lazily created
 * singleton. Tasks run on pool threads with no order kept between them.
 */
package com.obvirio.epaper.util.concurrent;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * One shared pool for small background jobs.
 */
public class ExecutorDelegate {

	private static ExecutorDelegate sInstance;

	private final ExecutorService mExecutor = Executors.newCachedThreadPool();

	private ExecutorDelegate() {
	}

	public static synchronized ExecutorDelegate getInstance() {
		if (sInstance == null) {
			sInstance = new ExecutorDelegate();
		}
		return sInstance;
	}

	public void execute(Runnable task) {
		mExecutor.execute(task);
	}
}
