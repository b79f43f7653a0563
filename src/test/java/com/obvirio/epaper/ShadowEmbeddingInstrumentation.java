/*
 * Replaces the two callActivityOnCreate methods of Instrumentation in tests. Each first copies the
 * activity's real mParent field into its ShadowActivity, then calls the framework method directly
 * through a reflector so the normal create still runs. Activities without a parent are left as
 * they were.
 */
package com.obvirio.epaper;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.app.Instrumentation;
import android.os.Bundle;
import android.os.PersistableBundle;

import java.lang.reflect.Field;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/**
 * Host gap: Robolectric's ShadowActivity answers getParent() with null unless a test set it, while
 * Android gives an embedded activity (LocalActivityManager, ActivityGroup) the group it runs in.
 * Before an activity's onCreate, its shadow is given the parent it was attached with.
 */
@Implements(Instrumentation.class)
public class ShadowEmbeddingInstrumentation extends ShadowInstrumentation {
    /**
     * The Instrumentation object being shadowed, which the reflector calls need.
     */
    @RealObject
    private Instrumentation real;

    @Implementation
    protected void callActivityOnCreate(Activity activity, Bundle icicle) {
        giveParent(activity);
        // @Direct reaches the real framework method rather than this shadow, so the call does not
        // recurse.
        reflector(InstrumentationReflector.class, real).callActivityOnCreate(activity, icicle);
    }

    @Implementation
    protected void callActivityOnCreate(Activity activity, Bundle icicle, PersistableBundle persistentState) {
        giveParent(activity);
        reflector(InstrumentationReflector.class, real).callActivityOnCreate(activity, icicle, persistentState);
    }

    private static void giveParent(Activity activity) {
        try {
            // mParent is private in Activity, so it is read by reflection. The framework sets it
            // when the activity is attached, which happens before onCreate.
            Field field = Activity.class.getDeclaredField("mParent");
            field.setAccessible(true);
            Activity parent = (Activity) field.get(activity);
            if (parent != null) {
                ((ShadowActivity) Shadow.extract(activity)).setParent(parent);
            }
        } catch (ReflectiveOperationException e) {
            // A reflection failure stops the test rather than letting it run without a parent.
            throw new IllegalStateException(e);
        }
    }

    @ForType(Instrumentation.class)
    interface InstrumentationReflector {
        @Direct
        void callActivityOnCreate(Activity activity, Bundle icicle);

        @Direct
        void callActivityOnCreate(Activity activity, Bundle icicle, PersistableBundle persistentState);
    }
}
