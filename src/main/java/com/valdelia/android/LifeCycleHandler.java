package com.valdelia.android;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

/**
 * Counts the app's activities through their lifecycle, so services and receivers can tell whether
 * the user is looking at the app. Registered once by ValdeliaApplication.
 */
public class LifeCycleHandler implements Application.ActivityLifecycleCallbacks {

    private static int resumed;
    private static int paused;
    private static int started;
    private static int stopped;

    /** True while one of the app's activities is resumed (in front and taking input). */
    public static boolean isApplicationInForeground() {
        return resumed > paused;
    }

    /** True while one of the app's activities is started (on screen, perhaps behind a dialog). */
    public static boolean isApplicationVisible() {
        return started > stopped;
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityStarted(Activity activity) {
        ++started;
    }

    @Override
    public void onActivityResumed(Activity activity) {
        ++resumed;
    }

    @Override
    public void onActivityPaused(Activity activity) {
        ++paused;
    }

    @Override
    public void onActivityStopped(Activity activity) {
        ++stopped;
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }
}
