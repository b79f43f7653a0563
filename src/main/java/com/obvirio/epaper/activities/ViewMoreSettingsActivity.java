/*
 * Shows the settings list, with one SettingListItemAdapter both supplying the rows and handling
 * their clicks, since it is registered as adapter and item click listener.
 */
package com.obvirio.epaper.activities;

import android.app.Activity;
import android.os.Bundle;
import android.widget.ListView;

import com.obvirio.epaper.activities.adapter.SettingListItemAdapter;
import com.obvirio.epaper.market.R;

public class ViewMoreSettingsActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.view_more_settings);
		
		ListView list_view = (ListView) findViewById(R.id.setting_list);
		SettingListItemAdapter adapter = new SettingListItemAdapter(this);
		list_view.setAdapter(adapter);
		list_view.setOnItemClickListener(adapter);
	}
	
}
