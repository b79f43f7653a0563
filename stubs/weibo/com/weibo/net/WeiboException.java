/*
 * Stand-in for the Sina Weibo Android SDK's com.weibo.net.WeiboException, which no package
 * registry serves: an error the Weibo service answered, with its message.
 */
package com.weibo.net;

public class WeiboException extends Exception {

    private static final long serialVersionUID = 1L;

    public WeiboException(String message) {
        super(message);
    }

    public String getStatusMessage() {
        return getMessage();
    }
}
