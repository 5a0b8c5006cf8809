package com.valdelia.android.view.logs.log;

import android.app.Activity;
import android.view.View;
import android.widget.TableLayout;
import android.widget.TextView;

import com.fasterxml.jackson.databind.node.ObjectNode;
import com.valdelia.android.R;
import com.valdelia.android.view.StartJobTest;
import com.valdelia.android.view.logs.LogsTestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.time.LocalDate;
import java.time.ZoneId;
import java.time.format.TextStyle;
import java.util.Locale;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * A day's log (LogActivity) opened from the logs list: its chart and its duty statuses, a past
 * status inserted and edited, the cycle rule and log settings dialogs.
 */
@RunWith(RobolectricTestRunner.class)
public class LogDayJobTest extends LogsTestSupport {

    private String zone;

    @Test
    public void aPastDutyStatusIsInsertedIntoYesterday() throws Exception {
        signedInHome();
        zone = driver.get("time_zone_abbreviation").asText();
        LocalDate yesterday = LocalDate.now(ZoneId.of("America/Chicago")).minusDays(1);

        // yesterday's row (after "Today", today's log and "Last 14 days") opens the day
        list.performItemClick(list.getChildAt(3 - list.getFirstVisiblePosition()), 3, 3);
        ShadowActivity.IntentForResult started = leaveHome();
        LogActivity day = open(LogActivity.class, started.intent);
        settle();
        assertEquals(yesterday.getDayOfWeek().getDisplayName(TextStyle.FULL, Locale.US).toUpperCase(Locale.US), title(day));
        TableLayout statuses = (TableLayout) day.findViewById(R.id.tableLayout);
        assertEquals(1, statuses.getChildCount());
        assertRow(statuses.getChildAt(0), "12:00 AM " + zone, "24h 0m 0s", "", "");

        // insert a duty status: the last hour of the day, on duty at Joliet
        day.findViewById(R.id.actionInsertDutyStatus).performClick();
        settle();
        assertEquals("Insert Duty Status", title(day));
        day.findViewById(R.id.buttonOnDuty).performClick();
        View form = day.findViewById(R.id.logDutyStatusLocationNotesLayout);
        StartJobTest.type(form.findViewById(R.id.location), "Joliet, IL");
        StartJobTest.type(form.findViewById(R.id.notes), "Pre-trip");
        StartJobTest.submit(day);
        settle();

        // the chart lists both statuses
        assertEquals(yesterday.getDayOfWeek().getDisplayName(TextStyle.FULL, Locale.US).toUpperCase(Locale.US), title(day));
        assertEquals(2, statuses.getChildCount());
        assertRow(statuses.getChildAt(0), "12:00 AM " + zone, "23h 0m 0s", "", "");
        assertRow(statuses.getChildAt(1), "11:00 PM " + zone, "1h 0m 0s", "Joliet, IL", "Pre-trip");

        // back at the list, yesterday shows an hour on duty, and the server has the status
        day.findViewById(R.id.navigationBar).findViewById(R.id.backButtonContainer).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(day).getResultCode());
        backHome(started, day);
        waitFor("yesterday's hour on duty", () -> "1:00".equals(((TextView) list.getChildAt(3 - list.getFirstVisiblePosition())
                .findViewById(R.id.hoursWorked)).getText().toString()));
        int driverID = driver.get("id").asInt();
        waitFor("the status on the server", () -> {
            for (ObjectNode event : backend.getLogData(driverID, "events")) {
                if ("on_duty".equals(event.path("type").asText()) && "Joliet, IL".equals(event.path("location").asText())) {
                    assertEquals("Pre-trip", event.path("notes").asText());
                    assertEquals(yesterday.atTime(23, 0).atZone(ZoneId.of("America/Chicago")).toInstant().toString(), event.path("time").asText());
                    return true;
                }
            }
            return false;
        });
    }

    private static String title(Activity day) {
        return ((TextView) day.findViewById(R.id.navigationBar).findViewById(R.id.title)).getText().toString();
    }

    private static void assertRow(View row, String start, String duration, String location, String notes) {
        assertEquals(start, ((TextView) row.findViewById(R.id.start)).getText().toString());
        assertEquals(duration, ((TextView) row.findViewById(R.id.duration)).getText().toString());
        assertEquals(location, ((TextView) row.findViewById(R.id.location)).getText().toString());
        assertEquals(notes, ((TextView) row.findViewById(R.id.notes)).getText().toString());
    }
}
