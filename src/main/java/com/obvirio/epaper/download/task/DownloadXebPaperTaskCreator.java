/*
 * Rebuilds DownloadXebPaperTask objects from a Parcel through its package-private constructor, and
 * allocates typed arrays for Android's Parcelable machinery.
 */
package com.obvirio.epaper.download.task;

import android.os.Parcel;
import android.os.Parcelable;

final class DownloadXebPaperTaskCreator implements Parcelable.Creator<DownloadXebPaperTask>{
	
	
	@Override
	public final DownloadXebPaperTask[] newArray(int size) {
		return new DownloadXebPaperTask[size];
	}

	@Override
	public final DownloadXebPaperTask createFromParcel(Parcel source) {
		return new DownloadXebPaperTask(source);
	}

}
