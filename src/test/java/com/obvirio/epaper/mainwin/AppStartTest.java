/*
 * Tests the application's start-up against a device prepared before it runs. ShelfBeforeStart
 * writes the keep-days preferences, shelf and deleted-paper rows and their files, and only then
 * calls App.onCreate. The single test checks what start-up left behind: storage folders, the
 * started DownloadService, expired unlocked papers and ownerless files removed, old deleted-paper
 * rows trimmed, and a report sent. It then checks that with the keep-forever default, pruning
 * keeps an old paper.
 */
package com.obvirio.epaper.mainwin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Environment;

import com.obvirio.epaper.App;
import com.obvirio.epaper.StubControl;
import com.obvirio.epaper.cache.LocalPaperInfo;
import com.obvirio.epaper.db.DeletedPaperPersistence;
import com.obvirio.epaper.db.Expression;
import com.obvirio.epaper.db.LocalPaperPersistence;
import com.obvirio.epaper.file.LocalFileManager;
import com.obvirio.epaper.market.R;
import com.obvirio.epaper.paper.PaperShelfManager;
import com.obvirio.epaper.service.DownloadService;
import com.obvirio.epaper.shelf.ShelfPapers;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/** The application's start-up, as the host runs it when the process starts. */
@RunWith(RobolectricTestRunner.class)
@Config(application = AppStartTest.ShelfBeforeStart.class)
public class AppStartTest {

	/**
	 * One day in milliseconds, held as a long so times like now - 10 * DAY are computed in long
	 * arithmetic.
	 */
	private static final long DAY = 24L * 3600 * 1000;

	/**
	 * The app as the manifest names it, on a device whose shelf (kept 3 days) already holds papers
	 * from earlier runs and a file of none: what was there before App.onCreate ran.
	 */
	public static class ShelfBeforeStart extends App {
		/**
		 * Taken just before super.onCreate, so a report whose uuid parses to at least this value
		 * was sent by this start-up.
		 */
		long startedAt;
		/**
		 * The folder for the key_xeb path. It must be set before file() is called, since every
		 * seeded file is created in it.
		 */
		File folder;

		@Override
		public void onCreate() {
			// Storage is mounted before anything else, because App's start-up in super.onCreate
			// works with the storage folders.
			ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
			android.preference.PreferenceManager.getDefaultSharedPreferences(this).edit()
					.putBoolean(getString(R.string.PREFS_KEY_SAVE_FOREVER), false)
					.putInt(getString(R.string.PREFS_KEY_SAVE_DAYS), 3).commit();
			long now = System.currentTimeMillis();
			// Start-up is expected to make this folder; createNewFile below needs it to exist
			// already.
			folder = new File(new LocalFileManager(this).getPath("key_xeb"));
			// A file with no paper row, which start-up should delete.
			file("stray.xeb");
			LocalPaperPersistence papers = new LocalPaperPersistence(this);
			papers.open();
			// With 3 days kept, "old" (10 days) is expired and unlocked, so it goes. "oldLocked"
			// is just as old but locked, and "fresh" (1 day) is within the limit.
			papers.insert(paper("old", now - 10 * DAY, false));
			papers.insert(paper("oldLocked", now - 10 * DAY, true));
			papers.insert(paper("fresh", now - DAY, false));
			DeletedPaperPersistence deleted = new DeletedPaperPersistence(this);
			deleted.open();
			// In the deleted-paper table, "oldDeleted" is 10 days old and is expected to be
			// trimmed, while "freshDeleted" (now) stays.
			deleted.insert(paper("oldDeleted", now - 10 * DAY, false));
			deleted.insert(paper("freshDeleted", now, false));
			startedAt = now;
			// The parent's onCreate runs last so that it finds all of the seeded state.
			super.onCreate();
		}

