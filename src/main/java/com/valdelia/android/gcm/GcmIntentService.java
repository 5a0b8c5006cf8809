package com.valdelia.android.gcm;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.valdelia.android.util.DebugLog;

/**
 * Handles intents from GcmBroadcastReceiver on a worker thread. Every path must reach
 * completeWakefulIntent, or the wake lock is held.
 */
public class GcmIntentService extends IntentService {

    public static final String TAG = "GcmIntentService";

    public GcmIntentService() {
        super("GcmIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Bundle extras = intent.getExtras();
        GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
        // The getMessageType() intent parameter must be the intent you received
        // in your BroadcastReceiver.
        String messageType = gcm.getMessageType(intent);

        // Empty bundles, send-error notices and deleted-messages notices are dropped. Only plain
        // messages are forwarded.
        if (extras != null && !extras.isEmpty() && !GoogleCloudMessaging.MESSAGE_TYPE_SEND_ERROR.equals(messageType) &&
                !GoogleCloudMessaging.MESSAGE_TYPE_DELETED.equals(messageType)) {
            // Filter messages based on message type. Since it is likely that GCM
            // will be extended in the future with new message types, just ignore
            // any message types you're not interested in, or that you don't
            // recognize.
            if (GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE.equals(messageType)) {
                DebugLog.i(TAG, "Received: " + extras.toString());
                handleNotification(extras);
            }
        }
        // Release the wake lock provided by the WakefulBroadcastReceiver.
        GcmBroadcastReceiver.completeWakefulIntent(intent);
    }


    /**
     * Re-broadcasts the push extras as PUSH_ACTION. Limiting it to this package keeps other apps
     * from receiving it.
     */
    private void handleNotification(Bundle extras) {
        Intent intent = new Intent("com.valdelia.android.PUSH_ACTION");
        intent.setPackage(getPackageName());

        intent.putExtras(extras);
        DebugLog.i(TAG, "sending extras: " + intent.getExtras().toString());

        // The broadcast is ordered so receivers run by priority. The anonymous result receiver
        // always runs last, even if an earlier receiver aborts, and it only logs the final result
        // extras.
        sendOrderedBroadcast(intent,
                null,   // permission
                new BroadcastReceiver() {
                    @SuppressLint("NewApi")
                    @Override
                    public void onReceive(Context context, Intent intent) {
                        // Final result broadcast receiver

                        Bundle finalResultExtras = getResultExtras(true);
                        if (finalResultExtras != null) {
                            DebugLog.i(TAG, "Final Result Receiver = " + finalResultExtras.toString());
                        }
                    }
                },
                null,   // scheduler
                Activity.RESULT_OK,
                null,   // initialData
                extras);
    }


}
