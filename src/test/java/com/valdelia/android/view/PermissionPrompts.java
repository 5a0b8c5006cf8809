/*
 * Answers the system permission prompt in Robolectric tests as a driver who allows it. allow
 * checks that the screen's next start-for-result intent requests the given permission, grants that
 * permission on the application's shadow, and then hands the screen a granted result between a
 * pause and a resume.
 */
package com.valdelia.android.view;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;

import androidx.test.platform.app.InstrumentationRegistry;

import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** The system's permission prompt, an activity over the screen that asked. */
public final class PermissionPrompts {

    private PermissionPrompts() {
    }

    /** Answers the screen's next prompt, which must ask for permission, as the driver does: allows it. */
    public static void allow(Activity screen, String permission) {
        ShadowActivity.IntentForResult prompt = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, prompt.intent.getAction());
        assertEquals(permission, prompt.intent.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES)[0]);
        // The permission is granted before the result arrives, so any check made while the screen
        // handles the result already sees it.
        shadowOf((Application) screen.getApplicationContext()).grantPermissions(permission);
        Intent answer = new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, new String[]{permission})
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[]{PackageManager.PERMISSION_GRANTED});
        // The prompt covers the screen, so the screen pauses before the result and resumes after
        // it; the main looper then runs whatever that posted.
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(screen);
        shadowOf(screen).receiveResult(prompt.intent, Activity.RESULT_OK, answer);
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(screen);
        ShadowLooper.idleMainLooper();
    }
}
