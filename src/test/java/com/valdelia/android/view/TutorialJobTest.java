package com.valdelia.android.view;

import android.app.Activity;
import android.view.View;
import android.webkit.WebView;

import com.valdelia.android.R;
import com.valdelia.android.api.BackendTestSupport;
import com.valdelia.android.singleton.GlobalData;
import com.valdelia.android.singleton.TutorialController;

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

/**
 * A tutorial's button shows and pulses until its step is among the user's completed onboarding
 * steps; opening it shows the tutorial page and marks the step done, here and on the server.
 */
@RunWith(RobolectricTestRunner.class)
public class TutorialJobTest extends BackendTestSupport {

    @Test
    public void theButtonShowsUntilTheTutorialIsOpened() throws Exception {
        backend.addUser("tia@example.com", "secret1", "Tia", "Ng", "driver", 0);
        assertEquals(200, await(cb -> api().authenticate(context, "tia@example.com", "secret1", false, cb)).statusCode);

        Activity screen = Robolectric.buildActivity(Activity.class).setup().get();
        View button = new View(screen);
        button.setVisibility(View.GONE);
        TutorialController.getInstance().show(screen, button, TutorialController.NEW_DVIR);
        assertEquals(View.VISIBLE, button.getVisibility());
        assertNotNull(button.getAnimation());

        button.performClick();
        ShadowActivity.IntentForResult opened = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(TutorialActivity.class.getName(), opened.intent.getComponent().getClassName());
        assertEquals(4001, opened.requestCode);
        TutorialActivity tutorial = Robolectric.buildActivity(TutorialActivity.class, opened.intent).setup().get();

        WebView page = (WebView) tutorial.findViewById(R.id.webView);
        assertEquals("file:///android_asset/new_dvir.html", shadowOf(page).getLastLoadedUrl());
        // the page is bundled
        tutorial.getAssets().open("new_dvir.html").close();
        assertTrue(GlobalData.getInstance().getUser(context).mobile_onboarding_steps_completed.contains("new_dvir"));
        assertEquals(View.GONE, button.getVisibility());
        assertNull(button.getAnimation());
        long until = System.currentTimeMillis() + 20000;
        while (!backend.findUserByEmail("tia@example.com").get("mobile_onboarding_steps_completed").toString().contains("new_dvir")) {
            assertTrue("the step never reached the server", System.currentTimeMillis() < until);
            Thread.sleep(20);
        }

        // a completed step's button stays hidden
        TutorialController.getInstance().show(screen, button, TutorialController.NEW_DVIR);
        assertEquals(View.GONE, button.getVisibility());
    }
}
