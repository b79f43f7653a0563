/*
 * Drives SubPaperInfoActivity for three users. openPaper opens the stand, taps a recommended row
 * and waits for the paper's name. confirm clicks a button, accepts the AlertDialog and waits for
 * the toast of the expected reply. subscribed asks StubControl which papers the server holds for a
 * uid. The tests cover subscribing a free paper, which also makes DownloadService fetch its issue,
 * then repeating and undoing it; refusing a priced paper; and a paused screen ignoring service
 * callbacks until it is resumed.
 */
package com.obvirio.epaper.stand;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.content.Context;
import android.os.Environment;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import com.obvirio.epaper.StubControl;
import com.obvirio.epaper.activities.SubPaperInfoActivity;
import com.obvirio.epaper.activities.ViewSubscribeHomeActivity;
import com.obvirio.epaper.cache.LocalPaperInfo;
import com.obvirio.epaper.download.task.DownloadXebPaperTask;
import com.obvirio.epaper.market.R;
import com.obvirio.epaper.paper.PaperShelfManager;

import java.util.Set;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowToast;

/** Job 3: paper info subscribes a free paper, refuses an unpaid priced one, unsubscribes; each reply toasted. */
@RunWith(RobolectricTestRunner.class)
public class PaperInfoTest {

    @After
    public void stopDownloads() {
        Stand.stopDownloads();
    }

    /** Opens the recommended paper at this row from the stand tab. */
    static SubPaperInfoActivity openPaper(String uid, int row, final String name) {
        // Registered first, because the info screen that Stand.started builds binds the service
        // during setup.
        Stand.bindDownloadService();
        final ViewSubscribeHomeActivity stand = Stand.open(uid);
        Stand.waitUntil("recommended", () -> StandTabTest.rows(stand) == 4);
        ((ListView) Stand.current(stand).findViewById(R.id.online_paper_list)).performItemClick(null, row, 0);
        final SubPaperInfoActivity info = Stand.started(SubPaperInfoActivity.class);
        Stand.waitUntil("paper page", () -> name.equals(((TextView) info.findViewById(R.id.paper_name)).getText().toString()));
        return info;
    }

    /** Confirms the button's request and waits for the toast of this reply. */
    static void confirm(final SubPaperInfoActivity info, int button, final int toast) {
        // Reset first so a toast from an earlier step cannot satisfy the wait.
        ShadowToast.reset();
        info.findViewById(button).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Stand.waitUntil(info.getString(toast), () -> info.getString(toast).equals(ShadowToast.getTextOfLatestToast()));
    }

    @SuppressWarnings("unchecked")
    static Set<String> subscribed(String uid) {
        // StubControl.call returns Object, so the result is cast; it holds the product ids
        // subscribed for the uid.
        return (Set<String>) StubControl.call("StandStub", "subscribed", uid);
    }

    @Test
    public void freePaperSubscribesAtOnceAndUnsubscribes() {
        SubPaperInfoActivity info = openPaper("paper-free-user", 0, "Morning Daily");
        assertEquals("价格：免费", ((TextView) info.findViewById(R.id.paper_price)).getText().toString());
        assertEquals("The city's morning paper: news, business and sport.",
                ((TextView) info.findViewById(R.id.txt_intro_content)).getText().toString());

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        confirm(info, R.id.btn_subscribe, R.string.response_sub_success);
        assertTrue(subscribed("paper-free-user").contains("1001"));
        // the service asks for new papers at once (its alarm goes off), and the answer now brings this paper's issue
        ShadowAlarmManager alarms = shadowOf((AlarmManager) info.getSystemService(Context.ALARM_SERVICE));
        // The alarm must be due within a second of now, which shows the check for new papers was
        // asked for at once rather than at a later time.
        assertTrue(alarms.peekNextScheduledAlarm().triggerAtTime <= System.currentTimeMillis() + 1000);
        // Firing it runs the service's check now instead of waiting for the clock to reach the
        // trigger time.
        alarms.fireAlarm(alarms.peekNextScheduledAlarm());
        // queued, or already downloaded onto the shelf when the download was quick
        Stand.waitUntil("issue of 1001 queued", () -> {
            // The queue is null until the service creates it, so null is treated as an empty list.
            for (Object task : Stand.service.getDownloadQueue() == null ? new java.util.ArrayList() : Stand.service.getDownloadQueue()) {
                if ("1001".equals(((DownloadXebPaperTask) task).getProductId())) {
                    return true;
                }
            }
            for (Object paper : new PaperShelfManager(info).loadPaperList()) {
                if ("1001".equals(((LocalPaperInfo) paper).getProductId())) {
                    return true;
                }
            }
            return false;
        });
        // A second subscribe for the same paper gets the already-subscribed reply, and a second
        // unsubscribe gets the not-subscribed one.
        confirm(info, R.id.btn_subscribe, R.string.response_sub_exist);

        confirm(info, R.id.btn_unsubscribe, R.string.response_unsub_success);
        assertFalse(subscribed("paper-free-user").contains("1001"));
        confirm(info, R.id.btn_unsubscribe, R.string.response_unsub_nosub);
    }

    @Test
    public void pausedPageHearsNothingFromTheServiceUntilResumed() {
        // as on Android, unbinding does not report the service disconnected
        shadowOf(RuntimeEnvironment.getApplication()).setUnbindServiceCallsOnServiceDisconnected(false);
        SubPaperInfoActivity info = openPaper("paper-pause-user", 0, "Morning Daily");
        ShadowInstrumentation.getInstrumentation().callActivityOnPause(info);
        ShadowToast.reset();
        // a download fails while another screen is in front
        Stand.service.notifyDataChanged(4, 2);
        // idle runs every message posted to the main looper, so any toast the paused screen would
        // make is already shown before the check.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(null, ShadowToast.getTextOfLatestToast());

        // After resume the screen listens again, and the same notice must now be toasted.
        ShadowInstrumentation.getInstrumentation().callActivityOnResume(info);
        shadowOf(Looper.getMainLooper()).idle();
        Stand.service.notifyDataChanged(4, 2);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(info.getString(R.string.msg_network_unavailable), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void pricedPaperIsRefusedAsUnpaid() {
        SubPaperInfoActivity info = openPaper("paper-priced-user", 1, "Evening Post");
        // The price prints with one decimal, as 3.0.
        assertEquals("价格：3.0元", ((TextView) info.findViewById(R.id.paper_price)).getText().toString());

        // Without payment the server replies with the failure and records no subscription.
        confirm(info, R.id.btn_subscribe, R.string.response_sub_failure);
        assertFalse(subscribed("paper-priced-user").contains("1002"));
    }
}
