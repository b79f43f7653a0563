/*
 * Helpers the stand tests share. open saves a uid with ConfigureManager and hosts
 * ViewSubscribeHomeActivity inside an ActivityGroup, as the main window does. tabs and current
 * read its navigation bar and embedded screen, and started builds the activity the app last asked
 * to start. bindDownloadService creates DownloadService, keeps it in the static service field and
 * registers its binder for both actions; stopDownloads stops its queue and clears the field.
 */
package com.obvirio.epaper.stand;

import com.obvirio.epaper.Wait;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityGroup;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.view.View;

import com.obvirio.epaper.ConfigureManager;
import com.obvirio.epaper.activities.ViewSubscribeHomeActivity;
import com.obvirio.epaper.market.R;
import com.obvirio.epaper.service.DownloadService;
import com.obvirio.epaper.shelf.ShelfPapers;
import com.obvirio.epaper.widget.NavView;

import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

/** What the stand tests share: the stand tab in its tab host, the download service binding, waiting. */
final class Stand {
    private Stand() {
    }

    /** Opens the stand tab for a device with this uid, as the main window does, and waits for its tabs. */
    static ViewSubscribeHomeActivity open(String uid) {
        Application app = RuntimeEnvironment.getApplication();
        // Each test passes its own uid, which keeps the server's per-uid records apart.
        new ConfigureManager(app).saveUID(uid);
        ActivityGroup host = Robolectric.buildActivity(ActivityGroup.class).setup().get();
        android.view.Window w = host.getLocalActivityManager().startActivity("ViewSubscribeHomeActivity",
                new Intent(host, ViewSubscribeHomeActivity.class));
        // The embedded window's decor view becomes the host's content, so the stand's views are
        // attached and can be found and clicked.
        host.setContentView(w.getDecorView());
        return (ViewSubscribeHomeActivity) host.getLocalActivityManager().getActivity("ViewSubscribeHomeActivity");
    }

    static View[] tabs(ViewSubscribeHomeActivity stand) {
        return ((NavView) stand.findViewById(R.id.stand_nav_bar)).getNavView();
    }

    /** The screen the stand tab shows now. */
    static Activity current(ViewSubscribeHomeActivity stand) {
        return stand.getLocalActivityManager().getCurrentActivity();
    }

    /** The screen the app asked to start last, built and shown. */
    static <T extends Activity> T started(Class<T> type) {
        // getNextStartedActivity removes the intent from the queue, so each call consumes one
        // start; the assert fails if nothing was started or another screen was.
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertTrue("started " + intent, intent != null && type.getName().equals(intent.getComponent().getClassName()));
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** The download service the screens bind, once bindDownloadService ran. */
    static DownloadService service;

    /** Lets the screens bind DownloadService (the host needs the binders named) and returns it. */
    static DownloadService bindDownloadService() {
        // the shared database connection is static: drop one an earlier test left open on its own files
        ShelfPapers.closeDatabase();
        // A fresh service on each call; the static field then points the tests at the instance the
        // screens will bind.
        service = Robolectric.setupService(DownloadService.class);
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        String pkg = RuntimeEnvironment.getApplication().getPackageName();
        ComponentName cn = new ComponentName(pkg, DownloadService.class.getName());
        for (String action : new String[] {"com.obvirio.epaper.service.IBinderService", "com.obvirio.epaper.service.IRemoteService"}) {
            Intent intent = new Intent(action).setClassName(pkg, DownloadService.class.getName());
            // Each action is given the binder onBind returns for it, so a bindService with either
            // action connects to this one service.
            app.setComponentNameAndServiceForBindServiceForIntent(intent, cn, service.onBind(intent));
        }
        return service;
    }

    /** Stops the download the test started, so that nothing runs on into the next test. */
    static void stopDownloads() {
        // Null when the test never bound the service, so there is nothing to stop.
        if (service != null) {
            service.stopTaskQueue();
            // Cleared so a later test cannot reach a stopped service.
            service = null;
        }
    }

    static void waitUntil(String what, BooleanSupplier condition) {
        Wait.until(what, condition);
    }
}
