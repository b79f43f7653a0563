/*
 * Drives the topic list tab inside a launched main window. It checks the rows, their read or new
 * marks and the unread badge, then opens a topic the way a tap does and brings the window back to
 * check that the mark and the count follow. It finally switches to the user's own topics after a
 * comment is added under this device's uid. Read state, the badge and the "mine" filter all come
 * from the topic list screen together with the server StubControl drives.
 */
package com.obvirio.epaper.interact;

import com.obvirio.epaper.Wait;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.obvirio.epaper.ConfigureManager;
import com.obvirio.epaper.StubControl;
import com.obvirio.epaper.activities.MainActivity;
import com.obvirio.epaper.activities.SubInteractInfoActivity;
import com.obvirio.epaper.activities.ViewInteractiveListActivity;
import com.obvirio.epaper.common.InteractiveTopic;
import com.obvirio.epaper.market.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class TopicListTest {

    /** The resource the row's mark was made from: read or new. */
    private static int mark(ListView list, int position) {
        // A null convertView makes the adapter inflate a new row, so the mark reflects the item's
        // current state and not a recycled view.
        View row = list.getAdapter().getView(position, null, list);
        ImageView img = (ImageView) row.findViewById(R.id.list_item_topic_img);
        // The shadow keeps the resource id the drawable was built from, which is then compared
        // with topic_item_img or topic_item_img_new.
        return shadowOf(img.getDrawable()).getCreatedFromResId();
    }

    private static String title(ListView list, int position) {
        return ((InteractiveTopic) list.getAdapter().getItem(position)).getTopicTitle();
    }

    @Test
    public void topicsAllThenMineNewOnesMarkedAndCountedOpeningMarksRead() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = controller.get();
        // The interact tab is a child activity of the main window's LocalActivityManager, so the
        // first tab must exist before the bottom button can switch.
        Wait.until("the first tab", () -> main.getLocalActivityManager().getCurrentActivity() != null);

        main.findViewById(R.id.main_bottom_interact).performClick();
        ViewInteractiveListActivity tab = (ViewInteractiveListActivity) main.getLocalActivityManager()
                .getCurrentActivity();
        ListView list = (ListView) tab.findViewById(R.id.interact_topic_item_list);
        TextView unread = (TextView) main.findViewById(R.id.unread_interact);
        // All three topics are unread on a fresh start, which is why the badge below reads 3.
        Wait.until("all topics", () -> list.getAdapter().getCount() == 3);

        assertEquals("City budget vote", title(list, 0));
        assertEquals("Winter reading", title(list, 2));
        assertEquals(View.VISIBLE, unread.getVisibility());
        assertEquals("3", unread.getText().toString());
        assertEquals(R.drawable.topic_item_img_new, mark(list, 0));

        // opening a topic marks it read; back on the tab the mark and the count follow
        shadowOf(list).performItemClick(0);
        // Robolectric only records the started activity; it is built by hand on the next line so
        // that opening it marks the topic read.
        Intent open = shadowOf(tab).getNextStartedActivity();
        assertEquals(SubInteractInfoActivity.class.getName(), open.getComponent().getClassName());
        Robolectric.buildActivity(SubInteractInfoActivity.class, open).setup();
        // The window goes through stop and restart as on returning from the topic. The badge and
        // marks asserted next are read after this resume: 3 unread minus the opened one gives 2.
        controller.pause().stop().restart().start().resume();
        assertEquals("2", unread.getText().toString());
        assertEquals(R.drawable.topic_item_img, mark(list, 0));
        assertEquals(R.drawable.topic_item_img_new, mark(list, 1));

        // mine: the topics this user commented on
        String uid = new ConfigureManager(tab).getUID();
        // Records a comment by this uid on topic "3", which makes it the one topic that counts as
        // this user's.
        StubControl.call("TopicStub", "addComment", "3", uid, "Anything by the fire.");
        shadowOf(tab).clickMenuItem(R.id.user_topic_list);
        // The filtered list is loaded asynchronously, so the wait is for exactly one row.
        Wait.until("my topics", () -> list.getAdapter().getCount() == 1);
        assertEquals("Winter reading", title(list, 0));
        assertEquals("My topics", ((TextView) tab.findViewById(R.id.custom_title_bar)).getText().toString());
        // The badge reads 1, not the 2 unread of all topics, so it counts the unread topics of the
        // list now shown.
        assertTrue(unread.getVisibility() == View.VISIBLE && "1".equals(unread.getText().toString()));
    }
}
