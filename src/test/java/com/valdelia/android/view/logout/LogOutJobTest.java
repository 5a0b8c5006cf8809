/*
 * Tests log out end to end on a test backend. Each test signs a driver in, taps the drawer's log
 * out to catch the LogOutActivity intent the home started for a result, then builds that activity
 * itself and waits for it to close. The first test puts the driver on duty and accepts the
 * off-duty prompt. It then checks the server and the phone and feeds the result back so the home
 * moves on to the welcome screen. The second test cuts the network to see the offline dialog
 * cancel, then restores it and expects sign-out at once.
 */
package com.valdelia.android.view.logout;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.ListView;

import com.fasterxml.jackson.databind.node.ObjectNode;
import com.valdelia.android.R;
import com.valdelia.android.api.BackendTestSupport;
import com.valdelia.android.database.DataManager;
import com.valdelia.android.singleton.GlobalData;
import com.valdelia.android.singleton.LogsController;
import com.valdelia.android.view.BaseDialogFragment;
import com.valdelia.android.view.MainActivity;
import com.valdelia.android.view.NavigationDrawerListFragment;
import com.valdelia.android.view.SignedInHome;
import com.valdelia.android.view.StartJobTest;
import com.valdelia.android.view.register.WelcomeActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Log out from the drawer of the home, from the app's start: the driver is asked to go off duty
 * first; what the phone has not yet sent is synced, then the session ends on the server and on
 * the phone, and the app starts over at the welcome screen.
 */
@RunWith(RobolectricTestRunner.class)
public class LogOutJobTest extends BackendTestSupport {

    /**
     * Set by signIn and read by every server lookup in this test, so signIn must run before
     * serverHas, lastOnServer or the signedIn checks.
     */
    private int driverID;

    private ActivityController<MainActivity> signIn() throws Exception {
        ObjectNode driver = backend.addUser("lou@example.com", "secret1", "Lou", "Park", "driver", 0);
        driver.put("cycle", "70_8");
        driver.put("time_zone", "Central Time (US & Canada)");
        driver.put("carrier_name", "Park Lines");
        driverID = driver.get("id").asInt();
        return SignedInHome.start("lou@example.com", "secret1");
    }

    /** Taps the drawer footer's log out and builds the LogOutActivity the home starts for a result. */
    private static ShadowActivity.IntentForResult tapLogOut(MainActivity main) {
        ListView drawer = ((NavigationDrawerListFragment) main.getSupportFragmentManager().findFragmentById(R.id.menu_frame)).getListView();
        main.showMenu();
        // The last adapter position is the drawer footer; getView builds a fresh view for it,
        // whose button click reaches the home's log out handling.
        drawer.getAdapter().getView(drawer.getAdapter().getCount() - 1, null, drawer).findViewById(R.id.button).performClick();
        ShadowActivity.IntentForResult started;
        // The home may start other screens for a result first, so intents are taken in order until
        // one names LogOutActivity.
        do {
            started = shadowOf(main).getNextStartedActivityForResult();
        } while (started.intent.getComponent() == null || !started.intent.getComponent().getClassName().equals(LogOutActivity.class.getName()));
        return started;
    }

