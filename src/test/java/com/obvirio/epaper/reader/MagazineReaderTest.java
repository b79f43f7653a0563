/*
 * A single Robolectric test drives the magazine reader over the City Magazine issue, shelved under
 * id 20010001 and opened with the intent Shelf.openIntent builds. The pager must hold five pages.
 * The contents button must open a popup list whose first entry shows the article in a second
 * popup. A tap on a page must start SubImageActivity with the page image, and backing out must
 * store the last read position. Each popup is read as Robolectric's latest popup window, so it is
 * fetched right after the action that shows it.
 */
package com.obvirio.epaper.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.obvirio.epaper.activities.SubImageActivity;
import com.obvirio.epaper.activities.XebMagazineReaderActivity;
import com.obvirio.epaper.cache.LocalPaperInfo;
import com.obvirio.epaper.market.R;
import com.obvirio.epaper.shelf.ShelfPapers;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

/** Job 5: a magazine issue opens in the magazine reader: pages, contents popup, article, page zoom. */
@RunWith(RobolectricTestRunner.class)
public class MagazineReaderTest {

	@After
	public void tearDown() {
		ShelfPapers.closeDatabase();
	}

	@Test
	public void pagesContentsArticleAndZoom() throws Exception {
		LocalPaperInfo paper = ShelfPapers.shelve("20010001", "City Magazine");
		Intent open = Shelf.openIntent(RuntimeEnvironment.getApplication(), paper);
		// openIntent chooses the magazine reader only when the record's vType is "1", so this
		// check also covers the shelved record's type.
		assertEquals(XebMagazineReaderActivity.class.getName(), open.getComponent().getClassName());
		XebMagazineReaderActivity a = Robolectric.buildActivity(XebMagazineReaderActivity.class, open).setup().get();
		ViewPager pager = (ViewPager) a.findViewById(R.id.mag_reader_view_pager);
		// The test waits for the adapter before counting pages, because it may be set after setup
		// returns.
		Shelf.until(() -> pager.getAdapter() != null);
		// the cover and the four page images
		assertEquals(5, pager.getAdapter().getCount());

		a.findViewById(R.id.mag_readr_btn).performClick();
		PopupWindow contents = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		ListView list = (ListView) contents.getContentView().findViewById(R.id.mag_content_list_view);
		assertEquals(3, list.getAdapter().getCount());
		// Clicking the first contents entry opens its article and changes the button text.
		list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
		assertEquals(a.getString(R.string.z_btn_show_content), ((Button) a.findViewById(R.id.mag_readr_btn)).getText());
		PopupWindow article = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		assertTrue(article.isShowing());
		WebView web = (WebView) article.getContentView().findViewById(R.id.sub_xeb_webview);
		assertTrue(shadowOf(web).getLastLoadDataWithBaseURL().data.contains("老街新生"));
		article.dismiss();

		// After moving to page 2, a press and a release at the same point form a tap. One second
		// of looper time lets any delayed handling run before the started intent is read.
		pager.setCurrentItem(2);
		a.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 100, 100, 0));
		a.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, 100, 100, 0));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		Intent zoom = shadowOf(a).getNextStartedActivity();
		assertEquals(SubImageActivity.class.getName(), zoom.getComponent().getClassName());
		SubImageActivity image = Robolectric.buildActivity(SubImageActivity.class, zoom).setup().get();
		// A background on the zoom view shows that the page image reached it.
		assertTrue(image.findViewById(R.id.imageView).getBackground() != null);

		a.onBackPressed();
		// Backing out writes the position to the shelf record, which Shelf.find reloads from the
		// shelf.
		assertEquals(8, Shelf.find(a, "20010001").getLastReadPosition());
	}
}
