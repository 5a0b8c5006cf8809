/*
 * Turns a received broadcast's extras into a single status-bar notification that opens
 * MainActivity when tapped. onReceive logs every extra and hands the bundle to sendNotification.
 * That method reads the "message", "sound", "target", "webview" and "browser" extras, passes the
 * last three on to the launch intent, and picks icons and alert defaults by platform version and
 * sound value.
 */
package com.valdelia.android.gcm;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;

import com.valdelia.android.R;
import com.valdelia.android.util.DebugLog;
import com.valdelia.android.view.MainActivity;

import java.util.Set;

/**
 * Notification receiver that shows a notification built from the received push extras.
 */
public class NotificationBroadcastReceiver extends BroadcastReceiver {
    private static final String TAG = "NotificationBroadcastReceiver";

    public static final int NOTIFICATION_ID = 1;


    private void sendNotification(Context context, Bundle extras) {
        NotificationManager mNotificationManager = (NotificationManager) context
                .getSystemService(Context.NOTIFICATION_SERVICE);

        String message = extras.getString("message");
        String sound = extras.getString("sound"); // default for default sound
        String target = extras.getString("target");
        String webViewURL = extras.getString("webview");
        String browserURL = extras.getString("browser");

        // Without a non-empty message, no notification is shown at all.
        if (message == null || TextUtils.isEmpty(message)) {
            return;
        }

        // construct pending intent
        Intent launchIntent = new Intent(context, MainActivity.class);
        launchIntent.putExtra("webview", webViewURL);
        launchIntent.putExtra("browser", browserURL);
        launchIntent.putExtra("target", target);

        // The action and request code 0 stay the same on every call. FLAG_UPDATE_CURRENT therefore
        // reuses one PendingIntent and replaces its extras with the newest push's target and URLs.
        launchIntent.setAction(context.getPackageName());
        PendingIntent contentIntent = PendingIntent.getActivity(context, 0, launchIntent,
                PendingIntent.FLAG_UPDATE_CURRENT);

        // construct notification
        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context)
                .setContentTitle("Fleet Logbook")
                .setStyle(new NotificationCompat.BigTextStyle().bigText(message))
                .setAutoCancel(true)
                .setContentText(message);

        // From Lollipop on, a tinted dedicated small icon is used. Earlier versions use the
        // launcher icon for both small and large icons.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // status bar icon color
            mBuilder.setColor(ContextCompat.getColor(context, R.color.primary_blue));
            // icon
            mBuilder.setSmallIcon(R.drawable.icon_small_48);
            // large
            mBuilder.setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_launcher));
        } else {
            mBuilder.setSmallIcon(R.drawable.ic_launcher);
            mBuilder.setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_launcher));
        }

        // set sound
        if (TextUtils.equals(sound, "default")) {
            mBuilder.setDefaults(Notification.DEFAULT_ALL);
            mBuilder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
        } else {
            mBuilder.setDefaults(Notification.DEFAULT_LIGHTS | Notification.DEFAULT_VIBRATE);
        }

        mBuilder.setContentIntent(contentIntent);
        // The fixed ID means each new push replaces the notification already shown instead of
        // stacking.
        mNotificationManager.notify(NOTIFICATION_ID, mBuilder.build());
    }


    @Override
    public void onReceive(Context context, Intent intent) {
        Bundle extras = intent.getExtras();
        if (extras != null) {
            DebugLog.i(TAG, "extras: " + extras.toString());

            // Each key is logged with its value before the notification is built.
            Set<String> keys = extras.keySet();
            for (String key : keys) {
                DebugLog.i(TAG, "key: " + key + " : " + extras.get(key).toString());
            }

            sendNotification(context, extras);
        }
    }
}
