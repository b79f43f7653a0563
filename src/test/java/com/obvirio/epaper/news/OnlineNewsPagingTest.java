/*
 * Tests paging on the online news screen: the load-more footer adds 40 rows at a time up to the
 * channel's total, loaded pages survive a visit to another channel, a page still loading while the
 * user swipes lands in its own channel, pull to refresh replaces the rows with page one, and
 * stored rows show when the server is down. Rows and titles are read through OnlineTab by pager
 * page. The footer and header texts show the loading state.
 */
package com.obvirio.epaper.news;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.Button;

import com.obvirio.epaper.StubControl;
import com.obvirio.epaper.activities.ViewOnlineNewsActivity;
import com.obvirio.epaper.market.R;
import com.obvirio.epaper.shelf.ShelfPapers;
import com.obvirio.epaper.widget.NavView;
import com.obvirio.epaper.widget.PullToRefreshListView;

import java.time.Duration;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** Job 2: "load more" pages up to the channel's total, pull to refresh reloads page one, stored rows show offline. */
@RunWith(RobolectricTestRunner.class)
public class OnlineNewsPagingTest {

    @After
    public void closeDatabase() {
        // Undoes anything a test published through NewsStub, then closes the database.
        StubControl.call("NewsStub", "reset");
        ShelfPapers.closeDatabase();
    }

    /**
     * Clicks the footer of the first channel and waits for the next page. The label goes from
     * "Load 40 more" to "Loading…" at once, and back again when the page has arrived.
     */
    private static void loadMore(ViewOnlineNewsActivity a) {
        Button more = OnlineTab.footer(OnlineTab.list(a, 0));
        assertNotNull("load more footer", more);
        assertEquals("Load 40 more", more.getText().toString());
        more.performClick();
        assertEquals("Loading…", more.getText().toString());
        OnlineTab.waitUntil("the next page", () -> more.getText().toString().equals("Load 40 more"));
    }

    @Test
    public void loadMoreAppendsPagesUntilTheTotal() {
        ViewOnlineNewsActivity a = OnlineTab.open().get();
        OnlineTab.waitUntil("the first page", () -> OnlineTab.count(a, 0) > 0);
        assertEquals(40, OnlineTab.count(a, 0));

        loadMore(a);
        // The second page adds rows 41 to 80, so row 40 is story 41.
        assertEquals(80, OnlineTab.count(a, 0));
        assertEquals("Headlines story 41", OnlineTab.title(a, 0, 40));
        loadMore(a);
        // The channel holds 95 stories, so the third page brings only 15 (80 + 15 = 95).
        assertEquals(95, OnlineTab.count(a, 0));
        assertEquals("Headlines story 95", OnlineTab.title(a, 0, 94));
        // the total is reached: one more asks again and adds nothing
        loadMore(a);
        // At the total, a further request adds nothing and the count stays 95.
        assertEquals(95, OnlineTab.count(a, 0));
    }

    @Test
    public void pagesLoadedStayWhenTheUserComesBackFromAnotherChannel() {
        ViewOnlineNewsActivity a = OnlineTab.open().get();
        OnlineTab.waitUntil("the first page", () -> OnlineTab.count(a, 0) > 0);
        loadMore(a);
        assertEquals(80, OnlineTab.count(a, 0));

        OnlineTab.swipeLeft(a.findViewById(R.id.online_news_title_view_pager));
        OnlineTab.waitUntil("the second channel", () -> OnlineTab.count(a, 1) > 0);
        View[] tabs = ((NavView) a.findViewById(R.id.online_news_nav)).getNavView();
        tabs[0].performClick();
        // Advancing one second lets the pager scroll back to the first tab.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(80, OnlineTab.count(a, 0));
        assertEquals("Headlines story 41", OnlineTab.title(a, 0, 40));
        // the next "load more" brings the third page
        loadMore(a);
        // The next request brings the third page, so the page index was kept across the channel
        // change.
        assertEquals(95, OnlineTab.count(a, 0));
    }

