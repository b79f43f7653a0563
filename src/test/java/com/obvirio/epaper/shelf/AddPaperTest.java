/*
 * Checks what PaperShelfManager.addPaper does with a finished download. For a whole file it moves
 * the part file into the key_xeb folder as <msgId>.xeb, points the task at the new path and
 * records one shelf entry with headlines and a cover thumbnail. For a cut-short file it returns
 * false and leaves the part file and the shelf as they were. ShelfPapers builds each task from
 * bytes fetched over HTTP, and the shared database connection is closed after every test.
 */
package com.obvirio.epaper.shelf;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import com.obvirio.epaper.cache.LocalPaperInfo;
import com.obvirio.epaper.download.task.DownloadXebPaperTask;
import com.obvirio.epaper.file.LocalFileManager;
import com.obvirio.epaper.file.Md5Sum;
import com.obvirio.epaper.paper.PaperShelfManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.math.BigInteger;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.List;

/** Job 1: a downloaded paper file is put on the shelf; a truncated one is refused; its checksum is its MD5. */
@RunWith(RobolectricTestRunner.class)
public class AddPaperTest {

	private final Context context = RuntimeEnvironment.getApplication();

	@After
	public void tearDown() {
		// Runs after every test, passed or failed, so no test inherits another's database.
		ShelfPapers.closeDatabase();
	}

	@Test
	public void downloadedPaperGoesOnTheShelf() throws Exception {
		DownloadXebPaperTask task = ShelfPapers.downloaded(context, "10010001", ShelfPapers.fetch("10010001"));
		File part = new File(task.getFilePath());

		assertTrue(new PaperShelfManager(context).addPaper(task));

		LocalFileManager files = new LocalFileManager(context);
		File xeb = new File(files.getPath("key_xeb"), "10010001.xeb");
		assertTrue(xeb.isFile());
		// The part file is gone, so addPaper moved the download rather than copying it, and the
		// task now names the moved file.
		assertFalse(part.exists());
		assertEquals(xeb.getAbsolutePath(), task.getFilePath());

		List<LocalPaperInfo> shelf = ShelfPapers.shelf(context);
		assertEquals(1, shelf.size());
		LocalPaperInfo paper = shelf.get(0);
		assertEquals(task.getUuid(), paper.getUuid());
		assertEquals("10010001", paper.getMsgId());
		assertEquals(xeb.getAbsolutePath(), paper.getFilePath());
		// the first headline of each category of the contents table, in category order
		assertArrayEquals(new String[] {"市政府公布新年十项计划", "本市外贸再创新高", "雪后的老城"}, paper.getSubTitles());
		// the cover block, saved as the thumbnail under the paper's uuid
		assertEquals(new File(files.getPath("key_cover"), task.getUuid()).getAbsolutePath(), paper.getThumbnailFilePath());
		// The expected cover is read from a path relative to the working directory, so the test
		// must run from the project directory; the thumbnail has to match it byte for byte.
		assertArrayEquals(Files.readAllBytes(new File("stubs/server/data/papers/morning-daily/cover.png").toPath()),
				Files.readAllBytes(new File(paper.getThumbnailFilePath()).toPath()));
	}

	@Test
	public void checksumIsTheStandardMd5() throws Exception {
		byte[] bytes = ShelfPapers.fetch("10010001");
		File xeb = File.createTempFile("paper", ".xeb");
		Files.write(xeb.toPath(), bytes);
		// BigInteger with signum 1 reads the 16 digest bytes as unsigned, and %032x pads with
		// leading zeros, so a digest starting 0x0a gives "0a…", not "a…".
		String md5 = String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(bytes)));

		assertEquals(md5, Md5Sum.getMd5CheckValue(xeb.getPath()));
		assertEquals(md5, Md5Sum.getMd5CheckValue(bytes));
		xeb.delete();
	}

	@Test
	public void truncatedFileIsRefused() throws Exception {
		byte[] whole = ShelfPapers.fetch("10030001");
		// The last 100 bytes are cut off, so the part file is shorter than the paper the server
		// sent.
		DownloadXebPaperTask task = ShelfPapers.downloaded(context, "10030001", Arrays.copyOf(whole, whole.length - 100));

		assertFalse(new PaperShelfManager(context).addPaper(task));

		// A refused file stays where the download left it; nothing lands in key_xeb and nothing is
		// counted on the shelf.
		assertTrue(new File(task.getFilePath()).exists());
		assertFalse(new File(new LocalFileManager(context).getPath("key_xeb"), "10030001.xeb").exists());
		assertEquals(0, new PaperShelfManager(context).statisticsPaperCount());
	}
}
