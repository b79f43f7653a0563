/*
 * Keeps download tasks in an in-memory list ordered by descending priority and mirrors additions,
 * removals and replacements to a database through a shared CachePersistence. add places each task
 * after the last one whose priority is at least as high, retrieve rebuilds the list from cached
 * tasks without writing them back, and nextTask picks the earliest-created waiting task regardless
 * of position. Each database write opens, changes and closes the store inside a lock on cpService.
 */
package com.obvirio.epaper.service;

import android.content.Context;

import com.obvirio.epaper.cache.Cache;
import com.obvirio.epaper.db.CachePersistence;
import com.obvirio.epaper.db.DatabaseHelper;
import com.obvirio.epaper.db.Expression;
import com.obvirio.epaper.download.task.DownloadTask;
import com.obvirio.epaper.download.task.DownloadXebPaperTask;
import com.obvirio.epaper.log.Log;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;

/**
 * 下载任务队列类
 * 
 */
@SuppressWarnings("serial")
public class DownloadTaskQueue extends LinkedList{
    //Database persistence context
    private Context context; 
    /**
     * Shared with callers; the persistence methods synchronize on it so open, write and close from
     * different threads do not interleave.
     */
    CachePersistence cpService;
    
    public DownloadTaskQueue(Context ctx,CachePersistence service){
        super();
        context = ctx;
        cpService = service;
    }   
      
    /**
     * Add download task persistence
     * @param task
     */
    private void addTaskPersistence(DownloadTask task){
        // Context is only used as this guard; with a null context the list still changes but
        // nothing is written.
        if( context == null ){
            Log.w("make the download queue persistence exception");
        }else{ 
            synchronized (cpService) {
                cpService.open();
                cpService.insert(task);
                if (cpService != null)
                    cpService.close();
            }            
        }        
    }
    
    /**
     * Remove task of persistence 
     * @param task
     */
    private void removeTaskPersistence(DownloadTask task){
        if( context == null ){
            Log.w("make the download queue persistence exception");
        }else{
            synchronized (cpService) {
                cpService.open();
                Expression expression = new Expression();        
                // Rows are matched by task uuid in the id column, the same key update uses in
                // setTaskPersistence.
                expression.eq(DatabaseHelper.DownloadTaskColumns.id.toString(), task.getUuid());
                cpService.delete(expression);
                if (cpService != null)
                    cpService.close();
            }            
        }
    }
    
    /**
     * Set task of persistence 
     * @param task
     */
    private void setTaskPersistence(DownloadTask task){
        if( context == null ){
            Log.w("make the download queue persistence exception");
        }else{
            synchronized (cpService) {
                cpService.open();
                cpService.update(task.getUuid(), task);
                if (cpService != null)
                    cpService.close();
            }            
        }
    } 
    
    public boolean add(DownloadTask object) {
        if(object != null){
            // Join the queue based on priority
            ListIterator itor = listIterator(size());
            int idx = - 1;
           
            while (itor.hasPrevious()) {
                DownloadTask obj = (DownloadTask) itor.previous();
                if(object.getPriority() <= obj.getPriority()){
                    idx = itor.nextIndex() + 1;
                    break;
                }
            }
            if(idx >= 0){
                add(idx,object);
            }else{
                // No element has priority at least as high, including the empty-queue case, so the
                // task goes to the front.
                addFirst(object);
            }
            addTaskPersistence(object);
            return true;
        }else{
            return false;
        }
    }

    @Override
    public boolean add(Object object) {
        // Raw-typed adds are routed to the typed overload so they are also placed by priority and
        // persisted; a non-DownloadTask argument fails the cast.
        return add((DownloadTask) object);
    }
    
    /**
     * Take a task from task queue
     * @param uuid the uuid of the task
     * @return DownloadTask, or null if not found
     * */
    public DownloadTask getTask(String uuid){
        if( uuid != null && !uuid.equals("")){
            ListIterator itor = listIterator();
            while (itor.hasNext()) { 
                DownloadTask dtask = (DownloadTask) itor.next();
                if(dtask.getUuid().equals(uuid)){
                    return dtask;
                }
            }
        }
        return null;
    }
    
    /**
     * Next download task from task queue.
     * The priority is ignored; the waiting task created earliest is chosen.
     * @return DownloadTask
     * */
    public DownloadTask nextTask(){
        DownloadTask task = null;
        
        if (isEmpty()) {
            Log.i("download task queue is empty");
        } else {
            ListIterator itor = listIterator();
            while (itor.hasNext()) {
                DownloadTask dtask = (DownloadTask) itor.next();
                // The strict comparison keeps the earlier-listed task when two waiting tasks share
                // a creation time; null is returned if none is waiting.
                if(dtask.isWaiting() && (task == null || task.getCreateTaskTime()>dtask.getCreateTaskTime())){
                    task = dtask;
                }
            }
        }
        return task;
    }

    @Override
    public boolean remove(Object object) {
        // The database row is deleted by uuid whether or not super.remove found the task, and the
        // result reflects only the list.
        boolean flag = super.remove(object);
        if(object instanceof DownloadTask){
            removeTaskPersistence( (DownloadTask)object);
        }else{
            Log.w("The object be removed is not DownloadTask instance");
        }
        return flag;
    }
    
    /**
     * Put the cached tasks back into the queue in accordance with priority
     * @param cacheList
     */
    public void retrieve(List cacheList) {
        Cache object = null;
        Iterator i = cacheList.iterator();
        while (i.hasNext()) {
            object = (Cache) i.next();
            DownloadXebPaperTask task = (DownloadXebPaperTask)object;
            // indexOf relies on DownloadTask's equals to skip tasks already queued.
            if(task != null && indexOf(task)<0){
                //Set task to standby
                if(task.isDownloading()){
                    task.setStatus(1);
                }
                
                // Same priority placement as add, but the task is not written to the database
                // again.
                ListIterator itor = listIterator(size());
                int idx = - 1;         
                while (itor.hasPrevious()) {
                    DownloadTask obj = (DownloadTask) itor.previous();
                    if(task.getPriority() <= obj.getPriority()){
                        idx = itor.nextIndex() + 1;
                        break;
                    }
                }
                if(idx >= 0){
                    add(idx,task);
                }else{
                    addFirst(task);
                }
            }else{
                Log.w("duplicated task while retrieve queue");
            }
        }
    }
    
    public DownloadTask set(int location,DownloadTask object) {
        DownloadTask executedTask = (DownloadTask)super.set(location,object);
        // Replacing a slot updates the stored row by the new task's uuid; the displaced task is
        // returned and its row is not removed.
        setTaskPersistence(object);
        return executedTask;
    }

    @Override
    public Object set(int location, Object object) {
        return set(location, (DownloadTask) object);
    }
}
