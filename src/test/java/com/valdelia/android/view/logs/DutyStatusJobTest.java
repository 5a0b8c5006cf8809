/*
 * Tests changing duty status from the home's duty status bar through UpdateDutyStatusActivity, on
 * the signed-in home that LogsTestSupport builds. The Geocoder shadow answers every lookup with
 * one Joliet, Illinois address at the asked coordinates, so a simulated GPS fix comes back as a
 * named place. The first test goes home, then the status screen, a fix, notes and submit, then
 * back home. It checks the bar, today's events and chart, the recap's hours left and the backend's
 * events. The second checks the missing-status and blank-location notices and that cancelling
 * changes nothing; leaveHome must take the started intent before open builds the screen.
 */
package com.valdelia.android.view.logs;

import android.app.Activity;
import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.widget.TextView;

import com.fasterxml.jackson.databind.node.ObjectNode;
import com.valdelia.android.R;
import com.valdelia.android.model.Event;
import com.valdelia.android.model.HOSAvailabilityTimes;
import com.valdelia.android.model.Log;
import com.valdelia.android.singleton.LogsController;
import com.valdelia.android.view.StartJobTest;
import com.valdelia.android.view.logs.recap.RecapParentFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

import java.util.Collections;
import java.util.List;
import java.util.Locale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Change duty status from the duty status bar over the logs list (UpdateDutyStatusActivity): the
 * status, the place found by GPS while the location dialog shows, and notes; the new status shows
 * in the bar, on today's chart and in the hours left, and reaches the server.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = DutyStatusJobTest.PhoneGeocoder.class)
public class DutyStatusJobTest extends LogsTestSupport {

    /** The phone's geocoder service; every place is in Joliet, Illinois. */
    @Implements(Geocoder.class)
    public static class PhoneGeocoder {
        /**
         * Geocoder.isPresent() reports true while this shadow is installed.
         */
        @Implementation
        protected static boolean isPresent() {
            return true;
        }

