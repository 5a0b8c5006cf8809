package com.valdelia.android.model;

import android.content.Context;
import android.text.TextUtils;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.valdelia.android.R;
import com.valdelia.android.util.time.TimeZoneUtil;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TimeZone;

/**
 * A driver (the signed-in one, or a co-driver or company driver) with the log settings each new
 * day's Log takes from it. The fields ending in 2 are the secondary cycle's settings.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class User extends BaseModel implements Serializable {

    /**
     * eld_mode of a driver whose logs the ELD records; any other value keeps paper logs.
     */
    public static final String ELD_MODE_LOGS = "logs";

    /**
     * Ids of the violation alert choices, in the order of R.array.violation_alerts_array_selection:
     * never, then 15, 30, 45 and 60 minutes before a violation.
     */
    public static final List<String> VIOLATION_ALERT_IDS = Arrays.asList("never", "15", "30", "45", "60");

    public String username;
    public String email;
    public String password;
    public String phone;
    public String first_name;
    public String last_name;
    public String status;
    public String device_token;

    public String driver_company_id;
    public String drivers_license_number;
    public String drivers_license_state;

    public String time_zone;
    public String time_zone_abbreviation;

    public String cycle;
    public boolean exception_24_hour_restart;
    public boolean exception_8_hour_break;
    public boolean exception_wait_time;
    public boolean exception_short_haul;
    public boolean exception_ca_farm_school_bus;

    public String cycle2;
    public boolean exception_24_hour_restart2;
    public boolean exception_8_hour_break2;
    public boolean exception_wait_time2;
    public boolean exception_short_haul2;
    public boolean exception_ca_farm_school_bus2;

    public boolean metric_units;
    public boolean minute_logs;
    public String eld_mode;
    public boolean personal_conveyance_enabled;
    public boolean yard_moves_enabled;
    public boolean require_location;

    public String dot_id;
    public String carrier_name;
    public String carrier_street;
    public String carrier_city;
    public String carrier_state;
    public String carrier_zip;
    public String terminal_street;
    public String terminal_city;
    public String terminal_state;
    public String terminal_zip;

    public Carrier carrier;
    public CompanyConnection company_connection;
    public Integer current_vehicle_id;

    public boolean export_combined;
    public boolean export_odometers;
    public boolean export_recap;

    public String violation_alerts;
    public List<String> mobile_onboarding_steps_completed = new ArrayList<>();

    public String utm_source;
    public String utm_medium;
    public String utm_campaign;

    /**
     * The user's link to a company: status is "pending" until the company approves it, then
     * "active".
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class CompanyConnection implements Serializable {
        public int id;
        public String status;
        public Company company;
    }

    public User() {}

    /**
     * A driver known only by the name typed in, such as a co-driver who is not a company driver.
     */
    public User(String full_name) {
        first_name = full_name;
    }

    public String full_name() {
        String name = TextUtils.isEmpty(first_name) ? "" : first_name;
        if (!TextUtils.isEmpty(last_name)) {
            name = TextUtils.isEmpty(name) ? last_name : name + " " + last_name;
        }
        return name;
    }

    public boolean secondary_cycle() {
        return !TextUtils.isEmpty(cycle2);
    }

    public boolean eld_enabled() {
        return TextUtils.equals(eld_mode, ELD_MODE_LOGS);
    }

    public boolean require_location_on_log_events() {
        return require_location;
    }

    /**
     * The company of the connection, whatever its status; null without one.
     */
    public Integer company_id() {
        return company_connection != null && company_connection.company != null ? Integer.valueOf(company_connection.company.id) : null;
    }

    /**
     * The company's vehicles are offered once the connection to it is active.
     */
    public boolean vehicles_enabled() {
        return company_id() != null && TextUtils.equals(company_connection.status, "active");
    }

    /**
     * Seconds east of UTC of the user's time zone at this moment.
     */
    public int time_zone_offset() {
        String name = TimeZoneUtil.getTimeZoneName(time_zone);
        TimeZone timeZone = TimeZone.getTimeZone(name != null ? name : "UTC");
        return timeZone.getOffset(System.currentTimeMillis()) / 1000;
    }

    /**
     * Takes the carrier and home terminal entered on today's log into the user's settings, so the
     * next logs get them. True when anything changed.
     */
    public boolean update_settings_from_log(Log log) {
        boolean changed = !TextUtils.equals(carrier_name, log.carrier_name)
                || !TextUtils.equals(carrier_street, log.carrier_street)
                || !TextUtils.equals(carrier_city, log.carrier_city)
                || !TextUtils.equals(carrier_state, log.carrier_state)
                || !TextUtils.equals(carrier_zip, log.carrier_zip)
                || !TextUtils.equals(terminal_street, log.terminal_street)
                || !TextUtils.equals(terminal_city, log.terminal_city)
                || !TextUtils.equals(terminal_state, log.terminal_state)
                || !TextUtils.equals(terminal_zip, log.terminal_zip);

        carrier_name = log.carrier_name;
        carrier_street = log.carrier_street;
        carrier_city = log.carrier_city;
        carrier_state = log.carrier_state;
        carrier_zip = log.carrier_zip;
        terminal_street = log.terminal_street;
        terminal_city = log.terminal_city;
        terminal_state = log.terminal_state;
        terminal_zip = log.terminal_zip;

        return changed;
    }

    // Violation alerts

    /**
     * The id of a choice of R.array.violation_alerts_array_selection, or null for a name not in
     * it.
     */
    public static String get_violation_alert_id(Context context, String violation_alert_name) {
        List<String> names = Arrays.asList(context.getResources().getStringArray(R.array.violation_alerts_array_selection));
        int index = names.indexOf(violation_alert_name);
        return index >= 0 && index < VIOLATION_ALERT_IDS.size() ? VIOLATION_ALERT_IDS.get(index) : null;
    }

    /**
     * The name of violation_alerts in R.array.violation_alerts_array_selection, or null for an
     * unknown id.
     */
    public String get_violation_alert_string(Context context) {
        String[] names = context.getResources().getStringArray(R.array.violation_alerts_array_selection);
        int index = VIOLATION_ALERT_IDS.indexOf(violation_alerts);
        return index >= 0 && index < names.length ? names[index] : null;
    }

    /**
     * Minutes before a violation to warn; 0 for "never" or an unknown id.
     */
    @JsonIgnore
    public int get_violation_alert_time() {
        if (violation_alerts == null || TextUtils.equals(violation_alerts, "never")) {
            return 0;
        }
        try {
            return Integer.parseInt(violation_alerts);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    @Override
    public String toString() {
        return get_object_type() + "  " + id + "  " + full_name() + "  " + email + "  cycle: " + cycle + "/" + cycle2 + "  " + time_zone;
    }
}
