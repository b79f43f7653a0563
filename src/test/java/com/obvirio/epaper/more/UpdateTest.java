/*
 * Tests the update row of the more tab. It covers the version check and its offer dialog, the APK
 * download and the installer intent, an unsuccessful and a cancelled DownLoadFileAsyncTask, a
 * forced update whose refusal closes the screen, and the no-update toast. Each test sets the
 * release through StubControl's UpdateStub before opening the tab, and newestRelease resets it
 * afterward. Real background work is awaited with waitFor. The offer dialog is told apart from the
 * ProgressDialog shown while the check runs.
 */
package com.obvirio.epaper.more;

import static com.obvirio.epaper.more.MoreTab.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;

import com.obvirio.epaper.StubControl;
import com.obvirio.epaper.activities.ViewMoreSettingsActivity;
import com.obvirio.epaper.core.AsyncTaskResult;
import com.obvirio.epaper.core.DownLoadFileAsyncTask;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class UpdateTest {

    @After
    public void newestRelease() {
        // Resets UpdateStub's current value after each test, so one test's setting does not reach
        // the next. The cast passes null as a single vararg, not as a null array.
        StubControl.call("UpdateStub", "current", (Object) null);
    }

    @Test
    public void aNewerVersionIsOfferedDownloadedAndHandedToTheInstaller() throws Exception {
        ViewMoreSettingsActivity tab = open();
        // The update row starts no activity; everything happens through dialogs.
        assertNull(tapRow(tab, UPDATE));
        // A progress dialog appears first, so the wait ends only when the latest dialog is some
        // other kind.
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
        AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("New version", shadowOf(offer).getTitle().toString());
        assertEquals("Faster downloads\nKeep-days setting", shadowOf(offer).getMessage().toString());

        offer.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // A one-slot array, because the lambda can only capture effectively final locals.
        Intent[] install = new Intent[1];
        // The assignment keeps the first non-null intent; it has to be kept here because
        // getNextStartedActivity removes it.
        waitFor(() -> (install[0] = shadowOf(tab).getNextStartedActivity()) != null);
        assertEquals(Intent.ACTION_VIEW, install[0].getAction());
        assertEquals("application/vnd.android.package-archive", install[0].getType());
        File apk = new File(install[0].getData().getPath());
        // The file the installer is pointed at must match the stub server's APK byte for byte.
        assertArrayEquals(Files.readAllBytes(new File("stubs/server/data/update/epaper-1.2.0.apk").toPath()),
                Files.readAllBytes(apk.toPath()));
    }

    @Test
    public void aMissingUpdateFileIsNoFinishedDownload() throws Exception {
        ViewMoreSettingsActivity tab = open();
        boolean[] finished = new boolean[1];
        DownLoadFileAsyncTask task = new DownLoadFileAsyncTask(tab);
        // The listener should run only for a finished download; the flag records whether it ever
        // ran.
        task.setFinishedListener(path -> finished[0] = true);
        task.execute("http://update.example/update/apk/epaper-9.9.9.apk");
        // Blocks up to 30 seconds for the background result; an absent file on the server gives an
        // unsuccessful result.
        assertFalse(task.get(30, TimeUnit.SECONDS).isSuccess());
        // Runs the task's main-thread completion, so a listener call would already have happened.
        idle();
        assertFalse(finished[0]);
    }

    @Test
    public void aCancelledDownloadStopsReading() throws Exception {
        ViewMoreSettingsActivity tab = open();
        CountDownLatch done = new CountDownLatch(1);
        DownLoadFileAsyncTask task = new DownLoadFileAsyncTask(tab) {
            @Override
            protected AsyncTaskResult doInBackground(String... params) {
                // Cancelling before the download starts means it sees itself cancelled from the
                // first read. The false argument means the thread is not interrupted.
                cancel(false);
                try {
                    return super.doInBackground(params);
                } finally {
                    // Counting down in finally means the wait below ends even if the download
                    // throws.
                    done.countDown();
                }
            }
        };
        task.setSaveFileName("cancelled.apk");
        task.execute("http://update.example/update/apk/epaper-1.2.0.apk");
        assertTrue(done.await(30, TimeUnit.SECONDS));
        // length() is also 0 when the file does not exist, so this passes whether the file was
        // never created or left empty.
        assertEquals(0, new File(tab.getCacheDir(), "cancelled.apk").length());
    }

    @Test
    public void aForcedUpdateRefusedClosesTheScreen() {
        // Sets the stub's current release to this value before the tab checks it.
        StubControl.call("UpdateStub", "current", "1.1.0.130725");
        ViewMoreSettingsActivity tab = open();
        tapRow(tab, UPDATE);
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
        AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("This update is required. Security fix", shadowOf(offer).getMessage().toString());
        // A forced update offers Exit on its negative button.
        assertEquals("Exit", offer.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());

        offer.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        // Refusing calls finish on the more tab itself.
        assertTrue(tab.isFinishing());
    }

    @Test
    public void theInstalledVersionNeedsNoUpdate() {
        StubControl.call("UpdateStub", "current", "1.0.0.130722");
        ViewMoreSettingsActivity tab = open();
        tapRow(tab, UPDATE);
        waitFor(() -> "You have the latest version".equals(ShadowToast.getTextOfLatestToast()));
        // The latest dialog is still the progress one, so no offer dialog was shown.
        assertTrue(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog);
    }
}
