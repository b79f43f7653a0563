/*
 * Checks a server for a newer client version and drives the whole upgrade. check sends the current
 * version with NetworkRequestAsyncTask and registers this object as its handler. handleResult
 * sends a response to renderView, which compares the first item's version through ConfigureManager
 * and asks the user. Confirming starts a DownLoadFileAsyncTask, and its completion reaches
 * onDownloadFinished, which opens the file as an Android package. Three flags control feedback:
 * the loading dialog, the toast when no update exists, and failure toasts.
 */
package com.obvirio.epaper.core;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import com.obvirio.epaper.ConfigureManager;
import com.obvirio.epaper.InitAppParams;
import com.obvirio.epaper.file.LocalFileManager;
import com.obvirio.epaper.log.Log;
import com.obvirio.epaper.market.R;
import com.obvirio.epaper.net.NetworkConnectionException;
import com.obvirio.epaper.util.ToastUtil;
import com.obvirio.epaper.xmlparser.data.XmlObject;
import com.obvirio.epaper.xmlparser.data.XmlResponse;
import com.obvirio.epaper.xmlparser.data.XmlResponseItem;

import java.io.File;
import java.util.List;

/**
 * 封装版本检查逻辑
 */
public class VersionChecker implements DownLoadFileAsyncTask.onDownloadFinishedListener,
        IAsyncTaskHandler {

    /**
     * Used for dialogs, toasts and starting the installer. A forced upgrade that is declined casts
     * it to Activity, so it must be one.
     */
    Context mContext;

    private ConfigureManager mConfigureManager;

    private boolean mShowLoading = false;

    private boolean mShowNoversion = false;

    /**
     * When false, failed checks are silent.
     */
    private boolean mHandleResult = false;

    /**
     * 创建一个使用默认参数（显示Progress，检测结果产生失败提示，处理升级操作）的检测器对象
     */
    public VersionChecker(Context ctx) {

        mContext = ctx;
        mConfigureManager = new ConfigureManager(mContext);

        mShowLoading = true;
        mShowNoversion = true;
        mHandleResult = true;
    }

    /**
     * 创建一个根据指定的参数检查升级的检测器对象
     */
    public VersionChecker(Context ctx, boolean showLoading, boolean showNoVersion,
            boolean handleResult) {

        mContext = ctx;
        mConfigureManager = new ConfigureManager(mContext);

        mShowLoading = showLoading;
        mShowNoversion = showNoVersion;
        mHandleResult = handleResult;
    }

    private void renderView(XmlResponse response) {

        if (response != null) {

            // Only the first item is read, and an empty list counts as no new version.
            List<?> items = response.getElements();

            if (items != null && items.size() > 0) {

                XmlResponseItem iUpdate = (XmlResponseItem) items.get(0);

                String version = iUpdate.getTitle();
                final String downloadUrl = iUpdate.getDownloadUrl();

                // Update type 1 marks a forced upgrade, and any other value is optional.
                final boolean forceUpgrade = (iUpdate.getUpdateType() == 1);

                String description = iUpdate.getInfo();
                // The server marks line breaks with "{$crlf$}", and they are turned into real
                // newlines here.
                description = description.replace("{$crlf$}", "\n");

                String cancel;

                Log.e("----- upgrade force = " + forceUpgrade + " info = " + description);

                if (mConfigureManager == null) {
                    mConfigureManager = new ConfigureManager(mContext);
                }

                // The item's title is the version compared against the installed one.
                boolean hasNewVersion = mConfigureManager.checkVersionUpdate(version);

                if (!hasNewVersion) {

                    Log.i("no new version to update");
                    if (mShowNoversion) {
                        ToastUtil.ToastShort(mContext, R.string.no_need_update);
                    }

                    return;
                }

                cancel = mContext.getString(R.string.common_cancel);

                // For a forced upgrade, declining exits instead of cancelling, and the force tip
                // is put in front of the description.
                if (forceUpgrade) {
                    cancel = mContext.getString(R.string.common_exit);
                    description = mContext.getString(R.string.force_update_tip) + description;
                }

                AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
                builder.setTitle(R.string.update_version)
                        .setMessage(description)
                        .setPositiveButton(R.string.common_ok,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int id) {

                                        String progressTitle = mContext.getResources().getString(
                                                R.string.updating);
                                        DownLoadFileAsyncTask downLoadFileAsyncTask = new DownLoadFileAsyncTask(
                                                mContext);

                                        downLoadFileAsyncTask.setTitle(mContext.getResources()
                                                .getString(R.string.update_version));
                                        downLoadFileAsyncTask.setMessage(progressTitle);
                                        downLoadFileAsyncTask.setFinishedListener(VersionChecker.this);
                                        // No file name is set, so DownLoadFileAsyncTask saves to
                                        // its default name inside the "key_update" directory.
                                        downLoadFileAsyncTask
                                                .setCachePath(new LocalFileManager(mContext)
                                                        .getPath("key_update"));

                                        downLoadFileAsyncTask.execute(downloadUrl);
                                    }
                                })
                        .setNegativeButton(cancel, new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                                dialog.dismiss();
                                // A declined forced upgrade closes the current activity.
                                if (forceUpgrade) {
                                    ((Activity) mContext).finish();
                                }
                            }
                        });

                AlertDialog update = builder.create();
                // The dialog cannot be dismissed with back or an outside tap, so the user must
                // choose one of the buttons.
                update.setCancelable(false);
                update.show();
            } else {
                Log.i("no new version to update");
                if (mShowNoversion) {
                    ToastUtil.ToastShort(mContext, R.string.no_need_update);
                }

            }

        }
    }

    /**
     * 开始检查
     */
    public void check() {

        // The installed version travels as the clientVer query parameter.
        String checkUrl = "http://update.example/update/mncp/sds/ver_inp.do?clientVer="
                + mConfigureManager.getSoftwareVersion();

        NetworkRequestAsyncTask task = new NetworkRequestAsyncTask(mContext, this, mShowLoading,
                NetworkRequestAsyncTask.TYPE_RESPONSE);

        task.execute(checkUrl);
    }

    @Override
    public void handleResult(AsyncTaskResult result) {

        // A null result is treated as a connection failure when results are handled.
        if (result == null) {

            Log.w("Unexcepted async task null result object");

            if (mHandleResult) {
                ToastUtil.ToastShort(mContext, R.string.msg_network_connected_fail);
            }

            return;
        }

        if (!result.isSuccess()) {

            if (mHandleResult) {

                InitAppParams params = new InitAppParams(mContext.getApplicationContext());

                Exception e = result.getException();
                // The exception's message type chooses the toast, and any other exception falls
                // back to type 0.
                if (e instanceof NetworkConnectionException) {
                    params.handleMessageByToast(((NetworkConnectionException) e).getMsgType());
                } else {
                    Log.w("Network connection");
                    params.handleMessageByToast(0);
                }
                return;
            }

            return;
        }

        XmlObject object = result.getXmlObject();
        // A page object from the request task is logged and ignored, because only an XmlResponse
        // carries version data.
        if (object != null && object instanceof XmlResponse) {

            renderView((XmlResponse) object);

        } else {
            Log.w("Unexcepted async task result object");
        }

    }

    @Override
    public void onDownloadFinished(String path) {

        Intent intent = new Intent(Intent.ACTION_VIEW);

        // Hands the downloaded file to the system under the package MIME type, so the installer
        // can open it.
        intent.setDataAndType(Uri.fromFile(new File(path)),
                "application/vnd.android.package-archive");

        mContext.startActivity(intent);
    }
}
