/*
 * Builds a driver, a run of daily logs and a list of duty-status events from local-time strings.
 * The tests run them either through HOSAnalyzer or through one cycle analyzer from
 * CycleAnalyzerFactory, then check the violations, cycle resets and remaining hours that come out.
 * HOSAnalyzer.initialize writes its findings to the DataManager store and several tests read them
 * back, so setUp empties that store before each test. The event helper turns local times into the
 * UTC strings the models hold. The logs helper returns logs newest first, so logs(n).get(0) is the
 * last day.
 */
package com.valdelia.android.test;

import android.content.Context;

import com.valdelia.android.database.DataManager;
import com.valdelia.android.model.CycleReset;
import com.valdelia.android.model.Event;
import com.valdelia.android.model.HOSAvailabilityTimes;
import com.valdelia.android.model.Log;
import com.valdelia.android.model.User;
import com.valdelia.android.model.Violation;
import com.valdelia.android.util.hos.CycleAnalyzerFactory;
import com.valdelia.android.util.hos.CycleAnalyzerInterface;
import com.valdelia.android.util.hos.HOSAnalyzer;
import com.valdelia.android.util.hos.OtherCycleAnalyzer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * Hours of service: a driver's week of logs (June 2015, Pacific time) and duty-status events go
 * through HOSAnalyzer and the cycle analyzers, which compute hours available, cycle resets and
 * violations and store them offline.
 */
@RunWith(RobolectricTestRunner.class)
public class HOSTest {

