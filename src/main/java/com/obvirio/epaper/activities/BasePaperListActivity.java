/*
 * Keeps a list activity attached to the download service and its task list current. onResume
 * starts DownloadService and binds both its in-process object and its AIDL interface, and onPause
 * unregisters mCallback and unbinds both. When the in-process object arrives, the adapter of
 * mListView is filled from the download queue. Later status calls reach mCallback, are posted to
 * mHandler and, on the activity's thread, reload the task queue, the paper list or both before the
 * adapter refreshes. The connection callback and the handler read mListView's adapter without
 * checking mListView for null.
 */
package com.obvirio.epaper.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;
import android.widget.ListView;

import com.obvirio.epaper.InitAppParams;
import com.obvirio.epaper.activities.adapter.BaseTaskListAdapter;
import com.obvirio.epaper.activities.adapter.BatOperateTaskListAdapter;
import com.obvirio.epaper.log.Log;
import com.obvirio.epaper.market.R;
import com.obvirio.epaper.paper.PaperShelfManager;
import com.obvirio.epaper.service.DownloadService;
import com.obvirio.epaper.service.IBinderService;
import com.obvirio.epaper.service.IReceiveCommand;
import com.obvirio.epaper.service.IRemoteService;
import com.obvirio.epaper.service.IRemoteServiceCallback;

public abstract class BasePaperListActivity extends Activity
{
    protected PaperShelfManager mPaperShelfManager;

    protected IBinderService mIBinderService;

    /**
     * This must be assigned before onResume, because the connection callback and mHandler call
     * getAdapter on it directly.
     */
    protected ListView mListView = null;
    
    /**
     * Set after both bind calls, whose results are not checked, and cleared on unbind, so onPause
     * unbinds only after a matching bind.
     */
    private boolean mIsBound = false;

    protected boolean isSearchMode = false;
    
    private ServiceConnection mConnection = new ServiceConnection()
    {
        public void onServiceConnected(ComponentName className, IBinder service)
        {
            // This cast holds only when the service returns its in-process DownloadServiceBinder
            // for this action.
            DownloadService.DownloadServiceBinder binder = (DownloadService.DownloadServiceBinder) service;
            mIBinderService = (DownloadService) binder.getService();
            if (mIBinderService != null)
            {
                // The adapter must be a BaseTaskListAdapter. If none is set yet, the queue is not
                // pushed and nothing is logged; the first later status message fills it instead.
                BaseTaskListAdapter adapter = (BaseTaskListAdapter) mListView.getAdapter();
                if (adapter != null)
                {
                    // isSearchMode is passed through so the adapter can tell a search listing from
                    // the full one.
                    adapter.updateTaskList(mIBinderService.getDownloadQueue(), isSearchMode);
                    Log.d("the queue size " + mIBinderService.getDownloadQueue().size());
                    Log.i(">>>>> the connection with the DownloadService has been established");
                }
            }
        }

        // The platform calls this only when the service's process dies, not on unbindService, so
        // mIBinderService keeps its value after onPause.
        public void onServiceDisconnected(ComponentName className)
        {
            mIBinderService = null;
            Log.i(">>>>> the connection with the DownloadService has been unexceptedly disconnected!");
        }
    };
    
