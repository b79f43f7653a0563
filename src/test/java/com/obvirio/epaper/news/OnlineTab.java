/*
 * Static helpers let the news tests drive ViewOnlineNewsActivity through Robolectric as a user
 * would. open builds the activity, and page, list and rows then go from the activity to one
 * channel: first its page from a private list, then that page's PullToRefreshListView, then the
 * OnlineNewsListAdapter wrapped inside the list's header adapter. count and title read that
 * adapter. footer, pull and swipeLeft send scrolls and synthetic touch gestures, idling the main
 * looper so posted UI work runs. page, list, rows and count give null or zero instead of throwing
 * while the channel is not built, so callers can poll them through waitUntil.
 */
package com.obvirio.epaper.news;

import com.obvirio.epaper.Wait;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.obvirio.epaper.activities.ViewOnlineNewsActivity;
import com.obvirio.epaper.activities.adapter.OnlineNewsListAdapter;
import com.obvirio.epaper.cache.OnlineNewsInfo;
import com.obvirio.epaper.market.R;
import com.obvirio.epaper.widget.PullToRefreshListView;

import java.time.Duration;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

/** Drives the online tab (ViewOnlineNewsActivity) as a user would, for the news tests. */
final class OnlineTab {
    private OnlineTab() {
    }

    /**
     * setup() runs the activity through create, start, resume and visible, so the returned
     * controller holds an activity whose views already exist.
     */
    static ActivityController<ViewOnlineNewsActivity> open() {
        return Robolectric.buildActivity(ViewOnlineNewsActivity.class).setup();
    }

    static void waitUntil(String what, BooleanSupplier condition) {
        Wait.until(what, condition);
    }

    /** The channel's page, as the screen keeps it (one per tab, index-aligned). */
    static View page(ViewOnlineNewsActivity a, int index) {
        // The private field is read by name, so renaming it in the activity breaks this lookup at
        // run time, not at compile time. A list that is not built yet, or an index past its end,
        // gives null; with two pages, index 2 gives null.
        List<?> pages = ReflectionHelpers.getField(a, "mNewsTitlePagerViews");
        return pages == null || pages.size() <= index ? null : (View) pages.get(index);
    }

    static PullToRefreshListView list(ViewOnlineNewsActivity a, int index) {
        View page = page(a, index);
        // The search runs only inside that page, so the list returned belongs to the requested
        // channel.
        return page == null ? null : (PullToRefreshListView) page.findViewById(R.id.online_news_listview);
    }

    static OnlineNewsListAdapter rows(PullToRefreshListView list) {
        ListAdapter adapter = list == null ? null : list.getAdapter();
        // Header and footer views make getAdapter return a HeaderViewListAdapter wrapping the
        // rows. Any other adapter, or none, gives null.
        if (adapter instanceof HeaderViewListAdapter) {
            return (OnlineNewsListAdapter) ((HeaderViewListAdapter) adapter).getWrappedAdapter();
        }
        return null;
    }

    static int count(ViewOnlineNewsActivity a, int index) {
        OnlineNewsListAdapter rows = rows(list(a, index));
        // Zero covers a missing page, list or adapter, so a wait on count greater than 0 can start
        // before the channel has loaded.
        return rows == null ? 0 : rows.getCount();
    }

    static String title(ViewOnlineNewsActivity a, int index, int row) {
        // Unlike count, this assumes the adapter exists and that row is in range. A missing list
        // throws NullPointerException.
        return ((OnlineNewsInfo) rows(list(a, index)).getItem(row)).getTitle();
    }

    /** The "load more" footer, once the list is scrolled to its end. */
    static Button footer(PullToRefreshListView list) {
        // getCount includes the header and footer, so selecting the last position scrolls the
        // footer into view. Idling lets the layout pass add it as a child.
        list.setSelection(list.getCount() - 1);
        shadowOf(Looper.getMainLooper()).idle();
        // Only the last visible child is checked. If it is not a Button, the footer is not showing
        // and the result is null.
        View last = list.getChildAt(list.getChildCount() - 1);
        return last instanceof Button ? (Button) last : null;
    }

    static TextView headerText(PullToRefreshListView list) {
        return (TextView) list.findViewById(R.id.pull_to_refresh_text);
    }

    /** Drags the list down from its top row by the given distance and lets go. */
    static void pull(PullToRefreshListView list, int distance) {
        // The press lands 20 px below the top at the horizontal middle, so it starts on the top
        // row.
        long t = SystemClock.uptimeMillis();
        float x = list.getWidth() / 2f, y = 20;
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        // Ten moves, 16 ms apart, each add a tenth of the distance; distance 300 puts the finger
        // at y 50, 80 and so on up to 320. Idling after each move lets the header update between
        // moves.
        for (int step = 1; step <= 10; step++) {
            list.dispatchTouchEvent(MotionEvent.obtain(t, t + step * 16, MotionEvent.ACTION_MOVE, x, y + distance * step / 10f, 0));
            shadowOf(Looper.getMainLooper()).idle();
        }
        // The release comes 200 ms after the press, at the full distance.
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 200, MotionEvent.ACTION_UP, x, y + distance, 0));
    }

    /** Drags the view from right to left across most of its width, as a finger swipes to the next page. */
    static void swipeLeft(View view) {
        long t = SystemClock.uptimeMillis();
        // The swipe runs at half height from 90% to 10% of the width; a width of 480 goes from x
        // 432 to 48 in steps of 38.4.
        float y = view.getHeight() / 2f, from = view.getWidth() * 0.9f, to = view.getWidth() * 0.1f;
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, from, y, 0));
        for (int step = 1; step <= 10; step++) {
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + step * 16, MotionEvent.ACTION_MOVE, from + (to - from) * step / 10f, y, 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 200, MotionEvent.ACTION_UP, to, y, 0));
        // One second of looper time lets the page settle before callers inspect it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }
}
