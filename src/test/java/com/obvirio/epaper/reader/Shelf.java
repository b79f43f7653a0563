/*
 * Static helpers for the reader tests. find scans the shelf list from PaperShelfManager for a
 * record by message id. openIntent builds the launch intent, choosing the magazine or paper reader
 * by vType. until polls through Wait.until. swipe and frame feed a touch gesture, then advance the
 * main looper and draw a frame so animations finish. Because swipe ends with frame, a caller sees
 * the page the flip settled on.
 */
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
import com.obvirio.epaper.market.R;
import com.obvirio.epaper.paper.PaperShelfManager;

import java.time.Duration;
import java.util.function.BooleanSupplier;

/** Test helper for the readers: the shelf's intent that opens a paper, its shelf record, waiting, page swipes. */
final class Shelf {
	private Shelf() {
	}

	static LocalPaperInfo find(Context ctx, String msgId) {
		// Each call loads the shelf list again and scans it in order, returning null when no
		// record has the id. Every element is cast to LocalPaperInfo, so the list must hold only
		// those.
		for (Object o : new PaperShelfManager(ctx).loadPaperList()) {
			if (msgId.equals(((LocalPaperInfo) o).getMsgId())) {
				return (LocalPaperInfo) o;
			}
		}
		return null;
	}

	/** The intent ViewLocalPaperActivity sends for a tap on a shelf paper. */
	static Intent openIntent(Context ctx, LocalPaperInfo info) {
		// A vType of "1" selects the magazine reader. Any other value, null included, gives the
		// paper reader.
		Intent intent = new Intent(ctx, "1".equals(info.getvType())
				? XebMagazineReaderActivity.class : XebPaperReaderActivity.class);
		// The readers take the shelf record from the key_read_paper extra.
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
			// Each page child's listener consumes every event it receives, as the page's WebView
			// would on a device.
			flip.getChildAt(i).setOnTouchListener((v, e) -> true);
		}
		long t = SystemClock.uptimeMillis();
		a.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, 200, 0));
		// Four evenly spaced moves, 10 ms apart at y 200; a swipe from 280 to 20 passes x 215,
		// 150, 85 and 20.
		for (int i = 1; i <= 4; i++) {
			a.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE,
					fromX + (toX - fromX) * i / 4, 200, 0));
		}
		a.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, toX, 200, 0));
		frame(a);
	}

	/** Lets running animations end, then draws a frame. */
	static void frame(Activity a) {
		// Three seconds of looper time let animations posted to the looper run out before the
		// draw.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		View decor = a.getWindow().getDecorView();
		// Drawing the decor view into a bitmap of its size runs the draw pass. A zero width or
		// height would make createBitmap throw.
		decor.draw(new Canvas(Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888)));
		// The final idle runs anything the draw posted.
		shadowOf(Looper.getMainLooper()).idle();
	}
}
