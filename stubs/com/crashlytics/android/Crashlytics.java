/*
 * Stand-in for Crashlytics (com.crashlytics.android.Crashlytics), a crash reporting service
 * that is not to be had here. AppState writes its trail of screens with log(); the stand-in
 * puts each line in Android's log instead of a crash report.
 */
package com.crashlytics.android;

import android.util.Log;

public final class Crashlytics {

    private static final String TAG = "Crashlytics";

    private Crashlytics() {
    }

    public static void log(String msg) {
        Log.i(TAG, msg);
    }
}
