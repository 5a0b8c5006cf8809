/*
 * Tests of the app's background work for a driver who is signed in through the inherited signIn
 * helper. Each test sets up Robolectric's shadowed Android services (location, settings,
 * notifications, broadcasts) and then acts as the phone or GCM would. It then polls with waitFor
 * until the test backend or the app's singletons show the outcome. Two helpers feed the tests:
 * deliver pushes an intent through the manifest receiver into GcmIntentService, and handedOver
 * scans the ELD's received frames for an action id. noScreenOfTheAppIsOpen zeroes the static
 * screen counters that earlier tests leave behind.
 */
package com.valdelia.android.service;

import android.Manifest;
import android.content.Context;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;
import android.provider.Settings;
import android.webkit.WebView;

import com.fasterxml.jackson.databind.node.ObjectNode;
import com.valdelia.android.LifeCycleHandler;
import com.valdelia.android.R;
import com.valdelia.android.gcm.GcmIntentService;
import com.valdelia.android.gcm.NotificationBroadcastReceiver;
import com.valdelia.android.singleton.ELDController;
import com.valdelia.android.singleton.GlobalData;
import com.valdelia.android.view.MainActivity;
import com.valdelia.android.view.SplashActivity;
import com.valdelia.android.view.StartJobTest;
import com.valdelia.android.view.WebViewActivity;
import com.valdelia.android.view.logs.LogsFragment;
import com.valdelia.eld.device.ShadowELDBluetoothDevice;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowPowerManager;

import java.lang.reflect.Field;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * What the app does in the background for the driver signed in from its start: location
 * tracking, push registration and pushes, a server-requested action for the vehicle's ELD, and
 * remote logs.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowELDBluetoothDevice.class)
public class BackgroundJobTest extends ELDTestSupport {

    @Test
    public void theDriversLocationIsReverseGeocodedAndPosted() throws Exception {
        // Permission and provider are set before sign-in, so anything the app starts at sign-in
        // already finds them in place.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locationManager).setLocationEnabled(true);
        // Without this reset, counters left by an earlier test could keep the app counted as
        // visible after the home stops below.
        noScreenOfTheAppIsOpen();
        signIn();

        // the driver leaves the app for another one; the phone finds itself in Denver
        home.pause().stop();
        // The home is the only open screen, so pausing and stopping it must leave the app counted
        // as in the background.
        assertFalse(LifeCycleHandler.isApplicationVisible());
        Location fix = new Location(LocationManager.NETWORK_PROVIDER);
        fix.setLatitude(39.7392);
        fix.setLongitude(-104.9903);
        fix.setAccuracy(25);
        fix.setTime(System.currentTimeMillis());
        // Both the wall-clock time and the elapsed-realtime stamp are set to now, so the fix reads
        // as fresh whichever timestamp is compared.
        fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf(locationManager).simulateLocation(fix);

        // City and state are not in the fix, so their presence on the posted record shows the app
        // reverse-geocoded the coordinates before posting.
        waitFor("the driver location on the server", () -> !backend.getDriverLocations().isEmpty());
        ObjectNode posted = backend.getDriverLocations().get(0);
        assertEquals(driverID, posted.get("driver_id").asInt());
        assertEquals(39.7392, posted.get("lat").asDouble(), 1e-6);
        assertEquals(-104.9903, posted.get("lon").asDouble(), 1e-6);
        assertEquals("Denver", posted.get("city").asText());
        assertEquals("CO", posted.get("state").asText());
        // the app keeps it as the driver's last place, for the ELD's events
        assertEquals("Denver", GlobalData.getInstance().getLastAccurateLocation(context).city);
        // Returns the home to resumed, the state signIn left it in.
        home.start().resume();
    }

