/*
 * Declares the intent action strings used to start the service, run boot-time setup, signal a
 * client upgrade and start or transfer download tasks, plus a method for restoring the task queue.
 */
package com.obvirio.epaper.service;

public interface IReceiveCommand {
    
    public static final String INTENT_ACTION_START_SERVICE = "com.obvirio.epaper.market.service.action.startService";
    
    public static final String INTENT_ACTION_INIT_ON_BOOT = "com.obvirio.epaper.market.service.action.initOnBoot";
    
    public static final String INTENT_ACTION_CLIENT_UPGRADE = "com.obvirio.epaper.market.action.client.upgrade";
    
    public static final String INTENT_ACTION_DOWNLOAD_TASK_START = "com.obvirio.epaper.market.service.receiver.action.start";
    
    public static final String INTENT_ACTION_DOWNLOAD_TASK_TRANSFER = "com.obvirio.epaper.market.service.receiver.action.transfer";
    
    public void retrieveTaskQueue();

}
