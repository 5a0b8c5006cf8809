/*
 * Stand-in for Google Play services' com.google.android.gms.gcm.GoogleCloudMessaging.
 * Google Cloud Messaging is no longer served and needs the Play services app, which Robolectric
 * lacks. register() makes the registration id on the device: a random UUID-based id, kept in
 * this stand-in's own preferences so that the same sender gets the same id again, as GCM gave
 * one id per app instance. getMessageType() reads the "message_type" extra of a received push
 * intent; a push without one is a plain message. Members: those GcmClient and GcmIntentService
 * call.
 */
package com.google.android.gms.gcm;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.util.UUID;

public class GoogleCloudMessaging {

    /** A message sent to the device. */
    public static final String MESSAGE_TYPE_MESSAGE = "gcm";
    /** Messages were deleted on the server before the device got them. */
    public static final String MESSAGE_TYPE_DELETED = "deleted_messages";
    /** A message sent upstream from the device could not be delivered. */
    public static final String MESSAGE_TYPE_SEND_ERROR = "send_error";

    private static final String PREFS = "gcm_stand_in";
    private static GoogleCloudMessaging instance;

    private final Context context;

    private GoogleCloudMessaging(Context context) {
        this.context = context;
    }

    public static synchronized GoogleCloudMessaging getInstance(Context context) {
        if (instance == null) {
            instance = new GoogleCloudMessaging(context.getApplicationContext() != null ? context.getApplicationContext() : context);
        }
        return instance;
    }

    /** Returns this app instance's registration id for the sender, made and kept on first use. */
    public synchronized String register(String senderId) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        String key = "registration_id:" + senderId;
        String id = prefs.getString(key, null);
        if (id == null) {
            id = "gcm-" + UUID.randomUUID().toString();
            prefs.edit().putString(key, id).commit();
        }
        return id;
    }

    /** The type of a received push intent: its "message_type" extra, else a plain message. */
    public String getMessageType(Intent intent) {
        if (intent == null) {
            return null;
        }
        String type = intent.getStringExtra("message_type");
        return type != null ? type : MESSAGE_TYPE_MESSAGE;
    }
}
