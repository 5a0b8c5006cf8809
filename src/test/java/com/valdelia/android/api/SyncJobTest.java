/*
 * Drives LogDataController's background sync thread and APIClient.syncLogData against the
 * StubBackend. The sync and syncInitial helpers install a listener that pushes {action, updated,
 * response} arrays onto the results queue, start the sync thread, ask for one sync, and poll the
 * queue for up to 30 seconds, so each sync step in a test is awaited in order. The first test
 * carries one driver through two wiped phones by restoring the first phone's saved token, and the
 * second calls syncLogData directly with an error body. BackendTestSupport stops the sync thread
 * and clears the listener after each test.
 */
package com.valdelia.android.api;

import android.content.Context;

import com.fasterxml.jackson.databind.node.ObjectNode;
import com.valdelia.android.database.DataManager;
import com.valdelia.android.model.BaseModel;
import com.valdelia.android.model.Event;
import com.valdelia.android.model.Log;
import com.valdelia.android.singleton.LogDataController;
import com.valdelia.android.util.HTTPResponseObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/**
 * Log data sync through LogDataController and APIClient against the backend stand-in: a day's log
 * and its events edited on the phone go up, a change made on the server comes down, another phone
 * gets it all on its first sync, and the first phone's next post is refused (401) because the
 * second phone's forced sign-in ended its session.
 */
@RunWith(RobolectricTestRunner.class)
public class SyncJobTest extends BackendTestSupport {

    /**
     * Filled by the sync thread and drained by the test thread; a blocking queue lets poll wait
     * with a limit for the next result.
     */
    private final BlockingQueue<Object[]> results = new LinkedBlockingQueue<>();

    @Test
    public void logAndEventsGoUpComeDownOnAnotherPhoneAndA401FlagsTheToken() throws Exception {
        ObjectNode driver = backend.addUser("dee@example.com", "secret1", "Dee", "Hall", "driver", 0);
        // The driver's id is used to read the backend's own copies of the logs and events.
        int driverID = driver.get("id").asInt();
        assertEquals(200, await(cb -> api().authenticate(context, "dee@example.com", "secret1", false, cb)).statusCode);
        DataManager phoneA = DataManager.getInstance(context);

        // edit on the phone: today's log and two duty-status events
        Log log = new Log();
        log.date = "2024-05-01";
        log.time_zone = "America/Chicago";
        log.cycle = "70_8";
        phoneA.upsert(log);
        Event onDuty = new Event("2024-05-01T11:00:00Z", "on_duty");
        Event driving = new Event("2024-05-01T11:30:00Z", "driving");
        phoneA.upsertEvent(onDuty, "", false);
        phoneA.upsertEvent(driving, "", false);
        // The unsynced log and two events make a sync due before anything has been posted.
        assertTrue(APIHelper.isLocalDataSyncNeeded(context, true));

        // posted by the sync thread
        Object[] post = sync(false, LogDataController.POST_LOG_DATA);
        assertEquals(200, ((HTTPResponseObject) post[2]).statusCode);
        assertTrue((Boolean) post[1]);
        // Once the post succeeds nothing local is left to send.
        assertFalse(APIHelper.isLocalDataSyncNeeded(context, true));
        assertEquals(1, backend.getLogData(driverID, "logs").size());
        assertEquals(2, backend.getLogData(driverID, "events").size());
        // The event is found by its time because the object built above is not the row that was
        // reread; a nonzero id shows the server's id was written back to the local row.
        Event syncedDriving = eventAt(phoneA.getAllEvents(DataManager.STATUS_DELETE), driving.time);
        assertTrue(syncedDriving.id != 0);

        // a change made on the server side reaches the phone
        assertTrue(backend.editLogData(driverID, "events", driving.offline_id, "notes", "Edited by dispatch"));
        // With true the sync fetches, so the callback must be the get, which writes the edited
        // notes into phoneA's database.
        Object[] get = sync(true, LogDataController.GET_LOG_DATA);
        assertEquals(200, ((HTTPResponseObject) get[2]).statusCode);
        assertEquals("Edited by dispatch", eventAt(phoneA.getAllEvents(DataManager.STATUS_DELETE), driving.time).notes);
        // Saved now because switchDevice clears the prefs and the APIClient instance that hold it.
        final String tokenA = api().getELDMessageAuthToken();

        // another phone: empty database, forced sign-in, first sync
        switchDevice();
        // The sign-in is forced because phone A's session is still open; this ends that session,
        // which the 401 below depends on.
        assertEquals(200, await(cb -> api().authenticate(context, "dee@example.com", "secret1", true, cb)).statusCode);
        // A first sync on an empty database pulls the log, both events and the server-side edit.
        Object[] initial = syncInitial();
        assertEquals(200, ((HTTPResponseObject) initial[2]).statusCode);
        DataManager phoneB = DataManager.getInstance(context);
        assertEquals("2024-05-01", phoneB.getLog("2024-05-01").date);
        assertEquals(2, phoneB.getAllEvents(DataManager.STATUS_DELETE).size());
        assertEquals("Edited by dispatch", eventAt(phoneB.getAllEvents(DataManager.STATUS_DELETE), driving.time).notes);

        // back on the first phone, whose session the forced sign-in ended: the post gets 401
        switchDevice();
        context.getSharedPreferences("keep_truckin_prefs", Context.MODE_PRIVATE).edit().putString("authentication_token", tokenA).commit();
        api().setToken(tokenA);
        // A new log gives the sync something to post.
        Log another = new Log();
        another.date = "2024-05-02";
        another.time_zone = "America/Chicago";
        another.cycle = "70_8";
        DataManager.getInstance(context).upsert(another);
        Object[] refused = sync(false, LogDataController.POST_LOG_DATA);
        assertEquals(401, ((HTTPResponseObject) refused[2]).statusCode);
        assertTrue(api().invalidAuthenticationToken(context));
        // The refused post added nothing: the backend still holds only the first log.
        assertEquals(1, backend.getLogData(driverID, "logs").size());
    }

