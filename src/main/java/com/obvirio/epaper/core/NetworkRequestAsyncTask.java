/*
 * Runs one HTTP request on a background thread and parses the returned stream with either the page
 * parser or the response parser, chosen by the type given to the constructor. The outcome, success
 * with the parsed object or failure with a NetworkConnectionException, always goes to the handler
 * in onPostExecute. When loading display is requested, a cancelable ProgressDialog is shown as
 * soon as the object is constructed, and it is closed when the task finishes or is cancelled.
 */
package com.obvirio.epaper.core;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;

import com.obvirio.epaper.market.R;
import com.obvirio.epaper.net.NetworkConnectionException;
import com.obvirio.epaper.net.NetworkRequest;
import com.obvirio.epaper.xmlparser.IXmlParser;
import com.obvirio.epaper.xmlparser.PageTypeXmlParser;
import com.obvirio.epaper.xmlparser.ResponseTypeXmlParser;
import com.obvirio.epaper.xmlparser.data.XmlObject;
import com.obvirio.epaper.xmlparser.data.XmlPage;
import com.obvirio.epaper.xmlparser.data.XmlResponse;

import java.io.InputStream;

/**
 * 在后台线程中发起一个网络请求
 */
public class NetworkRequestAsyncTask extends AsyncTask<String, Integer, AsyncTaskResult> {

    private Context context;
    private ProgressDialog mProgressDialog;
    private IAsyncTaskHandler mHandler;
    private boolean showLoading = false;
    private String mHttpMethod;
    /**
     * Any value other than TYPE_PAGE selects the response parser.
     */
    private int type;

    public final static int TYPE_PAGE = 1;
    public final static int TYPE_RESPONSE = 2;

    public NetworkRequestAsyncTask(Context ctx, IAsyncTaskHandler handler, boolean showLoading,
            int type) {

        this.context = ctx;
        mProgressDialog = null;
        this.mHandler = handler;
        this.showLoading = showLoading;
        this.type = type;

        // The method is fixed at GET, because nothing else assigns it.
        mHttpMethod = "GET";

        if (this.showLoading) {
            // The dialog appears at construction time, before execute, so it stays up even if the
            // task is never run.
            mProgressDialog = new ProgressDialog(this.context);
            // Cancelling the dialog only hides it. The request keeps running and the handler is
            // still called.
            mProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                @Override
                public void onCancel(DialogInterface dialogInterface) {
                    if (NetworkRequestAsyncTask.this.mProgressDialog != null) {
                        NetworkRequestAsyncTask.this.mProgressDialog.dismiss();
                    }
                }
            });
            mProgressDialog.setCancelable(true);
            mProgressDialog.setMessage(ctx.getResources().getString(R.string.check_version_loading));
            mProgressDialog.show();
        }

    }

    @Override
    protected AsyncTaskResult doInBackground(String... params) {

        // The first argument must be the URL, and any further arguments are ignored.
        String strUrl = params[0];

        InputStream inputStream = null;

        NetworkRequest request = new NetworkRequest(context);
        try {
            inputStream = request.buildRequestInputStream(strUrl, mHttpMethod, null);
        } catch (NetworkConnectionException e) {
            e.printStackTrace();
            return new AsyncTaskResult(false, e);
        } catch (Exception e) {
            e.printStackTrace();
            // Connection errors other than NetworkConnectionException are reduced to message code
            // 0.
            return new AsyncTaskResult(false, new NetworkConnectionException(0));
        }

        IXmlParser parser = null;
        if (type == TYPE_PAGE) {
            parser = new PageTypeXmlParser();
        } else {
            parser = new ResponseTypeXmlParser();
        }

        XmlObject object = null;
        try {
            object = parser.parse(inputStream);
        } catch (Exception e1) {
            // A parse error, a null result and an unexpected type all share code 1016, so the
            // handler cannot tell them apart.
            return new AsyncTaskResult(false, new NetworkConnectionException(1016));
        }

        if (object == null) {
            return new AsyncTaskResult(false, new NetworkConnectionException(1016));
        }

        // Either kind of object is accepted, whichever parser was chosen.
        if (!(object instanceof XmlPage) && !(object instanceof XmlResponse)) {
            return new AsyncTaskResult(false, new NetworkConnectionException(1016));
        }

        AsyncTaskResult result = new AsyncTaskResult(true);
        result.setXmlObject(object);

        return result;
    }

    /**
     * A cancelled task closes the dialog but never calls the handler.
     */
    @Override
    protected void onCancelled() {
        if (mProgressDialog != null && mProgressDialog.isShowing()) {
            mProgressDialog.dismiss();
        }
    }

    /**
     * The handler is called on both success and failure and must check isSuccess itself.
     */
    @Override
    protected void onPostExecute(AsyncTaskResult result) {

        if (mProgressDialog != null && mProgressDialog.isShowing()) {
            mProgressDialog.dismiss();
        }

        if ((mHandler != null)) {
            mHandler.handleResult(result);
        }
    }

}
