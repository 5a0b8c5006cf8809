/*
 * Seeds a log suggestion straight into the fake backend and checks how the phone shows it,
 * approves it and rejects it. suggestOnDuty copies the driver's stored log twice, an original
 * whose events are emptied and a changed copy holding a single on-duty event at 8 a.m., and saves
 * the suggestion's id and that event in fields that status() and the assertions read afterwards,
 * so it must run before them. Tests reach LogSuggestionActivity either through the logs list or by
 * loading suggestions through the API and passing the first one in the intent. open waits for both
 * pages to load, decide taps a floating button and confirms the dialog, and status() asks the
 * server for the suggestion's state.
 */
package com.valdelia.android.view.logs.log.suggestion;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.DialogFragment;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.valdelia.android.R;
import com.valdelia.android.database.DataManager;
import com.valdelia.android.model.Event;
import com.valdelia.android.model.Log;
import com.valdelia.android.singleton.LogsController;
import com.valdelia.android.util.time.TimeUtil;
import com.valdelia.android.view.logs.LogsHomeTestSupport;
import com.valdelia.android.view.logs.log.LogActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Log suggestions: the carrier suggests, on the server, that the driver was on duty for a
 * pre-trip inspection yesterday morning. The logs list shows the suggestion; the driver sees the
 * suggested and original logs; approving tells the server and brings the changed log to the
 * phone, rejecting tells the server and leaves the log as it was.
 */
@RunWith(RobolectricTestRunner.class)
public class LogSuggestionJobTest extends LogsHomeTestSupport {

    /**
     * One mapper both builds the suggestion JSON and parses the server's replies.
     */
    private final ObjectMapper mapper = new ObjectMapper();
    /**
     * Set by suggestOnDuty from the backend's reply; status() looks the suggestion up by it.
     */
    private int suggestionID;
    /**
     * The event inside the suggestion, kept so its offline id and time can be matched against what
     * the phone stores.
     */
    private Event suggested;

