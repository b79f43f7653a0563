/*
 * Robolectric tests of how the topic detail screen pages its comments. Each test opens a topic
 * knowing only its id, waits for the first page, then taps the footer row to ask for the next
 * page. While more comments remain, the adapter count includes the footer, so a first page of 10
 * reads as 11. The full 12 reads as 12 because the footer is gone by then. The second test takes
 * the server down around one tap and checks that the footer survives the failure, so a later tap
 * still loads the page.
 */
package com.obvirio.epaper.interact;

import com.obvirio.epaper.Wait;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.obvirio.epaper.StubControl;
import com.obvirio.epaper.activities.SubInteractInfoActivity;
import com.obvirio.epaper.common.InteractiveTopic;
import com.obvirio.epaper.common.TopicComment;
import com.obvirio.epaper.market.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class TopicCommentsTest {

    private static String comment(ListView list, int position) {
        // Takes the adapter item at the position as a TopicComment and returns its text.
        return ((TopicComment) list.getAdapter().getItem(position)).getComment();
    }

    /** Opens topic 1 as the reader does: only its id is known. It holds 12 comments, 10 a page. */
    private static SubInteractInfoActivity openTopic() {
        InteractiveTopic topic = new InteractiveTopic();
        // Only the id is set, so the title the test later reads can only come from the screen's
        // own load.
        topic.setTopicId("1");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SubInteractInfoActivity.class);
        intent.putExtra("key_interact_topic_info", topic);
        // setup() drives the activity through create, start and resume, so the first page request
        // is under way when this returns.
        return Robolectric.buildActivity(SubInteractInfoActivity.class, intent).setup().get();
    }

    @Test
    public void commentsPageByPageFromTheFooterUntilTheTotal() {
        SubInteractInfoActivity info = openTopic();
        ListView list = (ListView) info.findViewById(R.id.interact_detail_list);

        // 10 comments plus the footer row make 11.
        Wait.until("the first page", () -> list.getAdapter().getCount() == 11);
        assertEquals(1, list.getFooterViewsCount());
        assertEquals("City budget vote", ((TextView) info.findViewById(R.id.interact_info_topic)).getText().toString());
        assertEquals("Both, but buses first.", comment(list, 0));

        // Position 10 is the footer after a 10-comment page, and clicking its freshly built view
        // asks for the next page.
        list.getAdapter().getView(10, null, list).performClick();
        // Both must hold: the footer goes once the total of 12 is reached, leaving 12 comment rows
        // and nothing else.
        Wait.until("the second page", () -> list.getFooterViewsCount() == 0 && list.getAdapter().getCount() == 12);
        assertEquals("More buses, please.", comment(list, 11));
        assertEquals("12", ((TopicComment) list.getAdapter().getItem(11)).getSequenceNumber());
    }

    @Test
    public void aPageThatFailedToLoadComesWithTheNextFooterTap() {
        SubInteractInfoActivity info = openTopic();
        ListView list = (ListView) info.findViewById(R.id.interact_detail_list);
        Wait.until("the first page", () -> list.getAdapter().getCount() == 11);

        // The server is down only for this one tap, and the finally block brings it back even if
        // the wait times out, so later steps and tests see it up.
        StubControl.down();
        try {
            list.getAdapter().getView(10, null, list).performClick();
            // The load shows a progress dialog, and its closing marks that the failed request has
            // ended.
            Wait.until("the failed page", () -> !ShadowDialog.getLatestDialog().isShowing());
        } finally {
            StubControl.up();
        }
        // The footer is still there after the failure, so the same page can be asked for again.
        assertEquals(1, list.getFooterViewsCount());

        // The failed page added no rows, so the footer is still at position 10.
        list.getAdapter().getView(10, null, list).performClick();
        Wait.until("the second page", () -> !ShadowDialog.getLatestDialog().isShowing());
        assertEquals(12, list.getAdapter().getCount());
        assertEquals("12", ((TopicComment) list.getAdapter().getItem(11)).getSequenceNumber());
    }
}
