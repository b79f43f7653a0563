package com.obvirio.epaper.shelf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.obvirio.epaper.cache.LocalPaperInfo;
import com.obvirio.epaper.db.DatabaseHelper;
import com.obvirio.epaper.db.DeletedPaperPersistence;
import com.obvirio.epaper.db.Expression;
import com.obvirio.epaper.paper.PaperShelfManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.List;

/** Job 2: the shelf list and counts, read mark, last position, lock, delete, deleted record. */
@RunWith(RobolectricTestRunner.class)
public class PaperShelfTest {

	private final Context context = RuntimeEnvironment.getApplication();

	private final PaperShelfManager shelf = new PaperShelfManager(context);

	@After
	public void tearDown() {
		ShelfPapers.closeDatabase(context);
	}

	@Test
	public void shelfListCountsReadPositionLockAndDelete() throws Exception {
		LocalPaperInfo daily = ShelfPapers.shelve(context, "10010001");
		ShelfPapers.shelve(context, "10030001");
		assertEquals(2, ShelfPapers.shelf(context).size());
		assertEquals(2, shelf.statisticsPaperCount());
		assertEquals(2, shelf.statisticsUnreadPaper());

		assertTrue(shelf.readPaper(daily));
		assertEquals(1, shelf.statisticsUnreadPaper());
		assertTrue(ShelfPapers.record(context, daily.getUuid()).isRead());

		assertTrue(shelf.updatePaperLastReadPosition(daily, 6));
		assertEquals(6, ShelfPapers.record(context, daily.getUuid()).getLastReadPosition());

		// a locked paper stays
		assertTrue(shelf.lockPaper(daily));
		assertTrue(ShelfPapers.record(context, daily.getUuid()).isLock());
		assertFalse(shelf.deletePaper(daily));
		assertEquals(2, shelf.statisticsPaperCount());

		assertTrue(shelf.unlockPaper(daily));
		assertTrue(shelf.deletePaper(daily));
		assertEquals(1, shelf.statisticsPaperCount());
		assertFalse(new File(daily.getFilePath()).exists());
		assertFalse(new File(daily.getThumbnailFilePath()).exists());

		// remembered as deleted, once, so the download query skips it
		assertTrue(shelf.addPaperToDeletedPaper(daily));
		assertFalse(shelf.addPaperToDeletedPaper(daily));
		assertEquals(1, deletedRecords("10010001").size());
	}

	private List<?> deletedRecords(String msgId) {
		DeletedPaperPersistence persistence = new DeletedPaperPersistence(context);
		persistence.open();
		Expression exp = new Expression();
		exp.eq(DatabaseHelper.DeletedPaperColumns.msgId.toString(), msgId);
		List<?> list = persistence.query(exp);
		persistence.close();
		return list;
	}
}
