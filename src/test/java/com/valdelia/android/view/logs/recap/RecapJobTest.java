/*
 * Before each test, seeds the fake backend with the driver's statuses: off duty from 21 days back,
 * then a twelve-hour day yesterday. Each test signs in to the home, opens the right-hand sliding
 * menu and reads the recap pages that RecapParentFragment's adapter holds, page 0 for the driver's
 * cycle and page 1 when a second cycle is set. page waits until the chosen page has a view, text
 * reads a TextView, and clock reads the label of a cycle wheel. The expected figures follow from
 * the seeded statuses.
 */
package com.valdelia.android.view.logs.recap;

import android.view.View;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.valdelia.android.R;
import com.valdelia.android.view.logs.LogsTestSupport;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.LocalDate;
import java.time.format.TextStyle;
import java.util.Locale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * The hours-of-service recap in the home's right-hand menu: for the driver's cycle rule, the hours
 * worked on the past days, the hours available today and tomorrow, and the drive, shift, cycle and
 * break clocks, as the analyzers work them out from the driver's statuses.
 */
@RunWith(RobolectricTestRunner.class)
public class RecapJobTest extends LogsTestSupport {

    /**
     * Set before each test and used to name the last row of the days table.
     */
    private LocalDate yesterday;

    /**
     * Yesterday on the server: on duty at 2, driving 3 to 13, on duty to 14, then off duty (so
     * whatever the time now, the driver has had ten hours off but not a 34 hour restart).
     */
    @Before
    public void yesterdaysTwelveHours() {
        // Taken in the driver's zone, so yesterday is the driver's calendar day rather than the
        // test machine's.
        yesterday = LocalDate.now(driverZone).minusDays(1);
        int driverID = driver.get("id").asInt();
        // Off duty from midnight 21 days back, so the earlier days in the recap show 0.00 hours.
        status(driverID, yesterday.minusDays(20), 0, "off_duty");
        // On duty 2 to 3 (1 hour), driving 3 to 13 (10 hours), on duty 13 to 14 (1 hour): 12 hours
        // of duty, the "12.00" the recap shows.
        status(driverID, yesterday, 2, "on_duty");
        status(driverID, yesterday, 3, "driving");
        status(driverID, yesterday, 13, "on_duty");
        status(driverID, yesterday, 14, "off_duty");
    }

    @Test
    public void theRecapShowsTheHoursLeftUnderTheDriversCycle() throws Exception {
        signedInHome();
        main.getActionBar().getCustomView().findViewById(R.id.iconRight).performClick();
        assertTrue(main.getSlidingMenu().isSecondaryMenuShowing());
        View page = page(0);

        assertEquals("US 70 hours / 8 days (Property)", text(page, R.id.cycleText));
        // After ten or more hours off, the drive clock is back to 11:00 and the shift clock to
        // 14:00.
        assertEquals("11:00", clock(page, R.id.driveClock));
        assertEquals("14:00", clock(page, R.id.shiftClock));
        // 70 cycle hours minus the 12 worked gives 58:00, which is also the hours available today
        // and tomorrow.
        assertEquals("58:00", clock(page, R.id.cycleClock));
        assertEquals("08:00", clock(page, R.id.breakClock));
        assertEquals("58.00", text(page, R.id.hoursAvailableToday));
        assertEquals("58.00", text(page, R.id.hoursAvailableTomorrow));
        assertEquals("0.00", text(page, R.id.hoursWorkedToday));
        TableLayout days = (TableLayout) page.findViewById(R.id.recapDaysTableLayout);
        // An 8-day cycle shows the past 7 days in rows, with today shown separately, so the last
        // row (index 6) is yesterday.
        assertEquals(7, days.getChildCount());
        TableRow last = (TableRow) days.getChildAt(6);
        assertEquals(yesterday.getDayOfWeek().getDisplayName(TextStyle.SHORT, Locale.US), text(last, R.id.param));
        assertEquals("12.00", text(last, R.id.value));
        assertEquals("0.00", text(days.getChildAt(5), R.id.value));
        assertEquals("Total hours Last 7 days", text(page, R.id.totalHoursLabel));
        assertEquals("12.00", text(page, R.id.totalHoursSinceRestart));
        // With a single cycle there is a single page, so the pager's indicator, found two parents
        // up, is hidden.
        assertEquals(View.GONE, ((View) page.getParent().getParent()).findViewById(R.id.viewPageIndicator).getVisibility());
    }

    @Test
    public void aSecondaryCycleHasItsOwnPage() throws Exception {
        // Set on the server's driver record before sign-in, so the phone receives the second
        // cycle.
        driver.put("cycle2", "70_7");
        signedInHome();
        main.getActionBar().getCustomView().findViewById(R.id.iconRight).performClick();
        View page = page(1);

        // the Canadian rule: 13 hours of driving, the cycle over the last 7 days
        assertEquals("Canada 70 hours / 7 days (South)", text(page, R.id.cycleText));
        // The Canadian rule allows 13 hours of driving, so the fresh drive clock reads 13:00.
        assertEquals("13:00", clock(page, R.id.driveClock));
        assertEquals("58:00", clock(page, R.id.cycleClock));
        assertEquals("58.00", text(page, R.id.hoursAvailableToday));
        // A 7-day cycle shows the past 6 days, and the 12 hours fall within them.
        assertEquals(6, ((TableLayout) page.findViewById(R.id.recapDaysTableLayout)).getChildCount());
        assertEquals("Total hours Last 6 days", text(page, R.id.totalHoursLabel));
        assertEquals("12.00", text(page, R.id.totalHoursSinceRestart));
        // The first page still shows the US cycle.
        assertEquals("US 70 hours / 8 days (Property)", text(page(0), R.id.cycleText));
        assertEquals(View.VISIBLE, ((View) page.getParent().getParent()).findViewById(R.id.viewPageIndicator).getVisibility());
    }

    private void status(int driverID, LocalDate date, int hour, String type) {
        ObjectNode event = new ObjectMapper().createObjectNode();
        event.put("type", type);
        // The hour is placed in the driver's zone and sent as an ISO-8601 UTC instant.
        event.put("time", date.atTime(hour, 0).atZone(driverZone).toInstant().toString());
        backend.addLogData(driverID, "events", event);
    }

    private View page(int index) throws Exception {
        waitFor("the recap", () -> {
            Object parent = main.getSupportFragmentManager().findFragmentById(R.id.menu_frame_two);
            // Checks each stage in turn (the menu fragment, the page fragment, its view), since
            // any of them may not exist yet.
            return parent != null && ((RecapParentFragment) parent).adapter.fragments[index] != null
                    && ((RecapParentFragment) parent).adapter.fragments[index].getView() != null;
        });
        return ((RecapParentFragment) main.getSupportFragmentManager().findFragmentById(R.id.menu_frame_two)).adapter.fragments[index].getView();
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    private static String clock(View page, int id) {
        // timeLabel holds the text the wheel draws, in hours and minutes.
        return ((RecapCycleWheelView) page.findViewById(id)).timeLabel;
    }
}
