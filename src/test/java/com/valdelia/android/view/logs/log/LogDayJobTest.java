/*
 * Robolectric tests that drive a day's log (LogActivity) from the signed-in home list, using the
 * shared LogsTestSupport members (driver, backend, list, context, driverZone, signedInHome,
 * leaveHome, open, settle, backHome, waitFor). Each test signs in, clicks a list row, opens the
 * started LogActivity from that row's intent and calls settle after each action before reading
 * views. It then clicks buttons and typed forms, and checks the result three ways: the status
 * table rows, the events and logs held by LogsController, and the events on the backend. The
 * private helpers at the end map a day index to its list position, pick a popup menu item by
 * title, find the token view inside a row, and read the navigation title, a settings row
 * description or a status row's four columns.
 */
package com.valdelia.android.view.logs.log;

import android.app.Activity;
import android.content.Intent;
import android.webkit.WebView;
import android.widget.ListView;
import android.view.View;
import android.view.ViewGroup;
import android.support.v4.view.ViewPager;
import android.widget.PopupMenu;
import android.widget.ToggleButton;
import android.widget.TableLayout;
import android.widget.TextView;

import com.fasterxml.jackson.databind.node.ObjectNode;
import com.valdelia.android.R;
import com.valdelia.android.database.DataManager;
import com.valdelia.android.model.Event;
import com.valdelia.android.model.Odometer;
import com.valdelia.android.model.Log;
import com.valdelia.android.singleton.LogsController;
import com.valdelia.android.view.account.CycleSettingsActivity;
import com.valdelia.android.view.custom.KTDialogFragment;
import com.valdelia.android.view.BaseDialogFragment;
import com.valdelia.android.view.NavigationDrawerListFragment;
import com.valdelia.android.view.custom.KTTokenAutoCompleteView;
import com.valdelia.android.view.logs.log.form.LogFormActivity;
import com.valdelia.android.view.StartJobTest;
import com.valdelia.android.view.logs.LogsTestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPopupMenu;

import java.time.LocalDate;
import java.time.format.TextStyle;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * A day's log (LogActivity) opened from the logs list: its chart and its duty statuses, a past
 * status inserted and edited, the cycle rule and log settings dialogs.
 */
@RunWith(RobolectricTestRunner.class)
public class LogDayJobTest extends LogsTestSupport {

    /**
     * The driver's time zone abbreviation, read from the driver JSON by the tests that check start
     * times, because each row's start text ends with it, as in "12:00 AM " + zone.
     */
    private String zone;

