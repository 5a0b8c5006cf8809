package com.valdelia.android.service;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.provider.Settings;

import com.fasterxml.jackson.databind.node.ObjectNode;
import com.valdelia.android.LifeCycleHandler;
import com.valdelia.android.singleton.ELDController;
import com.valdelia.android.singleton.GlobalData;
import com.valdelia.android.view.MainActivity;
import com.valdelia.android.view.SplashActivity;
import com.valdelia.android.view.StartJobTest;
import com.valdelia.eld.device.ShadowELDBluetoothDevice;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.lang.reflect.Field;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

/**
 * What the app does in the background for the driver signed in from its start: location
 * tracking, push registration, a server-requested action for the vehicle's ELD, and remote logs.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowELDBluetoothDevice.class)
public class BackgroundJobTest extends ELDTestSupport {

    @Test
    public void theDriversLocationIsReverseGeocodedAndPosted() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locationManager).setLocationEnabled(true);
        noScreenOfTheAppIsOpen();
        signIn();

        // the driver leaves the app for another one; the phone finds itself in Denver
        home.pause().stop();
        assertFalse(LifeCycleHandler.isApplicationVisible());
        Location fix = new Location(LocationManager.NETWORK_PROVIDER);
        fix.setLatitude(39.7392);
        fix.setLongitude(-104.9903);
        fix.setAccuracy(25);
        fix.setTime(System.currentTimeMillis());
        fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf(locationManager).simulateLocation(fix);

        waitFor("the driver location on the server", () -> !backend.getDriverLocations().isEmpty());
        ObjectNode posted = backend.getDriverLocations().get(0);
        assertEquals(driverID, posted.get("driver_id").asInt());
        assertEquals(39.7392, posted.get("lat").asDouble(), 1e-6);
        assertEquals(-104.9903, posted.get("lon").asDouble(), 1e-6);
        assertEquals("Denver", posted.get("city").asText());
        assertEquals("CO", posted.get("state").asText());
        // the app keeps it as the driver's last place, for the ELD's events
        assertEquals("Denver", GlobalData.getInstance().getLastAccurateLocation(context).city);
        home.start().resume();
    }

    @Test
    public void pushRegistrationSendsTheIdWithTheUser() throws Exception {
        signIn();
        waitFor("the device token on the server", () -> backend.findUserByEmail(EMAIL).hasNonNull("device_token"));
        String registered = context.getSharedPreferences("keep_truckin_prefs", Context.MODE_PRIVATE).getString("registration_id", null);
        assertEquals(registered, backend.findUserByEmail(EMAIL).get("device_token").asText());
        assertEquals(registered, GlobalData.getInstance().getUser(context).device_token);
    }

    @Test
    @Config(instrumentedPackages = { "com.valdelia.android", "com.valdelia.eld" })
    public void aServerRequestedActionGoesToTheDeviceAndIsReportedDone() throws Exception {
        int actionID = backend.addServerRequestedAction(vehicleID, "reboot", "{\"delay\":0}");
        signIn();
        pickVehicle();
        waitFor("the connection", () -> ELDController.getInstance().isSocketConnectedToSelectedVehicle(context));

        // an ack hands the action to the device, which takes it and reports it done
        waitFor("the action at the device", () -> handedOver(actionID));
        Map<String, Object> handed = null;
        for (Map<String, Object> frame : eld.getFramesReceived()) {
            if (frame.get("sra_id") instanceof Number && ((Number) frame.get("sra_id")).intValue() == actionID) {
                handed = frame;
            }
        }
        assertEquals("reboot", handed.get("sra_type"));
        assertEquals("{\"delay\":0}", handed.get("sra_payload"));
        waitFor("the action received", () -> "received".equals(GlobalData.getInstance().getVehicle(context, vehicleID).get_eld_device_sra().status));

        // the device's reports reach the server with the app's next post of its messages
        passTime(36);
        waitFor("the action done on the server", () -> "completed".equals(backend.getServerRequestedAction(vehicleID).path("status").asText()));
    }

    @Test
    public void aChangedAndroidIdIsReportedToTheServer() throws Exception {
        Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, "5e1a90c2d1b7f3aa");
        signIn();
        home.pause().stop().destroy();

        // the phone's id changes (a restore onto another phone), and the app starts again
        Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, "c04f7d2e98a1b6f0");
        Robolectric.buildActivity(SplashActivity.class).setup();
        Intent toHome = StartJobTest.nextStarted();
        assertEquals(MainActivity.class.getName(), toHome.getComponent().getClassName());
        home = Robolectric.buildActivity(MainActivity.class, toHome).setup();

        waitFor("the remote log", () -> !backend.getRemoteLogs().isEmpty());
        ObjectNode log = backend.getRemoteLogs().get(0);
        assertEquals("ANDROID_ID has changed -- previous: 5e1a90c2d1b7f3aa  current: c04f7d2e98a1b6f0", log.get("message").asText());
        assertEquals(EMAIL, log.get("user_email").asText());
        assertEquals(String.valueOf(driverID), log.get("user_id").asText());
    }

    private boolean handedOver(int actionID) {
        List<Map<String, Object>> frames = eld.getFramesReceived();
        for (Map<String, Object> frame : frames) {
            if (frame.get("sra_id") instanceof Number && ((Number) frame.get("sra_id")).intValue() == actionID) {
                return true;
            }
        }
        return false;
    }

    /** LifeCycleHandler counts the app's screens in statics, which outlive a test. */
    private static void noScreenOfTheAppIsOpen() throws Exception {
        for (String name : new String[]{"resumed", "paused", "started", "stopped"}) {
            Field f = LifeCycleHandler.class.getDeclaredField(name);
            f.setAccessible(true);
            f.setInt(null, 0);
        }
    }
}
