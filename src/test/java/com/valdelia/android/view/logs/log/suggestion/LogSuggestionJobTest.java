package com.valdelia.android.view.logs.log.suggestion;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.valdelia.android.R;
import com.valdelia.android.api.BackendTestSupport;
import com.valdelia.android.database.DataManager;
import com.valdelia.android.model.Event;
import com.valdelia.android.model.Log;
import com.valdelia.android.model.LogSuggestion;
import com.valdelia.android.singleton.GlobalData;
import com.valdelia.android.singleton.LogDataController;
import com.valdelia.android.singleton.LogsController;
import com.valdelia.android.util.HTTPResponseObject;
import com.valdelia.android.view.HomeScreen;
import com.valdelia.android.view.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static com.valdelia.android.view.HomeScreen.waitFor;
import static org.robolectric.Shadows.shadowOf;

/**
 * Log suggestions: the carrier suggests, on the server, that a day's driving was on duty. The
 * driver opens it from the logs list and sees the suggested and original logs; approving tells the server and brings the changed
 * log to the phone, rejecting tells the server and leaves the log as it was.
 */
@RunWith(RobolectricTestRunner.class)
public class LogSuggestionJobTest extends BackendTestSupport {

    private int suggestionID;
    private String drivingID;

    @Before
    public void aSuggestedEdit() throws Exception {
        ObjectNode driver = backend.addUser("pat@example.com", "secret1", "Pat", "Lee", "driver", 0);
        driver.put("time_zone", "Central Time (US & Canada)");
        driver.put("cycle", "70_8");
        int driverID = driver.get("id").asInt();
        assertEquals(200, await(cb -> api().authenticate(context, "pat@example.com", "secret1", false, cb)).statusCode);

        // the driver's recent days, as the app makes them, and the day suggested on; all synced
        LogsController.getInstance().generateLogs(context, false);
        DataManager db = DataManager.getInstance(context);
        Log log = new Log();
        log.date = "2024-05-01";
        log.update_settings(GlobalData.getInstance().getUser(context), true);
        db.upsert(log);
        db.upsertEvent(new Event("2024-05-01T14:00:00Z", "on_duty"), "", false);
        Event driving = new Event("2024-05-01T15:00:00Z", "driving");
        db.upsertEvent(driving, "", false);
        drivingID = driving.offline_id;
        final BlockingQueue<String> done = new LinkedBlockingQueue<>();
        LogDataController.getInstance().setLogDataCallbackListener(new LogDataController.LogDataCallback() {
            @Override
            public void logDataCallback(String event, boolean updated, HTTPResponseObject response) {
                done.add(event);
            }
        });
        LogDataController.getInstance().startLogDataThread(context);
        LogDataController.getInstance().syncLocalDataWithServer(context, false, "test");
        assertEquals(LogDataController.POST_LOG_DATA, done.poll(30, TimeUnit.SECONDS));
        LogDataController.getInstance().stopLogDataThread();

        // the carrier's suggestion: the driving was loading at the dock
        ObjectMapper mapper = new ObjectMapper();
        ObjectNode day = backend.getLogData(driverID, "logs").get(0);
        ObjectNode original = day.deepCopy();
        ArrayNode events = original.putArray("events");
        ObjectNode suggested = day.deepCopy();
        ArrayNode suggestedEvents = suggested.putArray("events");
        for (ObjectNode event : backend.getLogData(driverID, "events")) {
            events.add(event);
            ObjectNode edited = event.deepCopy();
            if (drivingID.equals(event.get("offline_id").asText())) {
                edited.put("type", "on_duty");
                edited.put("notes", "Loading at dock");
            }
            suggestedEvents.add(edited);
        }
        ObjectNode suggestion = mapper.createObjectNode();
        suggestion.putArray("log_ids").add(day.get("id").asInt());
        suggestion.putArray("log_dates").add("2024-05-01");
        ObjectNode creator = suggestion.putObject("creator");
        creator.put("full_name", "Dana Dispatch");
        creator.put("role", "dispatcher");
        suggestion.set("original_logs_json", logsJSON(mapper, original));
        suggestion.set("suggested_logs_json", logsJSON(mapper, suggested));
        suggestionID = backend.addLogSuggestion(driverID, suggestion);
        assertEquals(200, await(cb -> api().getLogSuggestions(context, cb)).statusCode);
    }

