package com.obvirio.epaper.reader;

import com.obvirio.epaper.Wait;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.obvirio.epaper.activities.XebMagazineReaderActivity;
import com.obvirio.epaper.activities.XebPaperReaderActivity;
import com.obvirio.epaper.cache.LocalPaperInfo;
import com.obvirio.epaper.download.task.DownloadXebPaperTask;
import com.obvirio.epaper.file.LocalFileManager;
import com.obvirio.epaper.market.R;
import com.obvirio.epaper.paper.PaperShelfManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.time.Duration;
import java.util.function.BooleanSupplier;

/** Test helper: puts a sample paper of the stand-in server on the shelf and opens it as the shelf does. */
final class Shelf {
	private Shelf() {
	}

	/** Downloads the paper's .xeb from the stand-in and adds it to the shelf; returns its shelf record. */
	static LocalPaperInfo add(Context ctx, String msgId, String vType) throws Exception {
		File part = new File(new LocalFileManager(ctx).getPath("key_download"), msgId + ".xebt");
		part.getParentFile().mkdirs();
		try (InputStream in = new URL("http://mobile.epaper.example/papers/" + msgId + ".xeb").openStream();
				OutputStream out = new FileOutputStream(part)) {
			in.transferTo(out);
		}
		DownloadXebPaperTask task = new DownloadXebPaperTask();
		task.setUuid(msgId);
		task.setMsgId(msgId);
		task.setPaperTitle("Issue " + msgId);
		task.setProductName("Sample");
		task.setFilePath(part.getPath());
		task.setFileSize(part.length());
		task.setvType(vType);
		task.setStatus(6);
		PaperShelfManager shelf = new PaperShelfManager(ctx);
		if (!shelf.addPaper(task)) {
			throw new AssertionError("paper not shelved");
		}
		return find(ctx, msgId);
	}

	static LocalPaperInfo find(Context ctx, String msgId) {
		for (Object o : new PaperShelfManager(ctx).loadPaperList()) {
			if (msgId.equals(((LocalPaperInfo) o).getMsgId())) {
				return (LocalPaperInfo) o;
			}
		}
		return null;
	}

	/** The intent ViewLocalPaperActivity sends for a tap on a shelf paper. */
	static Intent openIntent(Context ctx, LocalPaperInfo info) {
		Intent intent = new Intent(ctx, "1".equals(info.getvType())
				? XebMagazineReaderActivity.class : XebPaperReaderActivity.class);
		intent.putExtra("key_read_paper", info);
		return intent;
	}

	/** Runs the main looper until the condition holds (background work is real threads). */
	static void until(BooleanSupplier condition) throws InterruptedException {
		Wait.until("the reader", condition);
	}

	/** A finger swipe across the screen, then the flip animation runs to its end. */
	static void swipe(Activity a, float fromX, float toX) {
		// on a device the page's WebView takes the touch, so the flip widget intercepts the move;
		// Robolectric's WebView does not
		ViewGroup flip = (ViewGroup) a.findViewById(R.id.flippage_widget);
		for (int i = 0; i < flip.getChildCount(); i++) {
			flip.getChildAt(i).setOnTouchListener((v, e) -> true);
		}
		long t = SystemClock.uptimeMillis();
		a.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, 200, 0));
		for (int i = 1; i <= 4; i++) {
			a.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE,
					fromX + (toX - fromX) * i / 4, 200, 0));
		}
		a.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, toX, 200, 0));
		frame(a);
	}

	/** Lets running animations end, then draws a frame. */
	static void frame(Activity a) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		View decor = a.getWindow().getDecorView();
		decor.draw(new Canvas(Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888)));
		shadowOf(Looper.getMainLooper()).idle();
	}
}
