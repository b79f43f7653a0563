/*
 * Lets the user edit a post of up to 140 characters, with an optional image from the launching
 * intent, and queue it for sharing to Sina Weibo. onCreate runs initUI, which binds the views and
 * reads the "img" and "content" extras, then initData, which shows either the share toggle or the
 * account setup link depending on whether the WeiboManager session for type 1 is valid. Tapping
 * the setup link starts AuthorizeActivity, and onActivityResult reruns initData so the screen
 * reflects the new session. The send button hands the text and image to a ShareTask on the shared
 * executor, and ShareRequestListener reports the outcome.
 */
package com.obvirio.epaper.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.obvirio.epaper.market.R;
import com.obvirio.epaper.util.ToastUtil;
import com.obvirio.epaper.util.concurrent.ExecutorDelegate;
import com.obvirio.epaper.weibo.AuthorizeActivity;
import com.obvirio.epaper.weibo.ShareTask;
import com.obvirio.epaper.weibo.WeiboManager;
import com.obvirio.epaper.widget.SmartImageView;
import com.weibo.net.AsyncWeiboRunner;

public class ShareActivity extends Activity {

	/**
	 * Character limit kept by the watcher; the counter shows TOTAL_COUNT minus the current length,
	 * so 130 typed characters show 10 left.
	 */
	private final int TOTAL_COUNT = 140;

	SmartImageView mImageView = null;
	EditText mEditText = null;
	TextView mTextView = null;
	TextView mTextViewConfig = null;
	TextView mTextViewHead = null;
	ToggleButton mToggleButton = null;
	Button mButton = null;
	String imgPath = null;
	String weiboContent = null;
	WeiboManager manager = null;
	/**
	 * Request code that onActivityResult matches to know the user is returning from
	 * AuthorizeActivity.
	 */
	private final int CODE_REQ_AUTH = 100;

	private AsyncWeiboRunner.RequestListener mRequestListener = new ShareRequestListener(
			this);

	private TextWatcher watcher = new TextWatcher() {
		// Text from the latest onTextChanged, read in afterTextChanged to test for overflow.
		private CharSequence temp;
		private int selectionStart;
		private int selectionEnd;

		@Override
		public void afterTextChanged(Editable s) {
			int number = TOTAL_COUNT - s.length();
			mTextView.setText("您还可以输入" + number + "字");

			selectionStart = mEditText.getSelectionStart();
			selectionEnd = mEditText.getSelectionEnd();
			// Only overflow is trimmed. The setText below fires this watcher again, but the text
			// is then exactly TOTAL_COUNT long, so the second pass only updates the counter.
			// Example: pasting up to 145 characters with the cursor at 145 gives an excess of 5
			// and deletes positions 140 to 145.
			if (temp.length() > TOTAL_COUNT) {
				// Removes the chars past the limit just before the cursor (from the end when the
				// cursor is at the start, as after setText), then rewrites the text.
				int excess = temp.length() - TOTAL_COUNT;
				// setText moves the cursor, so it is put back where the removed chars began.
				int tempSelection = selectionStart < excess ? TOTAL_COUNT : selectionStart - excess;
				s.delete(tempSelection, tempSelection + excess);
				mEditText.setText(s);
				mEditText.setSelection(tempSelection);
			}
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {

		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
			temp = s;
		}
	};

	private void share2weibo(String content, String image) {
		ShareTask shareTask = new ShareTask(this, content, image,
				mRequestListener);
		// The task runs on the executor after finish(), so the user sees the result only through
		// mRequestListener's toasts.
		ExecutorDelegate.getInstance().execute(shareTask);
		finish();
	}

	public void initData() {
		manager = new WeiboManager(this);
		// With a valid session, the toggle is shown switched on and the on state is stored under
		// "webo_checked"; otherwise only the setup link is shown.
		if (manager.isWeiboSessionValid(1)) {
			mTextViewConfig.setVisibility(View.GONE);
			mToggleButton.setVisibility(View.VISIBLE);
			mToggleButton.setChecked(true);
			manager.saveBooleanValueToSharePreference("webo_checked", true);
		} else {
			mTextViewConfig.setVisibility(View.VISIBLE);
			mToggleButton.setVisibility(View.GONE);
		}
	}

	public void initUI() {
		mEditText = (EditText) findViewById(R.id.edittext);
		mEditText.addTextChangedListener(watcher);

		mTextView = (TextView) findViewById(R.id.textview_tips);
		mToggleButton = (ToggleButton) findViewById(R.id.btn_weibo);
		mButton = (Button) findViewById(R.id.button2);
		mButton.setVisibility(View.VISIBLE);
		mImageView = (SmartImageView) findViewById(R.id.imageview);
		mTextViewConfig = (TextView) findViewById(R.id.textview_config);
		// Both extras are optional: an empty image path hides the image view, and empty content
		// leaves the editor blank.
		Intent data = getIntent();
		imgPath = data.getStringExtra("img");
		weiboContent = data.getStringExtra("content");
		mTextViewHead = (TextView) findViewById(R.id.textView1);
		mTextViewHead.setVisibility(View.VISIBLE);
		mTextViewHead.setText("微博分享");
		if (!TextUtils.isEmpty(imgPath)) {
			mImageView.setImageUrl(imgPath);
			mImageView.setVisibility(View.VISIBLE);
		} else {
			mImageView.setVisibility(View.GONE);
		}

		if (!TextUtils.isEmpty(weiboContent)) {
			// The watcher is already attached, so this text is cut to 140 characters if it is
			// longer, and the counter is filled in.
			mEditText.setText(weiboContent);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case CODE_REQ_AUTH:
			// Runs for any result code, so the view is rebuilt from the session state whether or
			// not authorization went through.
			initData();
			break;

		default:
			break;
		}
	}

	public void onClick(View v) {
		boolean isChecked;
		switch (v.getId()) {
		case R.id.textview_config:
			if (!manager.isWeiboSessionValid(1)) {
				Intent data = new Intent();
				data.setClass(this, AuthorizeActivity.class);
				data.putExtra("type", 1);
				startActivityForResult(data, CODE_REQ_AUTH);
			}

		case R.id.btn_weibo:
			// Flips the stored checked flag for type 1 and mirrors it on the toggle; without a
			// valid session nothing changes.
			if (manager.isWeiboSessionValid(1)) {
				isChecked = manager
						.isWeiBoChecked(1);
				mToggleButton.setChecked(!isChecked);
				manager.setWeiBoChecked(1,
						!isChecked);
			}
			break;
		case R.id.button2:
			// isWeiboShare decides whether the post is sent. Otherwise a toast asks the user to
			// turn on the Sina Weibo share switch if the flag is off, or to set up a Sina Weibo
			// account if it is on.
			if (manager.isWeiboShare(1)) {
				weiboContent = mEditText.getText().toString();

				share2weibo(weiboContent, imgPath);
			} else if (!manager
					.isWeiBoChecked(1)) {
				ToastUtil.ToastShort(this, "请先打开新浪微博分享开关");
			} else {
				ToastUtil.ToastShort(this, "请先配置新浪微博账户");
			}
			break;
		default:
			break;
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_share);

		// initUI must run first, because initData uses mTextViewConfig and mToggleButton, which
		// initUI looks up.
		initUI();
		initData();
	}

}
