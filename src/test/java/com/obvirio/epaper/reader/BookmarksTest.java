/*
 * A Robolectric test of bookmarks on the Morning Daily paper. It uses ReadPaperTest's helpers to
 * open the first headline, adds a bookmark from the tool bar menu, then uses manage to open
 * ManageBookmarkActivity, jump to the bookmark and delete it. Each step is checked both on screen
 * and through BookmarkManager, which reads the bookmarks stored for the record Shelf.find returns.
 * tearDown closes the shelf database after every test.
 */
package com.obvirio.epaper.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.obvirio.epaper.activities.ManageBookmarkActivity;
import com.obvirio.epaper.cache.LocalPaperInfo;
import com.obvirio.epaper.market.R;
import com.obvirio.epaper.paper.BookmarkManager;
import com.obvirio.epaper.shelf.ShelfPapers;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Job 3: a bookmark added on a page; the manage screen jumps to it and deletes it. */
@RunWith(RobolectricTestRunner.class)
public class BookmarksTest {

	@After
	public void tearDown() {
		ShelfPapers.closeDatabase();
	}

	/**
	 * The bookmark menu item shows a dialog whose item at index 1 starts the manage screen for a
	 * result. Robolectric only records that start, so the captured intent is used to build the
	 * activity here.
	 */
	static ManageBookmarkActivity manage(Activity reader) {
		shadowOf(reader).clickMenuItem(R.id.bookmark);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		Intent intent = shadowOf(reader).getNextStartedActivityForResult().intent;
		return Robolectric.buildActivity(ManageBookmarkActivity.class, intent).setup().get();
	}

	@Test
	public void addJumpAndDelete() throws Exception {
		Activity reader = ReadPaperTest.openContents().get();
		ReadPaperTest.openFirstHeadline(reader);

		// the tool bar's menu button, then its bookmark entry
		reader.findViewById(R.id.btn_menu).performClick();
		shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
				.findViewById(R.id.menu_bookmark).performClick();
		// Item 0 of the bookmark dialog adds a bookmark for the current page; the toast and a
		// stored count of one confirm it.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		assertEquals(reader.getString(R.string.bookmark_add_success), ShadowToast.getTextOfLatestToast());
		LocalPaperInfo paper = Shelf.find(reader, "10010001");
		assertEquals(1, new BookmarkManager(reader).getBookmarks(paper).size());

		// back to the contents, then jump to the bookmark from the manage screen
		reader.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		ManageBookmarkActivity m = manage(reader);
		ListView list = (ListView) m.findViewById(R.id.bookmark_list);
		// The adapter builds the view for row 0 directly, so its text can be read and the view
		// passed to the listeners.
		View row = list.getAdapter().getView(0, null, list);
		assertEquals("市政府公布新年十项计划", ((TextView) row.findViewById(R.id.list_item_bm_txt)).getText());
		// a long press only offers the options; it does not also jump
		assertTrue(list.getOnItemLongClickListener().onItemLongClick(list, row, 0, 0));
		// Dismissing the options dialog must leave the manage screen open, which the isFinishing
		// check confirms.
		ShadowAlertDialog.getLatestAlertDialog().dismiss();
		assertFalse(m.isFinishing());
		// A plain item click finishes the manage screen with a result. Robolectric does not
		// deliver that result, so it is handed back to the reader by hand.
		list.performItemClick(row, 0, 0);
		assertTrue(m.isFinishing());
		shadowOf(reader).receiveResult(new Intent(reader, ManageBookmarkActivity.class),
				shadowOf(m).getResultCode(), shadowOf(m).getResultIntent());
		// Idling runs the reader's handling of the result; block 4 is the page that holds the
		// bookmarked headline.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(4, ReadPaperTest.pageId(reader));

		// A new manage screen is needed because the first one has finished.
		m = manage(reader);
		list = (ListView) m.findViewById(R.id.bookmark_list);
		list.getOnItemLongClickListener().onItemLongClick(list, list.getAdapter().getView(0, null, list), 0, 0);
		// Item 0 of the long-press options deletes the bookmark, so both the list and the store
		// end up empty.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		assertEquals(0, list.getAdapter().getCount());
		assertEquals(0, new BookmarkManager(reader).getBookmarks(paper).size());
	}
}
