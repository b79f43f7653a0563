/*
 * Shows a NumberPicker in an AlertDialog with OK and Cancel buttons. Only OK reaches the listener,
 * and it passes the picker's value at that moment.
 */
package com.obvirio.epaper.widget;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.NumberPicker;

import com.obvirio.epaper.market.R;

/**
 * Dialog with one number picker between min and max, starting at the current value. OK hands
 * the picked number to the listener.
 */
public class NumberPickerDialog extends AlertDialog implements DialogInterface.OnClickListener {

	public interface OnNumberSetListener {
		void onNumberSet(int number);
	}

	private final OnNumberSetListener mListener;
	private final NumberPicker mPicker;

	public NumberPickerDialog(Context context, OnNumberSetListener listener, int current,
			int min, int max, int titleResId) {
		super(context);
		mListener = listener;
		setTitle(titleResId);
		View view = LayoutInflater.from(context).inflate(R.layout.number_picker_dialog, null);
		mPicker = (NumberPicker) view.findViewById(R.id.number_picker);
		// The bounds are set before the value, so that current is checked against the new range.
		mPicker.setMinValue(min);
		mPicker.setMaxValue(max);
		mPicker.setValue(current);
		setView(view);
		setButton(BUTTON_POSITIVE, context.getText(android.R.string.ok), this);
		// With a null listener, Cancel only closes the dialog.
		setButton(BUTTON_NEGATIVE, context.getText(android.R.string.cancel), (OnClickListener) null);
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		if (mListener != null) {
			// Clearing focus makes the picker take in a number that is still being typed before
			// getValue reads it.
			mPicker.clearFocus();
			mListener.onNumberSet(mPicker.getValue());
		}
	}
}
