/*
 * Downloads one xeb file for a DownloadXebPaperTask. Each run sends one HTTP Range request for at
 * most SIZE_MAX bytes and appends the body to the file on external storage. run returns early if
 * the file already has the task's full size. Otherwise it takes the file's length over the stored
 * range, requests bytes from that offset, reads the total size from Content-Range, and streams the
 * body while recording range, speed and progress on the task. The read loop continues only while
 * task is non-null and its status is 3. Results go out through notifyChanged, notifyProcess,
 * notifyError and notifyBreakPoint.
 */
package com.obvirio.epaper.download;

import android.content.Context;
import android.text.TextUtils;

import com.obvirio.epaper.download.task.DownloadXebPaperTask;
import com.obvirio.epaper.log.Log;
import com.obvirio.epaper.net.NetworkConnectionException;
import com.obvirio.epaper.net.NetworkRequest;
import com.obvirio.epaper.util.Common;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.http.Header;
import org.apache.http.HttpResponse;

/**
 * Handler Xeb File download.
 */

public class DownloadXebPaperHandler extends AbstractDownloadHandler {
    private Context context;
    private NetworkRequest mNetworkRequest;
    /**
     * Count of bytes already written to the file. It starts from the task's saved range and
     * becomes the first byte of the next Range request.
     */
    private long range;
    private String filePath;
    private final long SIZE_MAX = 1024 * 200;// each connect download data size (byte)
    /**
     * Set only when the stream ends. The outcome is reported only while the task's status is still
     * 3.
     */
    private boolean isComplete;
    
    public DownloadXebPaperHandler(Context context, DownloadXebPaperTask task, IDownloadListener listener) {
        super(task, listener);
        this.context = context;
        this.range = task.getRange();
        this.filePath = task.getFilePath();
        mNetworkRequest = new NetworkRequest(context);
    }
    
    /**
     * A task counts as done only when its size is known, meaning above 0, and the file on disk has
     * exactly that length. A file that is shorter or longer lets run go on to download.
     */
    private boolean isDownloadCompletedTask(DownloadXebPaperTask downloadPaperTask) {
        if (null != downloadPaperTask) {
            File dl = new File(downloadPaperTask.getFilePath());
            if (downloadPaperTask.getFileSize() > 0 && dl.length() == downloadPaperTask.getFileSize()) {
                return true;
            }
        }
        return false;
    }
    
    private boolean isXebFileExists(DownloadXebPaperTask downloadPaperTask) {
        if (downloadPaperTask == null ) {
            return false;
        }
        
        File downloadFile = new File(downloadPaperTask.getFilePath());
        return downloadFile.exists();
    }
    
    
    /**
     * The file's real length replaces the saved range. For example, a saved range of 409600 with a
     * 300000-byte file makes the request start at byte 300000, so the appended bytes line up with
     * what is on disk. When the file is missing, range is left unchanged, which is why run resets
     * it afterwards.
     */
    private void validateDownloadRange(DownloadXebPaperTask downloadPaperTask) {
        if (null != downloadPaperTask) {
            File downloadFile = new File(downloadPaperTask.getFilePath());
            if (downloadFile.exists()) {
                long realDownloadSize = downloadFile.length();
                if (realDownloadSize != range) {
                    range = realDownloadSize;
                    downloadPaperTask.setRange(range);
                }
            }
        }
    }
    
    @Override
    public void release() {
        // Clearing task makes the read loop's null check fail, so the download ends after the read
        // in progress.
        task = null;
        listener = null;
    }
    
