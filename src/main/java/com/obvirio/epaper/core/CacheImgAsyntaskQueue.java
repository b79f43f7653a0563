/*
 * Collects image id/source pairs and downloads them concurrently on a fixed pool of five threads.
 * Each task's result is funnelled through one Handler back to the IAsyncTaskHandler. addCacheImage
 * calls must come before execute, and only non-null successful results are forwarded.
 */
package com.obvirio.epaper.core;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class CacheImgAsyntaskQueue {
 
	private IAsyncTaskHandler handler;
	/**
	 * Keeps insertion order and may hold an id twice. The map then keeps only the last source, so
	 * that id is fetched twice from the same source.
	 */
	private ArrayList imageIds;
	private HashMap imageMap;
	private ExecutorService executor; //线程池
	private Context mContext;
	
	public CacheImgAsyntaskQueue(Context context , IAsyncTaskHandler handler ){
		mContext = context;
		this.handler=handler;
		imageMap = new HashMap();
		imageIds= new ArrayList();
		executor=Executors.newFixedThreadPool(5);
	}
	
	public void addCacheImage(String id , String src) {
		imageMap.put(id,src);
		imageIds.add(id);
	}
	
	public void execute(String cachePath) {
		for(int i=0;i< imageIds.size();i++) {
			// Every task shares mHandler, so all results come back on the one thread that handler
			// belongs to.
			CacheImageAsynTask task = new CacheImageAsynTask(mContext, cachePath, this.mHandler);
			task.init((String) imageIds.get(i),(String) imageMap.get(imageIds.get(i)));
			executor.execute(task);
		}
	}

	/**
	 * The no-argument Handler constructor binds to the looper of the thread that builds this
	 * queue, which must therefore have one.
	 */
	private final Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			handleResult(msg);
		}
	};
	
	public void handleResult(Message msg) {
		AsyncTaskResult result = (AsyncTaskResult)msg.obj;
		if (null != result && result.isSuccess()) {
			handler.handleResult(result);
		}
	}

	/**
	 * Only clears the pending lists. Tasks already submitted keep running and the pool is not shut
	 * down.
	 */
	public void stop() {
		imageIds.clear();
		imageMap.clear();
	}
	
}
