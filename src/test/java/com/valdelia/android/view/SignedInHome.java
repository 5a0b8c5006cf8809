package com.valdelia.android.view;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ListView;

import com.valdelia.android.R;
import com.valdelia.android.singleton.LogsController;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * The "signed in, at MainActivity" start that jobs behind sign-in share: from SplashActivity
 * through the welcome and sign-in screens, as a driver does it, then a section from the drawer.
 */
public final class SignedInHome {

    /** The homes opened here; each runs the logs screen's background loop until it is closed. */
    private static final List<ActivityController<MainActivity>> homes = new ArrayList<>();

    private SignedInHome() {
    }

    /** Closes the homes a test opened, so their background work stops with the test. */
    public static void closeAll() {
        for (ActivityController<MainActivity> home : homes) {
            home.close();
        }
        homes.clear();
    }

    /** A home a test built itself, closed with the others after the test. */
    public static MainActivity track(ActivityController<MainActivity> home) {
        homes.add(home);
        return home.get();
    }

    /** Signs in from the app's start; the user must be registered with carrier, cycle and time zone. */
    public static MainActivity signIn(String email, String password) throws InterruptedException {
        return start(email, password).get();
    }

    /** As signIn, keeping the home's controller (to pause it behind a screen it opens). */
    public static ActivityController<MainActivity> start(String email, String password) throws InterruptedException {
        // what earlier screens started is no longer of interest
        while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null) {
        }
        Intent home = HomeScreen.signInFromSplash(email, password);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, home).setup();
        homes.add(controller);
        MainActivity main = controller.get();
        // the logs screen fetches the driver's log data, makes the days' logs and a first (off
        // duty) status in the background, then takes its loading screen away (after a delay)
        long until = System.currentTimeMillis() + 20000;
        while (LogsController.getInstance().getLogForToday(main) == null || LogsController.getInstance().getLastEvent(main) == null
                || main.findViewById(R.id.loadingScreen).getVisibility() == View.VISIBLE) {
            assertTrue("the logs screen never finished loading", System.currentTimeMillis() < until);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(20);
        }
        ShadowLooper.idleMainLooper();
        return controller;
    }

    /** Taps a drawer row (row 0 is the header, then navigation_title_array) and returns the section shown. */
    public static Fragment openSection(MainActivity main, int row) {
        ListView drawer = ((NavigationDrawerListFragment) main.getSupportFragmentManager().findFragmentById(R.id.menu_frame)).getListView();
        main.showMenu();
        drawer.performItemClick(drawer.getChildAt(row), row, row);
        ShadowLooper.idleMainLooper();
        return main.getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }
}
