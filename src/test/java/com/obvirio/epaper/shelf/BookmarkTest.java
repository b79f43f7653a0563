package com.obvirio.epaper.shelf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.obvirio.epaper.cache.LocalPaperInfo;
import com.obvirio.epaper.paper.BookmarkManager;
import com.obvirio.epaper.reader.Bookmark;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

/** Job 4: the bookmarks of a paper: add, list, delete. */
@RunWith(RobolectricTestRunner.class)
public class BookmarkTest {

	private final Context context = RuntimeEnvironment.getApplication();

	@After
	public void tearDown() {
		ShelfPapers.closeDatabase(context);
	}

	@Test
	@SuppressWarnings("unchecked")
	public void addListAndDeleteBookmarksOfAPaper() throws Exception {
		LocalPaperInfo daily = ShelfPapers.shelve(context, "10010001");
		LocalPaperInfo sports = ShelfPapers.shelve(context, "10030001");
		BookmarkManager bookmarks = new BookmarkManager(context);

		assertTrue(bookmarks.addBookmark(daily, 4, "市政府公布新年十项计划"));
		assertTrue(bookmarks.addBookmark(daily, 6, "本市外贸再创新高"));
		assertTrue(bookmarks.addBookmark(sports, 4, "主队二比一赢下德比"));

		List<Bookmark> ofDaily = bookmarks.getBookmarks(daily);
		assertEquals(2, ofDaily.size());
		assertEquals(3, bookmarks.getBookmarks().size());
		assertTrue(bookmarks.isExistBookmark(daily, 6));
		assertFalse(bookmarks.isExistBookmark(daily, 5));

		Bookmark economy = ofDaily.get(0).getPosition() == 6 ? ofDaily.get(0) : ofDaily.get(1);
		assertEquals("本市外贸再创新高", economy.getDescription());
		assertTrue(bookmarks.deleteBookmark(economy));
		assertFalse(bookmarks.isExistBookmark(daily, 6));
		assertEquals(1, bookmarks.getBookmarks(daily).size());
		assertTrue(bookmarks.isExistBookmark(sports, 4));
	}
}
