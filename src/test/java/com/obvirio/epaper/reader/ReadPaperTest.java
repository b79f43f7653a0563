/*
 * Robolectric tests of the paper reader on Morning Daily. openContents shelves the paper, opens
 * XebPaperReaderActivity with the shelf's intent, waits for the cover and taps through to the
 * contents. openFirstHeadline then taps the first headline and waits for the pages. pageId reads
 * the BlockInfo tag of the flip widget's current view and pageHtml the HTML last loaded into its
 * WebView; together they identify the page on screen. The tests check the contents layout, page
 * turns by swipe and arrow key, leaving the reader, and reopening on the saved page. The other
 * reader tests reuse these helpers, and tearDown closes the shelf database.
 */
package com.obvirio.epaper.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import org.robolectric.RuntimeEnvironment;

import com.obvirio.epaper.activities.XebPaperReaderActivity;
import com.obvirio.epaper.cache.LocalPaperInfo;
import com.obvirio.epaper.market.R;
import com.obvirio.epaper.shelf.ShelfPapers;
import com.obvirio.epaper.widget.FlipPageWidget;
import com.obvirio.epaper.widget.NavView;
import com.xeb.reader.block.BlockInfo;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** Job 1: a shelf paper opens on its cover, goes to the contents, a headline, pages turn, back leads out;
 * opened again, it shows the page it was left on. */
@RunWith(RobolectricTestRunner.class)
public class ReadPaperTest {

	@After
	public void tearDown() {
		ShelfPapers.closeDatabase();
	}

	/** Morning Daily's blocks: 3 contents table, 4..8 the pages p1..p5. */
	static int pageId(Activity a) {
		FlipPageWidget flip = (FlipPageWidget) a.findViewById(R.id.flippage_widget);
		// -1 means the flip widget is gone, as on the contents after back. Otherwise the current
		// view's tag must be a BlockInfo.
		return flip == null ? -1 : ((BlockInfo) flip.getCurrentView().getTag()).getId();
	}

	static String pageHtml(Activity a) {
		FlipPageWidget flip = (FlipPageWidget) a.findViewById(R.id.flippage_widget);
		WebView web = (WebView) flip.getCurrentView().findViewById(R.id.sub_xeb_webview);
		// This is the HTML last passed to loadDataWithBaseURL, which is the page as it was
		// rendered.
		return shadowOf(web).getLastLoadDataWithBaseURL().data;
	}

