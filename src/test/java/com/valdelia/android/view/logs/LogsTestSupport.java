package com.valdelia.android.view.logs;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.ListView;

import com.fasterxml.jackson.databind.node.ObjectNode;
import com.valdelia.android.R;
import com.valdelia.android.api.BackendTestSupport;
import com.valdelia.android.service.LocationService;
import com.valdelia.android.util.time.TimeZoneUtil;
import com.valdelia.android.view.MainActivity;
import com.valdelia.android.view.HomeScreen;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

import java.time.ZoneId;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * A driver of Demo Freight (70 hour / 8 day, in driverTimeZone()) on the backend stand-in, signed
 * in from SplashActivity and at MainActivity's logs list once its loading screen is gone. Screens
 * opened from the home pause it, as on a phone; all are closed after the test, which ends their
 * update loops.
 */
public abstract class LogsTestSupport extends BackendTestSupport {

    protected ObjectNode driver;
    /** The driver's time zone (driverTimeZone()): the days the tests count on are its days. */
    protected ZoneId driverZone;
    protected ActivityController<MainActivity> home;
    protected MainActivity main;
    protected ListView list;
    private final List<ActivityController<?>> screens = new ArrayList<>();
    private boolean homeAway;

    @Before
    public void aDriver() {
        int company = backend.addCompany("Demo Freight", "1234567", "100 Main St", "Chicago", "IL", "60601");
        backend.addVehicle(company, "101");
        driver = backend.addUser("drew@example.com", "password", "Drew", "Driver", "driver", company);
        driver.put("cycle", "70_8");
        driver.put("time_zone", driverTimeZone());
        driverZone = ZoneId.of(TimeZoneUtil.getTimeZoneName(driver.get("time_zone").asText()));
        TimeZone zone = TimeZone.getTimeZone(driverZone);
        driver.put("time_zone_abbreviation", zone.getDisplayName(zone.inDaylightTime(new java.util.Date()), TimeZone.SHORT, Locale.US));
        driver.put("carrier_name", "Demo Freight");
    }

    protected MainActivity signedInHome() throws Exception {
        // the screens on the way pause and close as the next opens, so only the home is in front
        Intent toHome = HomeScreen.signInFromSplash("drew@example.com", "password");
        // the driver lets the app use the phone's location; the day's screens bind the location
        // service, as on a phone
        shadowOf((Application) context).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        LocationService locationService = Robolectric.setupService(LocationService.class);
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
                new Intent(context, LocationService.class), new ComponentName(context, LocationService.class), locationService.onBind(null));
        home = Robolectric.buildActivity(MainActivity.class, toHome).setup();
        main = home.get();
        list = (ListView) main.findViewById(R.id.logListView);
        waitFor("the logs list", () -> main.findViewById(R.id.loadingScreen).getVisibility() == View.GONE
                && list.getAdapter().getCount() > 15);
        // what was started on the way here is behind us
        while (shadowOf(main).getNextStartedActivityForResult() != null) {
            // dropped
        }
        return main;
    }

    /** The screen the home started for a result; the home is paused and stopped behind it. */
    protected ShadowActivity.IntentForResult leaveHome() {
        ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
        assertNotNull("the home started nothing", started);
        home.pause().stop();
        homeAway = true;
        return started;
    }

    /** Back at the home with the result the screen set. */
    protected void backHome(ShadowActivity.IntentForResult started, Activity screen) {
        shadowOf(main).receiveResult(started.intent, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
        home.restart().resume();
        homeAway = false;
    }

    /** Builds and shows a screen the app started; it is closed after the test. */
    protected <T extends Activity> T open(Class<T> type, Intent intent) {
        ActivityController<T> screen = Robolectric.buildActivity(type, intent).setup();
        screens.add(0, screen);
        return screen.get();
    }

    @After
    public void closeScreens() {
        for (ActivityController<?> screen : screens) {
            if (!screen.get().isDestroyed()) {
                screen.pause().stop().destroy();
            }
        }
        if (home != null) {
            // back at the home (screens' update loops end when another screen shows), then closed
            if (homeAway) {
                home.restart().resume();
            }
            home.pause().stop().destroy();
        }
    }

    /** Waits (background threads running, the main looper's clock moving on) until done. */
    public static void waitFor(String what, Callable<Boolean> done) throws Exception {
        long until = System.currentTimeMillis() + 30000;
        while (true) {
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            if (done.call()) {
                return;
            }
            assertTrue("waited in vain for " + what, System.currentTimeMillis() < until);
            Thread.sleep(20);
        }
    }

    /** Lets the main looper's clock and the background threads run for a while. */
    public static void settle() throws Exception {
        for (int i = 0; i < 20; i++) {
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            Thread.sleep(25);
        }
    }

    /** Waits until a notification banner on the screen (a screen may hold several) says text. */
    public static void assertNotice(Activity screen, String text) throws Exception {
        List<String> shown = new ArrayList<>();
        waitFor("the notification " + text, () -> {
            shown.clear();
            collectNotices(screen.getWindow().getDecorView(), shown);
            return shown.contains(text);
        });
    }

    private static void collectNotices(View view, List<String> shown) {
        if (view.getId() == R.id.notificationBackground && view.isShown()) {
            CharSequence text = ((TextView) view.findViewById(R.id.textView)).getText();
            if (text.length() > 0) {
                shown.add(text.toString());
            }
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectNotices(((ViewGroup) view).getChildAt(i), shown);
            }
        }
    }

    /** A field the screen keeps to itself (its state not shown as text). */
    public static Object field(Object owner, String name) throws Exception {
        for (Class<?> type = owner.getClass(); type != null; type = type.getSuperclass()) {
            try {
                java.lang.reflect.Field f = type.getDeclaredField(name);
                f.setAccessible(true);
                return f.get(owner);
            } catch (NoSuchFieldException e) {
                // declared further up
            }
        }
        throw new NoSuchFieldException(name);
    }

    /** The list row that holds today's log (the first log row). */
    protected int todayRow() {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            if (item instanceof LogsListViewAdapter.ListItemHolder && ((LogsListViewAdapter.ListItemHolder) item).log != null) {
                return i;
            }
        }
        throw new AssertionError("no log in the list");
    }
}
