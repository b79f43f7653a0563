/*
 * Builds shelf fixtures. fetch downloads a sample paper's bytes over HTTP, and downloaded writes
 * them to the part file key_download/<msgId>.xebt, wrapping it in a DownloadXebPaperTask set up as
 * a finished download. shelve chains the two through PaperShelfManager.addPaper and reads the
 * record back by uuid. closeDatabase releases the connection LocalPaperPersistence keeps
 * statically; the shelf tests call it between tests.
 */
package com.obvirio.epaper.shelf;

import android.content.Context;

import com.obvirio.epaper.cache.LocalPaperInfo;
import com.obvirio.epaper.db.LocalPaperPersistence;
import com.obvirio.epaper.download.task.DownloadXebPaperTask;
import com.obvirio.epaper.file.LocalFileManager;
import com.obvirio.epaper.paper.PaperShelfManager;

import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

/** Test helper: sample papers fetched from the stand-in server, as finished downloads and on the shelf. */
public final class ShelfPapers {

	private ShelfPapers() {
	}

	/** The .xeb file of a sample paper, as the stand-in server serves it. */
	public static byte[] fetch(String msgId) throws IOException {
		// The query string ver=1 is only on this request; the url stored in the task has none.
		HttpURLConnection c = (HttpURLConnection) new URL("http://mobile.epaper.example/papers/" + msgId + ".xeb?ver=1").openConnection();
		InputStream in = c.getInputStream();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] b = new byte[8192];
		// Copies the body in 8 KB chunks until read reports the end of the stream with -1, so the
		// whole file ends up in memory.
		for (int n; (n = in.read(b)) > 0; ) {
			out.write(b, 0, n);
		}
		in.close();
		return out.toByteArray();
	}

	/** A finished download task whose part file (key_download/<msgId>.xebt) holds the bytes. */
	public static DownloadXebPaperTask downloaded(Context context, String msgId, byte[] bytes) throws IOException {
		File part = new File(new LocalFileManager(context).getPath("key_download"), msgId + ".xebt");
		// On a fresh app directory key_download need not exist yet, and the FileOutputStream would
		// fail without it.
		part.getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream(part);
		out.write(bytes);
		out.close();
		DownloadXebPaperTask task = new DownloadXebPaperTask();
		// The nanosecond suffix keeps uuids apart when one msgId is prepared twice, e.g.
		// 10010001_123456789 and 10010001_123457001.
		task.setUuid(msgId + "_" + System.nanoTime());
		task.setMsgId(msgId);
		task.setUrl("http://mobile.epaper.example/papers/" + msgId + ".xeb");
		task.setFilePath(part.getAbsolutePath());
		// The size is the length actually written, so a cut-short byte array gives a task whose
		// size matches its short file.
		task.setFileSize(bytes.length);
		task.setPaperTitle("Paper " + msgId);
		task.setPubTime(System.currentTimeMillis());
		task.setCreateTaskTime(System.currentTimeMillis());
		task.setvType(msgId.startsWith("2") ? "1" : "0"); // the sample magazine (product 2001)
		task.setStatus(6);
		return task;
	}

	/** Downloads a sample paper, puts it on the shelf as the download service does and returns its shelf record. */
	public static LocalPaperInfo shelve(String msgId, String title) throws IOException {
		Context context = RuntimeEnvironment.getApplication();
		DownloadXebPaperTask task = downloaded(context, msgId, fetch(msgId));
		task.setPaperTitle(title);
		PaperShelfManager shelf = new PaperShelfManager(context);
		// Turns a refused paper into a test failure that names the msgId.
		if (!shelf.addPaper(task)) {
			throw new AssertionError("not shelved: " + msgId);
		}
		return shelf.queryLocalPaperById(task.getUuid());
	}

	@SuppressWarnings("unchecked")
	static List<LocalPaperInfo> shelf(Context context) {
		return new PaperShelfManager(context).loadPaperList();
	}

	/** The shared database connection is static: drop it so the next test opens its own file. */
	public static void closeDatabase() {
		new LocalPaperPersistence(RuntimeEnvironment.getApplication()).closeDB();
	}
}
