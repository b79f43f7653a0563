/*
 * Tests the online news screen: channel names shown as NavView tabs, the first channel's list
 * loaded on open, another channel loaded by a swipe or a tab tap, and the channels fetched again
 * from the server when the cached tab file is gone. OnlineTab helpers open the activity and read
 * row counts and titles by pager page. waitUntil waits for loads on background threads. The
 * ShelfPapers database is closed after every test.
 */
package com.obvirio.epaper.news;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.obvirio.epaper.activities.ViewOnlineNewsActivity;
import com.obvirio.epaper.market.R;
import com.obvirio.epaper.shelf.ShelfPapers;
import com.obvirio.epaper.widget.NavView;
import com.obvirio.epaper.widget.PullToRefreshListView;

import java.io.File;
import java.time.Duration;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** Job 1: the channels show as tabs, the first channel's list loads, a swipe or a tab tap loads another. */
@RunWith(RobolectricTestRunner.class)
public class OnlineNewsChannelsTest {

    @After
    public void closeDatabase() {
        ShelfPapers.closeDatabase();
    }

    @Test
    public void channelsShowAsTabsAndEachTabLoadsItsChannel() {
        ViewOnlineNewsActivity a = OnlineTab.open().get();
        // Nothing can be checked until the first channel's rows arrive from the background load.
        OnlineTab.waitUntil("the first channel", () -> OnlineTab.count(a, 0) > 0);

        View[] tabs = ((NavView) a.findViewById(R.id.online_news_nav)).getNavView();
        // The stub serves four channels, Headlines first and Culture last.
        assertEquals(4, tabs.length);
        assertEquals("Headlines", ((TextView) tabs[0]).getText().toString());
        assertEquals("Culture", ((TextView) tabs[3]).getText().toString());

        // the first page of the first channel, its top story on top with the top image
        assertEquals(40, OnlineTab.count(a, 0));
        assertEquals("Headlines story 1", OnlineTab.title(a, 0, 0));
        PullToRefreshListView list = OnlineTab.list(a, 0);
        OnlineTab.waitUntil("the top image", () -> {
            // Adapter position 1 is the first story, because position 0 is the list's header.
            View first = list.getAdapter().getView(1, null, list);
            return ((ImageView) first.findViewById(R.id.online_news_icon)).getDrawable() instanceof BitmapDrawable;
        });
        View first = list.getAdapter().getView(1, null, list);
        assertEquals("Headlines story 1", ((TextView) first.findViewById(R.id.online_news_title)).getText().toString());
        // The top image is 160 dp tall; times the display density it gives pixels, with 1 pixel
        // allowed for rounding.
        assertEquals(160 * a.getResources().getDisplayMetrics().density,
                first.findViewById(R.id.online_news_icon).getLayoutParams().height, 1);

        // a swipe to the second page loads the second channel
        OnlineTab.swipeLeft(a.findViewById(R.id.online_news_title_view_pager));
        OnlineTab.waitUntil("the second channel", () -> OnlineTab.count(a, 1) > 0);
        // Sports has 12 stories, fewer than the 40 of a full page.
        assertEquals(12, OnlineTab.count(a, 1));
        assertEquals("Sports story 1", OnlineTab.title(a, 1, 0));

        // a tap on the last tab moves the pager there and loads that channel
        tabs[3].performClick();
        // Advancing the clock by one second lets the pager scroll and any delayed posts finish.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        OnlineTab.waitUntil("the tapped channel", () -> OnlineTab.count(a, 3) > 0);
        // The tap moved the pager to the last page.
        assertEquals(3, ((ViewPager) a.findViewById(R.id.online_news_title_view_pager)).getCurrentItem());
        assertEquals("Culture story 5", OnlineTab.title(a, 3, 4));
        // The page passed over on the way, channel 2, was never loaded.
        assertTrue(OnlineTab.count(a, 2) == 0);
    }

    @Test
    public void channelsShowFromTheServerWhenTheCachedCopyIsGoneAndItsVersionWasKept() {
        ActivityController<ViewOnlineNewsActivity> first = OnlineTab.open();
        OnlineTab.waitUntil("the first channel", () -> OnlineTab.count(first.get(), 0) > 0);
        // The first activity is torn down, so deleting its cached file leaves only the stored
        // version behind.
        first.pause().stop().destroy();
        // delete returns true only if the file existed, which shows the first open wrote it.
        assertTrue(new File(first.get().getCacheDir(), "online_news_tab.xml").delete());

        ViewOnlineNewsActivity a = OnlineTab.open().get();
        OnlineTab.waitUntil("the channels from the server", () -> OnlineTab.count(a, 0) > 0);
        assertEquals(4, ((NavView) a.findViewById(R.id.online_news_nav)).getNavView().length);
    }
}
