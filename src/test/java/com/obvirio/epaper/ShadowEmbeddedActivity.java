package com.obvirio.epaper;

import android.app.Activity;

import java.lang.reflect.Field;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;

/**
 * Host gap: Robolectric's ShadowActivity answers getParent() with null unless a test set it, while
 * Android gives an embedded activity (LocalActivityManager, ActivityGroup) the group it runs in.
 * ActivityGroup takes the nested shadow below (Robolectric's own answers getCurrentActivity() with
 * null too), since a shadow for Activity must also be the shadow of its subclasses.
 */
@Implements(Activity.class)
public class ShadowEmbeddedActivity extends ShadowActivity {
    @RealObject
    private Activity real;

    @Implementation
    @Override
    protected Activity getParent() {
        Activity parent = super.getParent();
        if (parent != null) {
            return parent;
        }
        try {
            Field field = Activity.class.getDeclaredField("mParent");
            field.setAccessible(true);
            return (Activity) field.get(real);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** ActivityGroup keeps its real getCurrentActivity(): the LocalActivityManager's current one. */
    @Implements(android.app.ActivityGroup.class)
    public static class Group extends ShadowEmbeddedActivity {
    }
}
