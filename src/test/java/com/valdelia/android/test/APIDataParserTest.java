/*
 * Feeds hand-written backend JSON strings to the static APIDataParser methods and checks the
 * models that come back, including derived values such as the reset type, epoch-second times and
 * durations. LOG_DATA is a shared read-only fixture. One test builds a changed copy of it by
 * string replacement to show that a single missing array empties every list.
 */
package com.valdelia.android.test;

import com.valdelia.android.api.APIDataParser;
import com.valdelia.android.model.CompaniesAndCarriers;
import com.valdelia.android.model.Log;
import com.valdelia.android.model.LogData;
import com.valdelia.android.model.User;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * Parsing the backend's JSON into models.
 */
@RunWith(RobolectricTestRunner.class)
public class APIDataParserTest {

    /**
     * Every element sits in a one-key wrapper that names its type (log, event, violation,
     * cycle_reset). The log still has to parse with server_only_field, a key that no model field
     * matches. The empty arrays are needed, because the second test shows the parser requires each
     * array to be present.
     */
    static final String LOG_DATA = "{"
            + "\"logs\": [{\"log\": {\"id\": 31, \"offline_id\": \"l-1\", \"date\": \"2015-06-01\", \"cycle\": \"70_8\","
            + "  \"time_zone\": \"Pacific Time (US & Canada)\", \"utc_start_time\": \"2015-06-01T07:00:00Z\","
            + "  \"utc_end_time\": \"2015-06-02T07:00:00Z\", \"exception_24_hour_restart\": true, \"total_miles\": 412,"
            + "  \"vehicle_ids\": [12], \"trailer_nums\": [\"T-9\"], \"odometers\": {\"TRK-1\": [{\"start\": 1000, \"end\": 1412}]},"
            + "  \"inspection_reports\": [{\"inspection_report\": {\"offline_id\": \"r-1\", \"status\": \"corrected\","
            + "    \"defects\": [{\"defect\": {\"area\": \"tractor\", \"category\": \"brakes\"}}]}}],"
            + "  \"server_only_field\": 1}}],"
            + "\"events\": [{\"event\": {\"offline_id\": \"e-1\", \"type\": \"driving\", \"time\": \"2015-06-01T15:00:00Z\","
            + "  \"eld_event_offline_id\": \"x-1\", \"start_sds_eld_event_offline_id\": null}}],"
            + "\"remarks\": [], \"eld_events\": [], \"driving_periods\": [], \"hourly_breadcrumbs\": [],"
            + "\"violations\": [{\"violation\": {\"type\": \"driving_11\", \"start_time\": \"2015-06-02T01:00:00Z\", \"end_time\": null}}],"
            + "\"cycle_resets\": [{\"cycle_reset\": {\"type\": \"34_hour\", \"status\": \"rejected\","
            + "  \"start_time\": \"2015-06-01T23:00:00Z\", \"end_time\": \"2015-06-03T09:00:00Z\"}}]"
            + "}";

