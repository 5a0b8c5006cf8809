package com.valdelia.android.view.logs;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.fasterxml.jackson.databind.node.ObjectNode;
import com.valdelia.android.R;
import com.valdelia.android.service.ELDTestSupport;
import com.valdelia.android.database.DataManager;
import com.valdelia.android.model.DrivingPeriod;
import com.valdelia.android.model.Event;
import com.valdelia.android.model.Log;
import com.valdelia.android.service.ELDService;
import com.valdelia.android.service.LocationService;
import com.valdelia.android.singleton.ELDController;
import com.valdelia.android.singleton.GlobalData;
import com.valdelia.android.singleton.LogsController;
import com.valdelia.android.util.time.TimeUtil;
import com.valdelia.android.view.StartJobTest;
import com.valdelia.android.view.eld.ELDStationaryTimer;
import com.valdelia.eld.device.ShadowELDBluetoothDevice;
import com.valdelia.eld.device.StubELD;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;
import java.time.Instant;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Unidentified driving: the truck was driven with nobody signed in on its ELD. When the driver
 * signs in and picks the truck, the device hands over what it recorded; the logs list shows the
 * driving as unidentified, and the driver claims it onto the log, which then goes to the server.
 * The app's classes and the device's run on Robolectric's clock here, so that the drive can have
 * happened before the driver signs in.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowELDBluetoothDevice.class, instrumentedPackages = { "com.valdelia.android", "com.valdelia.eld" })
public class UnidentifiedDrivingJobTest extends LogsHomeTestSupport {

    private StubELD eld;
    private ServiceController<ELDService> service;

