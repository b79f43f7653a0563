package com.obvirio.epaper.stand;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.obvirio.epaper.activities.SubMorePaperActivity;
import com.obvirio.epaper.activities.SubPaperInfoActivity;
import com.obvirio.epaper.activities.ViewSubscribeHomeActivity;
import com.obvirio.epaper.market.R;
import com.obvirio.epaper.xmlparser.data.XmlItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Job 2: "more" lists the categories with counts; expanding one lists its papers; a paper opens its info. */
@RunWith(RobolectricTestRunner.class)
public class MoreCategoriesTest {

    @Test
    public void categoriesWithCountsExpandToPapersThatOpenTheirInfo() {
        final ViewSubscribeHomeActivity stand = Stand.open("stand-more-user");
        Stand.waitUntil("tabs", () -> Stand.tabs(stand) != null);
        Stand.tabs(stand)[1].performClick();
        Stand.waitUntil("categories", () -> Stand.current(stand) instanceof SubMorePaperActivity
                && ((SubMorePaperActivity) Stand.current(stand)).getExpandableListAdapter() != null);
        final SubMorePaperActivity more = (SubMorePaperActivity) Stand.current(stand);
        final ExpandableListView view = more.getExpandableListView();
        final ExpandableListAdapter adapter = more.getExpandableListAdapter();
        assertEquals(3, adapter.getGroupCount());
        TextView name = (TextView) adapter.getGroupView(0, false, null, view).findViewById(R.id.item_name);
        assertEquals("News(2)", name.getText().toString());
        assertEquals("Sports(1)", ((XmlItem) adapter.getGroup(1)).getTitle());

        view.performItemClick(adapter.getGroupView(0, false, null, view), 0, 0);
        Stand.waitUntil("papers of News", () -> adapter.getChildrenCount(0) == 2);
        assertEquals("Evening Post", ((XmlItem) adapter.getChild(0, 1)).getTitle());

        view.performItemClick(adapter.getChildView(0, 0, false, null, view), 1, 0);
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity();
        assertEquals("1001", intent.getStringExtra("pid"));
        Stand.bindDownloadService();
        final SubPaperInfoActivity info = Stand.started(SubPaperInfoActivity.class);
        Stand.waitUntil("paper page", () -> "Morning Daily".equals(((TextView) info.findViewById(R.id.paper_name)).getText().toString()));
        assertEquals("News", ((TextView) info.findViewById(R.id.paper_category)).getText().toString());
    }
}
