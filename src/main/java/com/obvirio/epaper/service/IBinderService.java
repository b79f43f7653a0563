package com.obvirio.epaper.service;

import com.obvirio.epaper.download.task.DownloadTask;

import java.util.List;

public interface IBinderService {
    /**
     * ACTION_REMOTE_SERVICE has the same text as IRemoteService's binder descriptor, but the two
     * are separate constants. Changing one does not change the other.
     */
    public static final String ACTION_BINDER_SERVICE = "com.obvirio.epaper.service.IBinderService";
    public static final String ACTION_REMOTE_SERVICE = "com.obvirio.epaper.service.IRemoteService";
    //message types
    public static final int  MESSAGE_UPDATE_DOWNLOAD_TASK = 1;
    /**
     * Message codes 1 to 9 must stay distinct, because a receiver can tell them apart only by
     * their value.
     */
    public static final int  MESSAGE_UPDATE_LOCAL_PAPER = 2;
    public static final int  MESSAGE_UPDATE_TASK_AND_PAPER = 3;
    public static final int  MESSAGE_DOWNLOAD_ERROR = 4;
    public static final int  MESSAGE_QUERY_ERROR = 5;
    public static final int  MESSAGE_QUERY_ADD_TASK_SUCCESS = 6;
    public static final int  MESSAGE_QUERY_NO_TASK = 7;
    public static final int  MESSAGE_ADD_TASK_ERROR = 8;
    public static final int  MESSAGE_NETWORK_INVALID = 9;
    /**
     * Query download news paper list
     */
    public void refreshQueryTask(boolean notifyCallback,String productType);
    
    /**
     * Get the download task queue
     * @return the download task queue
     */
    public DownloadTaskQueue getDownloadQueue();
    
    /**
     * Lock one task
     * @param task a download task
     */
    public void lockTask(DownloadTask task);
    
    /**
     * Unlock one task
     * @param task a download task
     */
    public void unlockTask(DownloadTask task);

    /**
     * Batch lock tasks
     * @param locktasks download tasks
     */
    public void lockTaskList(List locktasks);
    
    /**
     * Stops the task download
     * @param task a download task
     */
    public void stopTask(DownloadTask task);
    
    /**
     * Starts a task
     * @param task a download task
     */
    public void startTask(DownloadTask task);

    /**
     * Delete a task.
     * @param task a download task
     */
    public void delTask(DownloadTask task);
    
    /**
     * Batch delete tasks
     * @param tasks download tasks
     */
    public void delTaskList(List tasks);

    /**
     * Startup download service.
     */
    public void startTaskQueue();

    /**
     * Stop download service.
     */
    public void stopTaskQueue();
    
}
