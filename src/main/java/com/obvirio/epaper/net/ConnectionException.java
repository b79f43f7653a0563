/*
 * Checked exception carrying a numeric message type for the UI to turn into a toast. The message
 * joins url and code, so url "x" with type 1001 reads "x (1001)".
 */
package com.obvirio.epaper.net;

/**
 * Thrown by NetConnection when a request cannot be made or gets no 2xx reply. The message type is
 * one of the codes that InitAppParams.handleMessageByToast knows: 1 bad URL, 2 no network, 6
 * networking switched off, 7 wifi only without wifi, 1000 I/O, 1001 4xx, 1002 5xx, 1003 3xx, 999
 * any other status.
 */
public class ConnectionException extends Exception {

	private static final long serialVersionUID = 1L;

	/**
	 * Final, so the code of a thrown exception cannot change afterwards.
	 */
	private final int msgType;

	public ConnectionException(String url, int msgType) {
		super(url + " (" + msgType + ")");
		this.msgType = msgType;
	}

	public ConnectionException(int msgType) {
		super("message type " + msgType);
		this.msgType = msgType;
	}

	public int getMsgType() {
		return msgType;
	}
}
