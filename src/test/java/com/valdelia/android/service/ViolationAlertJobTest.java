package com.valdelia.android.service;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.DialogFragment;
import android.widget.TextView;

import com.valdelia.android.LifeCycleHandler;
import com.valdelia.android.R;
import com.valdelia.android.view.MainActivity;
import com.valdelia.android.view.logs.ViolationAlertDialogActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * A violation alert as APIHelper.scheduleViolationAlerts sets it (title and message extras) is
 * shown as ViolationAlertDialogActivity while a screen of the app is in front, and as a
 * notification that opens the recap otherwise.
 */
@RunWith(RobolectricTestRunner.class)
public class ViolationAlertJobTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void noScreenOfTheAppIsOpen() throws Exception {
        // LifeCycleHandler counts in statics, which outlive a test
        for (String name : new String[]{"resumed", "paused", "started", "stopped"}) {
            Field f = LifeCycleHandler.class.getDeclaredField(name);
            f.setAccessible(true);
            f.setInt(null, 0);
        }
    }

    private void alert(String message) {
        Intent intent = new Intent(app, ViolationAlertService.class);
        intent.setAction("com.valdelia.android");
        intent.putExtra("title", app.getString(R.string.violation_alert));
        intent.putExtra("message", message);
        Robolectric.buildService(ViolationAlertService.class, intent).create().get().onHandleIntent(intent);
    }

    @Test
    public void inTheForegroundTheAlertShowsAsADialog() {
        ActivityController<Activity> screen = Robolectric.buildActivity(Activity.class).setup();
        alert(app.getString(R.string.warning_you_are_in_violation));

        Intent shown = shadowOf(app).getNextStartedActivity();
        assertEquals(ViolationAlertDialogActivity.class.getName(), shown.getComponent().getClassName());
        ViolationAlertDialogActivity dialog = Robolectric.buildActivity(ViolationAlertDialogActivity.class, shown).setup().get();
        ShadowLooper.idleMainLooper();
        DialogFragment fragment = (DialogFragment) dialog.getSupportFragmentManager().findFragmentByTag("violation_alert_dialog_fragment");
        assertNotNull(fragment);
        assertTrue(fragment.getDialog().isShowing());
        assertTrue(hasText(fragment.getView(), app.getString(R.string.warning_you_are_in_violation)));

        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertNull(shadowOf(nm).getNotification(2));
        screen.pause().stop().destroy();
    }

    @Test
    public void inTheBackgroundTheAlertIsANotificationThatOpensTheRecap() throws Exception {
        String message = app.getString(R.string.hos_violation_approaching) + " 30 " + app.getString(R.string.minutes) + ".";
        alert(message);

        assertNull(shadowOf(app).getNextStartedActivity());
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification n = shadowOf(nm).getNotification(2);
        assertNotNull(n);
        assertEquals(app.getString(R.string.violation_alert), shadowOf(n).getContentTitle());
        assertEquals(message, shadowOf(n).getContentText());

        n.contentIntent.send();
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals("kptrkn://recap", opened.getStringExtra("target"));
    }

    private static boolean hasText(android.view.View view, String text) {
        if (view instanceof TextView) {
            return text.contentEquals(((TextView) view).getText());
        }
        if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                if (hasText(group.getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }
}
