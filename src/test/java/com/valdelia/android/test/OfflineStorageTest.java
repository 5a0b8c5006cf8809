/*
 * Writes logs, events, cycle resets, violations, inspection reports, defects and users through
 * DataManager, reads them back and checks what survives the round trip and how each write moves
 * sync_status. setUp empties the store and builds one user, and the log helper sets up each new
 * Log from that user. The tests also pin down that a date holds one log and a time holds one
 * event. They show that a defect's save marks its parents for sync. They show how a server copy
 * merges with a row edited after it was posted.
 */
package com.valdelia.android.test;

import android.content.Context;

import com.valdelia.android.database.DataManager;
import com.valdelia.android.model.CycleReset;
import com.valdelia.android.model.Defect;
import com.valdelia.android.model.Event;
import com.valdelia.android.model.InspectionReport;
import com.valdelia.android.model.Log;
import com.valdelia.android.model.Odometer;
import com.valdelia.android.model.User;
import com.valdelia.android.model.Violation;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * Offline storage: models saved in DataManager's SQLite store, read back, updated and deleted.
 */
@RunWith(RobolectricTestRunner.class)
public class OfflineStorageTest {

    Context context;
    DataManager database;
    User user;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        database = DataManager.getInstance(context);
        // The store lasts beyond a single test, so it is emptied before each one.
        database.clearDatabase();

        user = new User();
        user.id = 7;
        user.first_name = "Ana";
        user.last_name = "Ruiz";
        user.time_zone = "Pacific Time (US & Canada)";
        user.cycle = "70_8";
        user.carrier_name = "Ruiz Freight";
    }

    Log log(String date) {
        Log log = new Log();
        log.date = date;
        log.update_settings(user, true);
        return log;
    }

    @Test
    public void models_are_saved_read_updated_and_deleted() {
        Log log = log("2015-06-01");
        log.add_vehicle_id(12);
        log.trailer_nums.add("T-9");
        log.addOdometer(new Odometer(1000, 1100, false), "TRK-1");
        database.upsert(log);
        Event event = new Event("2015-06-01T15:00:00Z", "driving", "Fresno, CA", null);
        database.upsertEvent(event, "", false);
        database.upsert(new CycleReset("2015-06-01T23:00:00Z", "2015-06-03T09:00:00Z", "34_hour", "claimed"));
        database.upsert(new Violation("driving_11", "2015-06-01T20:00:00Z", null));
        database.updateUser(user, "driver");

        Log stored = database.getLog("2015-06-01");
        assertEquals(log.offline_id, stored.offline_id);
        // carrier_name reached the log from the user through update_settings, and it survives
        // storage.
        assertEquals("Ruiz Freight", stored.carrier_name);
        assertEquals(log.utc_start_time_long(), stored.utc_start_time_long());
        // vehicle_ids comes back as a list equal to [12].
        assertEquals(List.of(12), stored.vehicle_ids);
        assertTrue(stored.trailer_nums.contains("T-9"));
        assertEquals(Integer.valueOf(1100), stored.odometers.get("TRK-1").get(0).end);
        // The first upsert of a new row marks it STATUS_CREATE. The upsert of the edited copy
        // below turns it into STATUS_UPDATE.
        assertEquals(DataManager.STATUS_CREATE, stored.sync_status);
        // Events are looked up by their exact UTC time string.
        assertEquals("Fresno, CA", database.getEventAtTime("2015-06-01T15:00:00Z").location);
        assertEquals("34_hour", database.getAllCycleResets("delete").get(0).type);
        // A null end time is stored and read back as null, not 0.
        assertNull(database.getAllViolations("delete").get(0).end_time_long());
        assertEquals("Ana Ruiz", database.getUsers("driver").get(0).full_name());

        stored.notes = "reefer";
        database.upsert(stored);
        Log updated = database.getAllLogs("delete").get(0);
        assertEquals("reefer", updated.notes);
        assertEquals(DataManager.STATUS_UPDATE, updated.sync_status);

        // Marking the event STATUS_DELETE hides it from getAllEvents when that status is left out.
        // deleteAndSync then removes the row, so getObject finds nothing.
        database.upsertEvent(event, DataManager.STATUS_DELETE, false);
        assertTrue(database.getAllEvents(DataManager.STATUS_DELETE).isEmpty());
        database.deleteAndSync(event.offline_id);
        assertNull(database.getObject("event", event.offline_id));
    }

    @Test
    public void a_date_holds_one_log_and_a_time_one_event() {
        database.upsert(log("2015-06-01"));
        database.upsert(log("2015-06-01"));
        // A second log for the same date is merged into the first instead of being added.
        assertEquals(1, database.getAllLogs("delete").size());

        database.upsertEvent(new Event("2015-06-01T15:00:00Z", "driving"), "", false);
        database.upsertEvent(new Event("2015-06-01T15:00:00Z", "on_duty"), "", false);
        List<Event> events = database.getAllEvents("delete");
        // The second event at the same time does not replace the first: the stored type stays
        // driving.
        assertEquals(1, events.size());
        assertEquals("driving", events.get(0).type);
    }

    @Test
    public void a_new_defect_marks_its_report_and_log_for_sync() {
        Log log = log("2015-06-01");
        InspectionReport report = new InspectionReport(log.offline_id);
        report.time = "2015-06-01T14:00:00Z";
        database.insert(log);
        database.insert(report);

        Defect defect = new Defect(report.offline_id);
        defect.area = Defect.AREA_TRACTOR;
        defect.category = "brakes";
        database.upsert(defect);

        // The defect's save marks its inspection report STATUS_UPDATE, and also the log that
        // report belongs to.
        assertEquals(DataManager.STATUS_UPDATE, database.getAllInspectionReports(log.offline_id, "delete").get(0).sync_status);
        assertEquals(DataManager.STATUS_UPDATE, database.getAllLogs("delete").get(0).sync_status);
    }

    @Test
    public void a_server_copy_does_not_overwrite_an_edit_made_after_the_post() {
        Log log = log("2015-06-01");
        database.upsert(log);
        // Posted: the row is locked at its local_updated_at. Then edited again on the device, in
        // the same second.
        database.updateColumn(log.offline_id, "locked_at", database.getAllLogs("delete").get(0).local_updated_at);
        log.notes = "edited while posting";
        // This edit lands in the same second as locked_at, the boundary case for telling that the
        // edit came after the post.
        database.upsert(log);

        // A server version of the same log, carrying the server id 501 and different notes.
        Log server = new Log(log);
        server.id = 501;
        server.notes = "server copy";
        database.saveAndSync(server);

        Log stored = database.getAllLogs("delete").get(0);
        // The merge takes the server id but keeps the local notes. The row stays STATUS_UPDATE, so
        // the later edit is still pending.
        assertEquals(501, stored.id);
        assertEquals("edited while posting", stored.notes);
        assertEquals(DataManager.STATUS_UPDATE, stored.sync_status);
    }
}
