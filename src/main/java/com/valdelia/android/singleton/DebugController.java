/*
 * Holds debug-only overrides: auto-incrementing odometers, simulating receipt of an SRA, and
 * pausing ELD message processing. init loads the persisted flags from the shared preferences file
 * and must run before the getters reflect stored values. Each setter updates both the field and
 * the preferences, except setEldMessageProcessing, which keeps its value in memory only. When
 * odometer auto-increment is active, initOdometer seeds a running odometer from the previous
 * message and modifyOdometer rewrites each incoming message's veh_odo with it. Every override
 * takes effect only while debugEnabled is set.
 */
package com.valdelia.android.singleton;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.valdelia.android.model.ELDMessage;
import com.valdelia.android.util.DebugLog;

import org.json.JSONObject;

public class DebugController {

    private static final String TAG = "DebugController";

    private static DebugController singleton;

    /**
     * Persisted under debug_auto_increment_odometers; it has no effect unless debugEnabled is also
     * true.
     */
    private boolean autoIncrementOdometers = false;

    /**
     * Running odometer written into messages; it starts at 100 until initOdometer sees a positive
     * veh_odo.
     */
    private double eld_message_odometer = 100;
    /**
     * created_epoch of the last moving message; -1 means no moving period is open, so no time is
     * added.
     */
    private double last_eld_message_moving_epoch = -1;

    /**
     * Kept in memory only, so it returns to true whenever a new instance is created.
     */
    private boolean eldMessageProcessingEnabled = true;

    private boolean simulateSraReceivedEnabled = false;

    // debugging enabled allows you to override certain debugging settings. it is only
    // turned on for the preview build.
    private boolean debugEnabled = false;

    public static DebugController getInstance() {
        if (singleton==null) {
            singleton = new DebugController();
        }
        return singleton;
    }

    /**
     * Without this call, both persisted flags keep their false defaults.
     */
    public void init(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("keep_truckin_prefs", Context.MODE_PRIVATE);

        autoIncrementOdometers = prefs.getBoolean("debug_auto_increment_odometers", false);

        simulateSraReceivedEnabled = prefs.getBoolean("debug_simulate_sra_received", false);

        debugEnabled = TextUtils.equals("com.valdelia.android", "com.valdelia.android.preview");

    }

    // setup an odometer based on the last ELD message
    public void initOdometer(ELDMessage previousMessage) {
        if (autoIncrementOdometersEnabled()) {
            DebugLog.e(TAG, "initOdometer: " + previousMessage);
            // A null message, or a veh_odo of 0 or less, leaves the current odometer as it is.
            if (previousMessage != null && previousMessage.veh_odo > 0) {
                eld_message_odometer = previousMessage.veh_odo;
            }
            // A moving previous message opens a moving period from its epoch; any other case
            // clears a period left open earlier.
            if (previousMessage != null && TextUtils.equals(previousMessage.type, "vehicle_moving")) {
                last_eld_message_moving_epoch = previousMessage.created_epoch;
            } else {
                last_eld_message_moving_epoch = -1;
            }
        }
    }

    // set eld_message_odometer to the last odometer reading, and then increase it as long as the vehicle has been moving
    public String modifyOdometer(ELDMessage eldMessage, String message) {
        try {
            if (autoIncrementOdometersEnabled()) {
                // Example: with the odometer at 500, a moving message at epoch 1000 gets 500;
                // another message type at 1030 gets 530 and leaves the odometer at 500; a stopped
                // message at 1060 gets 560, closes the period and sets the odometer to 560.
                double time_moving_since_last_message = 0;

                // remember when the vehicle was last seen moving
                if (TextUtils.equals(eldMessage.type, "vehicle_moving")) {
                    // This assignment runs before the subtraction below, so a moving message
                    // itself adds 0.
                    last_eld_message_moving_epoch = eldMessage.created_epoch;
                }
                // add the time moved since the last moving message to the odometer
                if (last_eld_message_moving_epoch > 0) {
                    time_moving_since_last_message = eldMessage.created_epoch - last_eld_message_moving_epoch;
                }
                eldMessage.veh_odo = eld_message_odometer + time_moving_since_last_message;
                // if stopped, reset the moving time
                if (TextUtils.equals(eldMessage.type, "vehicle_stopped")) {
                    last_eld_message_moving_epoch = -1;
                }
                if (TextUtils.equals(eldMessage.type, "vehicle_moving") || TextUtils.equals(eldMessage.type, "vehicle_stopped")) {
                    eld_message_odometer = eldMessage.veh_odo;
                }

                // The message text is parsed as a JSON object, veh_odo is overwritten, and the
                // text is re-serialized with an indent of 2. If parsing fails, the original string
                // is returned, but eldMessage and the odometer fields have already been updated.
                JSONObject jsonObject = new JSONObject(message);
                jsonObject.put("veh_odo", eldMessage.veh_odo);

                message = jsonObject.toString(2);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return message;
    }

    @SuppressLint("CommitPrefEdits")
    public void setAutoIncrementOdometers(Context context, boolean val) {
        DebugLog.i(TAG, "****************************************");
        DebugLog.i(TAG, "SET AUTO-INCREMENT ODOMETERS: " + val);
        DebugLog.i(TAG, "****************************************");
        SharedPreferences prefs = context.getSharedPreferences("keep_truckin_prefs", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("debug_auto_increment_odometers", val);
        autoIncrementOdometers = val;
        // commit writes the preference synchronously; the field above is already updated even if
        // the write fails.
        editor.commit();
    }

    /**
     * Both the stored flag and debugEnabled must be true.
     */
    public boolean autoIncrementOdometersEnabled() {
        return debugEnabled && autoIncrementOdometers;
    }

    public void setEldMessageProcessing(boolean val) {
        DebugLog.i(TAG, "****************************************");
        DebugLog.i(TAG, "ENABLE ELD MESSAGE PROCESSING: " + val);
        DebugLog.i(TAG, "****************************************");
        this.eldMessageProcessingEnabled = val;
    }

    public boolean eldMessageProcessingEnabled() {
        // Returns true whenever debugEnabled is false, so turning processing off has an effect
        // only in debug mode.
        return !debugEnabled || eldMessageProcessingEnabled;
    }

    @SuppressLint("CommitPrefEdits")
    public void setSimulateSraReceived(Context context, boolean val) {
        DebugLog.i(TAG, "****************************************");
        DebugLog.i(TAG, "SET SIMULATE SRA RECEIVED: " + val);
        DebugLog.i(TAG, "****************************************");
        SharedPreferences prefs = context.getSharedPreferences("keep_truckin_prefs", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("debug_simulate_sra_received", val);
        simulateSraReceivedEnabled = val;
        editor.commit();
    }

    public boolean simulateSraReceivedEnabled() {
        // Both the stored flag and debugEnabled must be true.
        return debugEnabled && simulateSraReceivedEnabled;
    }

}
