/*
 * Drives the app's start-up screens end to end in Robolectric against the backend from
 * BackendTestSupport, building each screen by hand from the intent the previous one started.
 * Static helpers read that intent (nextStarted), read the NotificationView banner
 * (notificationText, waitForText), and fill in and submit forms (type, editText, submit);
 * HomeScreen and SignedInHome reuse them. The app's network work runs on background threads, so
 * each wait here is a loop: it idles the main looper, checks, then sleeps, and fails after 20
 * seconds. Reading a started intent removes it from its queue, so the tests must read starts in
 * the order the app makes them.
 */
package com.valdelia.android.view;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.fasterxml.jackson.databind.node.ObjectNode;
import com.valdelia.android.R;
import com.valdelia.android.api.BackendTestSupport;
import com.valdelia.android.model.Company;
import com.valdelia.android.model.User;
import com.valdelia.android.singleton.GlobalData;
import com.valdelia.android.view.documents.DocumentsFragment;
import com.valdelia.android.view.logout.LogOutActivity;
import com.valdelia.android.view.logs.LogsFragment;
import com.valdelia.android.view.messages.ConversationsListFragment;
import com.valdelia.android.view.register.DeviceTimeActivity;
import com.valdelia.android.view.register.ForgotPasswordActivity;
import com.valdelia.android.view.register.RegisterActivity;
import com.valdelia.android.view.register.RegisterCarrierDetailsActivity;
import com.valdelia.android.view.register.RegisterCarrierResultsActivity;
import com.valdelia.android.view.register.RegisterCarrierSearchActivity;
import com.valdelia.android.view.register.RegisterNextActivity;
import com.valdelia.android.view.register.SignInActivity;
import com.valdelia.android.view.register.SignInForceActivity;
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
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The app's start as a driver meets it, from SplashActivity on the backend stand-in: where the
 * splash screen routes, signing in, asking for a password reset, and signing up.
 */
@RunWith(RobolectricTestRunner.class)
public class StartJobTest extends BackendTestSupport {