    IRemoteService mRemoteService;
    private ServiceConnection mRemoteConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder service)
        {
            // asInterface returns the local stub or a cross-process proxy.
            mRemoteService = IRemoteService.Stub.asInterface(service);  
            try {
                mRemoteService.registerCallback(mCallback);
            } catch (RemoteException e) {
                // There is nothing special we need to do if the service
                // has crashed.
            }
            
            Log.i(">>>>> the remote connection with the DownloadService has been established");
        }

        public void onServiceDisconnected(ComponentName className)
        {
            try
            {
                // The service is gone when this runs, so unregistering may throw a
                // RemoteException; catching it still lets mRemoteService be cleared.
                if (mRemoteService != null)
                {
                    // Unregister our existing callback.
                    mRemoteService.unregisterCallback(mCallback);
                }
            }
            catch (RemoteException e)
            {
                e.printStackTrace();
            }
            mRemoteService = null;
            Log.i(">>>>> the remote connection with the DownloadService has been unexceptedly disconnected!");
        }
    };
    
    IRemoteServiceCallback mCallback = new IRemoteServiceCallback.Stub() {

        // May run on a binder thread, so it only forwards: the status code goes into `what` and
        // the return code into `arg1`, and the message is queued on mHandler.
        public void notifyStatusChanged(int message, int returnCode) throws RemoteException
        {
            Message msg = mHandler.obtainMessage();
            msg.what = message;
            msg.arg1 = returnCode;
            mHandler.sendMessage(msg);
        }
    };
    
    /**
     * This Handler is built without a Looper, so it runs on the thread that constructs the
     * activity, where the adapter may be changed.
     */
    Handler mHandler = new Handler()
    {
        public void handleMessage(Message msg)
        {
            if (msg == null || msg.what < 0)
            {
                Log.w("unexcepted message object when handle the message");
            }
            else
            {
                BaseTaskListAdapter adapter = (BaseTaskListAdapter) mListView.getAdapter();
                // While the adapter is a BatOperateTaskListAdapter, or before the in-process
                // connection exists, every message is dropped, including toast codes.
                if (adapter == null || adapter instanceof BatOperateTaskListAdapter || mIBinderService == null) {
                    return;
                }
                
                // The task queue, the paper list, or both are reloaded. Any other non-negative
                // code shows a toast for arg1.
                if (msg.what == IBinderService.MESSAGE_UPDATE_DOWNLOAD_TASK) {
                    // Replacing the task list needs the live queue, which is why a null
                    // mIBinderService stops handling above.
                    adapter.updateTaskList(mIBinderService.getDownloadQueue(), isSearchMode);
                } else if (msg.what == IBinderService.MESSAGE_UPDATE_LOCAL_PAPER) {
                    adapter.updatePaperList();
                } else if (msg.what == IBinderService.MESSAGE_UPDATE_TASK_AND_PAPER) {
                    adapter.updateTaskList(mIBinderService.getDownloadQueue(), isSearchMode);
                    adapter.updatePaperList();
                } else {
                    if (!isFinishing()) {
                        InitAppParams initAppParams = new InitAppParams(getApplicationContext());
                        initAppParams.handleMessageByToast(msg.arg1);
                    }
                }

                // This runs after every branch, the toast branch too. For
                // MESSAGE_UPDATE_TASK_AND_PAPER that means updateTaskList, then updatePaperList,
                // then refresh: three adapter calls for one message.
                adapter.refresh();
            }
        };
    };
    
    
    private void doBindDownloadService()
    {
        // Start Service
        Intent intent = new Intent(getApplicationContext(), DownloadService.class);
        intent.setAction(IReceiveCommand.INTENT_ACTION_START_SERVICE);
        // Starting before binding keeps the service alive after this activity unbinds.
        getApplicationContext().startService(intent);

        // Bind Binder to current activity
        Intent binderIntent = new Intent("com.obvirio.epaper.service.IBinderService");
        // Different actions make the two Intents unequal, so each binding gets its own binder from
        // the service.
        binderIntent.setClassName(this, DownloadService.class.getName());
        // Bound through the application context, so unbind must use the same context, which
        // doUnbindDownloadService does.
        getApplicationContext().bindService(binderIntent, mConnection, BIND_AUTO_CREATE);
        
        // Bind remote service to current activity
        Intent remoteIntent = new Intent("com.obvirio.epaper.service.IRemoteService");
        remoteIntent.setClassName(this, DownloadService.class.getName());
        getApplicationContext().bindService(remoteIntent, mRemoteConnection, BIND_AUTO_CREATE);
        mIsBound = true;
    }
    
    
    private void doUnbindDownloadService()
    {
        if (mIsBound)
        {
            // The service would otherwise keep mCallback, and this activity, after the unbind.
            try
            {
                if (mRemoteService != null)
                {
                    mRemoteService.unregisterCallback(mCallback);
                }
            }
            catch (RemoteException e)
            {
                e.printStackTrace();
            }
            // The callback is unregistered first, then the AIDL connection is released, then the
            // in-process one.
            getApplicationContext().unbindService(mRemoteConnection);
            getApplicationContext().unbindService(mConnection);
            mIsBound = false;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        mPaperShelfManager = new PaperShelfManager(getApplicationContext());
    }

    
    /**
     * The final constant initializer makes this a constant variable, so it is allowed as a case
     * label.
     */
    protected final int DIALOG_NETWORK_INVALID_AND_WARN = 100;
    
    /**
     * Reached through showDialog(id). For id 100 it builds a warning whose Exit button finishes
     * the activity and whose OK button only dismisses. Other ids return null.
     */
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch(id) {
        case DIALOG_NETWORK_INVALID_AND_WARN:
            dialog = new AlertDialog.Builder(this).setTitle(R.string.dialog_title_tip)
                    .setMessage(R.string.dialog_network_invalid_and_warn)
                    .setPositiveButton(R.string.common_exit, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            finish();
                        }
                    }).setNegativeButton(R.string.common_ok, new DialogInterface.OnClickListener() {
                        
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    }).create();
            break;
            
        default:
            dialog = null;
        }
        
        return dialog;        
    }
    
    @Override
    protected void onPause()
    {
        super.onPause();
        
        // This matches the bind in onResume one for one.
        doUnbindDownloadService();
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        
        doBindDownloadService();
    }
}