		/**
		 * Builds a row with uuid msgId + "_1" and creates its paper and cover files, so a removed
		 * row can be checked against its files.
		 */
		private LocalPaperInfo paper(String msgId, long pubTime, boolean lock) {
			LocalPaperInfo info = new LocalPaperInfo();
			info.setUuid(msgId + "_1");
			info.setMsgId(msgId);
			info.setPubTime(pubTime);
			info.setLock(lock);
			info.setFilePath(file(msgId + ".xeb").getPath());
			info.setThumbnailFilePath(file(msgId + ".cover").getPath());
			return info;
		}

		/**
		 * Creates an empty file in folder; an existing file is left as it is, and an IOException
		 * is rethrown unchecked so the helper can be used inside expressions.
		 */
		File file(String name) {
			File f = new File(folder, name);
			try {
				f.createNewFile();
			} catch (java.io.IOException e) {
				throw new RuntimeException(e);
			}
			return f;
		}
	}

	@After
	public void tearDown() {
		// The shared database is closed after the test so that the next test opens it afresh.
		ShelfPapers.closeDatabase();
	}

	private static List<String> msgIds(List<?> papers) {
		List<String> ids = new ArrayList<String>();
		for (Object p : papers) {
			ids.add(((LocalPaperInfo) p).getMsgId());
		}
		return ids;
	}

	@Test
	public void startUpMakesFoldersStartsServiceDropsExpiredAndReportsOpen() {
		ShelfBeforeStart app = (ShelfBeforeStart) RuntimeEnvironment.getApplication();
		Context context = app;

		LocalFileManager files = new LocalFileManager(context);
		for (String key : new String[] {"key_download", "key_image", "key_xeb", "key_cover", "key_video",
				"key_update", "key_news"}) {
			// The key is the assertion message, so a failure names the missing folder.
			assertTrue(key, new File(files.getPath(key)).isDirectory());
		}

		// Robolectric records startService without running the service; the first recorded intent
		// is the one start-up sent.
		Intent started = shadowOf(app).getNextStartedService();
		assertEquals(DownloadService.class.getName(), started.getComponent().getClassName());
		assertEquals("com.obvirio.epaper.market.service.action.startService", started.getAction());

		// unlocked papers older than the days kept go with their files, locked ones stay; files of no paper go
		List<String> shelf = msgIds(new PaperShelfManager(context).loadPaperList());
		// Of the 3 seeded papers, only "old" expired, leaving 2.
		assertEquals(2, shelf.size());
		assertTrue(shelf.contains("oldLocked") && shelf.contains("fresh"));
		assertFalse(new File(app.folder, "old.xeb").exists());
		assertFalse(new File(app.folder, "old.cover").exists());
		assertTrue(new File(app.folder, "oldLocked.xeb").exists());
		// The stray file belonged to no row, so it is gone too.
		assertFalse(new File(app.folder, "stray.xeb").exists());
		DeletedPaperPersistence deleted = new DeletedPaperPersistence(context);
		deleted.open();
		// Only the fresh row remains in the deleted-paper table.
		assertEquals(List.of("freshDeleted"), msgIds(deleted.query(new Expression())));

		// kept forever, the default, an old unlocked paper stays
		android.preference.PreferenceManager.getDefaultSharedPreferences(context).edit()
				.remove(context.getString(R.string.PREFS_KEY_SAVE_FOREVER)).commit();
		LocalPaperPersistence papers = new LocalPaperPersistence(context);
		papers.open();
		papers.insert(app.paper("old", app.startedAt - 10 * DAY, false));
		// Start-up has already run, so the pruning is called directly.
		new PaperShelfManager(context).removeExpiredPaper();
		// oldLocked, fresh and the re-inserted old make 3.
		assertEquals(3, new PaperShelfManager(context).statisticsPaperCount());

		MainWindow.until("the open report", () -> {
			// Reports reach DownloadStub asynchronously, so this is polled until a type=1 report
			// with result=0 appears.
			for (Object r : (List<?>) StubControl.call("DownloadStub", "reports")) {
				String[] report = ((String) r).split("&");
				if (report[0].equals("type=1") && report[1].equals("result=0")
						&& Long.parseLong(report[2].substring("uuid=".length())) >= app.startedAt) {
					return true;
				}
			}
			return false;
		});
	}
}