    @Test
    public void aPageStillOnItsWayWhenTheUserSwipesOnLandsInItsOwnChannel() {
        ViewOnlineNewsActivity a = OnlineTab.open().get();
        OnlineTab.waitUntil("the first page", () -> OnlineTab.count(a, 0) > 0);
        // Clicks load-more without waiting, then swipes at once, so the second page arrives after
        // the pager has moved.
        OnlineTab.footer(OnlineTab.list(a, 0)).performClick();
        OnlineTab.swipeLeft(a.findViewById(R.id.online_news_title_view_pager));

        // The 40 late rows must go to channel 0, giving 80 there, while channel 1 keeps its own
        // 12.
        OnlineTab.waitUntil("both channels", () -> OnlineTab.count(a, 1) == 12 && OnlineTab.count(a, 0) == 80);
        assertEquals("Headlines story 41", OnlineTab.title(a, 0, 40));
        assertEquals("Sports story 1", OnlineTab.title(a, 1, 0));
    }

    @Test
    public void pullToRefreshReloadsPageOne() {
        ViewOnlineNewsActivity a = OnlineTab.open().get();
        OnlineTab.waitUntil("the first page", () -> OnlineTab.count(a, 0) > 0);
        loadMore(a);
        assertEquals(80, OnlineTab.count(a, 0));
        // Publishes a new story through the stub, so a refresh that really reloads shows it first.
        StubControl.call("NewsStub", "publish", "1", "Bridge reopens");

        PullToRefreshListView list = OnlineTab.list(a, 0);
        list.setSelection(1);
        shadowOf(Looper.getMainLooper()).idle();
        // Pulls the list 300 down; the header should switch to its refreshing text.
        OnlineTab.pull(list, 300);
        assertEquals("Refreshing…", OnlineTab.headerText(list).getText().toString());
        OnlineTab.waitUntil("the refresh", () -> "Bridge reopens".equals(OnlineTab.title(a, 0, 0)));
        // Refresh replaces the 80 rows with page one: 40 rows, the new story first and the old
        // first story moved to position 1.
        assertEquals(40, OnlineTab.count(a, 0));
        assertEquals("Headlines story 1", OnlineTab.title(a, 0, 1));
        assertEquals("Tap to refresh", OnlineTab.headerText(list).getText().toString());
    }

    @Test
    public void serverDownShowsTheStoredRows() {
        ActivityController<ViewOnlineNewsActivity> online = OnlineTab.open();
        OnlineTab.waitUntil("the first page", () -> OnlineTab.count(online.get(), 0) > 0);
        // The first run stores the first page's rows; tearing the activity down leaves only the
        // stored copy for the next open.
        online.pause().stop().destroy();

        StubControl.down();
        try {
            ViewOnlineNewsActivity a = OnlineTab.open().get();
            OnlineTab.waitUntil("the stored rows", () -> OnlineTab.count(a, 0) > 0);
            // With the server down, the same 40 rows come from storage.
            assertEquals(40, OnlineTab.count(a, 0));
            assertEquals("Headlines story 1", OnlineTab.title(a, 0, 0));

            // a refresh that fails keeps the rows on screen
            PullToRefreshListView list = OnlineTab.list(a, 0);
            ((android.view.View) OnlineTab.headerText(list).getParent()).performClick();
            // The header text returns to "Tap to refresh" once the failed refresh ends.
            OnlineTab.waitUntil("the failed refresh", () -> "Tap to refresh".equals(OnlineTab.headerText(list).getText().toString()));
            assertEquals(40, OnlineTab.count(a, 0));
            // The failed refresh leaves the 40 rows and the list on screen.
            assertEquals(android.view.View.VISIBLE, list.getVisibility());
        } finally {
            StubControl.up();
        }
    }
}
