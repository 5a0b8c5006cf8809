package com.valdelia.android.service;

import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.os.SystemClock;

import com.fasterxml.jackson.databind.node.ObjectNode;
import com.valdelia.android.api.BackendTestSupport;
import com.valdelia.android.database.DataManager;
import com.valdelia.android.model.Event;
import com.valdelia.android.model.Vehicle;
import com.valdelia.android.singleton.ELDController;
import com.valdelia.android.singleton.ELDMessageDataController;
import com.valdelia.android.singleton.GlobalData;
import com.valdelia.android.singleton.LogsController;
import com.valdelia.android.util.time.TimeUtil;
import com.valdelia.android.view.eld.ELDStationaryTimer;
import com.valdelia.eld.device.StubELD;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.time.Instant;
import java.util.Map;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * A driver, on duty for half an hour, signed in on the backend stand-in; the company's vehicle
 * 101 carries an ELD (the device stand-in, powered on in the truck) and the driver has picked it,
 * as VehicleSelectionActivity does. startELDService() starts the app's ELD service.
 */
public abstract class ELDTestSupport extends BackendTestSupport {

    protected StubELD eld;
    protected int companyID;
    protected int driverID;
    protected int vehicleID;
    protected ServiceController<ELDService> service;

    @Before
    public void setUpTruck() throws Exception {
        // the phone's clock reads the real time (where the app runs on Robolectric's clock too)
        SystemClock.setCurrentTimeMillis(Instant.now().toEpochMilli());
        ELDController.getInstance().clear();
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);

        eld = new StubELD("00:1A:7D:DA:71:13", "LBB2-4417", "1FUJGLDR7CLBP8834");
        eld.setOdometer(160934.4);
        eld.setEngineHours(5120.25);
        eld.setPosition(41.8781, -87.6298);
        eld.powerOn();

        companyID = backend.addCompany("Lakeshore Freight", "3141592", "200 Lake St", "Chicago", "IL", "60601");
        ObjectNode driver = backend.addUser("drew@example.com", "secret1", "Drew", "Driver", "driver", companyID);
        driver.put("cycle", "70_8");
        driver.put("time_zone", "Central Time (US & Canada)");
        driver.put("eld_mode", "logs");
        driverID = driver.get("id").asInt();
        vehicleID = backend.addVehicle(companyID, "101");
        int versionID = backend.addELDVersion(eld.getSwPkgVersion(), new byte[] { 1, 2, 3, 4 }, false);
        backend.addELDDevice(vehicleID, eld.getIdentifier(), eld.getBtMac(), versionID);

        await(cb -> api().authenticate(context, "drew@example.com", "secret1", false, cb));
        await(cb -> api().getVehicles(context, cb));
        // the backend stand-in keeps no public key for a device yet: it goes on the stored vehicle
        Vehicle vehicle = GlobalData.getInstance().getVehicle(context, vehicleID);
        vehicle.eld_device.public_key = eld.getPublicKey();
        DataManager.getInstance(context).updateVehicle(vehicle);
        LogsController.getInstance().generateLogs(context, false);
        long onDutyTime = System.currentTimeMillis() / 1000 - 1800;
        DataManager.getInstance(context).upsertEvent(new Event(TimeUtil.convertSecondsToTime(onDutyTime - onDutyTime % 60), "on_duty"), "", false);

        GlobalData.getInstance().setQvsSelectedVehicleID(context, vehicleID);
    }

    @After
    public void tearDownTruck() throws Exception {
        eld.powerOff();
        if (service != null) {
            // on a phone, unbinding a connection that was never bound throws (ELDService catches it)
            shadowOf(RuntimeEnvironment.getApplication()).setUnbindServiceShouldThrowIllegalArgument(true);
            service.destroy();
            shadowOf(RuntimeEnvironment.getApplication()).setUnbindServiceShouldThrowIllegalArgument(false);
        }
        ELDStationaryTimer.getInstance().stopTimer("test");
        ELDMessageDataController.getInstance().stopELDMessageDataThread();
        // the app's threads (monitor, socket, API calls) end before the backend stops
        long end = System.nanoTime() + 30_000_000_000L;
        while (appThreadRunning() && System.nanoTime() < end) {
            Thread.sleep(50);
        }
    }

    protected ELDService startELDService() {
        service = Robolectric.buildService(ELDService.class).create();
        // screens that bind to the service get its binder, as on a phone
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(context, ELDService.class), service.get().onBind(null));
        return service.get();
    }

    protected void waitFor(String what, Callable<Boolean> condition) throws Exception {
        long end = System.nanoTime() + 40_000_000_000L;
        while (!condition.call()) {
            assertTrue("timed out waiting for " + what, System.nanoTime() < end);
            Thread.sleep(20);
        }
    }

    private static boolean appThreadRunning() {
        for (Map.Entry<Thread, StackTraceElement[]> thread : Thread.getAllStackTraces().entrySet()) {
            for (StackTraceElement frame : thread.getValue()) {
                if (thread.getKey() != Thread.currentThread() && frame.getClassName().startsWith("com.valdelia.android.")) {
                    return true;
                }
            }
        }
        return false;
    }
}
