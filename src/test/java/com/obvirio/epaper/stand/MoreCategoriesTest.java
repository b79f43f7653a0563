/*
 * Covers the "more" tab of the stand. The first test opens it through the stand's second tab and
 * checks the group texts with their counts. It then expands News, waits for its two papers, taps
 * the first and follows the started intent into SubPaperInfoActivity. The second test starts
 * SubMoreOnlinePaperActivity directly on a page written to the cache directory. The server refuses
 * its refresh, and the test checks that the cached rows show and the first row's cover loads.
 */
package com.obvirio.epaper.stand;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import com.obvirio.epaper.activities.SubMoreOnlinePaperActivity;
import com.obvirio.epaper.activities.SubMorePaperActivity;
import com.obvirio.epaper.activities.SubPaperInfoActivity;
import com.obvirio.epaper.activities.ViewSubscribeHomeActivity;
import com.obvirio.epaper.market.R;
import com.obvirio.epaper.xmlparser.data.XmlItem;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Job 2: "more" lists the categories with counts; expanding one lists its papers; a paper opens its info. */
@RunWith(RobolectricTestRunner.class)
public class MoreCategoriesTest {

    @Test
    public void categoriesWithCountsExpandToPapersThatOpenTheirInfo() {
        final ViewSubscribeHomeActivity stand = Stand.open("stand-more-user");
        Stand.waitUntil("tabs", () -> Stand.tabs(stand) != null);
        // Index 1 is the "more" tab; the stand switches its current screen to SubMorePaperActivity
        // after the click, hence the wait on both the type and the adapter.
        Stand.tabs(stand)[1].performClick();
        Stand.waitUntil("categories", () -> Stand.current(stand) instanceof SubMorePaperActivity
                && ((SubMorePaperActivity) Stand.current(stand)).getExpandableListAdapter() != null);
        final SubMorePaperActivity more = (SubMorePaperActivity) Stand.current(stand);
        final ExpandableListView view = more.getExpandableListView();
        final ExpandableListAdapter adapter = more.getExpandableListAdapter();
        assertEquals(3, adapter.getGroupCount());
        // The group view shows the title with its count, News(2), and the group's XmlItem carries
        // the same text as its title, as Sports(1) shows.
        TextView name = (TextView) adapter.getGroupView(0, false, null, view).findViewById(R.id.item_name);
        assertEquals("News(2)", name.getText().toString());
        assertEquals("Sports(1)", ((XmlItem) adapter.getGroup(1)).getTitle());

        // The children of News arrive after the click, so their count is awaited rather than
        // asserted.
        view.performItemClick(adapter.getGroupView(0, false, null, view), 0, 0);
        Stand.waitUntil("papers of News", () -> adapter.getChildrenCount(0) == 2);
        assertEquals("Evening Post", ((XmlItem) adapter.getChild(0, 1)).getTitle());

        // With only News expanded, flat position 1 is the first child of group 0, right under its
        // header.
        view.performItemClick(adapter.getChildView(0, 0, false, null, view), 1, 0);
        // peek leaves the intent queued, so Stand.started can consume the same intent afterwards
        // to build the screen.
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity();
        assertEquals("1001", intent.getStringExtra("pid"));
        // The paper info screen binds DownloadService when it is set up, so its binders must be
        // registered first.
        Stand.bindDownloadService();
        final SubPaperInfoActivity info = Stand.started(SubPaperInfoActivity.class);
        Stand.waitUntil("paper page", () -> "Morning Daily".equals(((TextView) info.findViewById(R.id.paper_name)).getText().toString()));
        assertEquals("News", ((TextView) info.findViewById(R.id.paper_category)).getText().toString());
    }

    /** The category screen shows its cached page: papers with covers (type 11), then more categories (type 10). */
    @Test
    public void papersAboveACategoryBlockGetTheirCovers() throws Exception {
        String base = "http://paper-server.example/ossnaif/naif/";
        String page = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><page result=\"0\" lastmodify=\"1\">"
                + "<block type=\"11\" title=\"News\" num=\"1\"><item id=\"1001\" type=\"0\" title=\"Morning Daily\" href=\""
                + base + "p.do?pid=1001\"><img src=\"" + base + "img.do?pid=1001\"/><text value=\"Morning Daily\"/></item></block>"
                + "<block type=\"10\" num=\"1\"><item href=\"" + base + "cl.do?cid=Sports\"><text value=\"Sports\" size=\"1\"/>"
                + "<img src=\"" + base + "img.do?cid=Sports\"/></item></block></page>";
        // The activity is handed this file's name in the cache extra and shows the page it holds.
        File cache = new File(RuntimeEnvironment.getApplication().getCacheDir(), "more_child_News");
        Files.write(cache.toPath(), page.getBytes(StandardCharsets.UTF_8));
        // the server refuses the refresh (no such page), so the cached page stays on screen
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SubMoreOnlinePaperActivity.class)
                .putExtra("title", "News").putExtra("cache", cache.getName()).putExtra("url", base + "p.do?pid=0");
        SubMoreOnlinePaperActivity more = Robolectric.buildActivity(SubMoreOnlinePaperActivity.class, intent).setup().get();
        ListView list = (ListView) more.findViewById(R.id.sub_more_online_paper_list);
        // Two rows: the Morning Daily item of the type 11 block, then the Sports item of the type
        // 10 block.
        Stand.waitUntil("the cached page", () -> list.getAdapter() != null && list.getAdapter().getCount() == 2);
        assertEquals("Morning Daily", ((XmlItem) list.getAdapter().getItem(0)).getTitle());
        // The cover loads after the list appears, so the row is rebuilt on each poll until its
        // spinner is gone and its image has a background.
        Stand.waitUntil("the cover", () -> {
            View row = list.getAdapter().getView(0, null, list);
            return row.findViewById(R.id.item_progress).getVisibility() == View.GONE
                    && row.findViewById(R.id.item_image).getBackground() != null;
        });
    }
}
