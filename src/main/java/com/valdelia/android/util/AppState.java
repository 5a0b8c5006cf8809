/*
 * Records the names of the current activity and fragment as strings in the private "app_prefs"
 * SharedPreferences, logging each write to DebugLog and Crashlytics. Setting an activity also
 * clears the stored fragment, so a fragment read afterwards belongs to the new activity.
 */
package com.valdelia.android.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.crashlytics.android.Crashlytics;

public class AppState {

    private static final String TAG = "AppState";

    private static String readPreference(Context context, String key) {

        SharedPreferences preferences =  context.getSharedPreferences("app_prefs", Context.MODE_PRIVATE);
        // Returns null when the key was never written or was cleared by writing null.
        return preferences.getString(key, null);
    }

    private static void writePreference(Context context, String key, String value) {

        SharedPreferences preferences =  context.getSharedPreferences("app_prefs", Context.MODE_PRIVATE);
        SharedPreferences.Editor e = preferences.edit();
        e.putString(key, value);
        // apply persists in the background, but the new value is visible to the next
        // readPreference at once.
        e.apply();

        DebugLog.v(TAG, "Key: " + key + " value: " + value);
        Crashlytics.log("AppState Key: " + key + " value: " + value);
    }

    public static String getCurrentActivity(Context context) {
        return readPreference(context, "current_activity");
    }

    public static void setCurrentActivity(Context context, String activity) {

        // Passing true keeps this entry in DebugLog's in-memory history even when console logging
        // is off.
        DebugLog.v(TAG, "current_activity: " + activity, true);
        writePreference(context, "current_activity", activity);

        // also clear the current fragment so we know a new activity was set
        setCurrentFragment(context, null);
    }

    public static String getCurrentFragment(Context context) {
        return readPreference(context, "current_fragment");
    }

    public static void setCurrentFragment(Context context, String fragment) {
        // Per SharedPreferences.Editor, a null value removes the key, so a later get returns null.
        writePreference(context, "current_fragment", fragment);
    }
}
