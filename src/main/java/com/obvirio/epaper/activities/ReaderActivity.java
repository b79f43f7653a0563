/*
 * Base for the paper readers: it sets up the shared reader layout and sends every reader command
 * to abstract hooks that the subclass implements. The tool bar's menu button opens a
 * CustomMenuView, and the hardware menu opens the options menu. Both lead to the same private font
 * and bookmark dialogs and to the forward and help actions, while the back key and the back button
 * go to backToContable. The font dialog saves the choice through ConfigureManager before it calls
 * onFontChanged. The forward dialog passes the page text together with mImagePath to
 * ShareActivity. Subclasses must call super.onCreate before using the fields, because it is what
 * sets them.
 */
package com.obvirio.epaper.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.obvirio.epaper.ConfigureManager;
import com.obvirio.epaper.market.R;
import com.obvirio.epaper.widget.CustomMenuView;
import com.obvirio.epaper.widget.FlipPageWidget;

import java.util.Arrays;

/**
 * Base of the xeb readers: the page container, the tool bar with its menu, and the font,
 * forward, bookmark, help and back actions that lead to the subclass hooks.
 */
public abstract class ReaderActivity extends Activity {

	protected FlipPageWidget mFlipPageWidget;
	protected ViewGroup mViewContainer;
	protected View mToolBarContent;
	protected View mFlipPageHead;
	protected ConfigureManager mConfigureManager;
	protected String mFilePath;
	/** Forward data of the current page. */
	protected String mImagePath;
	protected String mTitle;
	protected String mAid;

	protected abstract void onForwardClicked();

	protected abstract void backToContable();

	protected abstract void addBookmark();

	protected abstract void showManageBookmark();

	protected abstract void onFontChanged(String value);

	protected abstract String fetchCurrentBookmarkText(int maxCount);

	protected abstract void exitReader();

	/**
	 * Shared by every CustomMenuView opened from the menu button. Unlike the options menu, it has
	 * a back entry instead of quit, and it ignores ids it does not know.
	 */
	private View.OnClickListener mMenuClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.menu_font:
				showFontDialog();
				break;
			case R.id.menu_forward:
				onForwardClicked();
				break;
			case R.id.menu_bookmark:
				showBookmarkDialog();
				break;
			case R.id.menu_help:
				onHelpClicked();
				break;
			case R.id.menu_back:
				backToContable();
				break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.sub_xeb_reader);
		mConfigureManager = new ConfigureManager(this);
		mViewContainer = (ViewGroup) findViewById(R.id.view_container);
		mToolBarContent = findViewById(R.id.tool_bar);
		// Inflated against the container to get its layout params, but not attached to it here.
		mFlipPageWidget = (FlipPageWidget) LayoutInflater.from(this).inflate(
				R.layout.widget_flip_page, mViewContainer, false);
		findViewById(R.id.btn_menu).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// A new CustomMenuView is built on every press, from the container and the shared
				// listener.
				new CustomMenuView(ReaderActivity.this, mViewContainer,
						mMenuClickListener).setMenuEvent();
			}
		});
		findViewById(R.id.btn_back).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				backToContable();
			}
		});
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.sub_xebreader, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.font:
			showFontDialog();
			return true;
		case R.id.send_message:
			onForwardClicked();
			return true;
		case R.id.bookmark:
			showBookmarkDialog();
			return true;
		case R.id.help:
			onHelpClicked();
			return true;
		case R.id.quit:
			exitReader();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The back key never reaches the default handling, so the activity does not finish on its
		// own; backToContable decides what happens.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			backToContable();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	/** Clears the forward data so a forward takes the page being filled. */
	protected void initData() {
		// After this, a forward made before the fields are filled again sends a null img extra.
		mImagePath = null;
		mTitle = null;
		mAid = null;
	}

	protected void onHelpClicked() {
		startActivity(new Intent(this, SubHelpActivity.class));
	}

	protected void viewText(String html) {
		WebView webView = new WebView(this);
		// The html is shown as given, with no base URL, in a plain dialog without buttons.
		webView.loadDataWithBaseURL(null, html, "text/html", "utf-8", null);
		new AlertDialog.Builder(this).setView(webView).show();
	}

	protected void showForwardMessage(final String content) {
		new AlertDialog.Builder(this).setTitle(R.string.menu_forward_tip)
				.setItems(R.array.menu_forward_options, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// Only the first forward option acts; choosing any other option just
						// closes the dialog.
						if (which == 0) {
							Intent intent = new Intent(ReaderActivity.this, ShareActivity.class);
							intent.putExtra("content", content);
							intent.putExtra("img", mImagePath);
							startActivity(intent);
						}
					}
				}).show();
	}

	protected void playFlipPageSound() {
		// create returns null when the sound cannot be prepared, and then the page turns silently.
		// Each call makes its own player, which is released when it finishes playing.
		MediaPlayer player = MediaPlayer.create(this, R.raw.flippage);
		if (player != null) {
			player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
				public void onCompletion(MediaPlayer mp) {
					mp.release();
				}
			});
			player.start();
		}
	}

	private void showFontDialog() {
		final String[] values = getResources().getStringArray(R.array.reader_font_values);
		// indexOf gives -1 when the saved value is not in reader_font_values, and -1 leaves no
		// item checked. The text and value arrays are read by the same index, so they must keep
		// the same length and order.
		int checked = Arrays.asList(values).indexOf(mConfigureManager.getFontSettingValue());
		new AlertDialog.Builder(this).setTitle(R.string.menu_custom_font)
				.setSingleChoiceItems(R.array.reader_font_text, checked,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								// Saved first, so that onFontChanged and any later read of the
								// setting see the new value.
								mConfigureManager.saveFontSettingValue(values[which]);
								onFontChanged(values[which]);
								dialog.dismiss();
							}
						}).show();
	}

	private void showBookmarkDialog() {
		new AlertDialog.Builder(this).setTitle(R.string.bookmark_dialog_title)
				.setItems(R.array.display_bookmark, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// Entry 0 adds a bookmark; every other entry opens the bookmark manager.
						if (which == 0) {
							addBookmark();
						} else {
							showManageBookmark();
						}
					}
				}).show();
	}
}
