package com.obvirio.epaper.shelf;

import android.content.Context;

import com.obvirio.epaper.cache.LocalPaperInfo;
import com.obvirio.epaper.db.LocalPaperPersistence;
import com.obvirio.epaper.download.task.DownloadXebPaperTask;
import com.obvirio.epaper.file.LocalFileManager;
import com.obvirio.epaper.paper.PaperShelfManager;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

/** Test helper: sample papers fetched from the stand-in server and put on the shelf. */
public final class ShelfPapers {

	private ShelfPapers() {
	}

	/** The .xeb file of a sample paper, as the stand-in server serves it. */
	public static byte[] fetch(String msgId) throws IOException {
		HttpURLConnection c = (HttpURLConnection) new URL("http://mobile.epaper.example/papers/" + msgId + ".xeb?ver=1").openConnection();
		InputStream in = c.getInputStream();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] b = new byte[8192];
		for (int n; (n = in.read(b)) > 0; ) {
			out.write(b, 0, n);
		}
		in.close();
		return out.toByteArray();
	}

	/** A finished download task whose part file (key_download/<msgId>.xebt) holds the bytes. */
	static DownloadXebPaperTask downloaded(Context context, String msgId, byte[] bytes) throws IOException {
		File part = new File(new LocalFileManager(context).getPath("key_download"), msgId + ".xebt");
		part.getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream(part);
		out.write(bytes);
		out.close();
		DownloadXebPaperTask task = new DownloadXebPaperTask();
		task.setUuid(msgId + "_" + System.nanoTime());
		task.setMsgId(msgId);
		task.setUrl("http://mobile.epaper.example/papers/" + msgId + ".xeb");
		task.setFilePath(part.getAbsolutePath());
		task.setFileSize(bytes.length);
		task.setPaperTitle("Paper " + msgId);
		task.setPubTime(System.currentTimeMillis());
		task.setvType("0");
		task.setStatus(6);
		return task;
	}

	/** Downloads a sample paper, puts it on the shelf and returns its shelf record. */
	static LocalPaperInfo shelve(Context context, String msgId) throws IOException {
		DownloadXebPaperTask task = downloaded(context, msgId, fetch(msgId));
		if (!new PaperShelfManager(context).addPaper(task)) {
			throw new AssertionError("not shelved: " + msgId);
		}
		return record(context, task.getUuid());
	}

	static LocalPaperInfo record(Context context, String uuid) {
		return new PaperShelfManager(context).queryLocalPaperById(uuid);
	}

	@SuppressWarnings("unchecked")
	static List<LocalPaperInfo> shelf(Context context) {
		return new PaperShelfManager(context).loadPaperList();
	}

	/** The shared database connection is static: drop it so the next test opens its own file. */
	static void closeDatabase(Context context) {
		new LocalPaperPersistence(context).closeDB();
	}
}
