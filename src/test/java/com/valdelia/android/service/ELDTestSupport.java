package com.valdelia.android.service;

import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.fasterxml.jackson.databind.node.ObjectNode;
import com.valdelia.android.R;
import com.valdelia.android.api.BackendTestSupport;
import com.valdelia.android.singleton.ELDController;
import com.valdelia.android.singleton.ELDMessageDataController;
import com.valdelia.android.singleton.LogsController;
import com.valdelia.android.view.MainActivity;
import com.valdelia.android.view.HomeScreen;
import com.valdelia.android.view.eld.ELDStationaryTimer;
import com.valdelia.android.view.logs.LogsFragment;
import com.valdelia.android.view.logs.vehicle.VehicleSelectionActivity;
import com.valdelia.eld.device.StubELD;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The fleet on the backend stand-in: a driver of Lakeshore Freight (70-hour cycle,
 * driverTimeZone(), ELD logs) and the company's vehicle 101, which carries an ELD (the device
 * stand-in, powered on in the truck; the fleet records its Bluetooth address and public key).
 * signIn() starts the app at SplashActivity and signs the driver in to the home; pickVehicle()
 * picks vehicle 101 from the home's vehicle bar, as the driver does to connect.
 */
public abstract class ELDTestSupport extends BackendTestSupport {

    protected static final String EMAIL = "drew@example.com";
    protected static final String PASSWORD = "secret1";

    protected StubELD eld;
    protected int companyID;
    protected int driverID;
    protected int vehicleID;
    protected ServiceController<ELDService> service;
    protected ServiceController<LocationService> locationService;
    protected ActivityController<MainActivity> home;
    private final List<Intent> started = new ArrayList<>();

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
        ObjectNode driver = backend.addUser(EMAIL, PASSWORD, "Drew", "Driver", "driver", companyID);
        driver.put("cycle", "70_8");
        driver.put("time_zone", driverTimeZone());
        driver.put("eld_mode", "logs");
        driverID = driver.get("id").asInt();
        vehicleID = backend.addVehicle(companyID, "101");
        int versionID = backend.addELDVersion(eld.getSwPkgVersion(), new byte[] { 1, 2, 3, 4 }, false);
        backend.addELDDevice(vehicleID, eld.getIdentifier(), eld.getBtMac(), eld.getPublicKey(), versionID);
    }

    @After
    public void tearDownTruck() throws Exception {
        eld.powerOff();
        if (home != null) {
            home.pause().stop().destroy();
        }
        if (service != null) {
            service.destroy();
        }
        if (locationService != null) {
            locationService.destroy();
        }
        ELDStationaryTimer.getInstance().stopTimer("test");
        ELDMessageDataController.getInstance().stopELDMessageDataThread();
        awaitAppThreads();
    }

    /**
     * The driver signs in from SplashActivity and gets the home, once its first sync has made the
     * logs and their first event. The home binds the ELD service (which binds LocationService) and
     * starts LocationService: the system creates the services then, as Robolectric does not.
     */
    protected MainActivity signIn() throws Exception {
        Intent toHome = HomeScreen.signInFromSplash(EMAIL, PASSWORD);
        locationService = Robolectric.buildService(LocationService.class).create();
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(context, LocationService.class), locationService.get().onBind(null));
        service = Robolectric.buildService(ELDService.class).create();
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(context, ELDService.class), service.get().onBind(null));
        home = Robolectric.buildActivity(MainActivity.class, toHome).setup();
        // the home starts the location tracking: the system hands the start to the running service
        Intent start = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(LocationService.class.getName(), start.getComponent().getClassName());
        locationService.withIntent(start).startCommand(0, 1);
        waitFor("the first sync", () -> LogsController.getInstance().getLastEvent(context) != null);
        return home.get();
    }

    /**
     * On the home's vehicle bar the driver opens VehicleSelectionActivity, which starts a
     * Bluetooth discovery, picks vehicle 101 in its list and is back on the home.
     */
    protected void pickVehicle() throws Exception {
        MainActivity main = home.get();
        View logs = ((LogsFragment) main.getSupportFragmentManager().findFragmentById(R.id.content_frame)).getView();
        waitFor("the vehicle bar", () -> logs.findViewById(R.id.qssVehicleLayout).getVisibility() == View.VISIBLE);
        logs.findViewById(R.id.qssVehicleLayout).performClick();
        ShadowActivity.IntentForResult toSelection = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(VehicleSelectionActivity.class.getName(), toSelection.intent.getComponent().getClassName());
        home.pause();

        ActivityController<VehicleSelectionActivity> selection = Robolectric.buildActivity(VehicleSelectionActivity.class, toSelection.intent).setup();
        waitFor("the Bluetooth discovery", () -> BluetoothAdapter.getDefaultAdapter().isDiscovering());
        ListView list = (ListView) selection.get().findViewById(R.id.vehicleList);
        int row = vehicleRow(list, "101");
        list.performItemClick(list.getAdapter().getView(row, null, list), row, row);
        assertTrue(selection.get().isFinishing());

        shadowOf(main).receiveResult(toSelection.intent, shadowOf(selection.get()).getResultCode(), shadowOf(selection.get()).getResultIntent());
        home.resume();
        selection.pause().stop().destroy();
    }

    /** The list's row (a vehicle to pick, not a header or the current vehicle) for the number. */
    protected static int vehicleRow(ListView list, String number) {
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            TextView label = (TextView) adapter.getView(i, null, list).findViewById(R.id.label);
            if (adapter.getItemViewType(i) == 1 && number.equals(label.getText().toString())) {
                return i;
            }
        }
        throw new AssertionError("no row for vehicle " + number);
    }

    /**
     * Lets the given seconds of Robolectric's clock pass, four at a time, with the device and the
     * app talking all the while (for tests whose app classes run on that clock).
     */
    protected void passTime(int seconds) throws Exception {
        for (int passed = 0; passed < seconds; passed += 4) {
            final int answers = eld.getFramesReceived().size();
            ShadowSystemClock.advanceBy(Duration.ofSeconds(4));
            waitFor("the app to answer the device", () -> eld.getFramesReceived().size() > answers);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Waits for the condition while background threads work, running the main looper's due tasks. */
    protected void waitFor(String what, Callable<Boolean> condition) throws Exception {
        long end = System.nanoTime() + 40_000_000_000L;
        while (!condition.call()) {
            assertTrue("timed out waiting for " + what, System.nanoTime() < end);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    /** The screen the app started (waiting for it), by its class; other screens it started are kept. */
    protected Intent started(Class<?> activity) throws Exception {
        return started(activity, () -> { });
    }

    /** The same, running meanwhile (after each look) the given step. */
    protected Intent started(Class<?> activity, Runnable meanwhile) throws Exception {
        final Intent[] found = new Intent[1];
        waitFor(activity.getSimpleName(), () -> {
            Intent next;
            while ((next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
                started.add(next);
            }
            for (Intent intent : started) {
                if (intent.getComponent() != null && activity.getName().equals(intent.getComponent().getClassName())) {
                    found[0] = intent;
                }
            }
            if (found[0] == null) {
                meanwhile.run();
            }
            return found[0] != null;
        });
        started.remove(found[0]);
        return found[0];
    }

    /** Waits until the app's threads (monitor, socket, API calls) have ended, before the backend stops. */
    public static void awaitAppThreads() throws InterruptedException {
        long end = System.nanoTime() + 30_000_000_000L;
        while (appThreadRunning() && System.nanoTime() < end) {
            Thread.sleep(50);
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
