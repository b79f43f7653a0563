/*
 * Robolectric helpers that drive the more tab as a user would: open it, tap a row, start the
 * activity that tap launched, and tap entries on a preference screen. A test calls open, then
 * tapRow with one of the row constants, then passes the returned intent to start along with the
 * class it expects. On a preference screen it calls tapPreference with a key. Every tap is
 * followed by idle, so work posted to the main looper has run before the test asserts anything.
 * waitFor is for work that runs on real background threads instead.
 */
package com.obvirio.epaper.more;

import com.obvirio.epaper.Wait;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.obvirio.epaper.activities.ViewMoreSettingsActivity;
import com.obvirio.epaper.market.R;

import org.robolectric.Robolectric;

import java.util.function.BooleanSupplier;

/** Drives the "more" tab and its screens the way a user does. */
final class MoreTab {
    /**
     * Adapter positions in the list setting_list, handed straight to tapRow, so they must match
     * the order in which the tab's adapter lists its rows.
     */
    static final int PROFILE = 0, SETTINGS = 1, HELP = 2, ABOUT = 3, UPDATE = 4, FEEDBACK = 5;

    /**
     * Only static helpers, so no instances.
     */
    private MoreTab() {
    }

    static ViewMoreSettingsActivity open() {
        // setup() takes the activity through create, start and resume, so its list and adapter
        // exist before any row is tapped.
        return Robolectric.buildActivity(ViewMoreSettingsActivity.class).setup().get();
    }

    /** Taps a row of the more tab; returns the activity it started, if any. */
    static Intent tapRow(ViewMoreSettingsActivity tab, int row) {
        ListView list = (ListView) tab.findViewById(R.id.setting_list);
        ListAdapter adapter = list.getAdapter();
        // The row view comes from the adapter rather than from the list's children, so the row
        // need not be a laid-out child of the list.
        list.performItemClick(adapter.getView(row, null, list), row, adapter.getItemId(row));
        // Click handlers may post work; running it first means any activity they start is already
        // recorded.
        idle();
        // Returns null when the tap started nothing, which UpdateTest relies on for the update
        // row; reading the intent also removes it from the shadow's queue.
        return shadowOf(tab).getNextStartedActivity();
    }

    static <T extends Activity> T start(Class<T> type, Intent intent) {
        // Fails the test when the tap launched a different class than the caller expects.
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** Taps the preference with this key on a preference screen. */
    static void tapPreference(PreferenceActivity screen, String key) {
        // Pending main-looper work runs before the search, so the screen's list is bound.
        idle();
        Preference pref = screen.findPreference(key);
        ListView list = screen.getListView();
        ListAdapter adapter = screen.getPreferenceScreen().getRootAdapter();
        // The list position is found by identity against the root adapter's items, because list
        // positions follow that adapter rather than any order of keys.
        for (int i = 0; i < adapter.getCount(); i++) {
            if (adapter.getItem(i) == pref) {
                // A null view is enough here: the click reaches the preference through the list's
                // item-click handling by position and id.
                list.performItemClick(null, i, adapter.getItemId(i));
                idle();
                return;
            }
        }
        // Reached when no row holds the preference, including when findPreference returned null.
        throw new AssertionError("no preference " + key);
    }

    static void idle() {
        // Runs only tasks already due on the main looper; it does not move the looper clock
        // forward.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits (bounded) for real background work, running the main looper meanwhile. */
    static void waitFor(BooleanSupplier done) {
        Wait.until("the more tab", done);
    }
}
