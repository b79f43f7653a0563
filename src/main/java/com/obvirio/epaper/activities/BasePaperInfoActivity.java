/*
 * Keeps an activity attached to the download service while it is in the foreground. onResume
 * starts the service and binds it twice: once for the in-process object kept in mIBinderService,
 * and once for the AIDL interface kept in mRemoteService. onPause undoes both binds. When the AIDL
 * side connects, mCallback is registered, and each status call it receives becomes a Message for
 * mHandler, which shows a toast for the return code. mIBinderService is null until the first
 * connection callback, so refresh and the handler check it first.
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

import com.obvirio.epaper.InitAppParams;
import com.obvirio.epaper.log.Log;
import com.obvirio.epaper.market.R;
import com.obvirio.epaper.paper.PaperShelfManager;
import com.obvirio.epaper.service.DownloadService;
import com.obvirio.epaper.service.IBinderService;
import com.obvirio.epaper.service.IReceiveCommand;
import com.obvirio.epaper.service.IRemoteService;
import com.obvirio.epaper.service.IRemoteServiceCallback;

public class BasePaperInfoActivity extends Activity
{
    /**
     * Built in onCreate from the application context, so it is null before then.
     */
    protected PaperShelfManager mPaperShelfManager;

    protected IBinderService mIBinderService;
    
    /**
     * Set right after both bindService calls, whose return values are not checked, and cleared on
     * unbind, so onPause unbinds only after a matching bind.
     */
    private boolean mIsBound = false;

    protected boolean isSearchMode = false;
    
    private ServiceConnection mConnection = new ServiceConnection()
    {
        public void onServiceConnected(ComponentName className, IBinder service)
        {
            // This cast works only when the service returns its in-process DownloadServiceBinder
            // for this action.
            DownloadService.DownloadServiceBinder binder = (DownloadService.DownloadServiceBinder) service;
            DownloadService downloadService = (DownloadService) binder.getService();
            mIBinderService = downloadService;
            if (mIBinderService != null)
            {
                Log.d("the queue size " + mIBinderService.getDownloadQueue().size());
                Log.i(">>>>> the connection with the DownloadService has been established");
            }
        }

        // The platform calls this only when the service's process is lost, not after
        // unbindService, so mIBinderService keeps its value across onPause until the next
        // connection replaces it.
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
            // asInterface gives either the local stub or a proxy for a binder from another
            // process.
            mRemoteService = IRemoteService.Stub.asInterface(service);  
            try {
                // After registration the service can call notifyStatusChanged on mCallback.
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
                // The service is already gone here, so this call can throw a RemoteException; it
                // is caught and printed so that mRemoteService is still cleared.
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

        // May run on a binder thread, so it only packs the status code into `what` and the return
        // code into `arg1`, then hands the Message to mHandler.
        public void notifyStatusChanged(int message, int returnCode) throws RemoteException
        {
            Message msg = mHandler.obtainMessage();
            msg.what = message;
            msg.arg1 = returnCode;
            mHandler.sendMessage(msg);
        }
    };
    
    /**
     * The no-argument Handler uses the looper of the thread that constructs the activity, so
     * handleMessage runs there and may touch the UI.
     */
    Handler mHandler = new Handler()
    {
        public void handleMessage(Message msg)
        {
            // Negative codes are only logged.
            if (msg == null || msg.what < 0)
            {
                Log.w("unexcepted message object when handle the message");
            }
            else
            {
                // Any non-negative code, whatever its value, leads to a toast for arg1, but only
                // while the binder is set and the activity is not finishing.
                if (mIBinderService != null && !isFinishing()) {
                    InitAppParams initAppParams = new InitAppParams(getApplicationContext());
                    initAppParams.handleMessageByToast(msg.arg1);
                }
            }
        };
    };
    
    
    private void doBindDownloadService()
    {
        // Start Service
        Intent intent = new Intent(getApplicationContext(), DownloadService.class);
        intent.setAction(IReceiveCommand.INTENT_ACTION_START_SERVICE);
        // Starting the service before binding keeps it running after onPause unbinds both
        // connections.
        getApplicationContext().startService(intent);

        // Bind Binder to current activity
        Intent binderIntent = new Intent("com.obvirio.epaper.service.IBinderService");
        // The two action strings make the two Intents unequal, so the system asks the service for
        // each binder separately.
        binderIntent.setClassName(this, DownloadService.class.getName());
        // Binding through the application context means unbindService must also go through that
        // context, as doUnbindDownloadService does.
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
            // The AIDL connection is released first, after its callback is unregistered, then the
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

    protected void refresh(String searchPaperName)
    {
        // This is a no-op until the in-process connection arrives.
        if (mIBinderService == null)
        {
            return;
        }
        
        mIBinderService.refreshQueryTask(false, searchPaperName);
    }
    
    /**
     * A final field with a constant initializer is a constant variable, which is why it can serve
     * as a case label below.
     */
    protected final int DIALOG_NETWORK_INVALID_AND_WARN = 100;
    
    /**
     * Called through showDialog(id). For id 100 it builds a warning with Exit, which finishes the
     * activity, and OK, which only dismisses. Any other id gives null.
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
        
        // This pairs with onResume, so each foreground period binds once and unbinds once.
        doUnbindDownloadService();
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        
        doBindDownloadService();
    }

}
