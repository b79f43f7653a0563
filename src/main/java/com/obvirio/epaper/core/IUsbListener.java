/*
 * UsbBroadCastReceiver calls these on each registered listener.
 */
package com.obvirio.epaper.core;

/**
 * Told when the SD card goes away or comes back.
 */
public interface IUsbListener {

	void onSdEject();

	void onSdConnect();
}