    @Test
    public void aPastDutyStatusIsInsertedIntoYesterday() throws Exception {
        signedInHome();
        zone = driver.get("time_zone_abbreviation").asText();
        // Computed in driverZone rather than the JVM default so it names the same calendar day the
        // app shows as yesterday.
        LocalDate yesterday = LocalDate.now(driverZone).minusDays(1);

        // yesterday's row (after "Today", today's log and "Last 14 days") opens the day
        list.performItemClick(list.getChildAt(3 - list.getFirstVisiblePosition()), 3, 3);
        // Kept so that backHome can hand the day's result back to the home screen once the day is
        // closed.
        ShadowActivity.IntentForResult started = leaveHome();
        LogActivity day = open(LogActivity.class, started.intent);
        settle();
        // The day screen's title is the full weekday in upper case; a Tuesday yesterday gives
        // "TUESDAY".
        assertEquals(yesterday.getDayOfWeek().getDisplayName(TextStyle.FULL, Locale.US).toUpperCase(Locale.US), title(day));
        TableLayout statuses = (TableLayout) day.findViewById(R.id.tableLayout);
        // A day with no edits has a single status running from midnight for the whole 24 hours,
        // with no location or notes.
        assertEquals(1, statuses.getChildCount());
        assertRow(statuses.getChildAt(0), "12:00 AM " + zone, "24h 0m 0s", "", "");

        // insert a duty status: the last hour of the day, on duty at Joliet
        day.findViewById(R.id.actionInsertDutyStatus).performClick();
        settle();
        assertEquals("Insert Duty Status", title(day));
        // No time is set in this test; the 11:00 PM start and the 1h duration asserted below come
        // from the insert form's defaults for a past day.
        day.findViewById(R.id.buttonOnDuty).performClick();
        View form = day.findViewById(R.id.logDutyStatusLocationNotesLayout);
        StartJobTest.type(form.findViewById(R.id.location), "Joliet, IL");
        StartJobTest.type(form.findViewById(R.id.notes), "Pre-trip");
        StartJobTest.submit(day);
        settle();

        // the chart lists both statuses
        assertEquals(yesterday.getDayOfWeek().getDisplayName(TextStyle.FULL, Locale.US).toUpperCase(Locale.US), title(day));
        assertEquals(2, statuses.getChildCount());
        // The inserted hour splits the day: the first status shrinks from 24h to 23h, and 23 + 1
        // still covers 24 hours.
        assertRow(statuses.getChildAt(0), "12:00 AM " + zone, "23h 0m 0s", "", "");
        assertRow(statuses.getChildAt(1), "11:00 PM " + zone, "1h 0m 0s", "Joliet, IL", "Pre-trip");

        // back at the list, yesterday shows an hour on duty, and the server has the status
        day.findViewById(R.id.navigationBar).findViewById(R.id.backButtonContainer).performClick();
        // RESULT_OK is what the home screen receives through backHome, so its list can show the
        // changed day.
        assertEquals(Activity.RESULT_OK, shadowOf(day).getResultCode());
        backHome(started, day);
        // getChildAt counts only visible children, so the list position is shifted by the first
        // visible one; with no scrolling, position 3 is child 3.
        waitFor("yesterday's hour on duty", () -> "1:00".equals(((TextView) list.getChildAt(3 - list.getFirstVisiblePosition())
                .findViewById(R.id.hoursWorked)).getText().toString()));
        int driverID = driver.get("id").asInt();
        // Returning false keeps waitFor polling until the new event has reached the backend.
        waitFor("the status on the server", () -> {
            for (ObjectNode event : backend.getLogData(driverID, "events")) {
                if ("on_duty".equals(event.path("type").asText()) && "Joliet, IL".equals(event.path("location").asText())) {
                    assertEquals("Pre-trip", event.path("notes").asText());
                    // Instant.toString gives ISO-8601 in UTC, so 23:00 in a zone five hours behind
                    // UTC is written as 04:00Z on the next day.
                    assertEquals(yesterday.atTime(23, 0).atZone(driverZone).toInstant().toString(), event.path("time").asText());
                    return true;
                }
            }
            return false;
        });
    }

    @Test
    public void aStatusAndWhereTheCarrierAsksALocationAreNeededToSave() throws Exception {
        // Set before sign-in so the signed-in driver already carries the carrier's location
        // requirement.
        driver.put("require_location", true);
        signedInHome();
        LogActivity day = openDay(1);
        TableLayout statuses = (TableLayout) day.findViewById(R.id.tableLayout);
        day.findViewById(R.id.actionInsertDutyStatus).performClick();
        settle();

        // no status picked
        StartJobTest.submit(day);
        // Submitting with no status picked shows a notice and stays on the insert screen.
        assertNotice(day, "Please select a duty status.");
        assertEquals("Insert Duty Status", title(day));

        // on duty, but the location left blank
        day.findViewById(R.id.buttonOnDuty).performClick();
        View form = day.findViewById(R.id.logDutyStatusLocationNotesLayout);
        // A location of spaces only counts as blank.
        StartJobTest.type(form.findViewById(R.id.location), "   ");
        StartJobTest.submit(day);
        settle();
        assertNotice(day, "Please enter a location.");
        assertEquals("Insert Duty Status", title(day));
        // Still one event on yesterday's log (index 1, the logs being newest first), so the
        // refused submit stored nothing.
        assertEquals(1, LogsController.getInstance().getEventsForLog(context, LogsController.getInstance().getLogs(context, false).get(1)).size());

        // with a location it is saved
        StartJobTest.type(form.findViewById(R.id.location), "Joliet, IL");
        StartJobTest.submit(day);
        settle();
        assertEquals(2, statuses.getChildCount());
    }