        /**
         * One address whatever maxResults asks for; the test expects the screen to show it as
         * "Joliet, IL", locality plus a shortened state.
         */
        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
            Address address = new Address(Locale.US);
            address.setLocality("Joliet");
            address.setAdminArea("Illinois");
            address.setLatitude(latitude);
            address.setLongitude(longitude);
            return Collections.singletonList(address);
        }
    }

    @Test
    public void theDriverGoesDrivingAtTheGPSPlaceAndTheDayShowsIt() throws Exception {
        signedInHome();
        assertEquals("Off Duty", ((TextView) main.findViewById(R.id.qssDutyStatusText)).getText().toString());
        main.findViewById(R.id.qssLayout).performClick();
        ShadowActivity.IntentForResult started = leaveHome();
        UpdateDutyStatusActivity screen = open(UpdateDutyStatusActivity.class, started.intent);
        screen.findViewById(R.id.buttonDriving).performClick();

        // the GPS button: the location dialog shows until the fix is found and named
        screen.findViewById(R.id.location).findViewById(R.id.icon).performClick();
        // Lets the dialog's fragment transaction commit so the tag lookup can find it.
        ShadowLooper.idleMainLooper();
        assertNotNull(screen.getSupportFragmentManager().findFragmentByTag("location_dialog_fragment"));
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(41.525);
        fix.setLongitude(-88.0817);
        fix.setAccuracy(5);
        // Current wall-clock and elapsed-realtime stamps plus 5 m accuracy make the fix a fresh,
        // precise reading.
        fix.setTime(System.currentTimeMillis());
        fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        // Delivered to the listeners registered on the shadowed LocationManager.
        shadowOf((LocationManager) context.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        // The dialog's removal marks the fix as received and named.
        waitFor("the place", () -> screen.getSupportFragmentManager().findFragmentByTag("location_dialog_fragment") == null);
        TextView location = StartJobTest.editText(screen.findViewById(R.id.location));
        assertEquals("Joliet, IL", location.getText().toString());
        StartJobTest.type(screen, R.id.notes, "Load 42");
        StartJobTest.submit(screen);
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());

        // back at the list: the bar says driving, today's chart has the status
        long before = System.currentTimeMillis() / 1000;
        // The time before the return bounds how long the status can have run when the hours left
        // are checked.
        backHome(started, screen);
        waitFor("the bar to say driving", () -> "Driving".equals(((TextView) main.findViewById(R.id.qssDutyStatusText)).getText().toString()));
        Log today = LogsController.getInstance().getLogForToday(context);
        List<Event> todays = LogsController.getInstance().getEventsForLog(context, today);
        // The status just saved is the last event of today's log.
        Event driving = todays.get(todays.size() - 1);
        assertEquals("driving", driving.type);
        assertEquals("Joliet, IL", driving.location);
        assertEquals("Load 42", driving.notes);
        // Position 1 is today's log row (position 0 is the "Today" heading), shifted by the first
        // visible position to get its child view.
        List<?> charted = (List<?>) field(list.getChildAt(1 - list.getFirstVisiblePosition()).findViewById(R.id.logChartView), "events");
        assertTrue(charted.contains(driving));

        // the recap's hours left count the driving from the status's time (rounded to the log's
        // quarter hour, so it may lie ahead), at the time they were worked out
        waitFor("the recap", () -> recap() != null && recap().getView() != null);
        long after = System.currentTimeMillis() / 1000;
        HOSAvailabilityTimes left = (HOSAvailabilityTimes) field(recap(), "availability");
        // Clamped at zero because the rounded status time may lie after now. Example: status at t,
        // before = t+10, after = t+40 gives drive_time_remaining between 39560 and 39590.
        long drivenAtMost = Math.max(0, after - driving.time_long());
        long drivenAtLeast = Math.max(0, before - driving.time_long());
        assertTrue(left.drive_time_remaining >= 11 * 3600 - drivenAtMost && left.drive_time_remaining <= 11 * 3600 - drivenAtLeast);
        // Cycle time drops by the same driving: remaining 39560 means 40 s used, so 252000 - 40 =
        // 251960.
        assertEquals(70 * 3600 - (11 * 3600 - left.drive_time_remaining), left.cycle_time_remaining);
        // Seconds round up to whole minutes: 39561 s gives (39561+59)/60 = 660, shown as "11:00".
        long minutes = (left.drive_time_remaining + 59) / 60;
        assertEquals(String.format(Locale.US, "%02d:%02d", minutes / 60, minutes % 60), field(recap().getView().findViewById(R.id.driveClock), "timeLabel"));

        // the server has it
        int driverID = driver.get("id").asInt();
        // Polls until the synced driving event reaches the backend; its time must match the
        // phone's text form exactly.
        waitFor("the status on the server", () -> {
            for (ObjectNode event : backend.getLogData(driverID, "events")) {
                if ("driving".equals(event.path("type").asText())) {
                    assertEquals("Joliet, IL", event.path("location").asText());
                    assertEquals(driving.time, event.path("time").asText());
                    return true;
                }
            }
            return false;
        });
    }

    /** The recap page of the driver's cycle, in the home's right-hand menu. */
    private Fragment recap() throws Exception {
        Fragment parent = main.getSupportFragmentManager().findFragmentById(R.id.menu_frame_two);
        // The parent is null until the right-hand menu is built; page 0 of its adapter is the
        // recap.
        return parent == null ? null : ((RecapParentFragment.RecapAdapter) field(parent, "adapter")).fragments[0];
    }

    @Test
    public void aStatusAndWhereTheCarrierAsksALocationAreNeeded() throws Exception {
        // The driver's require_location flag makes a location mandatory, so the blank entry below
        // is refused.
        driver.put("require_location", true);
        signedInHome();
        main.findViewById(R.id.qssLayout).performClick();
        ShadowActivity.IntentForResult started = leaveHome();
        UpdateDutyStatusActivity screen = open(UpdateDutyStatusActivity.class, started.intent);

        StartJobTest.submit(screen);
        assertNotice(screen, "Please select a duty status.");
        screen.findViewById(R.id.buttonOnDuty).performClick();
        // Whitespace only counts as no location.
        StartJobTest.type(screen, R.id.location, "  ");
        StartJobTest.submit(screen);
        assertNotice(screen, "Please enter a location.");
        assertFalse(screen.isFinishing());
        // A refused submit leaves the last event as off duty.
        assertEquals("off_duty", LogsController.getInstance().getLastEvent(context).type);

        // cancelled, nothing changes
        screen.findViewById(R.id.navigationBar).findViewById(R.id.buttonNegative).performClick();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(screen).getResultCode());
        backHome(started, screen);
        // Gives the background threads time, so any change that was saved would show in the bar
        // and the log.
        settle();
        assertEquals("Off Duty", ((TextView) main.findViewById(R.id.qssDutyStatusText)).getText().toString());
        assertEquals("off_duty", LogsController.getInstance().getLastEvent(context).type);
    }
}
