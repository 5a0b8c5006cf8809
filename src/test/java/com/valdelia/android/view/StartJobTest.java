package com.valdelia.android.view;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.FragmentActivity;
import android.widget.EditText;
import android.widget.TextView;

import com.valdelia.android.R;
import com.valdelia.android.api.BackendTestSupport;
import com.valdelia.android.model.User;
import com.valdelia.android.singleton.GlobalData;
import com.valdelia.android.view.logs.LogsFragment;
import com.valdelia.android.view.register.ForgotPasswordActivity;
import com.valdelia.android.view.register.RegisterCarrierSearchActivity;
import com.valdelia.android.view.register.RegisterNextActivity;
import com.valdelia.android.view.register.SignInActivity;
import com.valdelia.android.view.register.WelcomeActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The app's start as a driver meets it, from SplashActivity on the backend stand-in: where the
 * splash screen routes, signing in, and asking for a password reset.
 */
@RunWith(RobolectricTestRunner.class)
public class StartJobTest extends BackendTestSupport {

    /** The next activity the app started, waiting for background threads and the main looper. */
    static Intent nextStarted() throws InterruptedException {
        long until = System.currentTimeMillis() + 20000;
        while (true) {
            ShadowLooper.idleMainLooper();
            Intent intent = shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).getNextStartedActivity();
            if (intent != null) {
                return intent;
            }
            assertTrue("no activity was started", System.currentTimeMillis() < until);
            Thread.sleep(20);
        }
    }

    /** The banner text that NotificationView shows on this screen, once it shows. */
    static String notificationText(Activity screen) throws InterruptedException {
        long until = System.currentTimeMillis() + 20000;
        while (true) {
            ShadowLooper.idleMainLooper();
            TextView text = (TextView) screen.findViewById(R.id.notificationBackground).findViewById(R.id.textView);
            if (text.isShown() && text.getText().length() > 0) {
                return text.getText().toString();
            }
            assertTrue("no notification showed", System.currentTimeMillis() < until);
            Thread.sleep(20);
        }
    }

    private String routeFromSplash() throws InterruptedException {
        Robolectric.buildActivity(SplashActivity.class).setup();
        return nextStarted().getComponent().getClassName();
    }

    private void type(Activity screen, int rowID, String text) {
        ((EditText) screen.findViewById(rowID).findViewById(R.id.editText)).setText(text);
    }

    private void submit(Activity screen) {
        screen.findViewById(R.id.navigationBar).findViewById(R.id.button).performClick();
    }

    @Test
    public void splashRoutesBySavedTokenAndProfile() throws Exception {
        assertEquals(WelcomeActivity.class.getName(), routeFromSplash());

        backend.addUser("rob@example.com", "secret1", "Rob", "Reyes", "driver", 0);
        assertEquals(200, await(cb -> api().authenticate(context, "rob@example.com", "secret1", false, cb)).statusCode);
        assertEquals(RegisterCarrierSearchActivity.class.getName(), routeFromSplash());

        final User user = GlobalData.getInstance().getUser(context);
        user.carrier_name = "Rob's Trucking";
        user.cycle = "70_8";
        assertEquals(200, await(cb -> api().updateUser(context, user, cb)).statusCode);
        assertEquals(RegisterNextActivity.class.getName(), routeFromSplash());

        user.time_zone = "America/Denver";
        assertEquals(200, await(cb -> api().updateUser(context, user, cb)).statusCode);
        assertEquals(MainActivity.class.getName(), routeFromSplash());
    }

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
        FragmentActivity main = Robolectric.buildActivity(MainActivity.class, home).setup().get();
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof LogsFragment);
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.menu_frame) instanceof NavigationDrawerListFragment);
    }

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
        assertEquals("Instructions to reset your password have been sent to fay@example.com.", waitForText(forgot, "Instructions"));
    }

    /** The banner's text once it starts with prefix (an earlier message may still show). */
    private static String waitForText(Activity screen, String prefix) throws InterruptedException {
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
}
