/*
 * Opens the stand tab and checks the three tab labels, the four recommended rows and their covers.
 * It then subscribes the first paper through its info screen and expects the subscribed tab to
 * list it. A second test deletes the cached subscribe.xml after a first load and checks that the
 * tabs still appear. list and rows are shared with the other stand tests; rows returns -1 while
 * there is no list or adapter.
 */
package com.obvirio.epaper.stand;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.obvirio.epaper.activities.SubPaperInfoActivity;
import com.obvirio.epaper.activities.ViewOnlinePaperActivity;
import com.obvirio.epaper.activities.ViewSubscribeHomeActivity;
import com.obvirio.epaper.market.R;
import com.obvirio.epaper.xmlparser.data.XmlItem;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job 1: the stand tab shows the server's tabs, the recommended papers with covers, and a subscribed paper. */
@RunWith(RobolectricTestRunner.class)
public class StandTabTest {

    static ListView list(ViewSubscribeHomeActivity stand) {
        // current is null before the stand shows any screen, so rows can report -1 instead of
        // throwing.
        return Stand.current(stand) == null ? null : (ListView) Stand.current(stand).findViewById(R.id.online_paper_list);
    }

    static int rows(ViewSubscribeHomeActivity stand) {
        ListView list = list(stand);
        return list == null || list.getAdapter() == null ? -1 : list.getAdapter().getCount();
    }

    @Test
    public void recommendedPapersWithCoversThenSubscribedTabListsTheSubscribedPaper() {
        Stand.bindDownloadService();
        final ViewSubscribeHomeActivity stand = Stand.open("stand-tab-user");
        Stand.waitUntil("tabs", () -> Stand.tabs(stand) != null && rows(stand) == 4);
        View[] tabs = Stand.tabs(stand);
        assertEquals("推荐", ((TextView) tabs[0]).getText());
        assertEquals("更多", ((TextView) tabs[1]).getText());
        assertEquals("已订阅", ((TextView) tabs[2]).getText());

        final ListView list = list(stand);
        assertEquals("Morning Daily", ((XmlItem) list.getAdapter().getItem(0)).getTitle());
        // the covers come in: each row shows its image and drops its spinner
        Stand.waitUntil("covers", () -> {
            for (int i = 0; i < 4; i++) {
                View row = list.getAdapter().getView(i, null, list);
                if (row.findViewById(R.id.item_progress).getVisibility() != View.GONE
                        || row.findViewById(R.id.item_image).getBackground() == null) {
                    return false;
                }
            }
            return true;
        });

        list.performItemClick(null, 0, 0);
        SubPaperInfoActivity info = Stand.started(SubPaperInfoActivity.class);
        Stand.waitUntil("paper page", () -> "Morning Daily".equals(((TextView) info.findViewById(R.id.paper_name)).getText().toString()));
        PaperInfoTest.confirm(info, R.id.btn_subscribe, R.string.response_sub_success);
        // A successful subscribe leaves the static ViewOnlinePaperActivity.isrefresh set, and the
        // flag outlives the info screen.
        assertTrue(ViewOnlinePaperActivity.isrefresh);

        tabs[2].performClick();
        // A from extra of 2 marks the subscribed screen; waiting on it keeps the recommended list
        // still on screen from being counted.
        Stand.waitUntil("subscribed list", () -> Stand.current(stand).getIntent().getIntExtra("from", -1) == 2 && rows(stand) == 1);
        XmlItem item = (XmlItem) list(stand).getAdapter().getItem(0);
        assertNotNull(item);
        assertEquals("1001", item.getId());
    }

    @Test
    public void tabsShowFromTheServerWhenTheCachedCopyIsGoneAndItsVersionWasKept() {
        final ViewSubscribeHomeActivity first = Stand.open("stand-recache-user");
        Stand.waitUntil("tabs", () -> Stand.tabs(first) != null && rows(first) == 4);
        File cached = new File(first.getCacheDir(), "subscribe.xml");
        // The delete must succeed, or the second open would read the cached copy and the test
        // would show nothing.
        assertTrue(cached.delete());

        final ViewSubscribeHomeActivity stand = Stand.open("stand-recache-user");
        // The second open still has the version kept from the first load, yet must bring the tabs
        // back without the cached file.
        Stand.waitUntil("tabs from the server", () -> Stand.tabs(stand) != null && rows(stand) == 4);
        assertEquals("已订阅", ((TextView) Stand.tabs(stand)[2]).getText());
    }
}
