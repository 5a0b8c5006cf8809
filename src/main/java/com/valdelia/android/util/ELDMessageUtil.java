/*
 * Keeps two ELD messages. A previous vehicle_moving or vehicle_stopped message is stored as Gson
 * JSON under "previous_eld_message" in "keep_truckin_prefs". The last diagnostic message is held
 * only in a static field. The save methods filter by message type, load returns null when nothing
 * is stored or parsing fails, and clear resets the slot.
 */
package com.valdelia.android.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.valdelia.android.model.ELDMessage;

public class ELDMessageUtil {

    private static final String TAG = "ELDMessageUtil";

    private static ELDMessage loadMessage(Context context, String prefKey) {

        ELDMessage eldMessage = null;

        try {

            SharedPreferences settings = context.getSharedPreferences("keep_truckin_prefs", Context.MODE_PRIVATE);

            // The default "" and a removed key both fail the isEmpty check, so the method returns
            // null.
            String eldMessageJson = settings.getString(prefKey, "");

            if (!TextUtils.isEmpty(eldMessageJson)) {
                eldMessage = new Gson().fromJson(eldMessageJson, ELDMessage.class);
            }

        } catch (Exception e) {
            // Malformed JSON ends up here, and null is returned.
            e.printStackTrace();
        }

        return eldMessage;
    }

    private static void clearMessage(Context context, String prefKey) {

        SharedPreferences sharedPreferences = context.getSharedPreferences("keep_truckin_prefs", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        // A null value removes the key, and commit writes synchronously.
        editor.putString(prefKey, null);
        editor.commit();
    }

    private static void saveMessage(Context context, ELDMessage eldMessage, String prefKey) {

        if (eldMessage != null) {

            SharedPreferences sharedPreferences = context.getSharedPreferences("keep_truckin_prefs", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedPreferences.edit();

            try {

                String eldMessageJson = new Gson().toJson(eldMessage);

                editor.putString(prefKey, eldMessageJson);
                // commit blocks until written, so a loadPreviousMessage right after sees the new
                // value.
                editor.commit();

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public static void savePreviousMessage(Context context, ELDMessage eldMessage) {

        // Messages without an offline_id are skipped silently; messages of other types are only
        // logged, not stored.
        if (eldMessage != null && !TextUtils.isEmpty(eldMessage.offline_id)) {

            switch (eldMessage.type) {

                case "vehicle_moving":
                case "vehicle_stopped": {
                    saveMessage(context, eldMessage, "previous_eld_message");
                    break;
                }

                default: {
                    DebugLog.e(TAG, "*** trying to savePreviousMessage non vehicle_moving/stopped: " + eldMessage.toString());
                    break;
                }
            }
        }
    }

    public static ELDMessage loadPreviousMessage(Context context) {
        return loadMessage(context, "previous_eld_message");
    }

    public static void clearPreviousMessage(Context context) {
        clearMessage(context, "previous_eld_message");
    }

    /**
     * Held in memory only, so it starts as null again after the process restarts.
     */
    private static ELDMessage lastDiagnosticMessage = null;

    public static void saveLastDiagnosticMessage(Context context, ELDMessage eldMessage) {

        if (eldMessage != null) {

            switch (eldMessage.type) {

                // These types leave the current diagnostic in place; every other type replaces it.
                case "auth":
                case "auth_failed":
                case "bad_clock":
                case "bootup":
                case "process_restarted": {
                    // don't save
                    break;
                }

                default: {
                    lastDiagnosticMessage = eldMessage;
                    break;
                }
            }
        }
    }

    public static ELDMessage loadLastDiagnosticMessage(Context context) {
        return lastDiagnosticMessage;
    }

    public static void clearLastDiagnosticMessage(Context context) {
        lastDiagnosticMessage = null;
    }
}
