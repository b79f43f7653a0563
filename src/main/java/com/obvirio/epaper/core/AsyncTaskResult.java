/*
 * Bundles the outcome of one background load. The success flag is fixed at construction, and an
 * optional bitmap, info string, parsed XML object and exception are set afterwards. The cache
 * tasks below fill it and pass it to an IAsyncTaskHandler, which reads only the parts that task
 * sets.
 */
package com.obvirio.epaper.core;

import android.graphics.Bitmap;

import com.obvirio.epaper.xmlparser.data.XmlObject;

public class AsyncTaskResult {

	/**
	 * There is no setter for this flag, so it can only be chosen through a constructor.
	 */
	private boolean success;
	
	private Bitmap mBitmap = null;
	
	private String info = null;
	
	private XmlObject mXmlObject;
	
	private Exception exception;
	
	public AsyncTaskResult(boolean success){
		this.success = success;
	}

	public AsyncTaskResult(boolean success , Exception exception){
		this.success = success;
		this.exception = exception;
	}
	
	public Bitmap getBitmap() {
		return mBitmap;
	}
	
	public Exception getException() {
		return exception;
	}
	
	public String getInfo() {
		return info;
	}

	public XmlObject getXmlObject() {
		return mXmlObject;
	}

	public boolean isSuccess() {
		return success;
	}
	
	public void setBitmap(Bitmap bitmap) {
		this.mBitmap = bitmap;
	}
	
	public void setException(Exception exception) {
		this.exception = exception;
	}

	public void setInfo(String info) {
		this.info = info;
	}

	public void setXmlObject(XmlObject xmlObject) {
		this.mXmlObject = xmlObject;
	}
	
}
