package com.valdelia.android.view.logs;

import android.view.ActionMode;
import android.view.View;
import android.widget.TextView;

import com.fasterxml.jackson.databind.node.ObjectNode;
import com.valdelia.android.R;
import com.valdelia.android.view.logs.LogsListViewAdapter.ListItemHolder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.LocalDate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/**
 * The logs list: the driver's days, today first, each with its status, made on the phone at sign-in
 * and synced to the server; checking days starts the action mode over them.
 */
@RunWith(RobolectricTestRunner.class)
public class LogsListJobTest extends LogsTestSupport {

    @Test
    public void theDriversDaysAreListedSyncedAndCheckedTogether() throws Exception {
        signedInHome();
        LocalDate today = LocalDate.now(driverZone);

        // today, then the last 14 days, newest first
        assertEquals("Today", item(0).label);
        assertEquals(today.toString(), item(1).log.date);
        assertEquals("Last 14 days", item(2).label);
        for (int day = 1; day <= 14; day++) {
            assertEquals(today.minusDays(day).toString(), item(2 + day).log.date);
        }
        // each day says its hours on duty and its inspection reports; today's draws its chart
        View todayRow = row(1);
        View yesterdayRow = row(3);
        assertEquals("0:00", ((TextView) todayRow.findViewById(R.id.hoursWorked)).getText().toString());
        assertEquals("No DVIR", ((TextView) todayRow.findViewById(R.id.dvirText)).getText().toString());
        assertEquals(View.VISIBLE, todayRow.findViewById(R.id.logChartView).getVisibility());
        assertEquals(View.GONE, yesterdayRow.findViewById(R.id.logChartView).getVisibility());

        // the server holds the days and the first duty status (off duty since the oldest day)
        int driverID = driver.get("id").asInt();
        waitFor("the days on the server", () -> {
            boolean todayThere = false;
            for (ObjectNode log : backend.getLogData(driverID, "logs")) {
                todayThere |= today.toString().equals(log.path("date").asText());
            }
            return todayThere && backend.getLogData(driverID, "events").size() == 1;
        });
        assertEquals("off_duty", backend.getLogData(driverID, "events").get(0).get("type").asText());

        // a checked day starts the action mode; a tap on another day then checks it too
        todayRow.findViewById(R.id.checkBox).performClick();
        ActionMode mode = (ActionMode) field(main, "actionMode");
        assertEquals("1", mode.getTitle().toString());
        assertEquals(View.GONE, main.findViewById(R.id.qssParentLayout).getVisibility());
        list.performItemClick(yesterdayRow, 3, 3);
        assertNull(shadowOf(main).getNextStartedActivityForResult());
        assertEquals("2", mode.getTitle().toString());
        assertEquals("Sign Log", ((TextView) mode.getMenu().findItem(R.id.menu_item_bulk_sign).getActionView()).getText().toString());

        // unchecking both ends it, and the duty status bar comes back
        row(1).findViewById(R.id.checkBox).performClick();
        assertEquals("1", mode.getTitle().toString());
        row(3).findViewById(R.id.checkBox).performClick();
        assertNull(field(main, "actionMode"));
        assertEquals(View.VISIBLE, main.findViewById(R.id.qssParentLayout).getVisibility());
    }

    private ListItemHolder item(int position) {
        return (ListItemHolder) list.getAdapter().getItem(position);
    }

    private View row(int position) {
        return list.getChildAt(position - list.getFirstVisiblePosition());
    }
}