    @Test
    public void anApprovedSuggestionChangesTheLog() throws Exception {
        signIn();
        Log yesterday = LogsController.getInstance().getLogs(context, false).get(1);
        // Only this driver is listed, so a single approval settles the suggestion.
        suggestOnDuty(yesterday, driver.get("id").asInt());

        // the driver comes back to the app: the list fetches the log data and the suggestion
        leaveHome();
        home.restart().resume();
        waitFor("the suggestion in the list", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // suggestionRow is a list position and is negative while no suggestion row is
                // present.
                return suggestionRow() >= 0;
            }
        });
        // getChildAt indexes only the rows on screen, so the first visible position is subtracted
        // to turn the list position into a child index.
        TextView createdBy = (TextView) logList().getChildAt(suggestionRow() - logList().getFirstVisiblePosition()).findViewById(R.id.description);
        // The description is built from the full_name in the creator object that suggestOnDuty
        // sends.
        assertEquals("Created by Dana Dispatch", createdBy.getText().toString());
        tapRow(suggestionRow());
        // Tapping the row asks for the activity with a result; the captured intent is used to
        // build it directly.
        ShadowActivity.IntentForResult opened = startedForResult(LogSuggestionActivity.class);
        leaveHome();
        LogSuggestionActivity activity = open(opened.intent);
        // Page 0 shows the changed log, which carries the note; page 1 shows the original with its
        // events emptied, so the note appears only on the first.
        assertTrue(page(activity, 0).contains("Pre-trip inspection"));
        assertFalse(page(activity, 1).contains("Pre-trip inspection"));

        decide(activity, R.id.fabApprove, "confirm_approve");
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals("approved", status());
        // Approving brings the suggested event to the phone with its type, notes and time
        // unchanged.
        Event onDuty = event(suggested.offline_id);
        assertEquals("on_duty", onDuty.type);
        assertEquals("Pre-trip inspection", onDuty.notes);
        assertEquals(suggested.time, onDuty.time);

        // back in the list, the suggestion is gone and the day shows the change
        backHome(opened, Activity.RESULT_OK);
        waitFor("the list without the suggestion", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return suggestionRow() < 0;
            }
        });
        boolean shown = false;
        // The day's events on the phone now include the suggested one.
        for (Event e : LogsController.getInstance().getEventsForLog(context, yesterday)) {
            shown |= suggested.offline_id.equals(e.offline_id);
        }
        assertTrue(shown);
    }

    @Test
    public void aRejectedSuggestionLeavesTheLog() throws Exception {
        signedInWithLogs();
        Log yesterday = LogsController.getInstance().getLogs(context, true).get(1);
        suggestOnDuty(yesterday, driver.get("id").asInt());
        // await turns the callback API into a call that waits; loading the suggestions fills
        // LogsController, which the next lines read.
        assertEquals(200, await(cb -> api().getLogSuggestions(context, cb)).statusCode);
        Intent intent = new Intent(context, LogSuggestionActivity.class);
        // Only one suggestion was seeded, so index 0 is this one.
        intent.putExtra("extra_log_suggestion", LogsController.getInstance().getLogEditSuggestions().get(0));
        LogSuggestionActivity activity = open(intent);

        decide(activity, R.id.fabReject, "confirm_reject");
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals("rejected", status());
        // Rejecting removes the suggestion from the controller's list.
        assertTrue(LogsController.getInstance().getLogEditSuggestions().isEmpty());
        // None of the events this query returns carries the suggested event's offline id, so
        // nothing from the suggestion reached the phone.
        for (Event event : DataManager.getInstance(context).getAllEvents(DataManager.STATUS_DELETE)) {
            assertFalse(suggested.offline_id.equals(event.offline_id));
        }
    }

    @Test
    public void theSuggestionScreenTurnedStillShowsTheSuggestion() throws Exception {
        signedInWithLogs();
        Log yesterday = LogsController.getInstance().getLogs(context, true).get(1);
        suggestOnDuty(yesterday, driver.get("id").asInt());
        assertEquals(200, await(cb -> api().getLogSuggestions(context, cb)).statusCode);
        Intent intent = new Intent(context, LogSuggestionActivity.class);
        intent.putExtra("extra_log_suggestion", LogsController.getInstance().getLogEditSuggestions().get(0));
        // The controller is kept rather than just the activity, so the screen can be recreated
        // from it.
        ActivityController<LogSuggestionActivity> screen = Robolectric.buildActivity(LogSuggestionActivity.class, intent).setup();
        // Read before the turn so the recreated screen's title can be compared.
        String title = ((TextView) screen.get().findViewById(R.id.navigationBar).findViewById(R.id.title)).getText().toString();

        // the phone turns: the screen is made again from its saved state
        LogSuggestionActivity turned = screen.recreate().get();
        assertEquals(title, ((TextView) turned.findViewById(R.id.navigationBar).findViewById(R.id.title)).getText().toString());
        // The recreated instance has fresh fields and loads its pages again, so the wait is on it,
        // not on the first instance.
        waitFor("the suggestion's pages", () -> turned.suggestedHtml != null && !turned.loadingFragment.isAdded());
        assertTrue(page(turned, 0).contains("Pre-trip inspection"));
        // Ends the recreated activity's lifecycle inside the test.
        screen.pause().stop().destroy();
    }

    /**
     * A suggestion for a team's log needs each driver's approval; until then the log is locked
     * and its screen lists who has approved.
     */
    @Test
    public void aTeamsSuggestionLocksTheLogUntilEveryDriverApproves() throws Exception {
        signedInWithLogs();
        // A second driver in the same company; addUser returns the new user's JSON, which carries
        // the id.
        int coDriverID = backend.addUser("sam@example.com", "secret1", "Sam", "Reyes", "driver", companyID).get("id").asInt();
        // Fetching the drivers gives the phone the co-driver's record, whose name the approvals
        // dialog shows.
        assertEquals(200, await(cb -> api().getCompanyDrivers(context, companyID, null, cb)).statusCode);
        Log yesterday = LogsController.getInstance().getLogs(context, true).get(1);
        // Both drivers are listed, so one approval does not settle the suggestion.
        suggestOnDuty(yesterday, driver.get("id").asInt(), coDriverID);
        assertEquals(200, await(cb -> api().getLogSuggestions(context, cb)).statusCode);
        Intent intent = new Intent(context, LogSuggestionActivity.class);
        intent.putExtra("extra_log_suggestion", LogsController.getInstance().getLogEditSuggestions().get(0));
        decide(open(intent), R.id.fabApprove, "confirm_approve");
        // With one approval of two, the server keeps the status at "suggested".
        assertEquals("suggested", status());
        assertTrue(LogsController.getInstance().isLogLocked(context, yesterday));

        LogActivity logScreen = openLog(1);
        assertTrue(logScreen.findViewById(R.id.lockedBannerLayout).isShown());
        // One driver has approved out of the two listed.
        assertEquals("1 of 2", ((TextView) logScreen.findViewById(R.id.pendingDriversText)).getText().toString());
        logScreen.findViewById(R.id.lockedBannerLayout).performClick();
        // Runs the pending transaction so the dialog can be found by its tag.
        ShadowLooper.idleMainLooper();
        View approvals = ((DialogFragment) logScreen.getSupportFragmentManager().findFragmentByTag("pending_driver_dialog_fragment")).getView().findViewById(R.id.titleLayout);
        // The signed-in driver's row is marked "(You)" and shows the approval; the co-driver's row
        // is still pending.
        assertEquals("Pat Lee (You) Approved, Sam Reyes Pending", rows(approvals));
    }

    /** The dialog's rows, as "name status" joined by commas. */
    private static String rows(View approvals) {
        List<String> rows = new ArrayList<>();
        for (View row : descendants(approvals, R.id.name)) {
            // Each name view shares a parent with its row's status view, which pairs them.
            View parent = (View) row.getParent();
            rows.add(((TextView) row).getText() + " " + ((TextView) parent.findViewById(R.id.status)).getText());
        }
        return TextUtils.join(", ", rows);
    }

    private static List<View> descendants(View view, int id) {
        List<View> found = new ArrayList<>();
        // The starting view counts if it has the id, so the search covers the whole subtree
        // including its root.
        if (view.getId() == id) {
            found.add(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                // Children are visited in order, depth first, so the found views come back in
                // layout order and the rows keep their order.
                found.addAll(descendants(((ViewGroup) view).getChildAt(i), id));
            }
        }
        return found;
    }

    /**
     * The carrier's suggestion for the log as the server has it: the same events, and an on-duty
     * status at 8 in the morning.
     */
    private void suggestOnDuty(Log log, int... driverIDs) {
        // The stored logs are always read for the signed-in driver; driverIDs only fills
        // driver_ids.
        int driverID = driver.get("id").asInt();
        ObjectNode day = null;
        for (ObjectNode stored : backend.getLogData(driverID, "logs")) {
            // The log must exist on the server for this driver; if several match, the last one is
            // kept.
            if (log.offline_id.equals(stored.get("offline_id").asText())) {
                day = stored;
            }
        }
        ObjectNode original = day.deepCopy();
        // putArray replaces the copied events with an empty array, so the original page shows none
        // of them.
        original.putArray("events");
        ObjectNode changed = day.deepCopy();
        // 8 * 3600 = 28800 seconds after the log's start, which is 8 a.m. on that day.
        suggested = new Event(TimeUtil.convertSecondsToTime(log.utc_start_time_long() + 8 * 3600), "on_duty");
        // A random offline id keeps this event apart from any already stored, so later lookups
        // find only it.
        suggested.offline_id = UUID.randomUUID().toString();
        // As with the original, the copied events are replaced, here by an array holding only this
        // event.
        ObjectNode event = changed.putArray("events").addObject();
        event.put("offline_id", suggested.offline_id);
        event.put("time", suggested.time);
        event.put("type", "on_duty");
        event.put("notes", "Pre-trip inspection");
        event.put("location", "Dallas, TX");

        ObjectNode suggestion = mapper.createObjectNode();
        // One id and one date, since the suggestion covers a single log.
        suggestion.putArray("log_ids").add(day.get("id").asInt());
        suggestion.putArray("log_dates").add(log.date);
        ArrayNode drivers = suggestion.putArray("driver_ids");
        for (int id : driverIDs) {
            drivers.add(id);
        }
        ObjectNode creator = suggestion.putObject("creator");
        creator.put("id", 1);
        creator.put("full_name", "Dana Dispatch");
        creator.put("role", "dispatcher");
        // Both logs are wrapped in the same envelope built by logsJSON.
        suggestion.set("original_logs_json", logsJSON(original));
        suggestion.set("suggested_logs_json", logsJSON(changed));
        suggestionID = backend.addLogSuggestion(driverID, suggestion);
    }

    private ObjectNode logsJSON(ObjectNode log) {
        ObjectNode json = mapper.createObjectNode();
        // The envelope holds one log in its logs array, settings with export_combined set to true,
        // and an empty suggestions object.
        json.putArray("LOGS_JSON_OBJECT").add(log);
        json.putObject("SETTINGS_JSON_OBJECT").put("export_combined", true);
        json.putObject("LOG_SUGGESTIONS_JSON_OBJECT");
        return json;
    }

    /** The suggestion screen, once its pages have loaded. */
    private LogSuggestionActivity open(Intent intent) throws Exception {
        final LogSuggestionActivity activity = Robolectric.buildActivity(LogSuggestionActivity.class, intent).setup().get();
        waitFor("the suggestion's pages", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The pages are ready once the suggested HTML is set and the loading fragment has
                // been removed.
                return activity.suggestedHtml != null && !activity.loadingFragment.isAdded();
            }
        });
        return activity;
    }

    private String page(LogSuggestionActivity activity, int position) {
        WebView webView = (WebView) activity.adapter.getItem(position).getView().findViewById(R.id.webView);
        // The WebView shadow records the last loadDataWithBaseURL call, so the page's HTML can be
        // read without rendering it.
        return shadowOf(webView).getLastLoadDataWithBaseURL().data;
    }

    /** The floating button, then yes in the confirmation; waits for the screen to close. */
    private void decide(final LogSuggestionActivity activity, int fab, String confirmation) throws Exception {
        activity.findViewById(fab).performClick();
        // Runs the pending transaction so the confirmation dialog can be found by its tag.
        ShadowLooper.idleMainLooper();
        DialogFragment confirm = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(confirmation);
        // The dialog's button is its yes action.
        confirm.getView().findViewById(R.id.button).performClick();
        waitFor("the screen to close", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // isFinishing turns true once the screen calls finish after the server replies.
                return activity.isFinishing();
            }
        });
    }

    private String status() throws Exception {
        // Parses the reply and reads log_suggestion.status, for example "approved", "rejected" or
        // "suggested".
        return mapper.readTree(await(cb -> api().getLogSuggestion(suggestionID, cb)).response).get("log_suggestion").get("status").asText();
    }

    private Event event(String offlineID) {
        for (Event e : DataManager.getInstance(context).getAllEvents(DataManager.STATUS_DELETE)) {
            if (offlineID.equals(e.offline_id)) {
                return e;
            }
        }
        // fail throws, so the null return after it is never reached.
        fail("no event " + offlineID);
        return null;
    }
}
