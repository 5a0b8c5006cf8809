package com.valdelia.android.service;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.TextView;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.valdelia.android.R;
import com.valdelia.android.model.HOSAvailabilityTimes;
import com.valdelia.android.singleton.LogsController;
import com.valdelia.android.view.MainActivity;
import com.valdelia.android.view.StartJobTest;
import com.valdelia.android.view.logs.LogsTestSupport;
import com.valdelia.android.view.logs.UpdateDutyStatusActivity;
import com.valdelia.android.view.logs.ViolationAlertDialogActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowSystem;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;
import java.time.Instant;
import java.time.ZonedDateTime;
import java.time.temporal.ChronoUnit;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicBoolean;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Violation alerts from the app's start: a driver on duty for six hours (the 30-minute break is
 * due after eight) goes driving from the duty status bar. At its next check of the hours the app's
 * analysis sets two alarms for ViolationAlertService: the warning, as many minutes ahead as the
 * driver asked (30), and the violation. Over a screen of the app an alert shows as
 * ViolationAlertDialogActivity; with the app in the background, as a notification that opens the
 * recap. The app's classes run on Robolectric's clock here, so that the quarter hour to that
 * check can pass.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.valdelia.android")
public class ViolationAlertJobTest extends LogsTestSupport {

    @Test
    public void theWarningShowsOverTheAppAndTheViolationAsANotificationToTheRecap() throws Exception {
        SystemClock.setCurrentTimeMillis(Instant.now().toEpochMilli());
        driver.put("violation_alerts", "30");
        ZonedDateTime now = ZonedDateTime.now(driverZone);
        ZonedDateTime quarter = now.truncatedTo(ChronoUnit.HOURS).plusMinutes(now.getMinute() / 15 * 15);
        ZonedDateTime onDuty = quarter.minusHours(6);
        // on the server: off duty for weeks, on duty six hours ago, a drive that stopped half an
        // hour ago; the driver goes driving again from the duty status bar
        status(quarter.minusDays(20), "off_duty");
        status(onDuty, "on_duty");
        status(onDuty.plusMinutes(15), "driving");
        status(quarter.minusMinutes(30), "on_duty");
        signedInHome();

        main.findViewById(R.id.qssLayout).performClick();
        ShadowActivity.IntentForResult started = leaveHome();
        ActivityController<UpdateDutyStatusActivity> screen = Robolectric.buildActivity(UpdateDutyStatusActivity.class, started.intent).setup();
        screen.get().findViewById(R.id.buttonDriving).performClick();
        StartJobTest.type(screen.get(), R.id.location, "Joliet, IL");
        StartJobTest.submit(screen.get());
        backHome(started, screen.get());
        screen.pause().stop().destroy();

        // the app checks the hours every quarter hour; the analysis then sets the alarms. The logs
        // screen skips a check that comes while it is still updating (the next one does it), so
        // the clock moves on a quarter hour while no update runs, and again if none was set
        ShadowAlarmManager alarms = shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE));
        AtomicBoolean updating = (AtomicBoolean) field(main.getSupportFragmentManager().findFragmentById(R.id.content_frame), "updatingData");
        long[] moveOnAt = {0};
        idleUntil(() -> {
            if (System.currentTimeMillis() > moveOnAt[0] && !updating.get()) {
                ShadowSystemClock.advanceBy(Duration.ofMinutes(15));
                moveOnAt[0] = System.currentTimeMillis() + 5000;
            }
            return alarms.getScheduledAlarms().size() == 2;
        });
        ShadowAlarmManager.ScheduledAlarm warning = alarm(alarms, 2);
        ShadowAlarmManager.ScheduledAlarm violation = alarm(alarms, 3);
        HOSAvailabilityTimes left = LogsController.getInstance().getAvailabilityTimesForActiveCycle();
        assertEquals(8 * 3600 - (left.checked_at - onDuty.toEpochSecond()), (long) left.break_time_remaining, 1);
        assertEquals((int) left.break_time_remaining, left.get_nearest_violation_time("70_8"));
        // (set at the check, to the second: the analysis counts in seconds)
        long checked = SystemClock.elapsedRealtime() - (ShadowSystem.currentTimeMillis() - left.checked_at * 1000L);
        assertEquals(checked + left.break_time_remaining * 1000L, violation.triggerAtTime, 1000);
        assertEquals(violation.triggerAtTime - 30 * 60 * 1000L, warning.triggerAtTime, 1000);

        // the warning's time comes with the home in front: a dialog over it
        drainStartedActivities();
        alarms.fireAlarm(warning);
        ServiceController<ViolationAlertService> service = runService();
        Intent shown = startedActivity();
        assertEquals(ViolationAlertDialogActivity.class.getName(), shown.getComponent().getClassName());
        service.destroy();
        ActivityController<ViolationAlertDialogActivity> alert = Robolectric.buildActivity(ViolationAlertDialogActivity.class, shown).setup();
        shadowOf(Looper.getMainLooper()).idle();
        View dialog = ((DialogFragment) alert.get().getSupportFragmentManager().findFragmentByTag("violation_alert_dialog_fragment")).getView();
        assertEquals("Violation Alert", text(dialog, R.id.titleText));
        assertEquals("HOS violation approaching in 30 minutes.", text(dialog, R.id.sectionText));
        dialog.findViewById(R.id.cancelButton).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(alert.get().isFinishing());
        alert.pause().stop().destroy();

        // the driver has left the app when the violation's time comes: a notification
        home.pause().stop();
        alarms.fireAlarm(violation);
        service = runService();
        NotificationManager notifications = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        idleUntil(() -> shadowOf(notifications).getNotification(2) != null);
        service.destroy();
        Notification posted = shadowOf(notifications).getNotification(2);
        assertEquals("Violation Alert", shadowOf(posted).getContentTitle());
        assertEquals("Warning: you are in violation.", shadowOf(posted).getContentText());
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());

        // its tap opens the home with the recap of the hours slid in
        posted.contentIntent.send();
        Intent opened = startedActivity();
        assertEquals(MainActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals("kptrkn://recap", opened.getStringExtra("target"));
        MainActivity recapHome = open(MainActivity.class, opened);
        waitFor("the recap", () -> recapHome.getSlidingMenu().isSecondaryMenuShowing());
        assertEquals("Logs & DVIR", ((TextView) recapHome.getActionBar().getCustomView().findViewById(R.id.actionBarHeader)).getText().toString());
        home.restart().resume();   // back, to be closed with the others
    }

    @Test
    public void aTurnedAlertShowsOneDialogWhoseOKStillClosesIt() throws Exception {
        Intent shown = new Intent(context, ViolationAlertDialogActivity.class);
        shown.putExtra("title", "Violation Alert");
        shown.putExtra("message", "HOS violation approaching in 30 minutes.");
        ActivityController<ViolationAlertDialogActivity> alert = Robolectric.buildActivity(ViolationAlertDialogActivity.class, shown).setup();
        // the phone turns: the activity is made again, its dialog restored
        alert.recreate();
        shadowOf(Looper.getMainLooper()).idle();
        int dialogs = 0;
        for (Fragment f : alert.get().getSupportFragmentManager().getFragments()) {
            dialogs += f instanceof DialogFragment ? 1 : 0;
        }
        assertEquals(1, dialogs);
        View dialog = ((DialogFragment) alert.get().getSupportFragmentManager().findFragmentByTag("violation_alert_dialog_fragment")).getView();
        assertEquals("HOS violation approaching in 30 minutes.", text(dialog, R.id.sectionText));
        dialog.findViewById(R.id.cancelButton).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(alert.get().isFinishing());
        alert.pause().stop().destroy();
    }

    private void status(ZonedDateTime time, String type) {
        ObjectNode event = new ObjectMapper().createObjectNode();
        event.put("type", type);
        event.put("time", time.toInstant().toString());
        backend.addLogData(driver.get("id").asInt(), "events", event);
    }

    private static ShadowAlarmManager.ScheduledAlarm alarm(ShadowAlarmManager alarms, int requestCode) {
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            if (shadowOf(alarm.operation).getRequestCode() == requestCode) {
                assertEquals(AlarmManager.ELAPSED_REALTIME_WAKEUP, alarm.type);
                return alarm;
            }
        }
        throw new AssertionError("no alarm with request code " + requestCode);
    }

    /** The service the fired alarm started, started as the system does (its work on its own thread). */
    private ServiceController<ViolationAlertService> runService() {
        Intent start;
        do {
            start = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        } while (!ViolationAlertService.class.getName().equals(start.getComponent().getClassName()));
        return Robolectric.buildService(ViolationAlertService.class, start).create().startCommand(0, 1);
    }

    private void drainStartedActivities() {
        while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null) {
            // started on the way here
        }
    }

    private Intent startedActivity() throws Exception {
        Intent[] next = new Intent[1];
        idleUntil(() -> (next[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
        return next[0];
    }

    /** Waits while background threads work, running the main looper's due tasks (its clock stays). */
    private static void idleUntil(Callable<Boolean> done) throws Exception {
        long until = System.currentTimeMillis() + 60000;
        while (!done.call()) {
            assertTrue("waited in vain", System.currentTimeMillis() < until);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }
}
