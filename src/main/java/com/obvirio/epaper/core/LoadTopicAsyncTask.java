/*
 * Loads the cached topic list, either the full list or the user's own, from an XML file in the
 * cache directory, and passes the parsed page to the handler. After that it always starts a
 * CacheTopicAsyncTask to refresh the same list. That task reports back through handleResult, which
 * re-reads the file and forwards the new page or the failure. The static sLastTask is shared by
 * all instances, so starting a new refresh cancels one that is still running.
 */
package com.obvirio.epaper.core;

import android.content.Context;
import android.os.AsyncTask;

import com.obvirio.epaper.file.FileUtil;
import com.obvirio.epaper.net.NetworkConnectionException;
import com.obvirio.epaper.xmlparser.PageTypeXmlParser;
import com.obvirio.epaper.xmlparser.ParserException;
import com.obvirio.epaper.xmlparser.data.XmlObject;
import com.obvirio.epaper.xmlparser.data.XmlPage;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;

/**
 * 加载本地化框架的基本节点结构
 */
public class LoadTopicAsyncTask extends AsyncTask<Boolean, Integer, AsyncTaskResult> implements
        IAsyncTaskHandler {

    private final Context mContext;
    private final IAsyncTaskHandler mHandler;
    /**
     * Shared by every instance, so only the most recently started refresh is allowed to finish.
     */
    private static CacheTopicAsyncTask sLastTask;
    private boolean mLoadAllTopics;

    public LoadTopicAsyncTask(Context ctx, IAsyncTaskHandler handler) {

        mContext = ctx;
        mHandler = handler;

        mLoadAllTopics = true;
    }

    /**
     * A missing file fails with no exception. An unreadable file fails with code 1011, and an
     * unparsable file or one that is not a page fails with 1016.
     */
    private AsyncTaskResult loadTopicFromFile() {

        String filePath = null;
        if (mLoadAllTopics) {
            filePath = mContext.getCacheDir() + File.separator + "allTopic.xml";
        } else {
            filePath = mContext.getCacheDir() + File.separator + "myTopic.xml";
        }

        if (!FileUtil.isExist(filePath)) {
            return new AsyncTaskResult(false);
        }

        XmlObject object = null;
        try {
            FileInputStream in = new FileInputStream(filePath);
            PageTypeXmlParser parser = new PageTypeXmlParser();
            object = parser.parse(in);
        } catch (FileNotFoundException e) {
            e.printStackTrace();

            return new AsyncTaskResult(false, new NetworkConnectionException(1011));
        } catch (ParserException e) {
            e.printStackTrace();

            return new AsyncTaskResult(false, new NetworkConnectionException(1016));
        }

        if (object == null) {
            return new AsyncTaskResult(false, new NetworkConnectionException(1016));
        }

        if (!(object instanceof XmlPage)) {
            return new AsyncTaskResult(false, new NetworkConnectionException(1016));
        }

        AsyncTaskResult result = new AsyncTaskResult(true);
        result.setXmlObject(object);

        return result;
    }

    @Override
    protected AsyncTaskResult doInBackground(Boolean... params) {

        // Only the first argument is read. true selects allTopic.xml and false selects
        // myTopic.xml, and the refresh uses the same flag.
        mLoadAllTopics = params[0];

        return loadTopicFromFile();
    }

    @Override
    protected void onPostExecute(AsyncTaskResult result) {

        super.onPostExecute(result);

        // A failed cache load is not reported here. The handler hears about it only through the
        // refresh's later result.
        if (mHandler != null && result.isSuccess()) {
            mHandler.handleResult(result);
        }

        if ((sLastTask != null) && (sLastTask.getStatus() == Status.RUNNING)) {
            // With cancel(false), the running refresh is not interrupted, but AsyncTask will call
            // its onCancelled instead of onPostExecute.
            sLastTask.cancel(false);
        }

        sLastTask = new CacheTopicAsyncTask(mContext, this, false);
        sLastTask.execute(mLoadAllTopics);
    }

    @Override
    public void handleResult(AsyncTaskResult result) {

        // On success the refreshed file is parsed again, so the handler receives a page. A failure
        // result is passed on unchanged.
        if (result.isSuccess()) {
            result = loadTopicFromFile();
        }

        if (mHandler != null) {
            mHandler.handleResult(result);
        }
    }
}
