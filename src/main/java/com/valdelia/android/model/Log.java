package com.valdelia.android.model;

import android.content.Context;
import android.text.TextUtils;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.valdelia.android.singleton.GlobalData;
import com.valdelia.android.util.DistanceUtil;
import com.valdelia.android.util.hos.TimeHolder;
import com.valdelia.android.util.time.TimeUtil;
import com.valdelia.android.util.time.TimeZoneUtil;

import java.io.Serializable;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

/**
 * A driver's log for one day: the date (yyyy-MM-dd in the log's time zone), the day's UTC bounds
 * [utc_start_time, utc_end_time), the cycle rule and exceptions it is kept under, and the form:
 * driver, carrier, vehicles, trailers, distance, odometers, shipping documents, co-drivers and the
 * driver's signature. Its inspection reports (DVIRs) are attached by LogsController.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Log extends BaseModel implements Serializable {

    private static final String DATE_FORMAT = "yyyy-MM-dd";

    public String date;
    public String time_zone;
    public String time_zone_abbreviation;
    public String time_zone_offset;
    public String utc_start_time;
    public String utc_end_time;

    public String cycle;
    public boolean exception_24_hour_restart;
    public boolean exception_8_hour_break;
    public boolean exception_wait_time;
    public boolean exception_short_haul;
    public boolean exception_ca_farm_school_bus;
    /**
     * The 16-hour short-haul exception is taken on this day (only where exception_short_haul
     * allows it).
     */
    public boolean short_haul;

    public String eld_mode;
    public boolean metric_units;

    public String dot_id;
    public String driver_first_name;
    public String driver_last_name;
    public String driver_company_id;

    public String carrier_name;
    public String carrier_street;
    public String carrier_city;
    public String carrier_state;
    public String carrier_zip;
    public String terminal_street;
    public String terminal_city;
    public String terminal_state;
    public String terminal_zip;

    public String ref_no;
    public String origin;
    public String destination;
    public String notes;

    public Integer total_miles;
    /**
     * Odometer readings keyed by vehicle number, in the log's order of vehicles.
     */
    public LinkedHashMap<String, List<Odometer>> odometers = new LinkedHashMap<>();

    /**
     * Company vehicles by id, and vehicles typed in by number.
     */
    public List<Integer> vehicle_ids = new ArrayList<>();
    public List<String> tractor_nums = new ArrayList<>();
    public LinkedHashSet<String> trailer_nums = new LinkedHashSet<>();

    /**
     * Co-drivers who are company drivers by id, others by the name typed in.
     */
    public List<Integer> co_driver_ids = new ArrayList<>();
    public List<String> co_driver_names = new ArrayList<>();

    public String driver_signed_at;
    public String driver_signature_url;
    public String driver_signature_filename;
    public String local_driver_signature_url;       // Used for local display only

    public List<InspectionReport> inspection_reports = new ArrayList<>();

    /**
     * Cached seconds values of utc_start_time and utc_end_time. 0 means not computed yet.
     */
    private long utc_start_time_long;
    private long utc_end_time_long;

    public Log() {}

    /**
     * A copy that keeps offline_id, with its own lists.
     */
    public Log(Log log) {
        super(log);
        copy_attributes(log);
    }

    public void copy_attributes(Log l) {
        date = l.date;
        time_zone = l.time_zone;
        time_zone_abbreviation = l.time_zone_abbreviation;
        time_zone_offset = l.time_zone_offset;
        utc_start_time = l.utc_start_time;
        utc_end_time = l.utc_end_time;
        utc_start_time_long = l.utc_start_time_long;
        utc_end_time_long = l.utc_end_time_long;

        cycle = l.cycle;
        exception_24_hour_restart = l.exception_24_hour_restart;
        exception_8_hour_break = l.exception_8_hour_break;
        exception_wait_time = l.exception_wait_time;
        exception_short_haul = l.exception_short_haul;
        exception_ca_farm_school_bus = l.exception_ca_farm_school_bus;
        short_haul = l.short_haul;

        eld_mode = l.eld_mode;
        metric_units = l.metric_units;

        dot_id = l.dot_id;
        driver_first_name = l.driver_first_name;
        driver_last_name = l.driver_last_name;
        driver_company_id = l.driver_company_id;

        carrier_name = l.carrier_name;
        carrier_street = l.carrier_street;
        carrier_city = l.carrier_city;
        carrier_state = l.carrier_state;
        carrier_zip = l.carrier_zip;
        terminal_street = l.terminal_street;
        terminal_city = l.terminal_city;
        terminal_state = l.terminal_state;
        terminal_zip = l.terminal_zip;

        ref_no = l.ref_no;
        origin = l.origin;
        destination = l.destination;
        notes = l.notes;

        total_miles = l.total_miles;
        odometers = new LinkedHashMap<>();
        if (l.odometers != null) {
            for (Map.Entry<String, List<Odometer>> entry : l.odometers.entrySet()) {
                odometers.put(entry.getKey(), new ArrayList<>(entry.getValue()));
            }
        }

        vehicle_ids = l.vehicle_ids == null ? new ArrayList<Integer>() : new ArrayList<>(l.vehicle_ids);
        tractor_nums = l.tractor_nums == null ? new ArrayList<String>() : new ArrayList<>(l.tractor_nums);
        trailer_nums = l.trailer_nums == null ? new LinkedHashSet<String>() : new LinkedHashSet<>(l.trailer_nums);
        co_driver_ids = l.co_driver_ids == null ? new ArrayList<Integer>() : new ArrayList<>(l.co_driver_ids);
        co_driver_names = l.co_driver_names == null ? new ArrayList<String>() : new ArrayList<>(l.co_driver_names);

        driver_signed_at = l.driver_signed_at;
        driver_signature_url = l.driver_signature_url;
        driver_signature_filename = l.driver_signature_filename;
        local_driver_signature_url = l.local_driver_signature_url;

        inspection_reports = l.inspection_reports == null ? new ArrayList<InspectionReport>() : new ArrayList<>(l.inspection_reports);
    }

    // Settings

    /**
     * Takes the user's time zone, driver, carrier and units, and works out the day's UTC bounds
     * from date. With primary_cycle true or false the cycle and its exceptions are taken from the
     * user's primary or secondary cycle as they stand; null leaves them as they are.
     */
    public void update_settings(User user, Boolean primary_cycle) {
        if (user == null)
            return;

        time_zone = user.time_zone;
        time_zone_abbreviation = user.time_zone_abbreviation;
        metric_units = user.metric_units;

        dot_id = user.dot_id;
        driver_first_name = user.first_name;
        driver_last_name = user.last_name;
        driver_company_id = user.driver_company_id;

        carrier_name = user.carrier_name;
        carrier_street = user.carrier_street;
        carrier_city = user.carrier_city;
        carrier_state = user.carrier_state;
        carrier_zip = user.carrier_zip;
        terminal_street = user.terminal_street;
        terminal_city = user.terminal_city;
        terminal_state = user.terminal_state;
        terminal_zip = user.terminal_zip;

        if (primary_cycle != null) {
            cycle = primary_cycle ? user.cycle : user.cycle2;
            exception_24_hour_restart = primary_cycle ? user.exception_24_hour_restart : user.exception_24_hour_restart2;
            exception_8_hour_break = primary_cycle ? user.exception_8_hour_break : user.exception_8_hour_break2;
            exception_wait_time = primary_cycle ? user.exception_wait_time : user.exception_wait_time2;
            exception_short_haul = primary_cycle ? user.exception_short_haul : user.exception_short_haul2;
            exception_ca_farm_school_bus = primary_cycle ? user.exception_ca_farm_school_bus : user.exception_ca_farm_school_bus2;
            short_haul = short_haul && exception_short_haul;
        }

        update_utc_times();
    }

    /**
     * A new day's log carries on from the previous one: its cycle setting, short haul and
     * trailers, and the vehicle selected in the app (if any).
     */
    public void update_settings(Integer vehicle_id, Log previous_log) {
        if (previous_log != null) {
            new CycleSetting(previous_log).updateLog(this);
            short_haul = previous_log.short_haul && exception_short_haul;
            trailer_nums = previous_log.trailer_nums == null ? new LinkedHashSet<String>() : new LinkedHashSet<>(previous_log.trailer_nums);
        }

        if (vehicle_id != null) {
            add_vehicle_id(vehicle_id);
        }
    }

    /**
     * The day's bounds in the log's time zone: from the start of date to the start of the next
     * day, 23 or 25 hours apart on a daylight saving change.
     */
    private void update_utc_times() {
        String time_zone_name = TimeZoneUtil.getTimeZoneName(time_zone);
        if (TextUtils.isEmpty(date) || time_zone_name == null)
            return;

        SimpleDateFormat format = new SimpleDateFormat(DATE_FORMAT, Locale.US);
        format.setTimeZone(TimeZone.getTimeZone(time_zone_name));
        long noon;
        try {
            // Noon of the date always exists, whatever the zone does at midnight.
            noon = format.parse(date).getTime() / 1000L + 12 * 3600;
        } catch (ParseException e) {
            e.printStackTrace();
            return;
        }

        TimeHolder day = new TimeHolder(noon, time_zone);
        long start = day.beginning_of_day().time;
        long end = day.tomorrow_beginning_of_day().time;

        set_utc_start_time(TimeUtil.convertSecondsToTime(start));
        set_utc_end_time(TimeUtil.convertSecondsToTime(end));
        time_zone_offset = TimeZoneUtil.getTimeZoneOffset(start, time_zone);
    }

    public void set_utc_start_time(String time) {
        utc_start_time = time;
        utc_start_time_long = TimeUtil.convertTimeToSeconds(time);
    }

    public void set_utc_end_time(String time) {
        utc_end_time = time;
        utc_end_time_long = TimeUtil.convertTimeToSeconds(time);
    }

    public long utc_start_time_long() {
        if (utc_start_time_long == 0)
            utc_start_time_long = TimeUtil.convertTimeToSeconds(utc_start_time);
        return utc_start_time_long;
    }

    public long utc_end_time_long() {
        if (utc_end_time_long == 0)
            utc_end_time_long = TimeUtil.convertTimeToSeconds(utc_end_time);
        return utc_end_time_long;
    }

    @JsonIgnore
    public boolean is_today() {
        long now = System.currentTimeMillis() / 1000;
        return now >= utc_start_time_long() && now < utc_end_time_long();
    }

    /**
     * A spring-forward day, 23 hours long.
     */
    @JsonIgnore
    public boolean is_daylight_savings_23() {
        return utc_end_time_long() - utc_start_time_long() == 23 * 3600;
    }

    /**
     * A fall-back day, 25 hours long.
     */
    @JsonIgnore
    public boolean is_daylight_savings_25() {
        return utc_end_time_long() - utc_start_time_long() == 25 * 3600;
    }

    /**
     * True for a reset ending within this log's day, [start, end).
     */
    public boolean reset_today(long reset_end_time) {
        return reset_end_time >= utc_start_time_long() && reset_end_time < utc_end_time_long();
    }

    // Cycle

    public boolean eld_enabled() {
        return TextUtils.equals(eld_mode, User.ELD_MODE_LOGS);
    }

    @JsonIgnore
    public int get_cycle_hours() {
        return Cycle.CYCLE_TYPES.get(cycle).hours;
    }

    @JsonIgnore
    public int get_cycle_days() {
        return Cycle.CYCLE_TYPES.get(cycle).days;
    }

    /**
     * The reset of this log's cycle: the 24-hour one with exception_24_hour_restart, else the
     * normal one; null for a cycle without resets.
     */
    public String reset_type() {
        return Cycle.reset_type(cycle, exception_24_hour_restart);
    }

    @JsonIgnore
    public boolean is_canada_cycle() {
        return Cycle.is_canada_cycle(cycle);
    }

    @JsonIgnore
    public boolean is_passenger_cycle() {
        return Cycle.is_passenger_cycle(cycle);
    }

    /**
     * The "Other" cycle keeps no hours-of-service rules.
     */
    @JsonIgnore
    public boolean is_violation_exempt() {
        return TextUtils.equals(cycle, Cycle.CYCLE_OTHER);
    }

    /**
     * Whether the log's cycle setting is the user's primary one (always so without a secondary
     * cycle).
     */
    public boolean is_active_cycle_user_primary_cycle(User user) {
        return !user.secondary_cycle() || new CycleSetting(this).equals(new CycleSetting(user, true));
    }

    /**
     * Logs with equal strings are analyzed together by one cycle analyzer.
     */
    public String hos_equivalency_string() {
        return cycle + "|" + time_zone
                + "|" + exception_24_hour_restart + "|" + exception_8_hour_break + "|" + exception_wait_time
                + "|" + exception_short_haul + "|" + exception_ca_farm_school_bus + "|" + short_haul
                + "|" + has_co_driver();
    }

    /**
     * Events are rounded to a minute on ELD and minute logs, to 15 minutes otherwise.
     */
    public int get_event_seconds_interval(User user) {
        return eld_enabled() || (user != null && user.minute_logs) ? 60 : 900;
    }

    /**
     * Hours available change at most once per event interval, so they are checked as often.
     */
    public int get_hos_availability_check_seconds_interval(User user) {
        return get_event_seconds_interval(user);
    }

    // Driver and co-drivers

    public String driver_full_name() {
        String name = TextUtils.isEmpty(driver_first_name) ? "" : driver_first_name;
        if (!TextUtils.isEmpty(driver_last_name)) {
            name = TextUtils.isEmpty(name) ? driver_last_name : name + " " + driver_last_name;
        }
        return name;
    }

    public boolean has_co_driver() {
        return (co_driver_ids != null && co_driver_ids.size() > 0) || (co_driver_names != null && co_driver_names.size() > 0);
    }

    /**
     * Company drivers first (ids that no longer resolve are skipped), then the typed-in names.
     */
    public List<User> get_co_drivers(Context context) {
        List<User> users = new ArrayList<>();
        if (co_driver_ids != null) {
            for (Integer co_driver_id : co_driver_ids) {
                User user = GlobalData.getInstance().getDriver(context, co_driver_id);
                if (user != null) {
                    users.add(user);
                }
            }
        }
        if (co_driver_names != null) {
            for (String name : co_driver_names) {
                users.add(new User(name));
            }
        }
        return users;
    }

    /**
     * Replaces the co-drivers: a user with a server id is kept by id, any other by name.
     */
    public void save_co_drivers(List<User> users) {
        co_driver_ids = new ArrayList<>();
        co_driver_names = new ArrayList<>();
        for (User user : users) {
            if (user.id != 0) {
                if (!co_driver_ids.contains(user.id)) {
                    co_driver_ids.add(user.id);
                }
            } else if (!TextUtils.isEmpty(user.full_name()) && !co_driver_names.contains(user.full_name())) {
                co_driver_names.add(user.full_name());
            }
        }
    }

    /**
     * Names joined by ", ", each followed by " | ID " and its driver company id when asked for
     * and known.
     */
    public String get_co_drivers_display(Context context, boolean with_company_ids) {
        String display = "";
        for (User user : get_co_drivers(context)) {
            String name = user.full_name();
            if (with_company_ids && !TextUtils.isEmpty(user.driver_company_id)) {
                name += " | ID " + user.driver_company_id;
            }
            display = TextUtils.isEmpty(display) ? name : display + ", " + name;
        }
        return display;
    }

    // Vehicles and trailers

    /**
     * Null ids and duplicates are dropped.
     */
    public synchronized void add_vehicle_id(Integer vehicle_id) {
        if (vehicle_id != null && !vehicle_ids.contains(vehicle_id)) {
            vehicle_ids.add(vehicle_id);
        }
    }

    /**
     * Company vehicles first (ids that no longer resolve are skipped), then the typed-in numbers.
     */
    public List<Vehicle> get_vehicles(Context context) {
        List<Vehicle> vehicles = new ArrayList<>();
        if (vehicle_ids != null) {
            for (Integer vehicle_id : vehicle_ids) {
                Vehicle vehicle = GlobalData.getInstance().getVehicle(context, vehicle_id);
                if (vehicle != null) {
                    vehicles.add(vehicle);
                }
            }
        }
        if (tractor_nums != null) {
            for (String num : tractor_nums) {
                vehicles.add(new Vehicle(num));
            }
        }
        return vehicles;
    }

    /**
     * Replaces the vehicles: free-form ones by number, company ones by id.
     */
    public void save_vehicles(List<Vehicle> vehicles) {
        vehicle_ids = new ArrayList<>();
        tractor_nums = new ArrayList<>();
        for (Vehicle vehicle : vehicles) {
            if (vehicle.free_form()) {
                if (!TextUtils.isEmpty(vehicle.number) && !tractor_nums.contains(vehicle.number)) {
                    tractor_nums.add(vehicle.number);
                }
            } else {
                add_vehicle_id(vehicle.id);
            }
        }
    }

    public String get_vehicle_numbers_display(Context context) {
        String display = "";
        for (Vehicle vehicle : get_vehicles(context)) {
            if (!TextUtils.isEmpty(vehicle.number)) {
                display = TextUtils.isEmpty(display) ? vehicle.number : display + ", " + vehicle.number;
            }
        }
        return display;
    }

    /**
     * Non-empty trailer numbers joined by ", ".
     */
    @JsonIgnore
    public String get_trailer_numbers_display() {
        String display = "";
        if (trailer_nums != null) {
            for (String num : trailer_nums) {
                if (!TextUtils.isEmpty(num)) {
                    display = TextUtils.isEmpty(display) ? num : display + ", " + num;
                }
            }
        }
        return display;
    }

    // Odometers and distance

    /**
     * Adds a reading for the vehicle, merged with the readings it overlaps. A reading needs both
     * ends and may not run backwards.
     */
    public synchronized void addOdometer(Odometer odometer, String vehicle_number) {
        if (odometer == null || odometer.start == null || odometer.end == null || odometer.end < odometer.start) {
            throw new IllegalArgumentException("invalid odometer: " + odometer);
        }
        if (odometers == null) {
            odometers = new LinkedHashMap<>();
        }
        List<Odometer> list = odometers.get(vehicle_number);
        if (list == null) {
            list = new ArrayList<>();
        }
        list.add(odometer);
        odometers.put(vehicle_number, Odometer.mergeList(list));
    }

    /**
     * total_miles becomes the sum of all readings in the log's units, or null without any.
     */
    public void recalculateTotalDistance() {
        Double total = null;
        if (odometers != null) {
            for (List<Odometer> list : odometers.values()) {
                for (Odometer odometer : list) {
                    Double distance = DistanceUtil.doubleTotal(odometer.start, odometer.end, odometer.metric_units, metric_units);
                    if (distance != null) {
                        total = (total == null ? 0d : total) + distance;
                    }
                }
            }
        }
        total_miles = total == null ? null : total.intValue();
    }

    @JsonIgnore
    public int get_odometer_entries_count() {
        int count = 0;
        if (odometers != null) {
            for (List<Odometer> list : odometers.values()) {
                count += list.size();
            }
        }
        return count;
    }

    /**
     * No distance entered for the day.
     */
    public boolean has_distance_violation() {
        return total_miles == null || total_miles <= 0;
    }

    // Inspection reports

    @JsonIgnore
    public int get_defect_count() {
        int count = 0;
        if (inspection_reports != null) {
            for (InspectionReport report : inspection_reports) {
                count += report.defects == null ? 0 : report.defects.size();
            }
        }
        return count;
    }

    @JsonIgnore
    public int get_dvir_violation_count() {
        int count = 0;
        if (inspection_reports != null) {
            for (InspectionReport report : inspection_reports) {
                count += report.get_violation_count();
            }
        }
        return count;
    }

    // Form and manner

    /**
     * The log is unsigned once its day is over.
     */
    public boolean has_signature_violation() {
        return TextUtils.isEmpty(driver_signed_at) && utc_end_time_long() <= System.currentTimeMillis() / 1000;
    }

    /**
     * A log is checked for form and manner once the day has begun and the driver has worked on
     * it (driving or on duty).
     */
    public boolean is_eligible_for_form_and_manner_violations(User user, List<Event> events) {
        if (user == null || events == null || utc_start_time_long() > System.currentTimeMillis() / 1000) {
            return false;
        }
        for (Event event : events) {
            if (TextUtils.equals(event.type, "driving") || TextUtils.equals(event.type, "on_duty")) {
                return true;
            }
        }
        return false;
    }

    /**
     * The names of the required form fields in error: "driver", and on a day with driving (unless
     * the log is exempt) "vehicles", "ref_no" (not for passenger cycles) and "total_miles", and on
     * a Canada cycle "odometers".
     */
    public List<String> get_required_form_and_manner_errors(User user, List<Event> events) {
        List<String> errors = new ArrayList<>();
        if (!is_eligible_for_form_and_manner_violations(user, events)) {
            return errors;
        }

        if (TextUtils.isEmpty(driver_first_name) || TextUtils.isEmpty(driver_last_name)) {
            errors.add("driver");
        }

        boolean driving = false;
        for (Event event : events) {
            if (TextUtils.equals(event.type, "driving")) {
                driving = true;
                break;
            }
        }

        if (driving && !is_violation_exempt()) {
            if ((vehicle_ids == null || vehicle_ids.isEmpty()) && (tractor_nums == null || tractor_nums.isEmpty())) {
                errors.add("vehicles");
            }
            if (TextUtils.isEmpty(ref_no) && !is_passenger_cycle()) {
                errors.add("ref_no");
            }
            if (has_distance_violation()) {
                errors.add("total_miles");
            }
        }

        if (driving && is_canada_cycle() && (odometers == null || odometers.size() == 0)) {
            errors.add("odometers");
        }

        return errors;
    }

    public int get_required_form_and_manner_violation_count(User user, List<Event> events) {
        return get_required_form_and_manner_errors(user, events).size();
    }

    /**
     * Carrier name and main office street are required.
     */
    public int get_carrier_form_and_manner_violation_count(User user, List<Event> events) {
        int count = 0;
        if (is_eligible_for_form_and_manner_violations(user, events)) {
            if (TextUtils.isEmpty(carrier_name)) count++;
            if (TextUtils.isEmpty(carrier_street)) count++;
        }
        return count;
    }

    /**
     * Required and carrier fields; the signature is counted apart.
     */
    public int get_form_and_manner_violation_count(User user, List<Event> events) {
        return get_required_form_and_manner_violation_count(user, events) + get_carrier_form_and_manner_violation_count(user, events);
    }

    @Override
    public String toString() {
        return get_object_type() + "  " + date + "  " + cycle + "  " + time_zone + "  [" + utc_start_time + " - " + utc_end_time + "]  eld_mode: " + eld_mode
                + "  offline_id: " + offline_id + "  id: " + id + "  " + sync_status;
    }
}
