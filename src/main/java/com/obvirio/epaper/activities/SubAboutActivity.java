/*
 * Builds the About screen. It formats the simple software version into the about_version string
 * and takes the client name from ConfigureManager. It shows the UID from PaperSubscribeManager
 * after a "UID: " prefix.
 */
package com.obvirio.epaper.activities;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.obvirio.epaper.ConfigureManager;
import com.obvirio.epaper.log.Log;
import com.obvirio.epaper.market.R;
import com.obvirio.epaper.paper.PaperSubscribeManager;

public class SubAboutActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The layout is inflated by hand, and its views are looked up on that container, which
		// works before setContentView attaches it as the activity's content.
		View viewContainer = View.inflate(this, R.layout.sub_about, null);
		TextView txtClientName = (TextView) viewContainer
				.findViewById(R.id.client_name);
		TextView txtVersionName = (TextView) viewContainer
				.findViewById(R.id.version);
		ConfigureManager configureManager = new ConfigureManager(this);
		String softVersionName = String.format(getResources().getString(
				R.string.about_version), configureManager
				.getSimpleSoftwareVersion());
		Log.v(softVersionName);
		txtVersionName.setText(softVersionName);
		txtClientName.setText(configureManager.getClientName());
		TextView txtUid = (TextView) viewContainer
				.findViewById(R.id.uid);
		PaperSubscribeManager manager = new PaperSubscribeManager(this);
		String uid = manager.getNewUID();
		txtUid.setText("UID: "+uid);
		
		setContentView(viewContainer);
	}
}
