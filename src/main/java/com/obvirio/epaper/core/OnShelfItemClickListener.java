/*
 * Shelf item callback giving the clicked view and its position.
 */
package com.obvirio.epaper.core;

import android.view.View;

public interface OnShelfItemClickListener {

	void onItemClick(View v, int position);
}
