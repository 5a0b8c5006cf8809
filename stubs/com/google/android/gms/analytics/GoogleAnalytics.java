/*
 * Stand-in for Google Play services' com.google.android.gms.analytics.GoogleAnalytics.
 * Analytics reports go to Google's servers through Play services, which are not to be had here;
 * the screen reports that BaseActivity and BaseFragmentActivity make are dropped.
 */
package com.google.android.gms.analytics;

import android.app.Activity;
import android.content.Context;

public final class GoogleAnalytics {

    private static GoogleAnalytics instance;

    private GoogleAnalytics() {
    }

    public static synchronized GoogleAnalytics getInstance(Context context) {
        if (instance == null) {
            instance = new GoogleAnalytics();
        }
        return instance;
    }

    /** Nothing is reported. */
    public void reportActivityStart(Activity activity) {
    }

    /** Nothing is reported. */
    public void reportActivityStop(Activity activity) {
    }
}
