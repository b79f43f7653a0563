/*
 * Robolectric tests for the help, about and feedback rows of the More tab, each opened by tapping
 * its row. Help must load a bundled asset page that exists. About must show client name, version
 * and the stored uid even with the stub network down. Feedback must start a mail intent addressed
 * to the summary's address.
 */
package com.obvirio.epaper.more;

import static com.obvirio.epaper.more.MoreTab.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.webkit.WebView;
import android.widget.TextView;

import com.obvirio.epaper.ConfigureManager;
import com.obvirio.epaper.StubControl;
import com.obvirio.epaper.activities.SubAboutActivity;
import com.obvirio.epaper.activities.SubFeedbackActivity;
import com.obvirio.epaper.activities.SubHelpActivity;
import com.obvirio.epaper.market.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;

@RunWith(RobolectricTestRunner.class)
public class HelpAboutFeedbackTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void helpShowsTheBundledHelpPage() throws Exception {
        SubHelpActivity help = start(SubHelpActivity.class, tapRow(open(), HELP));
        WebView web = (WebView) help.findViewById(R.id.webview_help);
        String url = shadowOf(web).getLastLoadedUrl();
        assertEquals("file:///android_asset/help/help.htm", url);
        // Cutting the asset URL prefix leaves the path inside the assets folder; opening it proves
        // the page is really bundled, not just named.
        try (InputStream in = help.getAssets().open(url.substring("file:///android_asset/".length()))) {
            assertTrue(new String(in.readAllBytes(), StandardCharsets.UTF_8).contains("<h3>Help</h3>"));
        }
    }

    @Test
    public void aboutShowsClientVersionAndStoredUidWithoutTheNetwork() {
        new ConfigureManager(app).saveUID("U-about-1");
        // The stub is taken down so these values must come from local data; the finally brings it
        // back for later tests.
        StubControl.down();
        try {
            SubAboutActivity about = start(SubAboutActivity.class, tapRow(open(), ABOUT));
            assertEquals("docool.standard_android.200", text(about, R.id.client_name));
            assertEquals("Version v1.0.0.130722_beta", text(about, R.id.version));
            assertEquals("UID: U-about-1", text(about, R.id.uid));
        } finally {
            StubControl.up();
        }
    }

    @Test
    public void feedbackOpensAnEmailToTheFeedbackAddress() {
        SubFeedbackActivity feedback = start(SubFeedbackActivity.class, tapRow(open(), FEEDBACK));
        assertEquals("feedback@epaper.example",
                feedback.findPreference(SubFeedbackActivity.KEY_EMAIL_FEED_BACK).getSummary().toString());
        // Tapping the preference starts the mail intent, which is then read from the application's
        // started activities.
        tapPreference(feedback, SubFeedbackActivity.KEY_EMAIL_FEED_BACK);

        Intent mail = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto:feedback@epaper.example", mail.getDataString());
        // The subject is built from the software version that the configuration reports, not a
        // fixed string.
        assertEquals("Feedback on " + new ConfigureManager(app).getSoftwareVersion(),
                mail.getStringExtra(Intent.EXTRA_SUBJECT));
    }

    private static String text(android.app.Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }
}