    private static void awaitFinish(Activity screen) throws InterruptedException {
        // A 20-second wall-clock limit; each pass runs the main looper's pending tasks and sleeps
        // 20 ms so work on other threads can post back.
        long until = System.currentTimeMillis() + 20000;
        while (!screen.isFinishing()) {
            assertTrue("the screen never closed", System.currentTimeMillis() < until);
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
    }

    private boolean serverHas(String type) {
        for (ObjectNode event : backend.getLogData(driverID, "events")) {
            if (type.equals(event.path("type").asText())) {
                return true;
            }
        }
        return false;
    }

    private String lastOnServer() {
        ObjectNode last = null;
        for (ObjectNode event : backend.getLogData(driverID, "events")) {
            // The time texts are compared as strings, and >= lets a later entry with an equal time
            // win, so a tie goes to the event listed last.
            if (last == null || event.path("time").asText().compareTo(last.path("time").asText()) >= 0) {
                last = event;
            }
        }
        // With no events on the server, last stays null here.
        return last.path("type").asText();
    }

    @Test
    public void goOffDutySyncAndSignOut() throws Exception {
        ActivityController<MainActivity> home = signIn();
        MainActivity main = home.get();
        // the driver is on duty (as the duty status screen records it, with the events loaded)
        LogsController.getInstance().getEvents(main, true);
        // Recording on duty locally only queues it, so the loop below waits up to 40 seconds for
        // the sync to reach the server before log out begins.
        LogsController.getInstance().setCurrentDutyStatus(main, "on_duty", "", "");
        assertEquals("on_duty", LogsController.getInstance().getLastEvent(main).type);
        long until = System.currentTimeMillis() + 40000;
        while (!serverHas("on_duty")) {
            assertTrue("the on duty status never reached the server", System.currentTimeMillis() < until);
            ShadowLooper.idleMainLooper();
            Thread.sleep(50);
        }
        ShadowActivity.IntentForResult toLogOut = tapLogOut(main);
        // Pausing the home and idling the looper lets its pause work run first, as when the log
        // out screen covers it on a phone.
        home.pause();
        ShadowLooper.idleMainLooper();
        LogOutActivity logOut = Robolectric.buildActivity(LogOutActivity.class, toLogOut.intent).setup().get();

        BaseDialogFragment prompt = (BaseDialogFragment) logOut.getSupportFragmentManager().findFragmentByTag("off_duty_prompt");
        // Confirms the prompt, which starts going off duty, the sync and the sign-out; the screen
        // closes only when these are done.
        prompt.getView().findViewById(R.id.button).performClick();
        awaitFinish(logOut);
        assertEquals(Activity.RESULT_OK, shadowOf(logOut).getResultCode());

        // going off duty reached the server before the session ended there and here (within the
        // same quarter hour it withdraws the on duty status, later it follows it)
        assertEquals("off_duty", lastOnServer());
        until = System.currentTimeMillis() + 20000;
        // Polled because the server's session may still be open for a moment after the screen has
        // closed.
        while (backend.signedIn(driverID)) {
            assertTrue("the session never ended on the server", System.currentTimeMillis() < until);
            Thread.sleep(20);
        }
        // The stored authentication token, the cached user and the logs under "delete" must all be
        // gone from the phone.
        assertNull(context.getSharedPreferences("keep_truckin_prefs", Context.MODE_PRIVATE).getString("authentication_token", null));
        assertNull(GlobalData.getInstance().getUser(context));
        assertEquals(0, DataManager.getInstance(context).getAllLogs("delete").size());

        // Returns RESULT_OK to the home as the system would, and the home then starts further
        // screens; those before WelcomeActivity are skipped.
        shadowOf(main).receiveResult(toLogOut.intent, Activity.RESULT_OK, new Intent());
        Intent next = StartJobTest.nextStarted();
        while (!next.getComponent().getClassName().equals(WelcomeActivity.class.getName())) {
            next = StartJobTest.nextStarted();
        }
        assertTrue(main.isFinishing());
    }

    @Test
    public void offlineTheDriverStaysSignedInAndOffDutyThereIsNoPrompt() throws Exception {
        ActivityController<MainActivity> home = signIn();
        MainActivity main = home.get();
        ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Kept so the same network can be put back later, since a null active network is what
        // makes the app treat the phone as offline.
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        shadowOf(connectivity).setActiveNetworkInfo(null);
        LogOutActivity offline = Robolectric.buildActivity(LogOutActivity.class, tapLogOut(main).intent).setup().get();
        ((BaseDialogFragment) offline.getSupportFragmentManager().findFragmentByTag("log_out_offline")).getView().findViewById(R.id.cancelButton).performClick();
        assertTrue(offline.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(offline).getResultCode());
        // Cancelling offline leaves the session open on both the server and the phone.
        assertTrue(backend.signedIn(driverID));
        assertNotNull(GlobalData.getInstance().getUser(context));

        // online again, and off duty since the start: no prompt, the session ends at once
        shadowOf(connectivity).setActiveNetworkInfo(network);
        // Paused again, as before the first screen, so the home is in the same state when the
        // second log out screen is built.
        home.pause();
        ShadowLooper.idleMainLooper();
        LogOutActivity online = Robolectric.buildActivity(LogOutActivity.class, tapLogOut(main).intent).setup().get();
        // This driver was never put on duty, so log out skips the prompt and ends the session
        // straight away.
        assertNull(online.getSupportFragmentManager().findFragmentByTag("off_duty_prompt"));
        awaitFinish(online);
        assertEquals(Activity.RESULT_OK, shadowOf(online).getResultCode());
        assertNull(GlobalData.getInstance().getUser(context));
    }
}
