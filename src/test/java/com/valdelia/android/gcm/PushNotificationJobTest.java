package com.valdelia.android.gcm;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.valdelia.android.view.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPowerManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/**
 * A push arrives as GCM delivers it: GcmBroadcastReceiver (from the manifest) hands it, holding a
 * wake lock, to GcmIntentService, which re-broadcasts it to NotificationBroadcastReceiver.
 */
@RunWith(RobolectricTestRunner.class)
public class PushNotificationJobTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /** Delivers a push intent and runs GcmIntentService on what the receiver started. */
    private void deliver(Intent push) {
        push.addCategory(app.getPackageName());
        app.sendOrderedBroadcast(push, null);
        ShadowLooper.idleMainLooper();
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(GcmIntentService.class.getName(), started.getComponent().getClassName());
        Robolectric.buildService(GcmIntentService.class, started).create().get().onHandleIntent(started);
        ShadowLooper.idleMainLooper();
        // the wake lock taken for the push is let go
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
    }

    @Test
    public void aPushPostsANotificationWhoseTapOpensMainActivity() throws Exception {
        Intent push = new Intent("com.google.android.c2dm.intent.RECEIVE");
        push.putExtra("message", "Your logs were approved");
        push.putExtra("target", "kptrkn://logs");
        push.putExtra("webview", "https://example.com/news");
        push.putExtra("sound", "default");
        deliver(push);

        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification n = shadowOf(nm).getNotification(NotificationBroadcastReceiver.NOTIFICATION_ID);
        assertNotNull(n);
        assertEquals("Your logs were approved", shadowOf(n).getContentText());

        n.contentIntent.send();
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals("kptrkn://logs", opened.getStringExtra("target"));
        assertEquals("https://example.com/news", opened.getStringExtra("webview"));
    }

    @Test
    public void aDeletedMessagesNoticeIsDropped() {
        Intent push = new Intent("com.google.android.c2dm.intent.RECEIVE");
        push.putExtra("message_type", "deleted_messages");
        push.putExtra("message", "3 messages were deleted");
        deliver(push);

        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertNull(shadowOf(nm).getNotification(NotificationBroadcastReceiver.NOTIFICATION_ID));
    }
}