    @Test
    public void drivingWithNobodySignedInIsListedAndClaimed() throws Exception {
        // the phone's clock reads half an hour ago; the truck's ELD is on, no phone on it
        SystemClock.setCurrentTimeMillis(Instant.now().toEpochMilli() - 31 * 60 * 1000L);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        eld = new StubELD("00:1A:7D:DA:71:13", "LBB2-4417", "1FUJGLDR7CLBP8834");
        eld.setOdometer(160934.4);
        eld.setEngineHours(5120.25);
        eld.setPosition(32.7767, -96.7970);
        eld.powerOn();
        addDriver();
        driver.put("eld_mode", "logs");
        int vehicleID = backend.addVehicle(companyID, "101");
        backend.addELDDevice(vehicleID, eld.getIdentifier(), eld.getBtMac(), eld.getPublicKey(), backend.addELDVersion(eld.getSwPkgVersion(), new byte[]{1, 2, 3, 4}, false));

        // someone drives the truck for 20 minutes and leaves it standing
        eld.setSpeed(88);
        ShadowSystemClock.advanceBy(Duration.ofMinutes(20));
        eld.setSpeed(0);
        ShadowSystemClock.advanceBy(Duration.ofMinutes(10));

        signIn("pat@example.com", "secret1");
        // the driver picks vehicle 101, as VehicleSelectionActivity does (the vehicles fetched,
        // the pick kept); the ELD service that the home binds starts and connects
        assertEquals(200, await(cb -> api().getVehicles(context, cb)).statusCode);
        GlobalData.getInstance().setQvsSelectedVehicleID(context, vehicleID);
        // the ELD service binds LocationService, which the system would create
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(context, LocationService.class), Robolectric.buildService(LocationService.class).create().get().onBind(null));
        service = Robolectric.buildService(ELDService.class).create();
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(context, ELDService.class), service.get().onBind(null));
        waitFor("the connection", () -> ELDController.getInstance().isSocketConnectedToSelectedVehicle(context));

        waitFor("the unidentified driving in the list", () -> unidentifiedRow() >= 0);
        TextView summary = (TextView) logList().getChildAt(unidentifiedRow() - logList().getFirstVisiblePosition()).findViewById(R.id.dayView);
        assertEquals("1 driving event", summary.getText().toString());
        tapRow(unidentifiedRow());
        ShadowActivity.IntentForResult opened = startedForResult(UnidentifiedDrivingSummaryActivity.class);
        leaveHome();

        UnidentifiedDrivingSummaryActivity summaryScreen = Robolectric.buildActivity(UnidentifiedDrivingSummaryActivity.class, opened.intent).setup().get();
        assertEquals("Claim any of the unidentified driving events for vehicle 101", text(summaryScreen, R.id.titleText));
        assertEquals("20m 0s", text(summaryScreen, R.id.duration));
        assertEquals("18.2 mi", text(summaryScreen, R.id.distance));
        String to = text(summaryScreen, R.id.to);
        summaryScreen.findViewById(R.id.claimDrivingEvent).performClick();
        assertEquals(context.getString(R.string.driving_event_claimed), StartJobTest.notificationText(summaryScreen));
        assertTrue(summaryScreen.findViewById(R.id.noDrivingPeriodsLayout).isShown());

        // the drive is the driver's now: driving from its start, and at the stop the status the
        // driver had before (off duty) again, with the place
        Event driving = null;
        for (Event event : DataManager.getInstance(context).getAllEvents(DataManager.STATUS_DELETE)) {
            if ("driving".equals(event.type)) {
                driving = event;
            }
        }
        assertEquals(TimeUtil.convertSecondsToTime(sentEpoch("vehicle_moving")), driving.time);
        Event atTheStop = DataManager.getInstance(context).getEventAtTime(TimeUtil.convertSecondsToTime(sentEpoch("vehicle_stopped")));
        assertEquals("off_duty", atTheStop.type);
        assertEquals(to, atTheStop.location);

        // back in the list, the claimed drive goes to the server and the row goes
        summaryScreen.finish();
        backHome(opened, Activity.RESULT_CANCELED);
        final String drivingID = driving.offline_id;
        waitFor("the claimed drive on the server", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                for (ObjectNode event : backend.getLogData(driver.get("id").asInt(), "events")) {
                    if (drivingID.equals(event.get("offline_id").asText())) {
                        return true;
                    }
                }
                return false;
            }
        });
        waitFor("the list without the drive", () -> unidentifiedRow() < 0);
    }

    /**
     * A drive over the driver's own driving, or on a day the driver was not yet on the ELD, is
     * listed with the conflict and cannot be claimed.
     */
    @Test
    public void aDriveInConflictWithTheLogCannotBeClaimed() throws Exception {
        // the phone's clock reads the real time
        SystemClock.setCurrentTimeMillis(Instant.now().toEpochMilli());
        addDriver();
        driver.put("eld_mode", "logs");
        int vehicleID = backend.addVehicle(companyID, "101");
        signedInWithLogs();
        assertEquals(200, await(cb -> api().getVehicles(context, cb)).statusCode);
        GlobalData.getInstance().setQvsSelectedVehicleID(context, vehicleID);
        DataManager db = DataManager.getInstance(context);
        // two days ago the driver kept paper logs
        Log twoDaysAgo = LogsController.getInstance().getLogs(context, true).get(2);
        twoDaysAgo.eld_mode = "none";
        db.upsert(twoDaysAgo);
        // and drove, by the phone's log, from two hours ago for an hour
        long now = System.currentTimeMillis() / 1000 / 60 * 60;
        db.upsertEvent(new Event(TimeUtil.convertSecondsToTime(now - 2 * 3600), "driving"), "", false);
        db.upsertEvent(new Event(TimeUtil.convertSecondsToTime(now - 3600), "on_duty"), "", false);
        // what the ELD recorded for no driver
        db.upsertDrivingPeriod(drive(vehicleID, now - 100 * 60, now - 80 * 60));
        db.upsertDrivingPeriod(drive(vehicleID, twoDaysAgo.utc_start_time_long() + 10 * 3600, twoDaysAgo.utc_start_time_long() + 11 * 3600));

        UnidentifiedDrivingSummaryActivity screen = Robolectric.buildActivity(UnidentifiedDrivingSummaryActivity.class).setup().get();
        ViewGroup cards = (ViewGroup) screen.findViewById(R.id.cardContainer);
        assertEquals(2, cards.getChildCount());
        assertEquals(context.getString(R.string.conflicting_driving_event_on_your_log), text(cards.getChildAt(0), R.id.conflict));
        assertEquals(context.getString(R.string.log_not_yet_eld_enabled_on_this_day), text(cards.getChildAt(1), R.id.conflict));
        for (int i = 0; i < 2; i++) {
            assertTrue(cards.getChildAt(i).findViewById(R.id.conflictLayout).isShown());
            assertEquals(View.GONE, cards.getChildAt(i).findViewById(R.id.claimDrivingEvent).getVisibility());
        }
    }

    private static DrivingPeriod drive(int vehicleID, long start, long end) {
        DrivingPeriod drive = new DrivingPeriod();
        drive.vehicle_id = vehicleID;
        drive.start_time = TimeUtil.convertSecondsToTime(start);
        drive.end_time = TimeUtil.convertSecondsToTime(end);
        drive.start_eld_event_offline_id = UUID.randomUUID().toString();
        drive.end_eld_event_offline_id = UUID.randomUUID().toString();
        drive.distance = 30.0;
        return drive;
    }

    @After
    public void offTheTruck() throws Exception {
        closeHome();
        home = null;
        if (eld == null) {
            return;
        }
        eld.powerOff();
        if (service != null) {
            // on a phone, unbinding a connection that was never bound throws (ELDService catches it)
            shadowOf(RuntimeEnvironment.getApplication()).setUnbindServiceShouldThrowIllegalArgument(true);
            service.destroy();
            shadowOf(RuntimeEnvironment.getApplication()).setUnbindServiceShouldThrowIllegalArgument(false);
        }
        ELDStationaryTimer.getInstance().stopTimer("test");
        ELDTestSupport.awaitAppThreads();
    }

    /** The list position of the unidentified driving row (-1 for none). */
    private int unidentifiedRow() {
        for (int i = 0; i < logList().getCount(); i++) {
            if (row(i) != null && row(i).drivingPeriods != null) {
                return i;
            }
        }
        return -1;
    }

    /** When the device says the event it sent of that type happened (epoch seconds). */
    private long sentEpoch(String type) {
        for (Map<String, Object> frame : eld.getFramesSent()) {
            if (type.equals(frame.get("type"))) {
                return ((Number) frame.get("created_epoch")).longValue();
            }
        }
        throw new AssertionError("the device sent no " + type);
    }

    private static String text(Activity screen, int id) {
        return text(screen.getWindow().getDecorView(), id);
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }
}
