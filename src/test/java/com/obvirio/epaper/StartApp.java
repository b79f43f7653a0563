/*
 * Finds the app's launcher activity through the package manager, then builds and sets up
 * MainActivity with that intent. It runs the main looper until the main container has a child, and
 * then for a further while. Finally the window's decor view is measured and laid out at 480 by 800
 * pixels, drawn into a bitmap and written out as a PNG.
 */
package com.obvirio.epaper;

import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.io.FileOutputStream;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowEnvironment;

import com.obvirio.epaper.activities.MainActivity;
import com.obvirio.epaper.market.R;

/**
 * The start (README): launches the app in its host as the launcher does, runs it until its first
 * screen shows and saves a picture of the window as target/start.png. Not part of the test suite;
 * run with -Dtest=StartApp.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = StartApp.MountedStorage.class)
public class StartApp {

    /** Host: the device's storage is mounted from the start, as on a phone (Robolectric's says removed). */
    @Implements(Environment.class)
    public static class MountedStorage extends ShadowEnvironment {
        @Implementation
        protected static String getExternalStorageState() {
            // Storage reports mounted on every call, so code that checks the state before using
            // storage goes ahead.
            return Environment.MEDIA_MOUNTED;
        }
    }

    @Test
    public void start() throws Exception {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        // get(0) takes the first launcher match; an app without one fails here with an
        // IndexOutOfBoundsException.
        ResolveInfo entry = RuntimeEnvironment.getApplication().getPackageManager()
                .queryIntentActivities(launcher, 0).get(0);
        launcher.setClassName(entry.activityInfo.packageName, entry.activityInfo.name);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, launcher).setup().get();

        ViewGroup container = (ViewGroup) activity.findViewById(R.id.main_container);
        // Waits at most 300 rounds of 50 ms, about 15 seconds, idling the looper so that posted
        // work and background results land. It stops early once the container has a child.
        for (int i = 0; i < 300 && container.getChildCount() == 0; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        // Then runs 40 more rounds, about 2 seconds, so the first screen can finish filling in.
        for (int i = 0; i < 40; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }

        View decor = activity.getWindow().getDecorView();
        // EXACTLY specs force the size whatever the layout asks for, which gives a fixed 480 by
        // 800 picture.
        decor.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        decor.layout(0, 0, 480, 800);
        Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        File out = new File("target/start.png");
        FileOutputStream stream = new FileOutputStream(out);
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        stream.close();
        System.out.println("First screen: " + out.getAbsolutePath());
    }
}
