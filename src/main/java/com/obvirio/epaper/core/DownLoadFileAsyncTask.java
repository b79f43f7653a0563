/*
 * Downloads the body of a URL with a GET request into a file under a cache directory, and reports
 * that file's path to a listener once the whole body has been written. The work runs in
 * doInBackground, which calls download; download streams the body to disk and publishes byte
 * counts. On the UI thread, onProgressUpdate moves an optional horizontal ProgressDialog and
 * broadcasts an upgrade intent each time the percentage lands on a multiple of 5. The setters must
 * be called before execute, because download and onPostExecute both build the target path from the
 * same mCachePath and mFileName fields.
 */
package com.obvirio.epaper.core;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.obvirio.epaper.log.Log;
import com.obvirio.epaper.net.NetworkConnectionException;
import com.obvirio.epaper.net.NetworkRequest;
import com.obvirio.epaper.service.IReceiveCommand;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.InvalidAlgorithmParameterException;

import org.apache.http.HttpResponse;

/**
 * DownLoad binary file from specific url.
 */
public class DownLoadFileAsyncTask extends AsyncTask<String, Integer, AsyncTaskResult> {

    private Context mContext;

    private String mFileName;

    /**
     * When empty, buildCachedFilePath replaces it with the context's cache directory, so every
     * later path uses that same directory.
     */
    private String mCachePath;

    private ProgressDialog mProgress = null;

    private boolean mShowProgress = true;

    public interface onDownloadFinishedListener {

        void onDownloadFinished(String path);
    }

    public void setCachePath(String path) {

        mCachePath = path;
    }

    public void setSaveFileName(String fileName) {

        mFileName = fileName;
    }

    /**
     * When positive, progress is published about this many times over the whole file. At 0, every
     * buffer read publishes.
     */
    private int mUpdateTimes;

    private onDownloadFinishedListener mListener;

    public void setFinishedListener(onDownloadFinishedListener listener) {

        mListener = listener;
    }

    public DownLoadFileAsyncTask(Context ctx) {

        mContext = ctx;

        // The maximum starts at 100, and download replaces it with the body's byte count, so
        // setProgress can take raw byte totals.
        mProgress = new ProgressDialog(mContext);
        mProgress.setCancelable(true);
        mProgress.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        mProgress.setIndeterminate(false);
        mProgress.setMax(100);
    }

    public void setShowProgressDialog(boolean show) {

        mShowProgress = show;
    }

    @Override
    protected AsyncTaskResult doInBackground(String... params) {

        // With no URL, the task fails before any network work and carries an
        // InvalidAlgorithmParameterException.
        if (params.length <= 0) {
            return new AsyncTaskResult(false, new InvalidAlgorithmParameterException(
                    "params less than 1"));
        }

        String strUrl = params[0];
        try {
            download(strUrl);
        } catch (InvalidAlgorithmParameterException e) {

            return new AsyncTaskResult(false, e);
        } catch (IOException e) {
            return new AsyncTaskResult(false, e);
        } catch (NetworkConnectionException e) {
            return new AsyncTaskResult(false, e);
        }

        // A cancelled run also reaches this line, but AsyncTask then calls onCancelled instead of
        // onPostExecute, so the listener is not told.
        return new AsyncTaskResult(true);
    }

    @Override
    protected void onPostExecute(AsyncTaskResult result) {

        super.onPostExecute(result);

        if (mProgress != null && mProgress.isShowing()) {
            mProgress.dismiss();
        }

        // A failed download only closes the dialog. The listener gets the same path download wrote
        // to, because both build it from the same fields.
        if (mListener != null && result.isSuccess()) {

            mListener.onDownloadFinished(buildCachedFilePath());
        }
    }

    @Override
    protected void onProgressUpdate(Integer... values) {

        super.onProgressUpdate(values);

        if (!mShowProgress || mProgress == null) {
            return;
        }

        int max = mProgress.getMax();
        int progress = values[0];
        // percentage computed in long to avoid overflow on large files
        int secondary = (int) (((long) progress * 100) / max);
        mProgress.setProgress(values[0]);

        mProgress.setSecondaryProgress(secondary);
        mProgress.show();

        // Any percentage divisible by 5 triggers a broadcast, including the first publish of 0,
        // and a percentage that repeats across reads broadcasts again.
        if (secondary % 5 == 0) {
            sendBroadcast();
        }
    }