    @Override
    public void run() {
        if (isDownloadCompletedTask((DownloadXebPaperTask)task)) {
            notifyChanged(6);
            Log.d("check download task is complete");
            return;
        }
        
        InputStream is = null;
        OutputStream os = null;
        try {
            if (!Common.isExternalStorageAvailable()) {// data folder exist ?
                Log.w("------the sdcard is unavailable------");
                // Thrown so that the catch below reports code 1015 through getMsgType rather than
                // the generic 1021.
                throw new NetworkConnectionException(1015);
            }
            validateDownloadRange((DownloadXebPaperTask) task);
            Log.i(">>>>> the download is start connecting -> range=" + range);// range : the byte of xeb
            
            // xeb file not exist and range >0 ,redownload,so range==0
            if (!isXebFileExists((DownloadXebPaperTask)task)) {// sdcard folder exitst && file not exits
                Log.w("xeb file not exist");
                // Some or all of the file was fetched but the file is gone, so the download
                // restarts from byte 0.
                if (range > 0) {
                    range = 0;// download
                    Log.e("reset range and redownload");
                }
            }
            
            // notify connecting
            notifyChanged(2);
            long start = range;
            // The request covers SIZE_MAX bytes from range onward. For example, range 0 sends
            // bytes=0-204799, and range 204800 sends bytes=204800-409599.
            long end = range + SIZE_MAX - 1;
            HttpResponse response = mNetworkRequest.buildHttpClientResponse(url, "GET", null, "bytes=" + start + "-" + end);
            
            // get http response code
            int responseCode = response.getStatusLine().getStatusCode();
            Log.i(" The response code of the http request is -> " + responseCode);
            
            // check the network response code
            if (responseCode / 100 == 1 || responseCode / 100 == 2 || responseCode / 100 == 3) {
                notifyChanged(3);
            } else if (responseCode / 100 == 4) {
                notifyError(1001);  //responseCode 4xx,bad client
                return;
            } else if (responseCode / 100 == 5) {
                notifyError(1002);  //responseCode 5xx,bad server
                return;
            }
            
            // http response content length
            long contentLength = response.getEntity().getContentLength();
            Log.i(" the response content length is -> " + contentLength);// download size each time
           
            // HttpEntity reports an unknown length as a negative number, so both an unknown length
            // and an empty body end the run with error 1005.
            if (contentLength <= 0) {
                notifyError(1005);
                return;
            }
            
            long totalSize = 0;
            Header header = response.getFirstHeader("Content-Range");
            if (null != header) {
                String contentRange = header.getValue();
                Log.d("Content-Range = " + contentRange );// range = 0-15637695/15637695
                if (!TextUtils.isEmpty(contentRange)) {
                    // Only the part after the slash, the size of the whole file, is used. It is
                    // saved as the task's file size, which isDownloadCompletedTask checks on later
                    // runs.
                    String[] strRange = contentRange.split("/");// range/totalSizeInt
                    String sTotalSize = strRange[1];
                    if (!TextUtils.isEmpty(sTotalSize)) {
                        totalSize =Integer.parseInt(sTotalSize);
                        // set total file size, not write on sdcard
                        if (null != task) {
                            ((DownloadXebPaperTask)task).setFileSize(totalSize);
                        }
                    }
                }
            }
            
            
            // Without a total size, progress cannot be computed, so the run stops as a break point
            // before it writes anything.
            if (totalSize <= 0) {
                notifyBreakPoint();
                Log.w("unexpected total size <= 0");
                return;
            }
            
            // create a new file
            File downloadFile = new File(filePath);
            // createNewFile leaves an existing file untouched, and the stream below opens in
            // append mode, so new bytes land after those already saved.
            downloadFile.createNewFile();
            if(downloadFile.exists()){
                Log.d(">>>>>check agian, the download file is exists");
            }else{
                Log.e(">>>>>check agian, the downloadfile is not exists");
                throw new IOException("create new file failure");
            }
            
            is = response.getEntity().getContent();
            os = new FileOutputStream(downloadFile, true);
            byte[] buffer = new byte[10240];
            int len = 0;
            long startTime = System.currentTimeMillis();
            int downloadSizeThisTime = 0;
            int progress = 0;
            long lastLogTime = startTime;
            while (null != task && (task.getStatus() == 3)) {
                len = is.read(buffer);
                if (len > 0) {
                    os.write(buffer, 0, len);
                    os.flush();
                    range += len;
                    downloadSizeThisTime += len;
                    
                    // This is the percentage of the whole file, not of this block. For example,
                    // range 7818848 out of a totalSize of 15637696 gives 50. The multiplication
                    // uses long values.
                    int newProgress = (int) (range * 100 / totalSize);
                    // The first read only sets progress, so no update goes out until the
                    // percentage changes.
                    if (progress == 0) {
                        progress = newProgress;
                    }
                    
                    if (progress != newProgress) {
                        long elapsedTime = System.currentTimeMillis() - startTime;
                        int speed = 0;
                        if (elapsedTime > 0) {
                            // Speed is bytes per second for this run: bytes read times 1000,
                            // divided by the elapsed milliseconds. For example, 204800 bytes in
                            // 2000 ms gives 102400.
                            speed = (int) ((downloadSizeThisTime * 1000) / elapsedTime);
                        }
                        // set the downloading size to task
                        if (null != task) {
                            ((DownloadXebPaperTask) task).setRange(range);
                            ((DownloadXebPaperTask) task).setSpeed(speed);
                        }
                        
                        // Progress notices are limited to one per 600 ms, except below 5 and above
                        // 95 percent, where every change is sent. The task's range and speed are
                        // still updated on each change.
                        if( System.currentTimeMillis() - lastLogTime > 600 || newProgress < 5 || newProgress > 95 ){
                            lastLogTime = System.currentTimeMillis();
                            notifyProcess(newProgress);
                        }
                        
                        progress = newProgress;
                    }
                    
                } else {
                    // download end or error
                    if (range < totalSize) {
                        // A read that returns no bytes means the body has ended. Fewer bytes than
                        // totalSize on disk means the file is only partly fetched.
                        isComplete = false;
                        break;
                    } else {
                        isComplete = true;
                        break;
                    }
                }
                
            }
            
            Log.d("download size this time size = " + downloadSizeThisTime );
            // A stop caused by release or by a status change reports nothing here.
            if (null != task && (task.getStatus() == 3)) {
                if (isComplete) {
                    Log.d(">>>>> the download task is finish -> totalSize=" + totalSize + " range=" + range);
                    ((DownloadXebPaperTask) task).setRange(range);
                    notifyChanged(6);
                } else {
                    Log.d(">>>>> the download task is stop for break point -> totalSize=" + totalSize + " range=" + range);
                    if (null != task) {
                        ((DownloadXebPaperTask) task).setRange(range);
                    }
                    // The saved range is where the next run's Range request will start.
                    notifyBreakPoint();
                }
            }
        } catch (NetworkConnectionException nce) {
            // any network connection exception occur, stop download and notify the error msg
            notifyError(nce.getMsgType());
            nce.printStackTrace();
            Log.w("" + nce);
        } catch (Exception e) {
            // Every other failure is reported as 1021. This includes a Content-Range value with no
            // slash or with a size that is not a number.
            notifyError(1021);
            e.printStackTrace();
            Log.w("" + e);
        } finally {
            // The streams are closed whether the run finished, stopped or failed, and errors from
            // closing them are only printed.
            if (null != is) {
                try {
                    is.close();
                } catch (Exception e1) {
                    e1.printStackTrace();
                }
            }
            if (null != os) {
                try {
                    os.close();
                } catch (Exception e1) {
                    e1.printStackTrace();
                }
            }
        }
    }
}
