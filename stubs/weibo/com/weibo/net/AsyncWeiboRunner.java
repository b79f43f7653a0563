/*
 * Stand-in for the Sina Weibo Android SDK's com.weibo.net.AsyncWeiboRunner, which no package
 * registry serves. It holds only what the app uses: the RequestListener through which a share
 * request reports its outcome.
 */
package com.weibo.net;

import java.io.IOException;

public class AsyncWeiboRunner {

    /** Gets exactly one of the three calls per request, possibly on a worker thread. */
    public static interface RequestListener {
        void onComplete(String response);

        void onIOException(IOException e);

        void onError(WeiboException e);
    }
}