    @Test
    public void anErrorBodyLeavesTheLocalDataAlone() throws Exception {
        Log log = new Log();
        log.date = "2024-06-01";
        log.time_zone = "America/Chicago";
        log.cycle = "70_8";
        DataManager.getInstance(context).insert(log);

        // LogDataController applies the initial response whatever its status, with pruning on
        boolean updated = api().syncLogData(context, "t", new LinkedHashMap<String, BaseModel>(), "{\"message\":\"Your session has expired.\"}", true);

        // false with the 2024-06-01 log still present shows that the error body was not applied as
        // server data, and that the log was not pruned by it.
        assertFalse(updated);
        assertNotNull(DataManager.getInstance(context).getLog("2024-06-01"));
    }

    private Object[] sync(boolean getLogData, String expected) throws Exception {
        LogDataController controller = LogDataController.getInstance();
        // Each call installs a new listener, replacing the one from the previous step.
        controller.setLogDataCallbackListener(new LogDataController.LogDataCallback() {
            @Override
            public void logDataCallback(String action, boolean updated, HTTPResponseObject object) {
                results.add(new Object[]{action, updated, object});
            }
        });
        controller.startLogDataThread(context);
        controller.syncLocalDataWithServer(context, getLogData, "test");
        // poll returns null after 30 seconds without a callback, which the assert turns into a
        // failure.
        Object[] result = results.poll(30, TimeUnit.SECONDS);
        assertNotNull("no sync callback", result);
        // The action confirms which kind of request the thread ran; syncInitial skips this check.
        assertEquals(expected, result[0]);
        return result;
    }

    private Object[] syncInitial() throws Exception {
        LogDataController controller = LogDataController.getInstance();
        controller.setLogDataCallbackListener(new LogDataController.LogDataCallback() {
            @Override
            public void logDataCallback(String action, boolean updated, HTTPResponseObject object) {
                results.add(new Object[]{action, updated, object});
            }
        });
        controller.startLogDataThread(context);
        // The initial get is put on the thread's queue directly rather than through
        // syncLocalDataWithServer.
        controller.addLogDataQueue(LogDataController.INITIAL_GET_LOG_DATA, "test");
        Object[] result = results.poll(30, TimeUnit.SECONDS);
        assertNotNull("no sync callback", result);
        return result;
    }

    /**
     * Matches on the exact time string and fails the test through AssertionError when no event has
     * that time.
     */
    private static Event eventAt(List<Event> events, String time) {
        for (Event e : events) {
            if (time.equals(e.time)) {
                return e;
            }
        }
        throw new AssertionError("no event at " + time);
    }
}
