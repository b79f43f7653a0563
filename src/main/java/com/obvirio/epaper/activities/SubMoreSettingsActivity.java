/*
 * Shows the preference screen from R.xml.view_more and keeps it in step with the default
 * SharedPreferences through onSharedPreferenceChanged, which is registered in onCreate and
 * unregistered in onDestroy. Click listeners show a toast for the network switch, open a number
 * picker for save days whose result is written back and shown as the summary, and show a tip
 * dialog for the net-free switch through onCreateDialog. Links in that tip, and the tip's OK
 * button, send a fixed SMS through Common.sendSMSBySys. Switching net-free off sends a start
 * broadcast to AlarmReceiver.
 */
package com.obvirio.epaper.activities;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.URLSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import com.obvirio.epaper.market.R;
import com.obvirio.epaper.service.receiver.AlarmReceiver;
import com.obvirio.epaper.util.Common;
import com.obvirio.epaper.util.ToastUtil;
import com.obvirio.epaper.widget.NumberPickerDialog;

/**
 * 具体设置项界面
 */
public class SubMoreSettingsActivity extends PreferenceActivity implements
		SharedPreferences.OnSharedPreferenceChangeListener {

	public static final int MAX_SAVE_DAYS = 365;
	public static final int MIN_SAVE_DAYS = 7;

	/**
	 * Held so that onDestroy unregisters the listener on the same instance that onCreate
	 * registered it on.
	 */
	private SharedPreferences prefs;

	@Override
    protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.view_more);

		prefs = PreferenceManager.getDefaultSharedPreferences(SubMoreSettingsActivity.this);

		// From here on until onDestroy, every write to the default preferences reaches
		// onSharedPreferenceChanged, including writes made by this activity.
		prefs.registerOnSharedPreferenceChangeListener(this);

		// Each key must exist in R.xml.view_more, or findPreference returns null and the next call
		// throws.
		CheckBoxPreference cbpNetWork = (CheckBoxPreference)findPreference(getString(R.string.PREFS_KEY_NETWORK_SWITCHER));
		cbpNetWork.setOnPreferenceClickListener(onNetworkPrefClickListener);
		findPreference(getString(R.string.PREFS_KEY_NET_FREE)).setOnPreferenceClickListener(onFreeNetClickListener);

		ListPreference pref_reading_font = (ListPreference) findPreference(getString(R.string.PREFS_KEY_READER_FONT));
		// getEntry gives the display label of the stored value rather than the value itself.
		pref_reading_font.setSummary(pref_reading_font.getEntry());

		Preference pref = findPreference(getString(R.string.PREFS_KEY_SAVE_DAYS));
		final int default_days = 7;
		// Unset falls back to 7; a stored zero or negative value is overwritten with 7 just below.
		int days = pref.getSharedPreferences().getInt(getString(R.string.PREFS_KEY_SAVE_DAYS), default_days);
		if (days <= 0) {
			SharedPreferences.Editor editor = pref.getEditor();
			editor.putInt(getString(R.string.PREFS_KEY_SAVE_DAYS), default_days);
			// commit writes at once and, since the listener is already registered, also reaches
			// onSharedPreferenceChanged.
			editor.commit();
		}
		pref.setSummary(String.format(getResources().getString(R.string.summary_save_time), days));
		pref.setOnPreferenceClickListener(onSaveDaysPrefClickListener);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Without this the listener would keep being called for preference writes after the
		// activity is gone.
		prefs.unregisterOnSharedPreferenceChangeListener(this);
	}

	private Preference.OnPreferenceClickListener onNetworkPrefClickListener = new Preference.OnPreferenceClickListener() {
		@Override
		public boolean onPreferenceClick(Preference preference) {
			// A CheckBoxPreference toggles and saves its value before this listener runs, so
			// netAuto is the new state; the default is true if nothing is stored.
			Boolean netAuto = preference.getSharedPreferences().getBoolean(getString(R.string.PREFS_KEY_NETWORK_SWITCHER), true);
			if (netAuto) {
				ToastUtil.ToastLong(getBaseContext(), R.string.prefs_open_network);
			} else {
				ToastUtil.ToastLong(getBaseContext(), R.string.prefs_close_network);
			}
			return true;
		}
	};

	private Preference.OnPreferenceClickListener onSaveDaysPrefClickListener = new Preference.OnPreferenceClickListener() {
		@Override
		public boolean onPreferenceClick(Preference preference) {
			final int default_days = 7;
			// The stored count, or 7 when unset, becomes the picker's starting value;
			// MAX_SAVE_DAYS is passed as its upper value.
			final int cstDays = preference.getSharedPreferences().getInt(
					getString(R.string.PREFS_KEY_SAVE_DAYS), default_days);
			new NumberPickerDialog(SubMoreSettingsActivity.this, onPickNumberListener, cstDays,
					default_days, MAX_SAVE_DAYS, R.string.prefs_title_save_days).show();
			return true;
		}
	};
	/**
	 * The chosen count is committed and the summary is set here directly, because
	 * onSharedPreferenceChanged does not handle the save-days key.
	 */
	NumberPickerDialog.OnNumberSetListener onPickNumberListener = new NumberPickerDialog.OnNumberSetListener() {
		@Override
		public void onNumberSet(int days) {
			SharedPreferences prefs = PreferenceManager
					.getDefaultSharedPreferences(SubMoreSettingsActivity.this);
			SharedPreferences.Editor editor = prefs.edit();
			editor.putInt(getString(R.string.PREFS_KEY_SAVE_DAYS), days);
			editor.commit();

			Preference pref = findPreference(getString(R.string.PREFS_KEY_SAVE_DAYS));
			pref.setSummary(String.format(getResources().getString(R.string.summary_save_time), days));
		}
	};

	private Preference.OnPreferenceClickListener onFreeNetClickListener = new Preference.OnPreferenceClickListener() {
		@Override
		public boolean onPreferenceClick(Preference preference) {
			// Read after the toggle, so the tip dialog opens only when the switch has just been
			// turned on.
			final boolean clickGoMode = preference.getSharedPreferences().getBoolean(
					getResources().getString(R.string.PREFS_KEY_NET_FREE), false);
			if (clickGoMode) {
				// showDialog calls onCreateDialog only the first time an id is shown, then reuses
				// that dialog for the life of the activity.
				showDialog(DIALOG_NET_FREE_MODE);
			}
			return true;
		}
	};

	private final int DIALOG_NET_FREE_MODE = 1;
	private final int DIALOG_SMS_NET_FREE = 2;

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
			case DIALOG_NET_FREE_MODE:
				LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
				View layout = inflater.inflate(R.layout.dialog_tip_net_free, (ViewGroup) findViewById(R.id.layout_root));
				TextView txtContent = (TextView) layout.findViewById(R.id.txt_content);
				// LinkMovementMethod lets touches on clickable spans in the text reach their
				// onClick.
				txtContent.setMovementMethod(LinkMovementMethod.getInstance());

				CharSequence text = txtContent.getText();
				// Only Spannable text can carry URLSpans; plain text is shown unchanged.
				if (text instanceof Spannable) {
					int end = ((Spannable) text).length();
					Spannable sp = (Spannable) txtContent.getText();
					URLSpan[] urls = sp.getSpans(0, end, URLSpan.class);
					SpannableStringBuilder style = new SpannableStringBuilder(text);
					// The copy loses every span, including styling, so only the link ranges get
					// spans back in the loop. For example, a link over characters 5 to 12 gets a
					// MyURLSpan and a red ForegroundColorSpan on 5 to 12.
					style.clearSpans();
					for (URLSpan url : urls) {
						MyURLSpan myURLSpan = new MyURLSpan(url.getURL());
						style.setSpan(myURLSpan, sp.getSpanStart(url),
								sp.getSpanEnd(url), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
						style.setSpan(new ForegroundColorSpan(Color.RED), sp.getSpanStart(url), sp.getSpanEnd(url), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
					}
					txtContent.setText(style);
				}
				final CheckBox box = (CheckBox) layout.findViewById(R.id.chk_not_show_again);
				// The box starts ticked, so OK sends the SMS unless the user unticks it first.
				box.setChecked(true);
				dialog = new AlertDialog.Builder(SubMoreSettingsActivity.this)
						.setTitle(R.string.dialog_title_tip)
						.setView(layout)
						.setPositiveButton(R.string.common_ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
								if (box.isChecked()) {
									String number = "10086";
									String sms = "KTXSB2";
									Common.sendSMSBySys(SubMoreSettingsActivity.this, number, sms);
								}
							}
						})
						.create();

				break;
			// The Send button sends a different fixed SMS text to the same number, using the
			// application context; Cancel only closes the dialog.
			case DIALOG_SMS_NET_FREE:
				dialog = new AlertDialog.Builder(this)
						.setTitle(R.string.send_sms)
						.setMessage(R.string.prefs_sms_net_free)
						.setPositiveButton(R.string.common_send, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								String number = "10086";
								String sms = "KTXSBY";
								Common.sendSMSBySys(getApplication(), number, sms);
								dialog.dismiss();
							}
						})
						.setNegativeButton(R.string.common_cancel, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
							}
						})
						.create();
				break;
			default:
				// Ids not handled here go to the superclass.
				dialog = super.onCreateDialog(id);
		}
		return dialog;
	}

	/**
	 * Every instance acts the same, whatever url it is given: clicking makes the widget background
	 * fully transparent and sends the same fixed SMS as the tip dialog's OK button.
	 */
	private class MyURLSpan extends ClickableSpan {
		MyURLSpan(String url) {
		}

		@Override
		public void onClick(View widget) {
			widget.setBackgroundColor(Color.parseColor("#00000000"));
			String number = "10086";
			String sms = "KTXSB2";
			Common.sendSMSBySys(SubMoreSettingsActivity.this, number, sms);
		}
	}

	/**
	 * 校验存储设备选项，不支持的选项给出提示
	 */
	private Preference.OnPreferenceChangeListener setPreferenceChangeListener = new Preference.OnPreferenceChangeListener() {

		@Override
		public boolean onPreferenceChange(Preference preference, Object newValue) {
			// Returning false rejects newValue, so the preference keeps its old value. Any value
			// equal to the second entry of store_device_values is refused with a toast, and an
			// array shorter than two entries refuses every value.
			String value = (String) newValue;

			Resources res = getResources();

			String[] settings = res.getStringArray(R.array.store_device_values);

			if (settings == null || settings.length < 2)
				return false;

			if (value.equals(settings[1])) {

				ToastUtil.ToastShort(SubMoreSettingsActivity.this,
						R.string.unsupport_function);
				return false;
			}
			return true;
		}
	};

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedpreferences,
			String key) {

		Resources res = getResources();
		// For the three list keys below, the summary is reset to the label of the newly stored
		// entry.
		if (key.equals(res.getString(R.string.PREFS_KEY_READER_FONT))) {
			ListPreference pref = (ListPreference) findPreference(key);
			pref.setSummary(pref.getEntry());
		} else if (key.equals(res
				.getString(R.string.PREFS_KEY_SOFT_FONT_FAMILY))) {
			ListPreference pref = (ListPreference) findPreference(key);
			pref.setSummary(pref.getEntry());
		} else if (key.equals(res.getString(R.string.PREFS_KEY_READER_SKIN))) {
			ListPreference pref = (ListPreference) findPreference(key);
			pref.setSummary(pref.getEntry());
		} else if (key.equals(res
				.getString(R.string.PREFS_KEY_RECEIVE_FULL_PAPER))) {
			// The toast appears only when full-paper delivery has been switched off.
			boolean fullPaper = sharedpreferences.getBoolean(
					res.getString(R.string.PREFS_KEY_RECEIVE_FULL_PAPER),
					false);
			if (!fullPaper) {
				ToastUtil.ToastLong(getBaseContext(),
						R.string.toast_subscribe_simple_paper);
			}
		} else if (key.equals(res.getString(R.string.PREFS_KEY_NET_FREE))) {
			// When net-free is switched off, a refresh is broadcast at once; switching it on is
			// handled by the click listener's dialog.
			final boolean checked = sharedpreferences.getBoolean(
					res.getString(R.string.PREFS_KEY_NET_FREE), false);
			sharedpreferences.edit();
			if (!checked) {
				sendRefreshBroadcast();
			}
		}
	}

	public void sendRefreshBroadcast() {
		// An explicit Intent that targets AlarmReceiver directly. It carries the start action,
		// notifyCallback set to false, and productType passed as the literal list "0,1,2,3".
		Intent sync_online = new Intent(this, AlarmReceiver.class);
		sync_online.setAction("com.obvirio.epaper.market.service.receiver.action.start");
		Bundle b = new Bundle();
		b.putBoolean("notifyCallback", false);
		b.putString("productType", "0,1,2,3");
		sync_online.putExtras(b);
		sendBroadcast(sync_online);
	}

}
