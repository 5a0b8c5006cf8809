package com.valdelia.android.view;

import android.os.Looper;
import android.view.View;
import android.webkit.WebView;

import com.fasterxml.jackson.databind.node.ObjectNode;
import com.valdelia.android.R;
import com.valdelia.android.api.BackendTestSupport;
import com.valdelia.android.singleton.GlobalData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.time.Duration;

/**
 * From the app's start, the logs screen's "update duty status" tutorial button shows and pulses
 * until its step is among the user's completed onboarding steps; opening it shows the tutorial page
 * and marks the step done, here and on the server, so it stays hidden when the logs show again.
 */
@RunWith(RobolectricTestRunner.class)
public class TutorialJobTest extends BackendTestSupport {

    private static View shownTutorialButton(MainActivity main) throws InterruptedException {
        long until = System.currentTimeMillis() + 20000;
        View button = main.findViewById(R.id.updateDutyStatusTutorialButton);
        while (button.getVisibility() != View.VISIBLE) {
            assertTrue("the tutorial button never showed", System.currentTimeMillis() < until);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(20);
        }
        return button;
    }

    @Test
    public void theButtonShowsUntilTheTutorialIsOpened() throws Exception {
        ObjectNode driver = backend.addUser("tia@example.com", "secret1", "Tia", "Ng", "driver", 0);
        driver.put("cycle", "70_8");
        driver.put("time_zone", "Central Time (US & Canada)");
        driver.put("carrier_name", "Ng Transport");
        MainActivity main = SignedInHome.signIn("tia@example.com", "secret1");

        View button = shownTutorialButton(main);
        assertNotNull(button.getAnimation());
        button.performClick();
        ShadowActivity.IntentForResult opened = shadowOf(main).getNextStartedActivityForResult();
        while (opened.intent.getComponent() == null || !opened.intent.getComponent().getClassName().equals(TutorialActivity.class.getName())) {
            opened = shadowOf(main).getNextStartedActivityForResult();
        }
        assertEquals(4001, opened.requestCode);
        TutorialActivity tutorial = Robolectric.buildActivity(TutorialActivity.class, opened.intent).setup().get();

        WebView page = (WebView) tutorial.findViewById(R.id.webView);
        assertEquals("file:///android_asset/update_duty_status.html", shadowOf(page).getLastLoadedUrl());
        // the page is bundled
        tutorial.getAssets().open("update_duty_status.html").close();
        assertTrue(GlobalData.getInstance().getUser(context).mobile_onboarding_steps_completed.contains("update_duty_status"));
        assertEquals(View.GONE, button.getVisibility());
        assertNull(button.getAnimation());
        long until = System.currentTimeMillis() + 20000;
        while (!backend.findUserByEmail("tia@example.com").get("mobile_onboarding_steps_completed").toString().contains("update_duty_status")) {
            assertTrue("the step never reached the server", System.currentTimeMillis() < until);
            Thread.sleep(20);
        }

        // a completed step's button stays hidden when the logs show again (the logs screen hides
        // centeredView when it checks its tutorials, on a phone without ELD)
        SignedInHome.openSection(main, 6);
        SignedInHome.openSection(main, 1);
        View centered = main.findViewById(R.id.centeredView);
        until = System.currentTimeMillis() + 20000;
        while (centered.getVisibility() != View.GONE) {
            assertTrue("the logs screen never checked its tutorials", System.currentTimeMillis() < until);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(20);
        }
        assertEquals(View.GONE, main.findViewById(R.id.updateDutyStatusTutorialButton).getVisibility());
    }
}
