package com.valdelia.android.service;

import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.widget.TextView;

import com.valdelia.android.R;
import com.valdelia.android.model.Event;
import com.valdelia.android.model.Log;
import com.valdelia.android.model.Odometer;
import com.valdelia.android.singleton.ELDController;
import com.valdelia.android.singleton.LogsController;
import com.valdelia.android.util.time.TimeUtil;
import com.valdelia.android.view.eld.ELDLockActivity;
import com.valdelia.android.view.eld.ELDLockDisconnectedActivity;
import com.valdelia.android.view.eld.modal.DrivingDialogActivity;
import com.valdelia.eld.device.ShadowELDBluetoothDevice;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Signed in from the app's start and connected to vehicle 101's ELD (as in ELDConnectJobTest), the
 * truck drives off: the device's vehicle_moving makes a driving event on today's log and the app
 * locks the screen. On the road the phone loses the device for a while, shown on the disconnected
 * screen. The truck drives 20 minutes at 88 km/h and stops; after five stationary minutes the lock
 * screen asks whether the driver is still driving, and with no answer a minute later the driver is
 * on duty again from the stop, with the drive's odometer readings on the log; the drive and the
 * device's messages reach the server. The app's classes (and the device's) run on Robolectric's
 * clock here, so that those minutes can pass.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowELDBluetoothDevice.class, instrumentedPackages = { "com.valdelia.android", "com.valdelia.eld" })
public class ELDDrivingJobTest extends ELDTestSupport {

    @Test
    public void drivingLocksTheScreenAndStoppingReturnsToOnDutyWithTheOdometer() throws Exception {
        signIn();
        pickVehicle();
        waitFor("the connection", () -> ELDController.getInstance().isSocketConnectedToSelectedVehicle(context));

        eld.setSpeed(88);
        waitFor("the driving event", () -> LogsController.getInstance().isLastEventDrivingOrSDS(context));
        Map<String, Object> moving = sentFrame("vehicle_moving");
        Event driving = LogsController.getInstance().getLastEvent(context);
        assertEquals("driving", driving.type);
        assertEquals(TimeUtil.convertSecondsToTime(((Number) moving.get("created_epoch")).longValue()), driving.time);
        ActivityController<ELDLockActivity> lockScreen = Robolectric.buildActivity(ELDLockActivity.class, started(ELDLockActivity.class)).setup();
        assertEquals("IN MOTION", vehicleStatus(lockScreen));

        // the phone loses the device on the road; the lock screen, after a minute without it (not
        // waited for here), opens the disconnected screen, which closes when the device is back
        eld.outOfRange();
        waitFor("the lost link", () -> !ELDController.getInstance().isSocketConnectedToSelectedVehicle(context));
        ELDController.getInstance().showLockDisconnectedScreen(lockScreen.get());
        ActivityController<ELDLockDisconnectedActivity> disconnected = Robolectric.buildActivity(ELDLockDisconnectedActivity.class, started(ELDLockDisconnectedActivity.class)).setup();
        assertEquals("You are not connected to vehicle 101", ((TextView) disconnected.get().findViewById(R.id.iconText)).getText().toString());
        eld.backInRange();
        // the app retries every 15 s while it is in front
        ShadowSystemClock.advanceBy(Duration.ofSeconds(16));
        waitFor("the reconnection", () -> ELDController.getInstance().isSocketConnectedToSelectedVehicle(context));
        waitFor("the disconnected screen to close", () -> disconnected.get().isFinishing());
        disconnected.destroy();
        assertEquals("driving", LogsController.getInstance().getLastEvent(context).type);

        passTime(20 * 60);
        eld.setSpeed(0);
        waitFor("the vehicle to stand", () -> ELDController.getInstance().getVehicleMotion() == ELDController.VEHICLE_STATIONARY);
        waitFor("the lock screen to say so", () -> "STATIONARY".equals(vehicleStatus(lockScreen)));

        // five minutes standing: the lock screen asks whether the driver goes on driving
        passTime(5 * 60 + 4);
        ActivityController<DrivingDialogActivity> question = Robolectric.buildActivity(DrivingDialogActivity.class, started(DrivingDialogActivity.class)).setup();
        DialogFragment asked = (DialogFragment) question.get().getSupportFragmentManager().findFragmentByTag("eld_driving_dialog_fragment");
        assertEquals(context.getString(R.string.do_you_want_to_continue_driving_or_update_your_duty_status),
                ((TextView) asked.getView().findViewById(R.id.sectionText)).getText().toString());
        // no answer: a minute later the driver is on duty, and the question goes (the app checks
        // the minute once a second, so the last seconds pass one by one)
        passTime(56);
        for (int second = 0; second < 8 && !"on_duty".equals(LogsController.getInstance().getLastEvent(context).type); second++) {
            ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
            Thread.sleep(1100);
            shadowOf(Looper.getMainLooper()).idle();
        }
        waitFor("on duty", () -> "on_duty".equals(LogsController.getInstance().getLastEvent(context).type));
        waitFor("the question to close", () -> question.get().isFinishing());
        question.destroy();
        Map<String, Object> stopped = sentFrame("vehicle_stopped");
        Event onDuty = LogsController.getInstance().getLastEvent(context);
        assertEquals(TimeUtil.convertSecondsToTime(((Number) stopped.get("created_epoch")).longValue()), onDuty.time);
        waitFor("the lock screen to close", () -> lockScreen.get().isFinishing());

        // the drive's odometer readings, in the vehicle's miles, on the log
        Log log = LogsController.getInstance().getLogForTime(context, onDuty.time_long());
        Odometer odometer = log.odometers.get("101").get(0);
        assertEquals(miles(moving.get("veh_odo")), odometer.start.intValue());
        assertEquals(miles(stopped.get("veh_odo")), odometer.end.intValue());
        lockScreen.destroy();

        // the device's messages and the drive reach the server
        passTime(32);
        waitFor("the messages on the server", () -> backend.getELDMessages().stream().anyMatch(m -> "vehicle_stopped".equals(m.path("type").asText())));
        waitFor("the drive on the server", () -> backend.getLogData(driverID, "events").stream().anyMatch(e -> "driving".equals(e.path("type").asText())));
    }

    private static int miles(Object kilometers) {
        return (int) (((Number) kilometers).doubleValue() / 1.609344);
    }

    private String vehicleStatus(ActivityController<ELDLockActivity> lockScreen) {
        return ((TextView) lockScreen.get().findViewById(R.id.vehicleStatus)).getText().toString();
    }

    private Map<String, Object> sentFrame(String type) {
        for (Map<String, Object> frame : eld.getFramesSent()) {
            if (type.equals(frame.get("type"))) {
                return frame;
            }
        }
        throw new AssertionError("the device sent no " + type);
    }
}
