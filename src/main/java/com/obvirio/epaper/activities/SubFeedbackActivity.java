/*
 * Shows the feedback preference screen from R.xml.feed_back and turns a click on the
 * email_feed_back entry into an email intent.
 */
package com.obvirio.epaper.activities;

import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;

import com.obvirio.epaper.ConfigureManager;
import com.obvirio.epaper.market.R;
import com.obvirio.epaper.util.Util;

public class SubFeedbackActivity extends PreferenceActivity {
	public static final String KEY_EMAIL_FEED_BACK = "email_feed_back";
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.feed_back);
		findPreference(KEY_EMAIL_FEED_BACK).setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

			@Override
			public boolean onPreferenceClick(Preference preference) {
				ConfigureManager configureManager = new ConfigureManager(
						SubFeedbackActivity.this);
				String emailFeedBack = getResources().getString(
						R.string.email_adress);
				String title = String.format(
						getResources().getString(R.string.feedback_subject),
						configureManager.getSoftwareVersion());
				Util.launchEmailToIntent(getApplicationContext(), title, emailFeedBack,
						true,
						getResources().getString(
								R.string.startactivity_failure));
				return true;
			}
		});
	}
}
