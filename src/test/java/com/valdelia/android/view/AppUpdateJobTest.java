/*
 * Signs a driver in and opens the settings section. It then opens a settings page, takes it
 * through a full pause-to-resume cycle and watches for the update screen that gets started. The
 * server's force_upgrade_on date decides the intent's extra_app_upgrade_required flag. Each test
 * builds AppUpdateActivity from that intent to check either the required screen or the offered
 * screen.
 */
package com.valdelia.android.view;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.fasterxml.jackson.databind.node.ObjectNode;
import com.valdelia.android.R;
import com.valdelia.android.api.BackendTestSupport;
import com.valdelia.android.util.time.DateUtil;
import com.valdelia.android.view.account.AccountSettingsJobTest;
import com.valdelia.android.view.account.GeneralSettingsActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * From the app's start: when the driver comes back to a screen of the app, it asks the server's
 * app config whether this version must be updated, and opens the update screen: required from the
 * server's force-upgrade date on, offered (once a day) before it.
 */
@RunWith(RobolectricTestRunner.class)
public class AppUpdateJobTest extends BackendTestSupport {

    /**
     * The settings section opened after sign-in; leaveAndComeBack taps its general row to open the
     * page.
     */
    private Fragment settings;

    @Before
    public void signedInAtSettings() throws Exception {
        ObjectNode driver = backend.addUser("ada@example.com", "secret1", "Ada", "Ruiz", "driver", 0);
        driver.put("cycle", "70_8");
        driver.put("time_zone", "Central Time (US & Canada)");
        driver.put("carrier_name", "Ruiz Lines");
        settings = SignedInHome.openSection(SignedInHome.signIn("ada@example.com", "secret1"), AccountSettingsJobTest.SETTINGS_ROW);
    }

    /** Opens a settings page, leaves the app and comes back to it; the update screen that opened, if any. */
    private Intent leaveAndComeBack() throws Exception {
        ActivityController<GeneralSettingsActivity> page = Robolectric.buildActivity(GeneralSettingsActivity.class,
                AccountSettingsJobTest.tap(settings, R.string.general)).setup();
        // Pause through resume stands for leaving the app and returning to it.
        page.pause().stop().restart().start().resume();
        long until = System.currentTimeMillis() + 3000;
        while (System.currentTimeMillis() < until) {
            ShadowLooper.idleMainLooper();
            // getNextStartedActivity hands back each started intent once. Screens other than
            // AppUpdateActivity are passed over while polling continues.
            Intent started = shadowOf(page.get()).getNextStartedActivity();
            if (started != null && started.getComponent() != null && started.getComponent().getClassName().equals(AppUpdateActivity.class.getName())) {
                return started;
            }
            Thread.sleep(20);
        }
        // Returns null after 3 seconds with no update screen, and the once-a-day check depends on
        // this wait.
        return null;
    }

    @Test
    public void fromTheForceDateTheUpdateIsRequired() throws Exception {
        // One day (86400 seconds) before now, so the force date has already passed.
        backend.setAppConfig("force_upgrade_on", DateUtil.getDate(System.currentTimeMillis() / 1000 - 86400));
        Intent toUpdate = leaveAndComeBack();
        assertTrue(toUpdate.getBooleanExtra("extra_app_upgrade_required", false));

        AppUpdateActivity update = Robolectric.buildActivity(AppUpdateActivity.class, toUpdate).setup().get();
        assertEquals(update.getString(R.string.app_update_required), ((TextView) update.findViewById(R.id.appUpdateHeader)).getText().toString());
        assertEquals(View.GONE, update.findViewById(R.id.crossIcon).getVisibility());
        // While the update is required, Back does not finish the screen, and the close icon stays
        // hidden.
        update.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertFalse(update.isFinishing());
        update.findViewById(R.id.appUpdateDownload).performClick();
        // The download button opens the store listing for the app's package.
        assertEquals("market://details?id=com.valdelia.android", shadowOf(update).getNextStartedActivity().getDataString());
    }

    @Test
    public void beforeTheDateTheUpdateIsOfferedOnceADay() throws Exception {
        // Seven days ahead, so the update is only offered.
        String due = DateUtil.getDate(System.currentTimeMillis() / 1000 + 7 * 86400);
        backend.setAppConfig("force_upgrade_on", due);
        Intent toUpdate = leaveAndComeBack();
        assertFalse(toUpdate.getBooleanExtra("extra_app_upgrade_required", true));

        AppUpdateActivity offer = Robolectric.buildActivity(AppUpdateActivity.class, toUpdate).setup().get();
        assertEquals(offer.getString(R.string.app_update_available), ((TextView) offer.findViewById(R.id.appUpdateHeader)).getText().toString());
        // The offer text ends with the force date in display form.
        assertTrue(((TextView) offer.findViewById(R.id.text2)).getText().toString().endsWith(DateUtil.displayPrettyDate(due)));
        offer.findViewById(R.id.crossIcon).performClick();
        assertTrue(offer.isFinishing());

        // not again the same day
        assertNull(leaveAndComeBack());
    }
}