    @Test
    public void approvingTellsTheServerAndChangesTheLog() throws Exception {
        final LogSuggestionActivity activity = start();
        assertTrue(page(activity, 0).contains("Loading at dock"));
        assertFalse(page(activity, 1).contains("Loading at dock"));

        decide(activity, R.id.fabApprove, "confirm_approve");

        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertTrue(status().contains("\"status\":\"approved\""));
        Event event = event(drivingID);
        assertEquals("on_duty", event.type);
        assertEquals("Loading at dock", event.notes);
    }

    @Test
    public void rejectingTellsTheServerAndLeavesTheLog() throws Exception {
        final LogSuggestionActivity activity = open();

        decide(activity, R.id.fabReject, "confirm_reject");

        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertTrue(status().contains("\"status\":\"rejected\""));
        assertTrue(LogsController.getInstance().getLogEditSuggestions().isEmpty());
        assertEquals("driving", event(drivingID).type);
    }

    private static ObjectNode logsJSON(ObjectMapper mapper, ObjectNode log) {
        ObjectNode json = mapper.createObjectNode();
        json.putArray("LOGS_JSON_OBJECT").add(log);
        json.putObject("SETTINGS_JSON_OBJECT").put("export_combined", true);
        json.putObject("LOG_SUGGESTIONS_JSON_OBJECT");
        return json;
    }

    /** Opened from its row in the home screen's logs list; waits for it to load. */
    private LogSuggestionActivity start() throws Exception {
        MainActivity main = HomeScreen.open();
        final ListView list = (ListView) main.findViewById(R.id.logListView);
        final View[] row = new View[1];
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                HomeScreen.layout(list);
                for (int i = 0; i < list.getChildCount(); i++) {
                    TextView creator = (TextView) list.getChildAt(i).findViewById(R.id.description);
                    if (creator != null && creator.getText().toString().contains("Dana Dispatch")) {
                        row[0] = list.getChildAt(i);
                        return true;
                    }
                }
                return false;
            }
        });
        list.performItemClick(row[0], list.getPositionForView(row[0]), 0);
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(LogSuggestionActivity.class.getName(), intent.getComponent().getClassName());
        return open(intent);
    }

    /** Opened with the suggestion the phone has, as its row in the logs list does. */
    private LogSuggestionActivity open() throws Exception {
        Intent intent = new Intent(context, LogSuggestionActivity.class);
        intent.putExtra("extra_log_suggestion", LogsController.getInstance().getLogEditSuggestions().get(0));
        return open(intent);
    }

    private LogSuggestionActivity open(Intent intent) throws Exception {
        final LogSuggestionActivity activity;
        // drawn, its empty pages made, before the server answers (as on a phone): the stand-in
        // answers nothing while its lock is held
        synchronized (backend) {
            activity = Robolectric.buildActivity(LogSuggestionActivity.class, intent).setup().get();
            HomeScreen.layout(activity.getWindow().getDecorView());
        }
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return activity.suggestedHtml != null && !activity.loadingFragment.isAdded();
            }
        });
        return activity;
    }

    private String page(LogSuggestionActivity activity, int position) {
        WebView webView = (WebView) activity.adapter.getItem(position).getView().findViewById(R.id.webView);
        return shadowOf(webView).getLastLoadDataWithBaseURL().data;
    }

    /** The floating button, then yes in the confirmation; waits for the screen to close. */
    private void decide(final LogSuggestionActivity activity, int fab, String confirmation) throws Exception {
        activity.findViewById(fab).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        DialogFragment confirm = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(confirmation);
        confirm.getView().findViewById(R.id.button).performClick();
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return activity.isFinishing();
            }
        });
    }

    private String status() throws Exception {
        return await(cb -> api().getLogSuggestion(suggestionID, cb)).response.replace(" ", "");
    }

    private Event event(String offlineID) {
        for (Event e : DataManager.getInstance(context).getAllEvents(DataManager.STATUS_DELETE)) {
            if (offlineID.equals(e.offline_id)) {
                return e;
            }
        }
        fail("no event " + offlineID);
        return null;
    }
}