    @Test
    public void aListedStatusIsEditedOrLeftAsItWas() throws Exception {
        signedInHome();
        zone = driver.get("time_zone_abbreviation").asText();
        LogActivity day = openDay(1);
        TableLayout statuses = (TableLayout) day.findViewById(R.id.tableLayout);

        // a tap on the status shows its edit button; cancel leaves it as it was
        statuses.getChildAt(0).performClick();
        statuses.getChildAt(0).findViewById(R.id.editButton).performClick();
        settle();
        assertEquals("Edit Duty Status", title(day));
        assertTrue(((ToggleButton) day.findViewById(R.id.buttonOffDuty)).isChecked());
        day.findViewById(R.id.buttonSleeper).performClick();
        // Sleeper was picked, but the negative button drops the change, so the row keeps its off
        // duty status.
        day.findViewById(R.id.navigationBar).findViewById(R.id.buttonNegative).performClick();
        settle();
        assertEquals(1, statuses.getChildCount());
        assertRow(statuses.getChildAt(0), "12:00 AM " + zone, "24h 0m 0s", "", "");

        // edited and saved: the whole day in the sleeper berth, with a note
        statuses.getChildAt(0).performClick();
        statuses.getChildAt(0).findViewById(R.id.editButton).performClick();
        settle();
        day.findViewById(R.id.buttonSleeper).performClick();
        StartJobTest.type(day.findViewById(R.id.logDutyStatusLocationNotesLayout).findViewById(R.id.notes), "Rest");
        StartJobTest.submit(day);
        settle();
        assertEquals(1, statuses.getChildCount());
        assertRow(statuses.getChildAt(0), "12:00 AM " + zone, "24h 0m 0s", "", "Rest");
        List<Event> events = LogsController.getInstance().getEventsForLog(context, LogsController.getInstance().getLogs(context, false).get(1));
        // The edit is stored as an event, and the last one on yesterday's log now has the sleeper
        // type.
        assertEquals("sleeper", events.get(events.size() - 1).type);
    }

    @Test
    public void theCycleRuleMenuShowsTheDaysSettingsAndLeadsToTheCycleSettings() throws Exception {
        signedInHome();
        LogActivity day = openDay(0);
        // For a driver with no secondary cycle, this item opens the log settings dialog.
        chooseFromMenu(day, "Cycle Rule");
        LogSettingsDialogFragment settings = (LogSettingsDialogFragment) day.getSupportFragmentManager().findFragmentByTag("log_settings_dialog_fragment");
        View dialog = settings.getView();
        assertEquals("US 70 hr / 8 days", description(dialog, R.id.cycle));
        assertEquals("34 hour restart", description(dialog, R.id.restart));
        assertEquals("30 minute rest break", description(dialog, R.id.restBreak));
        assertEquals("No short haul exception", description(dialog, R.id.shortHaulException));
        // The well site and farm or school bus rows are hidden for this driver, while the four
        // rows above are shown.
        assertEquals(View.GONE, dialog.findViewById(R.id.wellSite).getVisibility());
        assertEquals(View.GONE, dialog.findViewById(R.id.farmSchoolBusException).getVisibility());

        // today's log offers the cycle settings
        dialog.findViewById(R.id.cancelButton).performClick();
        assertEquals(CycleSettingsActivity.class.getName(), shadowOf(day).getNextStartedActivityForResult().intent.getComponent().getClassName());
        settle();
        assertNull(day.getSupportFragmentManager().findFragmentByTag("log_settings_dialog_fragment"));
    }

    @Test
    public void theSecondaryCycleChosenForTodayIsAppliedAndABorderCrossingNoted() throws Exception {
        // With a secondary cycle set, the same Cycle Rule item opens the cycle choice dialog
        // instead of the settings one.
        driver.put("cycle2", "70_7");
        signedInHome();
        LogActivity day = openDay(0);
        chooseFromMenu(day, "Cycle Rule");
        CycleRuleDialogFragment rule = (CycleRuleDialogFragment) day.getSupportFragmentManager().findFragmentByTag("log_cycle_dialog_fragment");
        View dialog = rule.getView();
        assertEquals("US 70 hours / 8 days (Property)", ((TextView) dialog.findViewById(R.id.primaryCycleText)).getText().toString());
        assertEquals("Canada 70 hours / 7 days (South)", ((TextView) dialog.findViewById(R.id.secondaryCycleText)).getText().toString());
        assertTrue(((ToggleButton) dialog.findViewById(R.id.buttonPrimaryCycle)).isChecked());

        dialog.findViewById(R.id.buttonSecondaryCycle).performClick();
        // The two cycle buttons act as a pair: checking the secondary one unchecks the primary
        // one.
        assertFalse(((ToggleButton) dialog.findViewById(R.id.buttonPrimaryCycle)).isChecked());
        dialog.findViewById(R.id.button).performClick();
        settle();
        // Confirming stores the chosen cycle's key on today's log.
        assertEquals("70_7", LogsController.getInstance().getLogForToday(context).cycle);

        // crossing into Canada: the driver is offered a border crossing remark
        KTDialogFragment crossing = (KTDialogFragment) day.getSupportFragmentManager().findFragmentByTag("log_border_crossing_dialog_fragment");
        crossing.getView().findViewById(R.id.button).performClick();
        settle();
        assertEquals("Add Remark", title(day));
        View form = day.findViewById(R.id.logDutyStatusLocationNotesLayout);
        assertEquals("Border crossing", StartJobTest.editText(form.findViewById(R.id.notes)).getText().toString());
    }

