/*
 * Base for notification helpers that share the system NotificationManager, a table of notification
 * ids keyed by task uuid, and a byte-size formatter for progress text; subclasses supply
 * setRemoteViews.
 */
package com.obvirio.epaper.service;

import android.app.NotificationManager;
import android.content.Context;
import android.widget.RemoteViews;

import java.text.DecimalFormat;
import java.util.Hashtable;

/**
 * Custom notification.
 */
public abstract class AbstractNotificationManager {
    protected Context mContext;
    protected NotificationManager mNotificationManager;
    /**
     * Notification ids by task uuid. clearAllNotification empties it together with cancelAll.
     */
    protected Hashtable<String, Integer> notifyIds;
    
    public AbstractNotificationManager(Context context) {
        mContext = context;
        mNotificationManager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
        notifyIds = new Hashtable<String, Integer>();
    }    
    
    protected abstract void setRemoteViews(RemoteViews remoteViews);

    public void clearAllNotification(){
        // getSystemService may return null, and then neither the notifications nor notifyIds are
        // cleared.
        if(mNotificationManager != null){
            mNotificationManager.cancelAll();
            if(notifyIds != null){
                notifyIds.clear();
            }
        }
    }
    
    /**
     * Below 1024 bytes the raw count is printed with B; otherwise kilobytes: 1536 gives "1.50K"
     * with fillZero and "1K" without, because the second branch uses integer division.
     */
    public String numberFormat(long contentLength, boolean fillZero) {
        String limitSize = null;
        
        if (fillZero == true) {
            DecimalFormat formatter = new DecimalFormat("#.00");
            if (contentLength < 1024) {
                limitSize = contentLength + "B";
            } else {
                limitSize = formatter.format((double)contentLength / 1024) + "K";
            }
        }
        else {
            if (contentLength < 1024) {
                limitSize = contentLength + "B";
            } else {
                limitSize = contentLength / 1024 + "K";
            }            
        }

        return limitSize;
    }
}
