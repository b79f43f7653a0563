/*
 * First loads the stand with the server up, so the recommended list and more.xml get cached. After
 * StubControl.down() it reopens the stand: the cached lists still show, while an uncached category
 * and the subscribed tab toast their failure messages. A user who never loaded anything gets the
 * failure toast and no tabs. serverUp brings the server back after each test, because its state is
 * shared between tests.
 */
package com.obvirio.epaper.stand;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.obvirio.epaper.StubControl;
import com.obvirio.epaper.activities.SubMorePaperActivity;
import com.obvirio.epaper.activities.ViewSubscribeHomeActivity;
import com.obvirio.epaper.market.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Job 5: with the server down each list shows its cached copy, or its failure message when there is none. */
@RunWith(RobolectricTestRunner.class)
public class ServerDownTest {

    @After
    public void serverUp() {
        StubControl.up();
    }

    static boolean toasted(int text) {
        return RuntimeEnvironment.getApplication().getString(text).equals(ShadowToast.getTextOfLatestToast());
    }

    /**
     * Returns -1 while the more screen is not current or has no adapter yet, so the waits can tell
     * "not loaded" from a list of some size.
     */
    static int groups(ViewSubscribeHomeActivity stand) {
        return Stand.current(stand) instanceof SubMorePaperActivity
                && ((SubMorePaperActivity) Stand.current(stand)).getExpandableListAdapter() != null
                ? ((SubMorePaperActivity) Stand.current(stand)).getExpandableListAdapter().getGroupCount() : -1;
    }

    @Test
    public void listsSeenBeforeShowFromCacheTheOthersTheirFailure() {
        final ViewSubscribeHomeActivity first = Stand.open("stand-down-user");
        Stand.waitUntil("recommended", () -> StandTabTest.rows(first) == 4);
        Stand.tabs(first)[1].performClick();
        Stand.waitUntil("categories", () -> groups(first) == 3);
        // The cache file is awaited separately because it may be written after the list already
        // shows.
        Stand.waitUntil("cached", () -> new java.io.File(first.getCacheDir(), "more.xml").exists());

        StubControl.down();
        final ViewSubscribeHomeActivity stand = Stand.open("stand-down-user");
        Stand.waitUntil("cached recommended", () -> StandTabTest.rows(stand) == 4);
        Stand.tabs(stand)[1].performClick();
        Stand.waitUntil("cached categories", () -> groups(stand) == 3);
        SubMorePaperActivity more = (SubMorePaperActivity) Stand.current(stand);
        ShadowToast.reset();
        // With every group collapsed, flat position 1 is group 1, so this expands the second
        // category, whose papers were never loaded.
        more.getExpandableListView().performItemClick(
                more.getExpandableListAdapter().getGroupView(1, false, null, more.getExpandableListView()), 1, 0);
        Stand.waitUntil("category failure", () -> toasted(R.string.load_data_fail));

        ShadowToast.reset();
        Stand.tabs(stand)[2].performClick();
        Stand.waitUntil("subscribed failure", () -> toasted(R.string.msg_network_connected_fail));
        // -1 from rows: after the failure the subscribed screen has no list adapter.
        assertEquals(-1, StandTabTest.rows(stand));
    }

    @Test
    public void withNothingCachedTheStandShowsTheFailure() {
        StubControl.down();
        final ViewSubscribeHomeActivity stand = Stand.open("stand-down-new-user");
        Stand.waitUntil("failure", () -> toasted(R.string.msg_network_connected_fail));
        assertNull(Stand.tabs(stand));
    }
}