    @Test
    public void theInspectionModePreviewsTheDaysAnInspectorMayAskFor() throws Exception {
        signedInHome();
        LocalDate today = LocalDate.now(driverZone);

        // the drawer's DOT inspection row (after the header and the logs)
        main.showMenu();
        ListView drawer = ((NavigationDrawerListFragment) main.getSupportFragmentManager().findFragmentById(R.id.menu_frame)).getListView();
        // Position 2 is the DOT inspection row, after the header and the logs; child 2 holds it
        // only while the drawer is not scrolled.
        drawer.performItemClick(drawer.getChildAt(2), 2, 2);
        Intent toPreview = StartJobTest.nextStarted();
        assertEquals(LogPreviewActivity.class.getName(), toPreview.getComponent().getClassName());
        String[] ids = toPreview.getStringArrayExtra("extra_selected_log_ids");
        // Eight ids for the 70 hour / 8 day rule, with today's log first.
        assertEquals(8, ids.length);
        assertEquals(LogsController.getInstance().getLogForToday(context).offline_id, ids[0]);

        // the 70 hour / 8 day rule: today and the 7 days before, drawn on the phone
        LogPreviewActivity preview = open(LogPreviewActivity.class, toPreview);
        // The HTML handed to the WebView through loadDataWithBaseURL, in which each log appears as
        // an "offline_id" JSON pair.
        String page = shadowOf((WebView) preview.findViewById(R.id.webView)).getLastLoadDataWithBaseURL().data;
        List<Log> logs = LogsController.getInstance().getLogs(context, false);
        for (int day = 0; day < 8; day++) {
            assertEquals(today.minusDays(day).toString(), logs.get(day).date);
            assertTrue(page.contains("\"offline_id\": \"" + logs.get(day).offline_id + "\""));
        }
        // The ninth log (index 8) is one day past the 8-day window and must not be on the page.
        assertFalse(page.contains(logs.get(8).offline_id));
        assertEquals("Preview Logs & DVIRs", ((TextView) preview.findViewById(R.id.navigationBar).findViewById(R.id.title)).getText().toString());
    }

