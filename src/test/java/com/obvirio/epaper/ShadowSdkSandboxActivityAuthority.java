/*
 * Stubs the check so that every intent counts as not being for an SDK sandbox activity. This keeps
 * activity starts away from the package manager method that is missing.
 */
package com.obvirio.epaper;

import android.content.Context;
import android.content.Intent;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** Host gap: Robolectric's package manager on SDK 35 lacks getSdkSandboxPackageName. */
@Implements(className = "android.app.sdksandbox.sandboxactivity.SdkSandboxActivityAuthority", isInAndroidSdk = false)
public class ShadowSdkSandboxActivityAuthority {
    @Implementation
    protected static boolean isSdkSandboxActivityIntent(Context context, Intent intent) {
        return false;
    }
}
