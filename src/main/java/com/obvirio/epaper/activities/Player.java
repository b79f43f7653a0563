/*
 * Plays the media URL from the "url" extra full-screen in landscape using a VideoView with a
 * MediaController. A progress dialog is shown until the player is prepared, and the activity
 * closes when playback completes. Nothing is set up when the URL is null or empty.
 */
package com.obvirio.epaper.activities;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;
import android.widget.MediaController;
import android.widget.VideoView;

import com.obvirio.epaper.log.Log;
import com.obvirio.epaper.market.R;

public class Player extends Activity {
	
	ProgressDialog dialog;
	VideoView mVideoView;
	private String videoPath;
	private MediaController mc;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
	    // Window features must be requested before setContentView, which is why this comes first.
	    requestWindowFeature(Window.FEATURE_NO_TITLE);
	    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE); 
	    getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,   
	    		             WindowManager.LayoutParams.FLAG_FULLSCREEN);   		           
	    
		setContentView(R.layout.player);
		
		Bundle bundle = getIntent().getExtras();
		videoPath = bundle.getString("url");
		
		Log.e("player video path = " + videoPath);
		
		
		mVideoView = (VideoView)findViewById(R.id.surface_view);
		
		if(videoPath != null && videoPath.length() > 0){
			// The dialog is indeterminate and cancelable, so the user can dismiss it before
			// preparation finishes.
			dialog = ProgressDialog.show(Player.this, getResources().getString(R.string.app_name), getResources().getString(R.string.progressdialog_video_load),true, true);
			mc = new MediaController(this);
			mVideoView.setVideoPath(videoPath);
			mVideoView.setMediaController(mc);
			mVideoView.requestFocus();
			mVideoView.start();
		
			mVideoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
				 @Override
				 public void onPrepared(MediaPlayer mp) {
					 // The background is cleared to fully transparent once frames are ready, so
					 // the video surface shows through.
					 mVideoView.setBackgroundColor(Color.argb(0, 0, 255, 0));
				  if (dialog.isShowing()) {
					  dialog.dismiss();
				}
				 }
				});
			mVideoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {			
				@Override
				public void onCompletion(MediaPlayer mp) {
					finish();				
				}
			});
		}
	}	

}
