/*
 * Forwards a tap on a grid cell to the owning SubMorePaperGridActivity, passing the adapter's
 * XmlItem at the tapped position.
 */
package com.obvirio.epaper.activities;

import android.view.View;
import android.widget.AdapterView;

import com.obvirio.epaper.xmlparser.data.XmlItem;

/**
 * 更多报纸栏目点击监听器.
 */
class MorePaperItemClickListener implements AdapterView.OnItemClickListener {

	final SubMorePaperGridActivity outerActivity;
	
	/** constructor of {@link MorePaperItemClickListener} */
	MorePaperItemClickListener(SubMorePaperGridActivity outerActivity){
		this.outerActivity = outerActivity;
	}

	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// The cast holds only while the grid's adapter returns XmlItem objects from getItem.
		XmlItem item = (XmlItem) parent.getAdapter().getItem(position);
		outerActivity.enterMoreNext(item);
	}

}