    Context context;
    /**
     * Reset in setUp before each test. Single tests change its cycle or short-haul flag, and they
     * do so before calling logs.
     */
    User driver;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        driver = new User();
        driver.time_zone = "Pacific Time (US & Canada)";
        driver.cycle = "70_8";
        // HOSAnalyzer stores the violations and resets it finds, so rows left by an earlier test
        // would show up in the store checks here.
        DataManager.getInstance(context).clearDatabase();
    }

    /** Logs for 2015-06-01 .. 2015-06-{days}, newest first as LogsController keeps them. */
    List<Log> logs(int days) {
        List<Log> logs = new ArrayList<>();
        for (int day = 1; day <= days; day++) {
            Log log = new Log();
            log.date = String.format("2015-06-%02d", day);
            // Each log is set up from the driver as it stands at this call.
            log.update_settings(driver, true);
            logs.add(log);
        }
        // Built oldest first, then reversed: logs(8).get(0) is day 8 and the last element is day
        // 1.
        Collections.reverse(logs);
        return logs;
    }

    /** An event at a local (PDT, UTC-7) time "dd hh:mm" of June 2015. */
    static Event event(String localTime, String type) {
        // The input must be exactly "dd hh:mm", and the offset is a fixed UTC-7. For "08 19:00":
        // hour 19 + 7 = 26, day 8 + 26 / 24 = 9, hour 26 % 24 = 2, giving day 09 at 02:00:00Z.
        // Only the day carries over; the month stays fixed.
        int day = Integer.parseInt(localTime.substring(0, 2));
        int hour = Integer.parseInt(localTime.substring(3, 5)) + 7;
        String utc = String.format("2015-06-%02dT%02d:%sZ", day + hour / 24, hour % 24, localTime.substring(6, 8) + ":00");
        return new Event(utc, type);
    }

    static List<String> types(List<Violation> violations) {
        List<String> types = new ArrayList<>();
        for (Violation v : violations) types.add(v.type);
        // Sorting lets the assertions compare against an alphabetical list, whatever order the
        // analyzer returns the violations in.
        Collections.sort(types);
        return types;
    }

    @Test
    public void us_week_gives_hours_available_and_stores_violations() {
        List<Event> events = new ArrayList<>();
        events.add(event("01 00:00", "off_duty"));
        events.add(event("08 06:00", "on_duty"));
        events.add(event("08 07:00", "driving"));  // 12 hours of driving, no break
        events.add(event("08 19:00", "off_duty"));

        HOSAnalyzer analyzer = new HOSAnalyzer();
        // On duty from 06:00 to 19:00 local on day 8 is 13 hours, 12 of them driving.
        analyzer.initialize(context, driver, logs(8), events, new ArrayList<CycleReset>(), new ArrayList<Violation>());

        assertEquals(List.of("break_30", "driving_11"), types(analyzer.get_violations()));
        // The order of get_violations is not fixed, so the driving_11 entry is picked by checking
        // which index holds it.
        Violation driving = analyzer.get_violations().get(analyzer.get_violations().get(0).type.equals("driving_11") ? 0 : 1);
        assertEquals("2015-06-09T01:00:00Z", driving.start_time);   // the 12th hour, 18:00-19:00 PDT
        assertEquals("2015-06-09T02:00:00Z", driving.end_time);

        HOSAvailabilityTimes times = analyzer.get_hos_times();
        // The 13 on-duty hours count against the 70-hour cycle: (70 - 13) * 3600 = 205200 seconds.
        assertEquals((70 - 13) * 3600, times.cycle_time_remaining);
        assertEquals(0, times.drive_time_remaining);
        assertEquals(0, times.shift_time_remaining);
        assertEquals(Integer.valueOf(8 * 3600), times.break_time_remaining);   // the evening off reset it

        // The argument to getAllViolations names a sync status to leave out, as the
        // stale-violation test shows. Here both violations are stored and neither is marked
        // delete.
        assertEquals(List.of("break_30", "driving_11"), types(DataManager.getInstance(context).getAllViolations("delete")));
    }

    @Test
    public void rest_of_34_hours_resets_the_cycle() {
        List<Event> events = new ArrayList<>();
        events.add(event("01 00:00", "off_duty"));
        events.add(event("01 06:00", "driving"));
        events.add(event("01 16:00", "off_duty"));   // 40 hours off
        events.add(event("03 08:00", "driving"));
        events.add(event("03 10:00", "off_duty"));   // 14 hours to the end of the last log

        HOSAnalyzer analyzer = new HOSAnalyzer();
        // Off from 16:00 local on day 1 (23:00Z) until 08:00 on day 3 is 40 hours, enough for a
        // 34-hour reset.
        analyzer.initialize(context, driver, logs(3), events, new ArrayList<CycleReset>(), new ArrayList<Violation>());

        assertEquals(1, analyzer.get_cycle_resets().size());
        CycleReset reset = analyzer.get_cycle_resets().get(0);
        assertEquals("34_hour", reset.type);
        assertEquals("claimed", reset.status);
        assertEquals("2015-06-01T23:00:00Z", reset.start_time);
        // The reset ends exactly 34 hours after it starts (09:00Z on day 3), not at the end of the
        // off-duty stretch.
        assertEquals(reset.start_time_long() + 34 * 3600, reset.end_time_long());
        // Only the 2 hours after the reset count against the 70.
        assertEquals((70 - 2) * 3600, analyzer.get_hos_times().cycle_time_remaining);
        assertEquals(1, DataManager.getInstance(context).getAllCycleResets("delete").size());
    }

    @Test
    public void a_stored_violation_not_found_again_is_deleted() {
        DataManager database = DataManager.getInstance(context);
        Violation stale = new Violation("duty_14", "2015-06-05T20:00:00Z", "2015-06-05T21:00:00Z");
        // The stale violation is both saved and passed in among the previous violations.
        database.upsert(stale);
        List<Violation> previous = new ArrayList<>();
        previous.add(stale);

        List<Event> events = new ArrayList<>();
        // All 8 days are off duty, so no rule is broken and the stale duty_14 is not found again.
        events.add(event("01 00:00", "off_duty"));

        HOSAnalyzer analyzer = new HOSAnalyzer();
        analyzer.initialize(context, driver, logs(8), events, new ArrayList<CycleReset>(), previous);

        assertTrue(analyzer.get_violations().isEmpty());
        // Leaving out delete-marked rows leaves nothing, yet the row itself remains in the store
        // with that status.
        assertTrue(database.getAllViolations("delete").isEmpty());
        assertEquals(1, database.getAllViolations("synced").size());   // kept, marked delete for the server
    }

    @Test
    public void canada_south_limits_driving_to_13_hours() {
        // Set before logs is called, so the logs are built under this cycle.
        driver.cycle = "70_7";
        List<Event> events = new ArrayList<>();
        events.add(event("01 00:00", "off_duty"));
        events.add(event("07 06:00", "driving"));   // 14 hours
        events.add(event("07 20:00", "off_duty"));

        Log log = logs(7).get(0);
        // Runs only the cycle analyzer for the newest log, day 7, instead of a whole HOSAnalyzer
        // pass.
        CycleAnalyzerInterface analyzer = CycleAnalyzerFactory.init(driver, log, 0, events, new ArrayList<CycleReset>());

        // 13 hours of driving per shift and per day.
        assertEquals(List.of("canada_daily_driving_13", "canada_driving_13"), types(analyzer.get_violations()));
        // 06:00 to 20:00 is 14 hours used: (70 - 14) * 3600.
        assertEquals((70 - 14) * 3600, analyzer.get_hos_availability_times().cycle_time_remaining);
    }

    @Test
    public void other_cycle_keeps_no_rules() {
        driver.cycle = "Other";
        List<Event> events = new ArrayList<>();
        events.add(event("01 00:00", "driving"));

        CycleAnalyzerInterface analyzer = CycleAnalyzerFactory.init(driver, logs(2).get(0), 0, events, new ArrayList<CycleReset>());

        // The "Other" cycle selects OtherCycleAnalyzer, which reports no violations and a
        // cycle_time_remaining of 0 even with driving logged.
        assertTrue(analyzer instanceof OtherCycleAnalyzer);
        assertTrue(analyzer.get_violations().isEmpty());
        assertEquals(0, analyzer.get_hos_availability_times().cycle_time_remaining);
    }

    @Test
    public void duty_14_running_into_a_short_haul_day_is_reported_once() {
        driver.exception_short_haul = true;
        List<Log> logs = logs(8);
        logs.get(0).short_haul = true;   // the 8th is a short-haul day, so it gets its own analyzer
        List<Event> events = new ArrayList<>();
        events.add(event("01 00:00", "off_duty"));
        events.add(event("07 08:00", "on_duty"));
        events.add(event("07 21:00", "driving"));   // past 14 hours at 22:00, on to 02:00
        events.add(event("08 02:00", "off_duty"));

        HOSAnalyzer analyzer = new HOSAnalyzer();
        analyzer.initialize(context, driver, logs, events, new ArrayList<CycleReset>(), new ArrayList<Violation>());

        // Both analyzers find the duty_14 from 22:00; clipped at the short-haul day it ends at midnight.
        List<Violation> duty14 = new ArrayList<>();
        // Only duty_14 is collected; other violations from this drive are not checked here.
        for (Violation v : analyzer.get_violations()) if (v.type.equals("duty_14")) duty14.add(v);
        assertEquals(1, duty14.size());
        // 22:00 local on day 7 is 05:00Z on day 8. Local midnight, where the short-haul log
        // begins, is 07:00Z.
        assertEquals("2015-06-08T05:00:00Z", duty14.get(0).start_time);
        assertEquals("2015-06-08T07:00:00Z", duty14.get(0).end_time);
        // The store also holds a single duty_14, so the copy found by the second analyzer is not
        // saved either.
        assertEquals(1, Collections.frequency(types(DataManager.getInstance(context).getAllViolations("delete")), "duty_14"));
    }
}