    /**
     * Joins the cache directory and file name with exactly one slash, so "/cache" or "/cache/"
     * with "a.apk" both give "/cache/a.apk".
     */
    private String buildCachedFilePath() {

        if (TextUtils.isEmpty(mCachePath)) {
            mCachePath = mContext.getCacheDir().getAbsolutePath();
        }

        StringBuilder builder = new StringBuilder();
        builder.append(mCachePath);
        if (!mCachePath.endsWith("/")) {
            builder.append("/");
        }

        return builder.append(mFileName).toString();
    }

    private void download(String url) throws IOException, NetworkConnectionException,
            InvalidAlgorithmParameterException {

        // With no name set, the fixed name "download.temp" is used, and that file is overwritten
        // on each run.
        if (TextUtils.isEmpty(mFileName)) {
            mFileName = "download.temp";
        }

        NetworkRequest request = new NetworkRequest(mContext);
        HttpResponse response = request.buildHttpClientResponse(url, "GET", null, null);
        int responseCode = response.getStatusLine().getStatusCode();

        // Only 2xx codes pass: 200 and 204 continue, while 304 or 404 throw
        // NetworkConnectionException.
        boolean isRequestSuccess = ((responseCode / 100) == 2);
        if (!isRequestSuccess) {
            Log.e("Bad respose code:" + String.valueOf(responseCode));
            throw new NetworkConnectionException("Bad respose code:" + responseCode);
        }

        InputStream inStream = response.getEntity().getContent();
        long fileLength = response.getEntity().getContentLength();

        // The byte count is needed for the bar's maximum and the update step, so a body of unknown
        // length (reported as a negative value) is refused.
        if (fileLength <= 0) {
            throw new NetworkConnectionException("Unknow file size");
        }

        if (inStream == null) {
            throw new NetworkConnectionException("InputStream is null");
        }

        if (mShowProgress) {
            // Publishing 0 shows the dialog before the first byte arrives, because
            // onProgressUpdate calls show.
            publishProgress(0);
        }

        String saveLocalPath = buildCachedFilePath();

        File saveFile = new File(saveLocalPath);
        // Removes any earlier copy, so the new file holds only this download.
        if (saveFile.exists()) {
            saveFile.delete();
        }

        FileOutputStream saveStream = new FileOutputStream(saveFile);

        if (mShowProgress && mProgress != null) {

            if (fileLength > 0) {
                mProgress.setMax((int) fileLength);
            }
        }

        byte[] buffer = new byte[1024];

        int totalRead = 0;
        int count = 0;
        int progress = 0;

        // The loop ends at end of stream or as soon as the task is cancelled, which leaves a
        // partial file on disk.
        while (true && !isCancelled()) {

            count = inStream.read(buffer);
            if (count <= 0)
                break;

            saveStream.write(buffer, 0, count);
            totalRead += count;

            if (mShowProgress) {

                if (mUpdateTimes > 0) {

                    // Publishes only when the total passes the next threshold. With 1000 bytes and
                    // 4 updates, the thresholds are 0, 250, 500 and 750.
                    if (totalRead >= progress) {

                        publishProgress(totalRead);

                        progress += (int) (fileLength / mUpdateTimes);
                    }

                } else {
                    publishProgress(totalRead);
                }

            }
        }

        inStream.close();
        saveStream.close();

    }

    /**
     * This only affects the dialog, and the dialog appears only while progress display is on.
     */
    public void setTitle(String title) {

        if (mProgress != null) {
            mProgress.setTitle(title);
        }
    }

    public void setMessage(String message) {

        if (mProgress != null) {
            mProgress.setMessage(message);
        }
    }

    /**
     * Broadcasts only the upgrade action, with no extras, so receivers learn that progress moved
     * but not the amount.
     */
    private void sendBroadcast() {

        Intent intent = new Intent();
        intent.setAction(IReceiveCommand.INTENT_ACTION_CLIENT_UPGRADE);
        mContext.sendBroadcast(intent);
    }
}
