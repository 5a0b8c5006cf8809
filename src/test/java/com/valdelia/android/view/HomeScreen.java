package com.valdelia.android.view;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import com.valdelia.android.R;
import com.valdelia.android.view.register.SignInActivity;
import com.valdelia.android.view.register.WelcomeActivity;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * The home screen a signed-in driver gets from the app's start (MainActivity with the logs list),
 * for tests that go on from it, or the sign-in from SplashActivity that leads there; and a wait that keeps the main looper and its clock running while
 * background threads work.
 */
public final class HomeScreen {

    private HomeScreen() {
    }

    /**
     * The app's start for a user the backend knows: SplashActivity, the welcome screen's log in,
     * the user's email and password on SignInActivity (each screen paused as the next opens, and
     * the ones that finish destroyed). Returns the intent of the home it opens.
     */
    public static Intent signInFromSplash(String email, String password) throws InterruptedException {
        ActivityController<SplashActivity> splash = Robolectric.buildActivity(SplashActivity.class).setup();
        Intent toWelcome = StartJobTest.nextStarted();
        assertEquals(WelcomeActivity.class.getName(), toWelcome.getComponent().getClassName());
        splash.pause().stop().destroy();
        ActivityController<WelcomeActivity> welcome = Robolectric.buildActivity(WelcomeActivity.class, toWelcome).setup();
        welcome.get().findViewById(R.id.logInButton).performClick();
        Intent toSignIn = StartJobTest.nextStarted();
        welcome.pause().stop();
        ActivityController<SignInActivity> signIn = Robolectric.buildActivity(SignInActivity.class, toSignIn).setup();
        StartJobTest.type(signIn.get(), R.id.email, email);
        StartJobTest.type(signIn.get(), R.id.password, password);
        StartJobTest.submit(signIn.get());
        Intent home = StartJobTest.nextStarted();
        assertEquals(MainActivity.class.getName(), home.getComponent().getClassName());
        signIn.pause().stop().destroy();
        return home;
    }

    /** MainActivity once its logs list holds rows, laid out so that the rows exist as views. */
    public static MainActivity open() throws Exception {
        MainActivity main = SignedInHome.track(Robolectric.buildActivity(MainActivity.class).setup());
        final ListView list = (ListView) main.findViewById(R.id.logListView);
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return list.getAdapter() != null && list.getAdapter().getCount() > 2;
            }
        });
        layout(list);
        return main;
    }

    public static void layout(View view) {
        view.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 1080, 1920);
    }

    public static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 30000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            shadowOf(Looper.getMainLooper()).idleFor(100, TimeUnit.MILLISECONDS);
            Thread.sleep(20);
        }
    }
}