    /** The next activity the app started, waiting for background threads and the main looper. */
    public static Intent nextStarted() throws InterruptedException {
        // The deadline uses the wall clock rather than the looper's clock, because background
        // threads run in real time; 20000 ms gives 20 seconds before the assertion fails.
        long until = System.currentTimeMillis() + 20000;
        while (true) {
            // Idling first runs whatever background threads posted to the main looper, so a start
            // they trigger there is recorded before the queue is read.
            ShadowLooper.idleMainLooper();
            // getNextStartedActivity takes the oldest recorded start off the application's queue,
            // so each intent is returned once.
            Intent intent = shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).getNextStartedActivity();
            if (intent != null) {
                return intent;
            }
            // The deadline is checked only after the poll, so an intent that shows up on the last
            // round is still returned.
            assertTrue("no activity was started", System.currentTimeMillis() < until);
            // The short sleep gives the background threads time to run between polls.
            Thread.sleep(20);
        }
    }

    /** The banner text that NotificationView shows on this screen, once it shows. */
    public static String notificationText(Activity screen) throws InterruptedException {
        long until = System.currentTimeMillis() + 20000;
        while (true) {
            ShadowLooper.idleMainLooper();
            // The banner is looked up again on every round, because it may only fill in after the
            // server replies. isShown needs the view and all of its ancestors to be visible, and
            // the length check skips a banner that is visible but still empty.
            TextView text = (TextView) screen.findViewById(R.id.notificationBackground).findViewById(R.id.textView);
            if (text.isShown() && text.getText().length() > 0) {
                return text.getText().toString();
            }
            assertTrue("no notification showed", System.currentTimeMillis() < until);
            Thread.sleep(20);
        }
    }

    /**
     * A fresh SplashActivity is built on each call, so the route it takes reflects the token and
     * profile the app holds at that moment.
     */
    private String routeFromSplash() throws InterruptedException {
        Robolectric.buildActivity(SplashActivity.class).setup();
        return nextStarted().getComponent().getClassName();
    }

    /** Types into the row's field (SignInActivity renumbers its fields, so found by type). */
    public static void type(Activity screen, int rowID, String text) {
        type(screen.findViewById(rowID), text);
    }

    /** Types into the first field within the row. */
    public static void type(View row, String text) {
        editText(row).setText(text);
    }

    /**
     * This is a depth-first search in child order. It returns the view itself if it is an
     * EditText, else the first EditText anywhere in its subtree. It returns null when there is
     * none, or when view is null, since null matches neither instanceof. type then throws a
     * NullPointerException for a row that holds no field.
     */
    public static EditText editText(View view) {
        if (view instanceof EditText) {
            return (EditText) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                EditText found = editText(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * Clicks the button inside the screen's navigationBar row, which acts as the form's submit
     * control on every screen these tests call it for.
     */
    public static void submit(Activity screen) {
        screen.findViewById(R.id.navigationBar).findViewById(R.id.button).performClick();
    }

    /**
     * Each step changes what the splash reads, then routes again. With no token it goes to the
     * welcome screen. With a token but no carrier or cycle it goes to the carrier search. With a
     * carrier and cycle but no time zone it goes to RegisterNextActivity. With the time zone set
     * as well it opens the home.
     */
    @Test
    public void splashRoutesBySavedTokenAndProfile() throws Exception {
        assertEquals(WelcomeActivity.class.getName(), routeFromSplash());

        backend.addUser("rob@example.com", "secret1", "Rob", "Reyes", "driver", 0);
        // authenticate stores the token and the user locally, and the next route reads that state.
        assertEquals(200, await(cb -> api().authenticate(context, "rob@example.com", "secret1", false, cb)).statusCode);
        assertEquals(RegisterCarrierSearchActivity.class.getName(), routeFromSplash());

        // The user is edited locally and sent with updateUser; routing then depends on
        // carrier_name, cycle and time_zone as the app holds them after the reply.
        final User user = GlobalData.getInstance().getUser(context);
        user.carrier_name = "Rob's Trucking";
        user.cycle = "70_8";
        assertEquals(200, await(cb -> api().updateUser(context, user, cb)).statusCode);
        assertEquals(RegisterNextActivity.class.getName(), routeFromSplash());

        user.time_zone = "America/Denver";
        assertEquals(200, await(cb -> api().updateUser(context, user, cb)).statusCode);
        assertEquals(MainActivity.class.getName(), routeFromSplash());
    }

    /**
     * A wrong password must show the server's refusal in the banner and leave no token saved. Only
     * the right password stores the token and the user's profile, then starts MainActivity.
     */
    @Test
    public void signInShowsTheServersRefusalThenOpensTheHome() throws Exception {
        backend.seedDemoData();
        assertEquals(WelcomeActivity.class.getName(), routeFromSplash());
        WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        welcome.findViewById(R.id.logInButton).performClick();
        Intent toSignIn = nextStarted();
        assertEquals(SignInActivity.class.getName(), toSignIn.getComponent().getClassName());

        SignInActivity signIn = Robolectric.buildActivity(SignInActivity.class, toSignIn).setup().get();
        type(signIn, R.id.email, "driver@example.com");
        type(signIn, R.id.password, "wrong");
        submit(signIn);
        assertEquals("Invalid email/username or password.", notificationText(signIn));
        assertEquals(null, context.getSharedPreferences("keep_truckin_prefs", Context.MODE_PRIVATE).getString("authentication_token", null));

        type(signIn, R.id.password, "password");
        submit(signIn);
        Intent home = nextStarted();
        assertEquals(MainActivity.class.getName(), home.getComponent().getClassName());
        assertNotNull(context.getSharedPreferences("keep_truckin_prefs", Context.MODE_PRIVATE).getString("authentication_token", null));
        assertEquals("Drew", GlobalData.getInstance().getUser(context).first_name);

        // the home shows the logs, with the drawer as its left menu
        FragmentActivity main = SignedInHome.track(Robolectric.buildActivity(MainActivity.class, home).setup());
        // content_frame holds the current section, and menu_frame holds the drawer list.
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof LogsFragment);
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.menu_frame) instanceof NavigationDrawerListFragment);
    }

    /**
     * An empty email gives the error_email banner. Once the address is filled in, a second submit
     * shows the server's confirmation.
     */
    @Test
    public void forgotPasswordSendsTheRequestAndSaysSo() throws Exception {
        backend.addUser("fay@example.com", "secret1", "Fay", "Moss", "driver", 0);
        SignInActivity signIn = Robolectric.buildActivity(SignInActivity.class).setup().get();
        signIn.findViewById(R.id.forgotPassword).performClick();
        Intent toForgot = nextStarted();
        assertEquals(ForgotPasswordActivity.class.getName(), toForgot.getComponent().getClassName());

        ForgotPasswordActivity forgot = Robolectric.buildActivity(ForgotPasswordActivity.class, toForgot).setup().get();
        submit(forgot);
        assertEquals(context.getString(R.string.error_email), notificationText(forgot));

        type(forgot, R.id.email, "fay@example.com");
        submit(forgot);
        // waitForText is used here because the banner from the first submit may still be showing
        // when the second reply arrives.
        assertEquals("Instructions to reset your password have been sent to fay@example.com.", waitForText(forgot, "Instructions"));
    }

    /** The banner's text once it starts with prefix (an earlier message may still show). */
    public static String waitForText(Activity screen, String prefix) throws InterruptedException {
        // Each round goes through notificationText, which fails on its own if no banner shows at
        // all; this deadline only bounds how long a banner with other text may stay up.
        long until = System.currentTimeMillis() + 20000;
        while (true) {
            String text = notificationText(screen);
            if (text.startsWith(prefix)) {
                return text;
            }
            assertTrue("the banner never said " + prefix, System.currentTimeMillis() < until);
            Thread.sleep(20);
        }
    }

    @Test
    public void registerThroughCarrierAndCycleToTheHome() throws Exception {
        int companyID = backend.addCompany("Prairie Haulers", "2233445", "1 Elm St", "Denver", "CO", "80202");
        assertEquals(WelcomeActivity.class.getName(), routeFromSplash());
        WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        welcome.findViewById(R.id.signUpButton).performClick();
        Intent toRegister = nextStarted();
        assertEquals(RegisterActivity.class.getName(), toRegister.getComponent().getClassName());

        // name, email and password; the email is confirmed in a dialog
        RegisterActivity register = Robolectric.buildActivity(RegisterActivity.class, toRegister).setup().get();
        // The name row holds two fields: type fills the first, and the last name goes into
        // editText2 directly.
        type(register, R.id.name, "Rae");
        ((EditText) register.findViewById(R.id.name).findViewById(R.id.editText2)).setText("Road");
        type(register, R.id.email, "rae@example.com");
        type(register, R.id.password, "secret1");
        submit(register);
        // The confirmation dialog is added by a fragment transaction, which only runs when the
        // main looper idles, so the lookup by tag needs this idle first.
        ShadowLooper.idleMainLooper();
        BaseDialogFragment confirm = (BaseDialogFragment) register.getSupportFragmentManager().findFragmentByTag("confirm_email");
        // button is the dialog's confirming button. Once the carrier search has started, the
        // backend must hold the new user.
        confirm.button.performClick();
        Intent toSearch = nextStarted();
        assertEquals(RegisterCarrierSearchActivity.class.getName(), toSearch.getComponent().getClassName());
        assertTrue(backend.findUserByEmail("rae@example.com") != null);

        // the carrier, found by its DOT number
        RegisterCarrierSearchActivity search = Robolectric.buildActivity(RegisterCarrierSearchActivity.class, toSearch).setup().get();
        // The DOT number goes into the search row's field, and that row's own button runs the
        // search.
        type(search, R.id.searchView, "2233445");
        search.findViewById(R.id.searchView).findViewById(R.id.button).performClick();
        Intent toResults = nextStarted();
        RegisterCarrierResultsActivity results = Robolectric.buildActivity(RegisterCarrierResultsActivity.class, toResults).setup().get();
        ListView list = (ListView) results.findViewById(R.id.listView);
        // The results list may hold rows that are not companies, so the first Company row is
        // clicked and the loop stops there. getChildAt(i) stands for adapter position i only while
        // child views line up with positions from the top, as they do in an unscrolled list.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (list.getAdapter().getItem(i) instanceof Company) {
                list.performItemClick(list.getChildAt(i), i, i);
                break;
            }
        }
        Intent toNext = nextStarted();
        assertEquals(RegisterNextActivity.class.getName(), toNext.getComponent().getClassName());

        // cycle rule (USA 70 hour / 8 day, property) and home terminal time zone
        RegisterNextActivity next = Robolectric.buildActivity(RegisterNextActivity.class, toNext).setup().get();
        ((Spinner) next.findViewById(R.id.timezone).findViewById(R.id.spinner)).setSelection(4);
        ((Spinner) next.findViewById(R.id.cycle).findViewById(R.id.spinner)).setSelection(1);
        // A spinner's selection listener is called through the looper, so the looper runs after
        // each choice before the next choice or the submit relies on it.
        ShadowLooper.idleMainLooper();
        ((Spinner) next.findViewById(R.id.cargo).findViewById(R.id.spinner)).setSelection(0);
        ShadowLooper.idleMainLooper();
        submit(next);
        Intent home = nextStarted();
        assertEquals(MainActivity.class.getName(), home.getComponent().getClassName());

        // The server's record shows the choices made on the screens: cycle 70_8, the time zone by
        // name, and the company linked by the id that addCompany returned.
        ObjectNode onServer = backend.findUserByEmail("rae@example.com");
        assertEquals("70_8", onServer.get("cycle").asText());
        assertEquals("Mountain Time (US & Canada)", onServer.get("time_zone").asText());
        assertEquals(companyID, onServer.get("company_connection").get("company").get("id").asInt());

        FragmentActivity main = SignedInHome.track(Robolectric.buildActivity(MainActivity.class, home).setup());
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof LogsFragment);
    }

    @Test
    public void theHomesDrawerSwitchesSectionsAndSignsOut() throws Exception {
        backend.seedDemoData();
        // Signing in through the API, not the screens, leaves a saved token, so MainActivity can
        // be built directly without an intent.
        assertEquals(200, await(cb -> api().authenticate(context, "driver@example.com", "password", false, cb)).statusCode);
        MainActivity main = SignedInHome.track(Robolectric.buildActivity(MainActivity.class).setup());
        ShadowLooper.idleMainLooper();
        ListView drawer = ((NavigationDrawerListFragment) main.getSupportFragmentManager().findFragmentById(R.id.menu_frame)).getListView();

        // row 3 is Documents (the header is row 0)
        main.showMenu();
        drawer.performItemClick(drawer.getChildAt(3), 3, 3);
        ShadowLooper.idleMainLooper();
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof DocumentsFragment);
        // Choosing a section also sets currentFragmentTitle and closes the sliding menu.
        assertEquals(context.getString(R.string.documents), main.currentFragmentTitle);
        assertFalse(main.getSlidingMenu().isMenuShowing());

        // the footer's log out goes through LogOutActivity; once it is done the app starts over
        drawer.getAdapter().getView(drawer.getAdapter().getCount() - 1, null, drawer).findViewById(R.id.button).performClick();
        // The footer's log out starts LogOutActivity for a result. The test plays its RESULT_OK,
        // after which the home starts WelcomeActivity and finishes itself.
        ShadowActivity.IntentForResult logOut = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(LogOutActivity.class.getName(), logOut.intent.getComponent().getClassName());
        shadowOf(main).receiveResult(logOut.intent, Activity.RESULT_OK, new Intent());
        assertEquals(WelcomeActivity.class.getName(), nextStarted().getComponent().getClassName());
        assertTrue(main.isFinishing());
    }

    @Test
    public void aNotificationOpensTheHomeAtItsTarget() throws Exception {
        backend.seedDemoData();
        assertEquals(200, await(cb -> api().authenticate(context, "driver@example.com", "password", false, cb)).statusCode);
        // The target extra picks the section the home opens on, and the webview extra asks for
        // that page in WebViewActivity as well.
        Intent push = new Intent(context, MainActivity.class);
        push.putExtra("target", "kptrkn://recap");
        push.putExtra("webview", "https://example.com/news");
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, push).setup();
        MainActivity main = controller.get();
        Fragment shown = main.getSupportFragmentManager().findFragmentById(R.id.content_frame);
        assertTrue(shown instanceof LogsFragment);
        assertTrue(shown.getArguments().getBoolean("recap"));
        Intent page = nextStarted();
        assertEquals(WebViewActivity.class.getName(), page.getComponent().getClassName());
        assertEquals("https://example.com/news", page.getStringExtra("extra_url"));

        // the messages screen's way back, while the home runs
        controller.newIntent(new Intent(context, MainActivity.class).setData(Uri.parse("kptrkn://messages")));
        ShadowLooper.idleMainLooper();
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof ConversationsListFragment);
        // This home is closed here by hand, since it was never passed to SignedInHome.track.
        controller.pause().stop().destroy();
    }

    @Test
    public void theDeviceTimeScreenIsLeftThroughTheDateSettings() throws Exception {
        // Without allow_cancel the cancel button is GONE and back does nothing. The screen
        // finishes only once the date settings return, even with RESULT_CANCELED and no data.
        DeviceTimeActivity check = Robolectric.buildActivity(DeviceTimeActivity.class).setup().get();
        assertEquals(View.GONE, check.findViewById(R.id.cancelButton).getVisibility());
        check.onBackPressed();
        assertFalse(check.isFinishing());

        check.findViewById(R.id.dateSettingsButton).performClick();
        ShadowActivity.IntentForResult settings = shadowOf(check).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_DATE_SETTINGS, settings.intent.getAction());
        shadowOf(check).receiveResult(settings.intent, Activity.RESULT_CANCELED, null);
        assertTrue(check.isFinishing());

        // where the driver may go on without it (a duty status ahead of the device time)
        Intent cancellable = new Intent(context, DeviceTimeActivity.class).putExtra("allow_cancel", true);
        // With allow_cancel set to true, the cancel button finishes the screen directly.
        DeviceTimeActivity optional = Robolectric.buildActivity(DeviceTimeActivity.class, cancellable).setup().get();
        optional.findViewById(R.id.cancelButton).performClick();
        assertTrue(optional.isFinishing());
    }

    @Test
    public void signedInOnAnotherPhoneTheDriverMayTakeTheSessionOver() throws Exception {
        // The backend record is filled in with a cycle, a time zone and a carrier, so that signing
        // in here can go on to the home.
        ObjectNode driver = backend.addUser("gus@example.com", "secret1", "Gus", "Cole", "driver", 0);
        driver.put("cycle", "70_8");
        driver.put("time_zone", "Central Time (US & Canada)");
        driver.put("carrier_name", "Cole Cartage");
        assertEquals(200, await(cb -> api().authenticate(context, "gus@example.com", "secret1", false, cb)).statusCode);
        // The token from this first sign-in is kept to play the other phone after switchDevice.
        String otherPhonesToken = context.getSharedPreferences("keep_truckin_prefs", Context.MODE_PRIVATE).getString("authentication_token", null);
        switchDevice();

        assertEquals(WelcomeActivity.class.getName(), routeFromSplash());
        Robolectric.buildActivity(WelcomeActivity.class).setup().get().findViewById(R.id.logInButton).performClick();
        SignInActivity signIn = Robolectric.buildActivity(SignInActivity.class, nextStarted()).setup().get();
        type(signIn, R.id.email, "gus@example.com");
        type(signIn, R.id.password, "secret1");
        submit(signIn);
        ShadowActivity.IntentForResult force = forceScreen(signIn);

        // back to the sign-in: nothing changes
        SignInForceActivity back = Robolectric.buildActivity(SignInForceActivity.class, force.intent).setup().get();
        back.findViewById(R.id.returnToLogin).performClick();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(back).getResultCode());
        shadowOf(signIn).receiveResult(force.intent, Activity.RESULT_CANCELED, new Intent());
        // Going back changes nothing on the server: the other phone's token still gets 200.
        assertEquals(200, otherPhoneAsks(otherPhonesToken, driver.get("id").asInt()));

        // continue anyway, confirmed: signed in here, the other phone's session is over
        submit(signIn);
        force = forceScreen(signIn);
        SignInForceActivity anyway = Robolectric.buildActivity(SignInForceActivity.class, force.intent).setup().get();
        anyway.findViewById(R.id.continueAnyway).performClick();
        ShadowLooper.idleMainLooper();
        ((BaseDialogFragment) anyway.getSupportFragmentManager().findFragmentByTag("multiple_device")).button.performClick();
        // Only after the multiple_device dialog is confirmed does the force screen end with
        // RESULT_OK.
        assertEquals(Activity.RESULT_OK, shadowOf(anyway).getResultCode());
        shadowOf(signIn).receiveResult(force.intent, Activity.RESULT_OK, new Intent());
        Intent home = nextStarted();
        // Starts of the force screen from the two attempts may still wait in the application's
        // queue ahead of the home, so they are skipped.
        while (home.getComponent().getClassName().equals(SignInForceActivity.class.getName())) {
            home = nextStarted();
        }
        assertEquals(MainActivity.class.getName(), home.getComponent().getClassName());
        // After the session is taken over, the server answers the old token with 401.
        assertEquals(401, otherPhoneAsks(otherPhonesToken, driver.get("id").asInt()));
    }

    /**
     * Polls the sign-in screen's own start-for-result queue, dropping any other entry, until the
     * force screen appears; it must be started with request code 1401.
     */
    private static ShadowActivity.IntentForResult forceScreen(SignInActivity signIn) throws InterruptedException {
        long until = System.currentTimeMillis() + 20000;
        while (true) {
            ShadowLooper.idleMainLooper();
            ShadowActivity.IntentForResult started = shadowOf(signIn).getNextStartedActivityForResult();
            if (started != null && started.intent.getComponent() != null
                    && started.intent.getComponent().getClassName().equals(SignInForceActivity.class.getName())) {
                assertEquals(1401, started.requestCode);
                return started;
            }
            assertTrue("the force sign-in screen never opened", System.currentTimeMillis() < until);
            Thread.sleep(20);
        }
    }

    /** The status the server gives the other phone, which still holds its old token. */
    private int otherPhoneAsks(String token, int userID) throws Exception {
        // This plain HTTP request bypasses the app's API client and sends the other phone's token
        // in the X-User-Auth header; only the status code is used.
        java.net.HttpURLConnection c = (java.net.HttpURLConnection) new java.net.URL(backend.getBaseURL() + "/v2/users/" + userID).openConnection();
        c.setRequestProperty("X-User-Auth", token);
        // getResponseCode sends the request and blocks until the server's status line arrives.
        int status = c.getResponseCode();
        c.disconnect();
        return status;
    }

    @Test
    public void aCarrierNotFoundIsEnteredByHand() throws Exception {
        backend.addUser("ida@example.com", "secret1", "Ida", "Voss", "driver", 0);
        assertEquals(200, await(cb -> api().authenticate(context, "ida@example.com", "secret1", false, cb)).statusCode);
        Robolectric.buildActivity(SplashActivity.class).setup();
        Intent toSearch = nextStarted();
        assertEquals(RegisterCarrierSearchActivity.class.getName(), toSearch.getComponent().getClassName());
        RegisterCarrierSearchActivity search = Robolectric.buildActivity(RegisterCarrierSearchActivity.class, toSearch).setup().get();
        search.findViewById(R.id.enterCarrierDetails).performClick();
        // The details screen is started for a result, so it is read from the search screen's
        // start-for-result queue.
        ShadowActivity.IntentForResult toDetails = shadowOf(search).getNextStartedActivityForResult();
        assertEquals(RegisterCarrierDetailsActivity.class.getName(), toDetails.intent.getComponent().getClassName());

        RegisterCarrierDetailsActivity details = Robolectric.buildActivity(RegisterCarrierDetailsActivity.class, toDetails.intent).setup().get();
        type(details, R.id.name, "Voss Freight");
        ((EditText) details.findViewById(R.id.street)).setText("7 Mill Rd");
        ((EditText) details.findViewById(R.id.city)).setText("Omaha");
        ((Spinner) details.findViewById(R.id.state)).setSelection(28);
        ((EditText) details.findViewById(R.id.zip)).setText("68102");
        // Submitting the carrier details saves them on the server, then moves on to
        // RegisterNextActivity.
        submit(details);
        // screens of the earlier steps may still be opening behind it
        Intent next = nextStarted();
        while (!RegisterNextActivity.class.getName().equals(next.getComponent().getClassName())) {
            next = nextStarted();
        }
        // The details screen ends with RESULT_OK for the search screen that asked for it.
        assertTrue(details.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(details).getResultCode());

        ObjectNode onServer = backend.findUserByEmail("ida@example.com");
        assertEquals("Voss Freight", onServer.get("carrier_name").asText());
        assertEquals("7 Mill Rd", onServer.get("carrier_street").asText());
        assertEquals("Omaha", onServer.get("carrier_city").asText());
        // The state spinner's position 28 is expected to be stored as NE, and every field typed in
        // must come back unchanged from the server.
        assertEquals("NE", onServer.get("carrier_state").asText());
        assertEquals("68102", onServer.get("carrier_zip").asText());
    }
}