    @Test
    public void pushRegistrationSendsTheIdWithTheUser() throws Exception {
        signIn();
        // The server copy is waited for first; the preferences value and the cached user read next
        // are compared against it.
        waitFor("the device token on the server", () -> backend.findUserByEmail(EMAIL).hasNonNull("device_token"));
        // The same token must match in three places: the "registration_id" preference, the
        // server's user record and GlobalData's cached user.
        String registered = context.getSharedPreferences("keep_truckin_prefs", Context.MODE_PRIVATE).getString("registration_id", null);
        assertEquals(registered, backend.findUserByEmail(EMAIL).get("device_token").asText());
        assertEquals(registered, GlobalData.getInstance().getUser(context).device_token);
    }

    @Test
    @Config(instrumentedPackages = { "com.valdelia.android", "com.valdelia.eld" })
    public void aServerRequestedActionGoesToTheDeviceAndIsReportedDone() throws Exception {
        // The action is queued on the server before sign-in, so it is already pending when the app
        // connects to the vehicle's device.
        int actionID = backend.addServerRequestedAction(vehicleID, "reboot", "{\"delay\":0}");
        signIn();
        pickVehicle();
        waitFor("the connection", () -> ELDController.getInstance().isSocketConnectedToSelectedVehicle(context));

        // an ack hands the action to the device, which takes it and reports it done
        waitFor("the action at the device", () -> handedOver(actionID));
        // This keeps the last frame with a matching id; handedOver has already found one, so
        // handed is not null.
        Map<String, Object> handed = null;
        for (Map<String, Object> frame : eld.getFramesReceived()) {
            if (frame.get("sra_id") instanceof Number && ((Number) frame.get("sra_id")).intValue() == actionID) {
                handed = frame;
            }
        }
        assertEquals("reboot", handed.get("sra_type"));
        assertEquals("{\"delay\":0}", handed.get("sra_payload"));
        // "received" shows the device took the action; the server status is checked only after the
        // app posts again.
        waitFor("the action received", () -> "received".equals(GlobalData.getInstance().getVehicle(context, vehicleID).get_eld_device_sra().status));

        // the device's reports reach the server with the app's next post of its messages
        passTime(36);
        waitFor("the action done on the server", () -> "completed".equals(backend.getServerRequestedAction(vehicleID).path("status").asText()));
    }

    @Test
    public void aChangedAndroidIdIsReportedToTheServer() throws Exception {
        // The first id is set before sign-in, so the app records it as the previous id.
        Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, "5e1a90c2d1b7f3aa");
        signIn();
        // Destroying the home ends this run; the splash screen then starts a fresh launch.
        home.pause().stop().destroy();

