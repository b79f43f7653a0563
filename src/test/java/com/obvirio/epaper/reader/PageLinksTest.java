/*
 * A Robolectric test of how the paper reader handles links on a page. tap finds a link of a given
 * interactive type in the HTML last loaded into the page WebView. It passes that link to the
 * WebView client's shouldOverrideUrlLoading, the way a tapped link reaches the reader. The test
 * taps types 10, 12, 2, 13 and 4 in turn, expecting a text dialog, an outside view intent, a topic
 * screen, a move to block 5 and a video player. A plain http link must be left to the WebView.
 * pageView is shared with the other reader tests.
 */
package com.obvirio.epaper.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.VideoView;

import com.obvirio.epaper.activities.Player;
import com.obvirio.epaper.activities.SubInteractInfoActivity;
import com.obvirio.epaper.common.InteractiveTopic;
import com.obvirio.epaper.market.R;
import com.obvirio.epaper.shelf.ShelfPapers;
import com.obvirio.epaper.widget.FlipPageWidget;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Job 2: the links of a page, as the WebView hands a tapped link to the reader. */
@RunWith(RobolectricTestRunner.class)
public class PageLinksTest {

	@After
	public void tearDown() {
		ShelfPapers.closeDatabase();
	}

	static WebView pageView(Activity a) {
		FlipPageWidget flip = (FlipPageWidget) a.findViewById(R.id.flippage_widget);
		// The flip widget holds several page views, and only the current one shows the open page.
		return (WebView) flip.getCurrentView().findViewById(R.id.sub_xeb_webview);
	}

	/** Taps the link of the given interactive type on the current page; returns whether the reader took it. */
	static boolean tap(Activity a, int type) {
		WebView web = pageView(a);
		Matcher m = Pattern.compile("href=\"([^\"]*interact://" + type + "/[^\"]*)\"")
				.matcher(shadowOf(web).getLastLoadDataWithBaseURL().data);
		// A missing link fails here, with the type in the message.
		assertTrue("link of type " + type, m.find());
		boolean taken = shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, m.group(1));
		// Idling runs whatever the client posted, such as a dialog or a page change, before the
		// caller checks.
		shadowOf(Looper.getMainLooper()).idle();
		return taken;
	}

	@Test
	public void linksOpenTextOutsidePagesTopicsAndPlayer() throws Exception {
		Activity a = ReadPaperTest.openContents().get();
		ReadPaperTest.openFirstHeadline(a);

		assertTrue(tap(a, 10));
		AlertDialog text = ShadowAlertDialog.getLatestAlertDialog();
		// The dialog's view is a WebView, and the HTML it loaded must hold the linked text.
		assertTrue(shadowOf((WebView) shadowOf(text).getView()).getLastLoadDataWithBaseURL().data
				.contains("新增二十条公交线路"));
		text.dismiss();

		assertTrue(tap(a, 12));
		Intent outside = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, outside.getAction());
		assertEquals("http://news.example/city/plan", outside.getDataString());

		assertTrue(tap(a, 2));
		Intent topic = shadowOf(a).getNextStartedActivity();
		assertEquals(SubInteractInfoActivity.class.getName(), topic.getComponent().getClassName());
		// The topic travels as a Serializable extra under key_interact_topic_info, and its id must
		// be "1".
		assertEquals("1", ((InteractiveTopic) topic.getSerializableExtra("key_interact_topic_info")).getTopicId());

		// a link that is not the reader's own protocol is left to the WebView
		WebView web = pageView(a);
		assertFalse(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "http://news.example/other"));

		assertTrue(tap(a, 13));
		// Type 13 turns the reader to block 5.
		assertEquals(5, ReadPaperTest.pageId(a));

		assertTrue(tap(a, 4));
		Intent play = shadowOf(a).getNextStartedActivity();
		assertEquals(Player.class.getName(), play.getComponent().getClassName());
		// The url extra names a local file that must be non-empty, and the intent carries no paper
		// record.
		assertTrue(new File(play.getStringExtra("url")).length() > 0);
		assertNull(play.getExtras().get("key_read_paper"));
		Player player = Robolectric.buildActivity(Player.class, play).setup().get();
		// The player's VideoView must be given the same path.
		assertEquals(play.getStringExtra("url"),
				shadowOf((VideoView) player.findViewById(R.id.surface_view)).getVideoPath());
	}
}
