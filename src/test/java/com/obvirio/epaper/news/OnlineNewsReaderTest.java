/*
 * Tests the online news reader: it opens at the tapped story and swipes to the next one, a header
 * tap opens nothing, article links open the player or the paper info screen, and a menu popup sets
 * window brightness. tapRow opens the list, taps a story and starts the reader from the intent it
 * fired. page finds the WebView showing a given article. link fetches an article's HTML from the
 * stub and pulls out a link of the given type.
 */
package com.obvirio.epaper.news;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.webkit.WebView;
import android.widget.PopupWindow;
import android.widget.SeekBar;

import com.obvirio.epaper.activities.OnlineNewsReaderActivity;
import com.obvirio.epaper.activities.Player;
import com.obvirio.epaper.activities.SubPaperInfoActivity;
import com.obvirio.epaper.activities.ViewOnlineNewsActivity;
import com.obvirio.epaper.market.R;
import com.obvirio.epaper.shelf.ShelfPapers;
import com.obvirio.epaper.widget.PullToRefreshListView;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Job 3: the reader opens at the tapped article, swipes on, follows paper and media links, sets brightness. */
@RunWith(RobolectricTestRunner.class)
public class OnlineNewsReaderTest {

    /**
     * The article for story index i has id 1001 + i, as page and the link tests assume.
     */
    private static final String ARTICLE = "http://mobile.news-service.example/sif/article.do?id=";

    @After
    public void closeDatabase() {
        ShelfPapers.closeDatabase();
    }

    /** Opens the online tab and taps the given row of the first channel. */
    private static OnlineNewsReaderActivity tapRow(int row) {
        ViewOnlineNewsActivity a = OnlineTab.open().get();
        OnlineTab.waitUntil("the first page", () -> OnlineTab.count(a, 0) > 0);
        PullToRefreshListView list = OnlineTab.list(a, 0);
        // Position row + 1 is used because list position 0 is the header.
        shadowOf(list).performItemClick(row + 1);
        Intent next = shadowOf(a).getNextStartedActivity();
        assertEquals(OnlineNewsReaderActivity.class.getName(), next.getComponent().getClassName());
        // The reader is built from the very intent the tap fired, so it receives the same extras.
        return Robolectric.buildActivity(OnlineNewsReaderActivity.class, next).setup().get();
    }

    private static WebView page(OnlineNewsReaderActivity r, int index) {
        ViewPager pager = r.findViewById(R.id.online_news_reader_view_pager);
        // A ViewPager keeps only pages near the current one as children, so a page that is not
        // built or not yet loaded gives null.
        for (int i = 0; i < pager.getChildCount(); i++) {
            View child = pager.getChildAt(i);
            WebView web = child.findViewById(R.id.sub_xeb_webview);
            // A WebView matches only once it has loaded the URL for that article id, for example
            // index 2 to id 1003.
            if (web != null && (ARTICLE + (1001 + index)).equals(shadowOf(web).getLastLoadedUrl())) {
                return web;
            }
        }
        return null;
    }

    @Test
    public void readerOpensAtTheTappedArticleAndSwipesToTheNext() {
        OnlineNewsReaderActivity r = tapRow(2);
        ViewPager pager = r.findViewById(R.id.online_news_reader_view_pager);
        // The pager starts on the tapped story's index.
        assertEquals(2, pager.getCurrentItem());
        OnlineTab.waitUntil("the tapped article", () -> page(r, 2) != null);

        OnlineTab.swipeLeft(pager);
        OnlineTab.waitUntil("the next article", () -> page(r, 3) != null);
        assertEquals(3, pager.getCurrentItem());
    }

    @Test
    public void headerTapOpensNoArticle() {
        ViewOnlineNewsActivity a = OnlineTab.open().get();
        OnlineTab.waitUntil("the first page", () -> OnlineTab.count(a, 0) > 0);
        PullToRefreshListView list = OnlineTab.list(a, 0);
        // Position 0 is the header, and clicking it starts no activity.
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        assertNull(shadowOf(a).getNextStartedActivity());
    }

    private static String link(String article, String type) throws Exception {
        try (InputStream in = new URL(article).openStream()) {
            String html = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            // Finds the first href containing x_type= followed by the given type.
            Matcher m = Pattern.compile("href=\"([^\"]*x_type=" + type + "[^\"]*)\"").matcher(html);
            assertTrue(type + " link in " + article, m.find());
            // Replacing &amp; with & gives the URL the WebView itself would pass.
            return m.group(1).replace("&amp;", "&");
        }
    }

    @Test
    public void articleLinksOpenThePlayerAndThePaperInfo() throws Exception {
        OnlineNewsReaderActivity r = tapRow(0);
        OnlineTab.waitUntil("the article", () -> page(r, 0) != null);
        WebView web = page(r, 0);

        String audio = link(ARTICLE + 1001, "audio-mp3");
        // true means the reader handled the link itself: an audio link opens Player with the whole
        // link as its url extra.
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, audio));
        Intent player = shadowOf(r).getNextStartedActivity();
        assertEquals(Player.class.getName(), player.getComponent().getClassName());
        assertEquals(audio, player.getStringExtra("url"));

        String paper = link(ARTICLE + 1001, "na");
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, paper));
        Intent info = shadowOf(r).getNextStartedActivity();
        assertEquals(SubPaperInfoActivity.class.getName(), info.getComponent().getClassName());
        // A paper link opens the paper info screen with the paper id and its page URL as extras.
        assertEquals("1001", info.getStringExtra("pid"));
        assertEquals("http://news.example/ossnaif/naif/p.do?pid=1001&pt=1", info.getStringExtra("url"));
    }

    @Test
    public void brightnessMenuChangesTheWindowBrightness() {
        OnlineNewsReaderActivity r = tapRow(0);
        shadowOf(r).clickMenuItem(R.id.menu_item_screen_brightness);
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertNotNull(popup);
        assertTrue(popup.isShowing());
        // left alone, the popup closes by itself
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        assertFalse(popup.isShowing());

        shadowOf(r).clickMenuItem(R.id.menu_item_screen_brightness);
        // The same popup instance shows again on a second click.
        assertTrue(popup.isShowing());
        SeekBar bar = (SeekBar) popup.getContentView().findViewById(R.id.brightness_seek_bar);
        bar.setProgress(51);
        // Progress 51 gives brightness 0.2, that is 51 / 255.
        assertEquals(0.2f, r.getWindow().getAttributes().screenBrightness, 0.001f);
        bar.setProgress(255);
        // Progress 255 gives full brightness, 1.0.
        assertEquals(1f, r.getWindow().getAttributes().screenBrightness, 0.001f);
    }
}