        // the phone's id changes (a restore onto another phone), and the app starts again
        Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, "c04f7d2e98a1b6f0");
        Robolectric.buildActivity(SplashActivity.class).setup();
        // For a signed-in driver, the splash screen must route straight to the home.
        Intent toHome = StartJobTest.nextStarted();
        assertEquals(MainActivity.class.getName(), toHome.getComponent().getClassName());
        home = Robolectric.buildActivity(MainActivity.class, toHome).setup();

        waitFor("the remote log", () -> !backend.getRemoteLogs().isEmpty());
        ObjectNode log = backend.getRemoteLogs().get(0);
        // The expected text quotes both ids verbatim, with two spaces before "current".
        assertEquals("ANDROID_ID has changed -- previous: 5e1a90c2d1b7f3aa  current: c04f7d2e98a1b6f0", log.get("message").asText());
        assertEquals(EMAIL, log.get("user_email").asText());
        assertEquals(String.valueOf(driverID), log.get("user_id").asText());
    }

    @Test
    public void aPushPostsANotificationWhoseTapOpensItsPlaceInTheApp() throws Exception {
        signIn();
        NotificationManager notifications = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // GCM's notice that messages were deleted is no message: nothing shows
        Intent deleted = new Intent("com.google.android.c2dm.intent.RECEIVE");
        deleted.putExtra("message_type", "deleted_messages");
        deleted.putExtra("message", "3 messages were deleted");
        // deliver returns only after the wake lock is released, so this check sees finished
        // handling and no race.
        deliver(deleted);
        assertNull(shadowOf(notifications).getNotification(NotificationBroadcastReceiver.NOTIFICATION_ID));

        // the server's push: the driver's hours, and a page to read
        String page = backend.getBaseURL() + "/bulletins/7";
        Intent push = new Intent("com.google.android.c2dm.intent.RECEIVE");
        push.putExtra("message", "New safety bulletin: winter driving");
        push.putExtra("target", "kptrkn://recap");
        push.putExtra("webview", page);
        push.putExtra("sound", "default");
        deliver(push);
        waitFor("the notification", () -> shadowOf(notifications).getNotification(NotificationBroadcastReceiver.NOTIFICATION_ID) != null);
        Notification posted = shadowOf(notifications).getNotification(NotificationBroadcastReceiver.NOTIFICATION_ID);
        assertEquals("Fleet Logbook", shadowOf(posted).getContentTitle());
        assertEquals("New safety bulletin: winter driving", shadowOf(posted).getContentText());
        // the app's own re-broadcast alone reaches the receiver: another app can't post a page to open
        assertFalse(context.getPackageManager().queryBroadcastReceivers(new Intent("com.valdelia.android.PUSH_ACTION"), 0).get(0).activityInfo.exported);

        // its tap opens a home at the logs, the recap slid in, and the page in the app's web view
        posted.contentIntent.send();
        ActivityController<MainActivity> opened = Robolectric.buildActivity(MainActivity.class, started(MainActivity.class)).setup();
        try {
            assertTrue(opened.get().getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof LogsFragment);
            waitFor("the recap", () -> opened.get().getSlidingMenu().isSecondaryMenuShowing());
            ActivityController<WebViewActivity> web = Robolectric.buildActivity(WebViewActivity.class, started(WebViewActivity.class)).setup();
            assertEquals(page, shadowOf((WebView) web.get().findViewById(R.id.webView)).getLastLoadedUrl());
            web.pause().stop().destroy();
        } finally {
            opened.pause().stop().destroy();
        }
    }

    /**
     * A push as GCM delivers it: GcmBroadcastReceiver (from the manifest) hands it, holding a wake
     * lock, to GcmIntentService, run as the system runs it; the lock is let go when it is done.
     */
    private void deliver(Intent push) throws Exception {
        // The package name as category mirrors how GCM addresses a push to one app, so the
        // manifest receiver's filter matches.
        push.addCategory(context.getPackageName());
        context.sendOrderedBroadcast(push, null);
        // Idling runs the receiver; Robolectric only records the service start it makes, so the
        // service is run by hand below.
        shadowOf(Looper.getMainLooper()).idle();
        Intent start;
        // Skips service starts queued earlier, such as those from sign-in, until the
        // GcmIntentService one; the loop relies on the receiver having started it.
        do {
            start = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        } while (!GcmIntentService.class.getName().equals(start.getComponent().getClassName()));
        // create followed by startCommand with flags 0 and start id 1 runs the service the way the
        // system would.
        ServiceController<GcmIntentService> gcm = Robolectric.buildService(GcmIntentService.class, start).create().startCommand(0, 1);
        // The latest wake lock is the receiver's; its release marks the end of handling, after
        // which the service is destroyed.
        PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
        waitFor("the push handled", () -> !lock.isHeld());
        gcm.destroy();
    }

    /**
     * True once any frame the device received carries sra_id equal to actionID; the Number check
     * covers ids decoded as Integer or Long.
     */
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
        // These names must match LifeCycleHandler's static int fields; a renamed field throws
        // NoSuchFieldException, and setInt(null, …) works only because the fields are static.
        for (String name : new String[]{"resumed", "paused", "started", "stopped"}) {
            Field f = LifeCycleHandler.class.getDeclaredField(name);
            f.setAccessible(true);
            f.setInt(null, 0);
        }
    }
}
