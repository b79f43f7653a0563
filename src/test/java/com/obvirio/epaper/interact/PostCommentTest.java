/*
 * Walks a comment from the topic screen to the posting screen and back. The menu starts
 * SubPostCommentActivity for a result, and the test builds that screen from the same intent. It
 * types, adds a smiley and sends, then hands the result back to the topic screen and opens the
 * screen that it restarts. Loading and posting run off the main thread, so each step waits with
 * Wait.until.
 */
package com.obvirio.epaper.interact;

import com.obvirio.epaper.Wait;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.obvirio.epaper.activities.SubInteractInfoActivity;
import com.obvirio.epaper.activities.SubPostCommentActivity;
import com.obvirio.epaper.common.InteractiveTopic;
import com.obvirio.epaper.common.TopicComment;
import com.obvirio.epaper.market.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PostCommentTest {

    /**
     * Builds the topic screen and waits until its comments have loaded into the list.
     */
    private static SubInteractInfoActivity open(Intent intent) {
        SubInteractInfoActivity info = Robolectric.buildActivity(SubInteractInfoActivity.class, intent).setup().get();
        ListView list = (ListView) info.findViewById(R.id.interact_detail_list);
        Wait.until("the comments", () -> list.getAdapter().getCount() > 0);
        return info;
    }

    /** Topic 2 as the topic list hands it over. */
    @Test
    public void postWithSmileyCounterDownToZeroEmptyRefusedSentOneAppears() {
        InteractiveTopic topic = new InteractiveTopic();
        topic.setTopicId("2");
        topic.setTopicTitle("Weekend football");
        topic.setTopicHref("http://msg.news-portal.example/sjbmsg/mncp/iapwis/review.do?topicId=2");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SubInteractInfoActivity.class);
        intent.putExtra("key_interact_topic_info", topic);
        SubInteractInfoActivity info = open(intent);

        // The menu item starts the posting screen for a result; the test takes that intent from
        // the shadow and builds the screen by hand.
        shadowOf(info).clickMenuItem(R.id.menuItem_PostComment);
        ShadowActivity.IntentForResult write = shadowOf(info).getNextStartedActivityForResult();
        assertEquals(SubInteractInfoActivity.POST_COMMENT_REQUEST, write.requestCode);
        SubPostCommentActivity post = Robolectric.buildActivity(SubPostCommentActivity.class, write.intent)
                .setup().get();
        // The posting screen shows the topic title passed along in the intent.
        assertEquals("Weekend football", ((TextView) post.findViewById(R.id.custom_title_bar)).getText().toString());
        EditText input = (EditText) post.findViewById(R.id.postComment_input);
        TextView tips = (TextView) post.findViewById(R.id.postComment_tips);

        input.setText("x".repeat(25));
        // The limit is 140: 25 chars leave 115.
        assertEquals("115 characters left", tips.getText().toString());
        input.setText("x".repeat(140));
        assertEquals("0 characters left", tips.getText().toString());
        input.setText("x".repeat(150));
        // Past the limit the counter stays at 0 instead of going negative.
        assertEquals("0 characters left", tips.getText().toString());

        // empty: refused with its message, the screen stays
        input.setText("");
        post.findViewById(R.id.postComment_confirm).performClick();
        // The refusal toast is waited for, and the screen does not finish.
        Wait.until("the refusal", () -> "Please write a comment first.".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(post.isFinishing());

        input.setText("Derby day ");
        post.findViewById(R.id.add_smiley).performClick();
        AlertDialog smileys = ShadowAlertDialog.getLatestAlertDialog();
        // Picking the first smiley appends its text from default_smiley_texts at the end of what
        // was typed.
        shadowOf(smileys).clickOnItem(0);
        String smiley = post.getResources().getStringArray(R.array.default_smiley_texts)[0];
        assertEquals("Derby day " + smiley, input.getText().toString());

        post.findViewById(R.id.postComment_confirm).performClick();
        // Sending finishes the screen with POST_RESULT_OK once the server has taken the comment.
        Wait.until("the post", post::isFinishing);
        assertEquals("Comment sent.", ShadowToast.getTextOfLatestToast());
        assertEquals(SubInteractInfoActivity.POST_RESULT_OK, shadowOf(post).getResultCode());

        // the topic reloads and shows the new comment first
        shadowOf(info).receiveResult(write.intent, shadowOf(post).getResultCode(), null);
        assertTrue(info.isFinishing());
        SubInteractInfoActivity again = open(shadowOf(info).getNextStartedActivity());
        ListView list = (ListView) again.findViewById(R.id.interact_detail_list);
        // The new comment comes first in the reloaded list.
        assertEquals("Derby day " + smiley, ((TopicComment) list.getAdapter().getItem(0)).getComment());
        // the smiley text shows as its image
        TextView shown = (TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.topicontent_comment);
        ImageSpan[] spans = ((Spanned) shown.getText()).getSpans(0, shown.length(), ImageSpan.class);
        assertEquals(1, spans.length);
        // The smiley's text is drawn as exactly one ImageSpan made from emo_im_happy.
        assertEquals(R.drawable.emo_im_happy, shadowOf(spans[0].getDrawable()).getCreatedFromResId());
    }
}
