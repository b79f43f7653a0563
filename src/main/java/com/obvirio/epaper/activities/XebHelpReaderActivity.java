/*
 * Shows the fullscreen help layout inside the ReaderActivity framework. Every reader hook is
 * overridden to do nothing, so navigation, bookmarks, font changes and exit have no effect, and no
 * bookmark text is offered.
 */
package com.obvirio.epaper.activities;

import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;

import com.obvirio.epaper.market.R;

/**
 * Xeb message text reader
 *
 */
public class XebHelpReaderActivity extends ReaderActivity{
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		initUI();
	}

	private void initUI() {
		// Must run before setContentView; window features cannot be requested once content exists.
		requestWindowFeature( Window.FEATURE_NO_TITLE); 
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,   
       		 WindowManager.LayoutParams.FLAG_FULLSCREEN);  
        setContentView(R.layout.sub_help);
	}
	
	
	@Override
    protected void onForwardClicked() {
	}
	
	@Override
    protected void backToContable() {
    }
	
	@Override
    protected void addBookmark() {
    }
	
	@Override
    protected void showManageBookmark() {
    }
	
	@Override
	protected void onFontChanged(String newFontStyle) {
	}
	
	@Override
	protected String fetchCurrentBookmarkText(int maxCount) {
		// A null result means there is no bookmark text for this screen.
		return null;
	}
	
	@Override
	protected void exitReader() {
	}
}
