package com.obvirio.epaper.shelf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.ContextWrapper;
import android.preference.PreferenceManager;

import com.obvirio.epaper.InitAppParams;
import com.obvirio.epaper.cache.LocalPaperInfo;
import com.obvirio.epaper.db.DatabaseHelper;
import com.obvirio.epaper.db.DeletedPaperPersistence;
import com.obvirio.epaper.db.Expression;
import com.obvirio.epaper.db.LocalPaperPersistence;
import com.obvirio.epaper.market.R;
import com.obvirio.epaper.paper.PaperShelfManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/** Job 2: papers past the keep-days setting and old deleted records are removed when the app starts. */
@RunWith(RobolectricTestRunner.class)
public class ShelfExpiryTest {

	private static final long DAY = 24L * 3600 * 1000;

	private final Context context = RuntimeEnvironment.getApplication();

	private final PaperShelfManager shelf = new PaperShelfManager(context);

	@After
	public void tearDown() {
		ShelfPapers.closeDatabase(context);
	}

	@Test
	public void expiredPapersAndDeletedRecordsGoAtStartUnlessKeptForever() throws Exception {
		long now = System.currentTimeMillis();
		LocalPaperInfo old = ShelfPapers.shelve(context, "10010001");
		LocalPaperInfo oldLocked = ShelfPapers.shelve(context, "10020001");
		LocalPaperInfo recent = ShelfPapers.shelve(context, "10030001");
		shelf.lockPaper(oldLocked);
		setPubTime(old, now - 10 * DAY);
		setPubTime(oldLocked, now - 10 * DAY);
		setPubTime(recent, now - 3 * DAY);
		LocalPaperInfo deletedOld = new LocalPaperInfo();
		deletedOld.setMsgId("90000001");
		deletedOld.setPubTime(now - 10 * DAY);
		shelf.addPaperToDeletedPaper(deletedOld);
		LocalPaperInfo deletedRecent = new LocalPaperInfo();
		deletedRecent.setMsgId("90000002");
		deletedRecent.setPubTime(now - 3 * DAY);
		shelf.addPaperToDeletedPaper(deletedRecent);

		File stray = new File(new File(old.getFilePath()).getParentFile(), "stray.xeb");
		assertTrue(stray.createNewFile());

		// papers are kept forever by default; a shelf file with no record goes
		startAppAgain();
		assertEquals(3, shelf.statisticsPaperCount());
		assertFalse(stray.exists());

		PreferenceManager.getDefaultSharedPreferences(context).edit()
				.putBoolean(context.getString(R.string.PREFS_KEY_SAVE_FOREVER), false)
				.putInt(context.getString(R.string.PREFS_KEY_SAVE_DAYS), 7).commit();
		startAppAgain();

		List<String> left = new ArrayList<String>();
		for (LocalPaperInfo p : ShelfPapers.shelf(context)) {
			left.add(p.getMsgId());
		}
		assertEquals(2, left.size());
		assertTrue(left.contains("10020001"));
		assertTrue(left.contains("10030001"));
		assertFalse(new File(old.getFilePath()).exists());
		assertTrue(new File(oldLocked.getFilePath()).exists());
		assertEquals(0, deletedRecords("90000001").size());
		assertEquals(1, deletedRecords("90000002").size());
	}

	/** The app's next start (start-up work runs once per application, so this start gets a new one). */
	private void startAppAgain() {
		new InitAppParams(new ContextWrapper(context) {
			@Override
			public Context getApplicationContext() {
				return this;
			}
		});
	}

	private void setPubTime(LocalPaperInfo paper, long pubTime) {
		LocalPaperInfo p = ShelfPapers.record(context, paper.getUuid());
		p.setPubTime(pubTime);
		LocalPaperPersistence persistence = new LocalPaperPersistence(context);
		persistence.open();
		persistence.update(p.getUuid(), p);
		persistence.close();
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