    @Test
    public void log_data_json_becomes_models() {
        LogData data = APIDataParser.getLogData(LOG_DATA);

        Log log = data.logs.get(0);
        assertEquals(31, log.id);
        assertEquals("l-1", log.offline_id);
        // With exception_24_hour_restart set, reset_type is expected to give "24_hour".
        assertEquals("24_hour", log.reset_type());
        // The _long accessors give epoch seconds: 07:00Z to 07:00Z the next day is 86400, or 24 *
        // 3600.
        assertEquals(24 * 3600, log.utc_end_time_long() - log.utc_start_time_long());
        assertEquals(Integer.valueOf(412), log.total_miles);
        // odometers maps a vehicle name to its list of readings, and the first TRK-1 reading ends
        // at 1412.
        assertEquals(Integer.valueOf(1412), log.odometers.get("TRK-1").get(0).end);
        assertTrue(log.trailer_nums.contains("T-9"));
        assertEquals("brakes", log.inspection_reports.get(0).defects.get(0).category);
        // One inspection report holding one defect gives a defect count of 1.
        assertEquals(1, log.get_defect_count());

        assertEquals("driving", data.events.get(0).type);
        // The event carries an eld_event_offline_id, and eld_enabled is expected to be true for
        // it.
        assertTrue(data.events.get(0).eld_enabled());
        // 1433170800 is the event's 15:00Z time in epoch seconds: 1433116800 for that day's
        // midnight UTC plus 15 * 3600 = 54000.
        assertEquals(1433170800L, data.events.get(0).time_long());
        // A JSON null end_time stays null through end_time_long; it does not become 0.
        assertEquals(null, data.violations.get(0).end_time_long());
        assertEquals("rejected", data.cycleResets.get(0).status);
        // 23:00Z to 09:00Z two days later is 1 + 24 + 9 = 34 hours.
        assertEquals(34 * 3600, data.cycleResets.get(0).end_time_long() - data.cycleResets.get(0).start_time_long());
    }

    @Test
    public void a_missing_array_leaves_all_lists_empty() {
        // The key is removed together with its trailing comma, so the JSON stays well formed and
        // only the absent array changes. The parser then returns no logs and no events at all,
        // rather than a partial LogData.
        LogData data = APIDataParser.getLogData(LOG_DATA.replace("\"hourly_breadcrumbs\": [],", ""));
        assertTrue(data.logs.isEmpty());
        assertTrue(data.events.isEmpty());
    }

    @Test
    public void user_json_with_its_company_connection() {
        User user = APIDataParser.getUser("{\"user\": {\"id\": 7, \"first_name\": \"Ana\", \"last_name\": \"Ruiz\","
                + " \"cycle\": \"70_8\", \"cycle2\": \"70_7\", \"violation_alerts\": \"30\", \"eld_mode\": \"logs\","
                + " \"mobile_onboarding_steps_completed\": [\"fm_violation\"],"
                + " \"company_connection\": {\"status\": \"active\", \"company\": {\"id\": 3, \"name\": \"Ruiz Freight\"}}}}");

        assertEquals("Ana Ruiz", user.full_name());
        // cycle2 is set, so secondary_cycle is expected to be true.
        assertTrue(user.secondary_cycle());
        assertTrue(user.eld_enabled());
        // violation_alerts arrives as the string "30" and comes back as the int 30.
        assertEquals(30, user.get_violation_alert_time());
        assertTrue(user.mobile_onboarding_steps_completed.contains("fm_violation"));
        // company_id is read from the nested company_connection.company.id.
        assertEquals(Integer.valueOf(3), user.company_id());
        assertTrue(user.vehicles_enabled());
    }

    @Test
    public void a_bad_user_in_a_list_is_skipped() {
        // The entry without a "user" key is dropped and the list keeps the other entry. A single
        // getUser on such JSON returns null instead of throwing.
        assertEquals(1, APIDataParser.getUsersList("{\"users\": [{\"user\": {\"id\": 1}}, {\"nouser\": {}}]}").size());
        assertEquals(null, APIDataParser.getUser("{\"nouser\": {}}"));
    }

    @Test
    public void companies_and_carriers_from_a_search() {
        CompaniesAndCarriers result = APIDataParser.getCompaniesAndCarriers("{"
                + "\"companies\": [{\"company\": {\"id\": 3, \"name\": \"Ruiz Freight\", \"cycle\": \"70_8\", \"metric_units\": null}}],"
                + "\"carriers\": [{\"carrier\": {\"name\": \"Ruiz Freight LLC\", \"dot_id\": \"123\"}}]}");

        assertEquals("Ruiz Freight", result.companies.get(0).name);
        // A JSON null metric_units stays null in the model, which only a reference-typed field can
        // hold.
        assertEquals(null, result.companies.get(0).metric_units);
        assertEquals("123", result.carriers.get(0).dot_id);
    }
}