    @Test
    public void aVehicleWithOdometerReadingsIsRemovedOnlyOnceConfirmed() throws Exception {
        signedInHome();
        // yesterday: tractor T-9 with its odometer readings
        LocalDate yesterday = LocalDate.now(driverZone).minusDays(1);
        Log withTractor = LogsController.getInstance().getLogs(context, false).get(1);
        // Yesterday's log gets tractor T-9 with one odometer reading of 1000 to 1250, written
        // through DataManager before the day is opened so the form loads it.
        withTractor.tractor_nums.add("T-9");
        withTractor.odometers.put("T-9", new ArrayList<>(Collections.singletonList(new Odometer(1000, 1250, false))));
        DataManager.getInstance(context).upsert(withTractor);
        LogsController.getInstance().getLogs(context, true);

        // the day's form tab; its vehicles row opens the form
        LogActivity day = openDay(1);
        ((ViewPager) day.findViewById(R.id.pager)).setCurrentItem(1);
        settle();
        ListView rows = (ListView) day.findViewById(R.id.listView);
        rows.performItemClick(rows.getChildAt(1), 1, 1);
        ShadowActivity.IntentForResult toForm = shadowOf(day).getNextStartedActivityForResult();
        LogFormActivity form = open(LogFormActivity.class, toForm.intent);
        settle();

        // erasing back into the tractor asks first
        View vehicles = form.findViewById(R.id.vehicle);
        StartJobTest.editText(vehicles).setText("");
        // Runs the main looper's queued tasks so the confirmation dialog fragment is attached
        // before it is looked up.
        ShadowLooper.idleMainLooper();
        BaseDialogFragment confirm = (BaseDialogFragment) form.getSupportFragmentManager().findFragmentByTag("delete_vehicle_dialog_fragment");
        View dialog = confirm.getView();
        // The title names yesterday's month and day, such as "March 4", taken from the odometer
        // readings' log.
        assertEquals("Vehicle T-9 has odometer readings for " + yesterday.getMonth().getDisplayName(TextStyle.FULL, Locale.US) + " " + yesterday.getDayOfMonth(),
                ((TextView) dialog.findViewById(R.id.titleText)).getText().toString());
        // Until the driver confirms, the tractor's token stays in the field.
        assertEquals(1, tokens(vehicles).getObjects().size());

        // yes: the tractor and its readings go
        dialog.findViewById(R.id.button).performClick();
        settle();
        assertEquals(0, tokens(vehicles).getObjects().size());
        // Reads the form's log field and checks that confirming cleared both the tractor number
        // and its odometer map.
        Log saved = (Log) field(form, "log");
        assertTrue(saved.tractor_nums.isEmpty());
        assertTrue(saved.odometers.isEmpty());
    }

    /**
     * Depth-first search for the first KTTokenAutoCompleteView at or under the row; gives null if
     * none, and a view that is not a ViewGroup ends the loop at once.
     */
    private static KTTokenAutoCompleteView tokens(View row) {
        if (row instanceof KTTokenAutoCompleteView) {
            return (KTTokenAutoCompleteView) row;
        }
        for (int i = 0; row instanceof ViewGroup && i < ((ViewGroup) row).getChildCount(); i++) {
            KTTokenAutoCompleteView found = tokens(((ViewGroup) row).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** The day at index (0 today, 1 yesterday) opened from its row in the list. */
    private LogActivity openDay(int index) throws Exception {
        // The list shows "Today", today's log, "Last 14 days", then past days, so index 0 maps to
        // position 1 and index n ≥ 1 to 2 + n; yesterday is position 3.
        int position = index == 0 ? 1 : 2 + index;
        list.performItemClick(list.getChildAt(position - list.getFirstVisiblePosition()), position, position);
        LogActivity day = open(LogActivity.class, leaveHome().intent);
        settle();
        return day;
    }

    /**
     * Opens the day's dot menu, calls the listener of the item whose title matches and runs the
     * main looper so the dialog it shows is attached; throws if no item matches.
     */
    private static void chooseFromMenu(LogActivity day, String title) {
        day.findViewById(R.id.dotMenuContainer).performClick();
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        for (int i = 0; i < menu.getMenu().size(); i++) {
            if (title.equals(menu.getMenu().getItem(i).getTitle().toString())) {
                shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().getItem(i));
                ShadowLooper.idleMainLooper();
                return;
            }
        }
        throw new AssertionError("no " + title + " in the menu");
    }

    private static String description(View dialog, int rowID) {
        View row = dialog.findViewById(rowID);
        // Also asserts the row is visible, so a hidden row fails here rather than giving a stale
        // description.
        assertEquals(View.VISIBLE, row.getVisibility());
        return ((TextView) row.findViewById(R.id.description)).getText().toString();
    }

    private static String title(Activity day) {
        return ((TextView) day.findViewById(R.id.navigationBar).findViewById(R.id.title)).getText().toString();
    }

    /**
     * Checks a status row's start, duration, location and notes text; an empty string means the
     * column shows nothing.
     */
    private static void assertRow(View row, String start, String duration, String location, String notes) {
        assertEquals(start, ((TextView) row.findViewById(R.id.start)).getText().toString());
        assertEquals(duration, ((TextView) row.findViewById(R.id.duration)).getText().toString());
        assertEquals(location, ((TextView) row.findViewById(R.id.location)).getText().toString());
        assertEquals(notes, ((TextView) row.findViewById(R.id.notes)).getText().toString());
    }
}
