/*
 * Shows a violation alert from the intent's title and message extras and picks how to present it
 * based on the app's state. On API 14 and later, when LifeCycleHandler reports the app as
 * foreground or visible, it starts ViolationAlertDialogActivity with the same extras. Otherwise it
 * posts a system notification whose tap opens MainActivity with a target extra. As an
 * IntentService, onHandleIntent runs on a worker thread and handles one intent at a time.
 */
package com.valdelia.android.service;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

import com.valdelia.android.LifeCycleHandler;
import com.valdelia.android.R;
import com.valdelia.android.util.DebugLog;
import com.valdelia.android.view.MainActivity;
import com.valdelia.android.view.logs.ViolationAlertDialogActivity;

public class ViolationAlertService extends IntentService {
    private static final String TAG = "ViolationAlertService";

    public ViolationAlertService() {
        super("ViolationAlertService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        DebugLog.i(TAG, "onHandleIntent: " + intent.toString() + "    extras: " + intent.getExtras().toString());

        String title = intent.getStringExtra("title");
        String message = intent.getStringExtra("message");

        // Both conditions must hold for the dialog; if either fails, the alert becomes a
        // notification.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH && (LifeCycleHandler.isApplicationInForeground() || LifeCycleHandler.isApplicationVisible())) {
            // Launch a dialog from here
            Intent alertIntent = new Intent(Intent.ACTION_MAIN);
            alertIntent.setClass(getApplicationContext(), ViolationAlertDialogActivity.class);
            // An activity started from the application context rather than an Activity needs
            // NEW_TASK.
            alertIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            alertIntent.putExtra("title", title);
            alertIntent.putExtra("message", message);
            getApplicationContext().startActivity(alertIntent);
        } else {
            // Show notification
            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            Intent i = new Intent(getApplicationContext(), MainActivity.class);
            // MainActivity reads this target extra to decide where to go when the notification is
            // tapped.
            i.putExtra("target", "kptrkn://recap");
            intent.setAction("com.valdelia.android");

            // Request code 0 with FLAG_UPDATE_CURRENT reuses any matching pending intent and
            // replaces its extras with these.
            PendingIntent contentIntent = PendingIntent.getActivity(getApplicationContext(), 0, i, PendingIntent.FLAG_UPDATE_CURRENT);
            // The notification title is a fixed string resource, so the title extra is used only
            // on the dialog path; the message serves as both the collapsed and the expanded text.
            final NotificationCompat.Builder builder = new NotificationCompat.Builder(getApplicationContext())
                    .setContentTitle(getResources().getString(R.string.violation_alert))
                    .setStyle(new NotificationCompat.BigTextStyle().bigText(message))
                    .setAutoCancel(true)
                    .setContentText(message);

            // Maximum priority is set only from Jelly Bean on; older versions keep the default
            // priority.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                builder.setPriority(NotificationCompat.PRIORITY_MAX);
            }
            // From Lollipop on, a separate small icon and an accent color are used; earlier
            // versions use the launcher icon for both icons.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                builder.setColor(getResources().getColor(R.color.primary_blue));
                builder.setSmallIcon(R.drawable.icon_small_48);
                builder.setLargeIcon(BitmapFactory.decodeResource(getResources(), R.drawable.ic_launcher));
            } else {
                builder.setSmallIcon(R.drawable.ic_launcher);
                builder.setLargeIcon(BitmapFactory.decodeResource(getResources(), R.drawable.ic_launcher));
            }

            // DEFAULT_ALL asks for the default sound, vibration and lights.
            builder.setDefaults(Notification.DEFAULT_ALL);
            builder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
            builder.setContentIntent(contentIntent);

            // The fixed id 2 makes each new alert replace a previous one that is still showing,
            // instead of stacking.
            notificationManager.notify(2, builder.build());
        }
    }

}
