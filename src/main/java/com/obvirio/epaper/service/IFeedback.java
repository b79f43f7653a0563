package com.obvirio.epaper.service;

import java.util.List;

public interface IFeedback {
    /**
     * Add the queried tasks.
     */
    public void addTaskList(List tasklist);
    /**
     * Notify the result of a query.
     */ 
    public void notifyQueryResult(int errCode,boolean notify,int msgType);
    /**
     * Restart the tasks in error in the queue.
     */
    public void reStartErrorTaskInQueue();
}
