/*
 * Tests the settings screen reached from the more tab. It covers check-box toggles that are stored
 * and shown again on a fresh screen, the keep-days number picker and its summary, the toast when
 * full paper is switched off, and the refresh broadcast when net-free is switched off. Each test
 * opens a new settings activity through openSettings and taps preferences by their key strings. It
 * then reads the result back through ConfigureManager, toasts, the latest dialog, or the
 * broadcasts the shadow application recorded.
 */
package com.obvirio.epaper.more;

import static com.obvirio.epaper.more.MoreTab.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.preference.CheckBoxPreference;
import android.widget.NumberPicker;

import com.obvirio.epaper.ConfigureManager;
import com.obvirio.epaper.activities.SubMoreSettingsActivity;
import com.obvirio.epaper.market.R;
import com.obvirio.epaper.service.DownloadService;
import com.obvirio.epaper.widget.NumberPickerDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    private final Application app = RuntimeEnvironment.getApplication();

    private SubMoreSettingsActivity openSettings() {
        // Opens the more tab, taps its settings row, and starts the launched activity, asserting
        // that it is SubMoreSettingsActivity.
        return start(SubMoreSettingsActivity.class, tapRow(open(), SETTINGS));
    }

    private String key(int id) {
        // Preference keys are string resources, so they are looked up rather than written into the
        // tests.
        return app.getString(id);
    }

    @Test
    public void togglesPersistAndTheNetworkSwitchSaysSo() {
        SubMoreSettingsActivity settings = openSettings();
        // Created before any tap; the checks after the taps require its getters to reflect changes
        // made later.
        ConfigureManager cm = new ConfigureManager(app);
        assertTrue(cm.isNetworkOpen());

        tapPreference(settings, key(R.string.PREFS_KEY_NETWORK_SWITCHER));
        // The toast text is ready at once because tapPreference idles the looper after the click.
        assertEquals("Network off", ShadowToast.getTextOfLatestToast());
        tapPreference(settings, key(R.string.PREFS_KEY_WIFI_ONLY));
        tapPreference(settings, key(R.string.PREFS_KEY_SAVE_FOREVER));
        // Each tap flips one box: network goes on to off, wifi-only goes to on, and save-forever
        // goes on to off.
        assertFalse(cm.isNetworkOpen());
        assertTrue(cm.isWifiOnly());
        assertFalse(cm.shouldSavePaperForever());

        // A second activity builds its boxes from stored values, which shows the taps persisted
        // and did not only change the first screen.
        SubMoreSettingsActivity again = openSettings();
        assertFalse(((CheckBoxPreference) again.findPreference(key(R.string.PREFS_KEY_NETWORK_SWITCHER))).isChecked());
        assertTrue(((CheckBoxPreference) again.findPreference(key(R.string.PREFS_KEY_WIFI_ONLY))).isChecked());
        tapPreference(again, key(R.string.PREFS_KEY_NETWORK_SWITCHER));
        assertEquals("Network on", ShadowToast.getTextOfLatestToast());
        assertTrue(cm.isNetworkOpen());
    }

    @Test
    public void keepDaysArePickedAndShownInTheSummary() {
        SubMoreSettingsActivity settings = openSettings();
        String daysKey = key(R.string.PREFS_KEY_SAVE_DAYS);
        // The default keep time is 7 days.
        assertEquals("Keep papers 7 days", settings.findPreference(daysKey).getSummary().toString());

        tapPreference(settings, daysKey);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog instanceof NumberPickerDialog);
        NumberPicker picker = (NumberPicker) dialog.findViewById(R.id.number_picker);
        // The picker starts at the stored value and is limited to 7 through 365.
        assertEquals(7, picker.getValue());
        assertEquals(7, picker.getMinValue());
        assertEquals(365, picker.getMaxValue());
        picker.setValue(30);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Lets work posted by the positive button run before the stored value and the summary are
        // read.
        idle();

        assertEquals(30, new ConfigureManager(app).getPaperSaveDays());
        assertEquals("Keep papers 30 days", settings.findPreference(daysKey).getSummary().toString());
        // A fresh screen builds the summary from the stored 30, not from the old screen's state.
        assertEquals("Keep papers 30 days", openSettings().findPreference(daysKey).getSummary().toString());
    }

    @Test
    public void switchingFullPaperOffWarnsOfSummaries() {
        SubMoreSettingsActivity settings = openSettings();
        tapPreference(settings, key(R.string.PREFS_KEY_RECEIVE_FULL_PAPER));
        // The first tap switches full paper on.
        assertTrue(new ConfigureManager(app).isReceiveFullPaper(app));
        // The null shows that switching on toasts nothing; no earlier toast exists in this test
        // either.
        assertNull(ShadowToast.getTextOfLatestToast());

        tapPreference(settings, key(R.string.PREFS_KEY_RECEIVE_FULL_PAPER));
        assertFalse(new ConfigureManager(app).isReceiveFullPaper(app));
        // Only switching off warns, with a toast.
        assertEquals("Only paper summaries will be received", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void netFreeOffSendsTheRefreshToDownloadService() {
        // Creating the service registers its receiver, which the final assertion expects to match
        // the refresh intent.
        Robolectric.buildService(DownloadService.class).create();
        SubMoreSettingsActivity settings = openSettings();
        String netFree = key(R.string.PREFS_KEY_NET_FREE);

        // The first tap switches net-free on; it shows a tip dialog and sends no refresh.
        tapPreference(settings, netFree);
        AlertDialog tip = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(tip);
        assertTrue(tip.isShowing());
        tip.dismiss();
        assertTrue(refreshes().isEmpty());

        // The second tap switches net-free off, and exactly one refresh must go out.
        tapPreference(settings, netFree);
        List<Intent> sent = refreshes();
        assertEquals(1, sent.size());
        assertEquals("0,1,2,3", sent.get(0).getStringExtra("productType"));
        // The default passed is true, so false proves the sender set the extra explicitly.
        assertFalse(sent.get(0).getBooleanExtra("notifyCallback", true));
        // Matching on a name prefix also accepts a nested or anonymous receiver class declared
        // inside DownloadService.
        assertTrue(shadowOf(app).getReceiversForIntent(sent.get(0)).stream()
                .anyMatch(r -> r.getClass().getName().startsWith(DownloadService.class.getName())));
    }

    /** The implicit refresh the AlarmReceiver hands on to DownloadService's receiver. */
    private List<Intent> refreshes() {
        // Runs pending looper work, so any broadcast it sends is recorded before the list is read.
        idle();
        // Keeps only implicit intents with this action; explicit intents addressed to a component
        // are left out.
        return shadowOf(app).getBroadcastIntents().stream()
                .filter(i -> i.getComponent() == null
                        && "com.obvirio.epaper.market.service.receiver.action.start".equals(i.getAction()))
                .collect(java.util.stream.Collectors.toList());
    }
}
