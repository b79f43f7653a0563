/*
 * Checked exception whose numeric message type picks the toast shown for a network failure. The
 * text constructor carries only a message.
 */
package com.obvirio.epaper.net;

/**
 * Thrown by NetworkRequest and the tasks built on it. The message type is one of the codes that
 * InitAppParams.handleMessageByToast knows (for example 3 connect, 4 unknown host, 5 timeout, 1001
 * 4xx, 1002 5xx, 1003 3xx, 1016 parse). One made from a text alone has message type 0.
 */
public class NetworkConnectionException extends Exception {

	private static final long serialVersionUID = 1L;

	/**
	 * Not final, because the text constructor leaves it at 0, which matches none of the listed
	 * codes.
	 */
	private int msgType;

	public NetworkConnectionException(int msgType) {
		super("message type " + msgType);
		this.msgType = msgType;
	}

	public NetworkConnectionException(String msg) {
		super(msg);
	}

	public int getMsgType() {
		return msgType;
	}
}