	/** Opens Morning Daily from the shelf and taps the cover through to the contents. */
	static ActivityController<XebPaperReaderActivity> openContents() throws Exception {
		// shelve creates the shelf record, and openIntent uses that record to pick the paper
		// reader.
		LocalPaperInfo paper = ShelfPapers.shelve("10010001", "Morning Daily");
		ActivityController<XebPaperReaderActivity> c = Robolectric
				.buildActivity(XebPaperReaderActivity.class, Shelf.openIntent(
						RuntimeEnvironment.getApplication(), paper)).setup();
		final Activity a = c.get();
		// The cover view appears only once loading ends, so the test waits for it before touching.
		Shelf.until(() -> a.findViewById(R.id.sub_xeb_coverview) != null);
		// A single press on the cover is enough to leave it; idling runs the switch to the
		// contents.
		a.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 100, 100, 0));
		shadowOf(Looper.getMainLooper()).idle();
		return c;
	}

	/** From the contents, taps the first headline of the first category. */
	static void openFirstHeadline(Activity a) throws Exception {
		// Child 0 of the index container is the headline list of the first category.
		ListView list = (ListView) ((FlipPageWidget) a.findViewById(R.id.xeb_index_list_container)).getChildAt(0);
		list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
		// The wait ends when the flip widget's next view carries a tag, so the following page is
		// ready before any turn.
		Shelf.until(() -> {
			View next = ((FlipPageWidget) a.findViewById(R.id.flippage_widget)).getNextView();
			return next != null && next.getTag() != null;
		});
	}

	@Test
	public void coverContentsHeadlinePagesBackAndExit() throws Exception {
		ActivityController<XebPaperReaderActivity> c = openContents();
		Activity a = c.get();

		// contents: one tab and one headline list per category, photos apart, in one bar
		NavView bar = (NavView) a.findViewById(R.id.top_navi_bar);
		// All categories sit in one bar child, and tabs holds one view per category, 2 here.
		assertEquals(1, bar.getChildCount());
		View[] tabs = bar.getNavView();
		assertEquals(2, tabs.length);
		assertEquals("要闻", ((TextView) tabs[0]).getText());
		FlipPageWidget lists = (FlipPageWidget) a.findViewById(R.id.xeb_index_list_container);
		assertEquals(2, lists.getChildCount());
		assertEquals(2, ((ListView) lists.getChildAt(0)).getAdapter().getCount());
		// The photo button switches the index to a grid of photos, and tapping a tab switches back
		// to the headline lists.
		a.findViewById(R.id.media_type_photo).performClick();
		ViewSwitcher switcher = (ViewSwitcher) a.findViewById(R.id.xeb_index_switcher);
		assertTrue(switcher.getCurrentView() instanceof GridView);
		assertEquals(2, ((GridView) switcher.getCurrentView()).getAdapter().getCount());
		tabs[0].performClick();
		assertTrue(switcher.getCurrentView() instanceof FlipPageWidget);

		openFirstHeadline(a);
		assertEquals(4, pageId(a));
		assertTrue(pageHtml(a).contains("市政府公布新年十项计划"));
		assertTrue(pageHtml(a).contains("第一项是新增二十条公交线路"));

		// A swipe from x 280 to 20 turns forward to block 5; the reverse swipe turns back to block
		// 4.
		Shelf.swipe(a, 280, 20);
		assertEquals(5, pageId(a));
		assertTrue(pageHtml(a).contains("地铁三号线今日通车"));
		Shelf.swipe(a, 20, 280);
		assertEquals(4, pageId(a));

		a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		// Back from the pages returns to the contents, which removes the flip widget.
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(a.findViewById(R.id.flippage_widget));
		assertNotNull(a.findViewById(R.id.xeb_index_switcher));
		// turning to another category on the contents leaves the reader on the contents
		((NavView) a.findViewById(R.id.top_navi_bar)).getNavView()[1].performClick();
		Shelf.frame(a);

		a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		// A second back finishes the activity. The saved position is 3, the contents block the
		// reader was on, and the paper is marked read.
		assertTrue(a.isFinishing());
		LocalPaperInfo saved = Shelf.find(a, "10010001");
		assertEquals(3, saved.getLastReadPosition());
		assertTrue(saved.isRead());
	}

	/** An arrow key no page takes, then the flip it starts. */
	static void arrow(Activity a, int direction) {
		FlipPageWidget flip = (FlipPageWidget) a.findViewById(R.id.flippage_widget);
		// dispatchUnhandledMove is the path an arrow key takes when no page view consumes it.
		// frame then lets the flip run and draws.
		flip.dispatchUnhandledMove(flip.getCurrentView(), direction);
		Shelf.frame(a);
	}

	@Test
	public void arrowKeysTurnPagesToTheLastAndAHeadlineOpensInPlace() throws Exception {
		Activity a = openContents().get();
		openFirstHeadline(a);
		arrow(a, View.FOCUS_RIGHT);
		assertEquals(5, pageId(a));
		arrow(a, View.FOCUS_LEFT);
		assertEquals(4, pageId(a));
		// Four more right arrows walk through blocks 5 to 8.
		for (int page = 5; page <= 8; page++) {
			arrow(a, View.FOCUS_RIGHT);
			assertEquals(page, pageId(a));
		}
		// the last page: the arrow turns no further
		FlipPageWidget flip = (FlipPageWidget) a.findViewById(R.id.flippage_widget);
		// isFlipNext is false on block 8, so one more right arrow must leave block 8 shown.
		assertFalse(flip.isFlipNext());
		arrow(a, View.FOCUS_RIGHT);
		assertEquals(8, pageId(a));

		// back on the contents, a headline opens in the page's own view, and pages turn on from it
		View last = flip.getCurrentView();
		a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		shadowOf(Looper.getMainLooper()).idle();
		openFirstHeadline(a);
		// assertSame shows the headline opened in the existing current view, not a new one.
		assertSame(last, flip.getCurrentView());
		assertEquals(4, pageId(a));
		arrow(a, View.FOCUS_RIGHT);
		assertEquals(5, pageId(a));
	}

	@Test
	public void reopeningShowsThePageTheReaderWasLeftOn() throws Exception {
		Activity a = openContents().get();
		openFirstHeadline(a);
		// One forward swipe leaves the reader on block 5 before it quits through the menu.
		Shelf.swipe(a, 280, 20);
		shadowOf(a).clickMenuItem(R.id.quit);
		assertTrue(a.isFinishing());

		// the shelf reloads its list when the reader closes and hands on the saved record
		final Activity again = Robolectric.buildActivity(XebPaperReaderActivity.class, Shelf.openIntent(
				a, Shelf.find(a, "10010001"))).setup().get();
		// Reaching block 5 without any tap shows the reader skipped the cover, and the null cover
		// view confirms it.
		Shelf.until(() -> pageId(again) == 5);
		assertNull(again.findViewById(R.id.sub_xeb_coverview));
		assertTrue(pageHtml(again).contains("地铁三号线今日通车"));
	}
}
