/*
 * Holds one violation's type and its start and end times, which are kept as strings and turned
 * into seconds only when first asked for. Comparison, ordering and equivalency all read the times
 * through start_time_long() and end_time_long(), so the first use fills the cache. set_end_time
 * writes the string and the cached seconds together so the two never disagree. A static table maps
 * each type the analyzers report to a ViolationMetaData that holds its description string
 * resource.
 */
package com.valdelia.android.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.valdelia.android.R;
import com.valdelia.android.util.time.TimeUtil;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * An hours-of-service violation the analyzers found: the rule of type was broken from start_time
 * to end_time. A violation still running has no end_time.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Violation extends BaseModel implements Serializable, Comparable<Violation> {

    public String type;
    public String start_time;
    public String end_time;

    /**
     * Cached seconds values of start_time and end_time. 0 means not computed yet.
     */
    private long start_time_long;
    private long end_time_long;

    public Violation() {}

    /**
     * A copy that keeps offline_id.
     */
    public Violation(Violation violation) {
        // Copying the cached seconds as well lets the copy skip converting the strings again.
        super(violation);
        type = violation.type;
        start_time = violation.start_time;
        end_time = violation.end_time;
        start_time_long = violation.start_time_long;
        end_time_long = violation.end_time_long;
    }

    /**
     * The caches stay 0 here, so the first call to an accessor converts the strings.
     */
    public Violation(String type, String start_time, String end_time) {
        this.type = type;
        this.start_time = start_time;
        this.end_time = end_time;
    }

    public long start_time_long() {
        // 0 is the "not computed" mark, so a time that converts to 0 seconds is converted again on
        // every call.
        if (start_time_long == 0)
            start_time_long = TimeUtil.convertTimeToSeconds(start_time);
        return start_time_long;
    }

    /**
     * null while the violation is still running (no end_time).
     */
    public Long end_time_long() {
        // This check comes before the cache, so once end_time is null the result is null even if
        // seconds were cached earlier.
        if (end_time == null)
            return null;
        if (end_time_long == 0)
            end_time_long = TimeUtil.convertTimeToSeconds(end_time);
        return end_time_long;
    }

    /**
     * Setting end_time_long here matters: if only the string changed, a value cached from the old
     * end_time would still be returned.
     */
    public void set_end_time(long time) {
        end_time = TimeUtil.convertSecondsToTime(time);
        end_time_long = time;
    }

    /**
     * Type and times, not ids: a violation the analyzers find again matches the stored one.
     */
    public String hos_equivalency_string() {
        // With type "driving_11", start 1000 s and end 5000 s this gives "driving_11|1000|5000"; a
        // running violation ends in "null", so it only matches another running one.
        return type + "|" + start_time_long() + "|" + end_time_long();
    }

    /**
     * By start time, then end time, a running violation (no end) last.
     */
    @Override
    public int compareTo(Violation another) {
        // A different start time decides the order before end times are looked at.
        int result = Long.compare(start_time_long(), another.start_time_long());
        if (result != 0)
            return result;
        Long end = end_time_long();
        Long another_end = another.end_time_long();
        // With equal starts and ends null against 5000, this returns 1, so the running violation
        // sorts after; two running violations return 0.
        if (end == null || another_end == null)
            return end == null ? (another_end == null ? 0 : 1) : -1;
        return Long.compare(end, another_end);
    }

    @Override
    public String toString() {
        // offline_id and sync_status are inherited from BaseModel.
        return get_object_type() + "  " + type + "  " + start_time + "  " + end_time + "  " + offline_id + "  " + sync_status;
    }

    /**
     * Every type the analyzers report, with the string that describes it.
     */
    public static final Map<String, ViolationMetaData> VIOLATION_TYPES = new HashMap<>();

    static {
        // US property and passenger
        add_type("break_30", R.string.violation_break_30);
        add_type("driving_11", R.string.violation_driving_11);
        add_type("duty_14", R.string.violation_duty_14);
        add_type("duty_16", R.string.violation_duty_16);
        add_type("cycle_60", R.string.violation_cycle_60);
        add_type("cycle_70", R.string.violation_cycle_70);
        add_type("driving_10", R.string.violation_driving_10);
        add_type("duty_15", R.string.violation_duty_15);
        add_type("cycle_60_p", R.string.violation_cycle_60_p);
        add_type("cycle_70_p", R.string.violation_cycle_70_p);
        // California
        add_type("ca_driving_12", R.string.violation_ca_driving_12);
        add_type("ca_duty_16", R.string.violation_ca_duty_16);
        add_type("ca_cycle_80", R.string.violation_ca_cycle_80);
        add_type("ca_driving_10", R.string.violation_ca_driving_10);
        add_type("ca_duty_15", R.string.violation_ca_duty_15);
        add_type("ca_duty_16_p", R.string.violation_ca_duty_16_p);
        add_type("ca_cycle_80_p", R.string.violation_ca_cycle_80_p);
        // Texas
        add_type("tx_driving_12", R.string.violation_tx_driving_12);
        add_type("tx_duty_15", R.string.violation_tx_duty_15);
        add_type("tx_cycle_70", R.string.violation_tx_cycle_70);
        // Alaska
        add_type("ak_driving_15", R.string.violation_ak_driving_15);
        add_type("ak_duty_20", R.string.violation_ak_duty_20);
        add_type("ak_cycle_70", R.string.violation_ak_cycle_70);
        add_type("ak_cycle_80", R.string.violation_ak_cycle_80);
        add_type("ak_cycle_70_p", R.string.violation_ak_cycle_70_p);
        add_type("ak_cycle_80_p", R.string.violation_ak_cycle_80_p);
        // Canada south and north
        add_type("canada_driving_13", R.string.violation_canada_driving_13);
        add_type("canada_duty_14", R.string.violation_canada_duty_14);
        add_type("canada_duty_16", R.string.violation_canada_duty_16);
        add_type("canada_daily_driving_13", R.string.violation_canada_daily_driving_13);
        add_type("canada_daily_duty_14", R.string.violation_canada_daily_duty_14);
        add_type("canada_daily_break_10", R.string.violation_canada_daily_break_10);
        add_type("canada_break_24", R.string.violation_canada_break_24);
        add_type("canada_break_24_70", R.string.violation_canada_break_24_70);
        add_type("canada_cycle_70", R.string.violation_canada_cycle_70);
        add_type("canada_cycle_120", R.string.violation_canada_cycle_120);
        add_type("canada_driving_15", R.string.violation_canada_driving_15);
        add_type("canada_duty_18", R.string.violation_canada_duty_18);
        add_type("canada_duty_20", R.string.violation_canada_duty_20);
        add_type("canada_daily_break_8", R.string.violation_canada_daily_break_8);
        add_type("canada_break_24_80", R.string.violation_canada_break_24_80);
        add_type("canada_cycle_80", R.string.violation_canada_cycle_80);
        // Canada oil
        add_type("canada_oil_driving_13", R.string.violation_canada_oil_driving_13);
        add_type("canada_oil_duty_14", R.string.violation_canada_oil_duty_14);
        add_type("canada_oil_duty_16", R.string.violation_canada_oil_duty_16);
        add_type("canada_oil_daily_driving_13", R.string.violation_canada_oil_daily_driving_13);
        add_type("canada_oil_daily_duty_14", R.string.violation_canada_oil_daily_duty_14);
        add_type("canada_oil_daily_break_10", R.string.violation_canada_oil_daily_break_10);
        add_type("canada_oil_break_3_24", R.string.violation_canada_oil_break_3_24);
    }

    /**
     * A repeated type replaces the earlier entry. This only works because the VIOLATION_TYPES
     * declaration comes before the static block, since static initializers run in source order.
     */
    private static void add_type(String type, int description_id) {
        VIOLATION_TYPES.put(type, new ViolationMetaData(type, description_id));
    }
}
