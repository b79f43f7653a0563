/*
 * Grid button callback; the position indexes the adapter's issue list.
 */
package com.obvirio.epaper.core;

import android.view.View;

public interface OnMagBtnClickListener {

	void OnClick(View v, int position);
}
