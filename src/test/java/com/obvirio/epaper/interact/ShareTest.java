/*
 * Covers the share screen: signing in through AuthorizeActivity, sending text with a picture to
 * WeiboStub, the 140-char limit of the edit box, and the toasts shown for a switched-off share, a
 * rejected session and an unreachable server. The test drives the sign-in page by posting its form
 * directly with HttpURLConnection. It then hands the redirect to the WebView's client, as a
 * browser would.
 */
package com.obvirio.epaper.interact;

import com.obvirio.epaper.Wait;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.obvirio.epaper.StubControl;
import com.obvirio.epaper.activities.ShareActivity;
import com.obvirio.epaper.market.R;
import com.obvirio.epaper.weibo.AuthorizeActivity;
import com.obvirio.epaper.weibo.WeiboManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class ShareTest {

    /** As the reader's forward starts it: the article's text and the path of its picture. */
    private static ShareActivity share(String content, String img) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ShareActivity.class);
        intent.putExtra("content", content);
        intent.putExtra("img", img);
        return Robolectric.buildActivity(ShareActivity.class, intent).setup().get();
    }

    /** What the user does on the sign-in page: sends the form; the page answers with a redirect. */
    private static String signInOnPage(String pageUrl, String redirect) throws Exception {
        // Posts to the page URL with its query cut off, and leaves the redirect unfollowed, so
        // that its Location can be fed to the WebView.
        HttpURLConnection conn = (HttpURLConnection) new URL(pageUrl.substring(0, pageUrl.indexOf('?')))
                .openConnection();
        conn.setInstanceFollowRedirects(false);
        conn.setDoOutput(true);
        conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        try (OutputStream out = conn.getOutputStream()) {
            out.write(("account=reader&password=secret&redirect_uri=" + redirect).getBytes(StandardCharsets.UTF_8));
        }
        assertEquals(302, conn.getResponseCode());
        return conn.getHeaderField("Location");
    }

    @Test
    public void signInThenSendPostsTextAndImage() throws Exception {
        File picture = File.createTempFile("article", ".png");
        Files.write(picture.toPath(), new byte[] {(byte) 0x89, 'P', 'N', 'G', 1, 2, 3, 4, 5});
        // nanoTime makes the text unique, so the last recorded post can be matched by its text.
        String text = "Bus plan passes the city vote " + System.nanoTime();
        ShareActivity share = share(text, picture.getPath());
        View signIn = share.findViewById(R.id.textview_config);
        ToggleButton toggle = (ToggleButton) share.findViewById(R.id.btn_weibo);
        assertEquals(View.VISIBLE, signIn.getVisibility());
        assertEquals(View.GONE, toggle.getVisibility());

        signIn.performClick();
        ShadowActivity.IntentForResult auth = shadowOf(share).getNextStartedActivityForResult();
        assertEquals(AuthorizeActivity.class.getName(), auth.intent.getComponent().getClassName());
        assertEquals(1, auth.intent.getIntExtra("type", 0));
        AuthorizeActivity authorize = Robolectric.buildActivity(AuthorizeActivity.class, auth.intent).setup().get();
        WebView page = (WebView) authorize.findViewById(R.id.webview);
        String pageUrl = shadowOf(page).getLastLoadedUrl();
        // The redirect target is everything after redirect_uri=, which is 13 chars long, in the
        // loaded page URL.
        String location = signInOnPage(pageUrl, pageUrl.substring(pageUrl.indexOf("redirect_uri=") + 13));
        // The client must claim the redirect, and taking it finishes AuthorizeActivity with
        // RESULT_OK.
        assertTrue(shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, location));
        assertTrue(authorize.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(authorize).getResultCode());

        // Back on the share screen the sign-in link hides and the switch shows, already on.
        shadowOf(share).receiveResult(auth.intent, Activity.RESULT_OK, null);
        assertEquals(View.GONE, signIn.getVisibility());
        assertEquals(View.VISIBLE, toggle.getVisibility());
        assertTrue(toggle.isChecked());

        share.findViewById(R.id.button2).performClick();
        // Sending finishes the screen at once; the result toast comes later, from the background
        // send.
        assertTrue(share.isFinishing());
        Wait.until("the result", () -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("share sucesss..", ShadowToast.getTextOfLatestToast());
        @SuppressWarnings("unchecked")
        List<Map<String, String>> posts = (List<Map<String, String>>) StubControl.call("WeiboStub", "posts");
        // The stub records each post; the last must carry the text, the signed-in account and the
        // picture's full byte count.
        Map<String, String> last = posts.get(posts.size() - 1);
        assertEquals(text, last.get("text"));
        assertEquals("reader", last.get("account"));
        assertEquals(String.valueOf(picture.length()), last.get("pic_bytes"));
    }

    @Test
    public void textPastTheLimitIsCutTo140() {
        String a = "a".repeat(70);
        ShareActivity share = share(a + "b".repeat(69), null);
        EditText edit = (EditText) share.findViewById(R.id.edittext);
        TextView left = (TextView) share.findViewById(R.id.textview_tips);
        // the 140th and then the 141st char typed at the end
        edit.setSelection(139);
        edit.getText().insert(139, "c");
        edit.getText().insert(140, "d");
        assertEquals(a + "b".repeat(69) + "c", edit.getText().toString());
        assertEquals(140, edit.getSelectionStart());
        assertEquals("您还可以输入0字", left.getText().toString());

        // a paste in the middle three chars too long keeps its first chars
        edit.getText().delete(68, 70);
        edit.setSelection(68);
        edit.getText().insert(68, "12345");
        assertEquals("a".repeat(68) + "12" + "b".repeat(69) + "c", edit.getText().toString());
        assertEquals(70, edit.getSelectionStart());

        // a forwarded article longer than the limit starts cut to it
        share = share(a + "b".repeat(75), null);
        edit = (EditText) share.findViewById(R.id.edittext);
        assertEquals(a + "b".repeat(70), edit.getText().toString());
    }

    @Test
    public void switchOffAsksForItAndErrorsAreToasted() {
        // a session the service does not know (signed out elsewhere)
        new WeiboManager(RuntimeEnvironment.getApplication()).saveSession(1, "stale-token", 3600);
        ShareActivity share = share("Evening news", null);
        share.findViewById(R.id.btn_weibo).performClick();
        share.findViewById(R.id.button2).performClick();
        assertEquals("请先打开新浪微博分享开关", ShadowToast.getTextOfLatestToast());

        share.findViewById(R.id.btn_weibo).performClick();
        share.findViewById(R.id.button2).performClick();
        // Switched back on, the send reaches the stub, which rejects the token; its error text
        // comes back as a toast.
        Wait.until("the error", () -> "invalid access token".equals(ShadowToast.getTextOfLatestToast()));

        // With the server down, a fresh screen's send must raise a toast other than the last one;
        // up runs in finally so that later tests find the server running.
        StubControl.down();
        try {
            share = share("Evening news", null);
            share.findViewById(R.id.button2).performClick();
            Wait.until("the connection error", () -> !"invalid access token".equals(ShadowToast.getTextOfLatestToast()));
            assertNotEquals(null, ShadowToast.getTextOfLatestToast());
        } finally {
            StubControl.up();
        }
    }
}
