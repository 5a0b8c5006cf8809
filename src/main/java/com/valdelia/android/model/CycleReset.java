package com.valdelia.android.model;

import android.content.Context;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.valdelia.android.R;
import com.valdelia.android.util.time.TimeUtil;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * A cycle reset (restart) the analyzers found: the driver rested from start_time to end_time,
 * long enough for the reset of type. status is "claimed", or "rejected" once the driver turns it
 * down; a rejected reset stays rejected when the analyzers find it again.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class CycleReset extends BaseModel implements Serializable {

    public String type;
    public String status;
    public String start_time;
    public String end_time;

    /**
     * Cached seconds values of start_time and end_time. 0 means not computed yet.
     */
    private long start_time_long;
    private long end_time_long;

    public CycleReset() {}

    /**
     * A copy that keeps offline_id.
     */
    public CycleReset(CycleReset cycleReset) {
        super(cycleReset);
        type = cycleReset.type;
        status = cycleReset.status;
        start_time = cycleReset.start_time;
        end_time = cycleReset.end_time;
        start_time_long = cycleReset.start_time_long;
        end_time_long = cycleReset.end_time_long;
    }

    public CycleReset(String start_time, String end_time, String type, String status) {
        this.start_time = start_time;
        this.end_time = end_time;
        this.type = type;
        this.status = status;
    }

    public long start_time_long() {
        if (start_time_long == 0)
            start_time_long = TimeUtil.convertTimeToSeconds(start_time);
        return start_time_long;
    }

    public long end_time_long() {
        if (end_time_long == 0)
            end_time_long = TimeUtil.convertTimeToSeconds(end_time);
        return end_time_long;
    }

    /**
     * Type and times, not status or ids: a reset the analyzers find again matches the stored one,
     * claimed or rejected.
     */
    public String hos_equivalency_string() {
        return type + "|" + start_time_long() + "|" + end_time_long();
    }

    @Override
    public String toString() {
        return get_object_type() + "  " + type + "  " + status + "  " + start_time + "  " + end_time + "  " + offline_id + "  " + sync_status;
    }

    /**
     * What each reset type (a Cycle's reset_types) takes and how it is shown.
     */
    public static class CycleResetType {
        public String type;
        public int hours;
        public int drawable_id;
        public int drawable_log_chart_id;

        public CycleResetType(String type, int hours, int drawable_id, int drawable_log_chart_id) {
            this.type = type;
            this.hours = hours;
            this.drawable_id = drawable_id;
            this.drawable_log_chart_id = drawable_log_chart_id;
        }

        /**
         * For example "34 Hour Restart ", with a trailing space so that callers can append "on
         * Monday" or "today".
         */
        public String description(Context context) {
            return context.getResources().getString(R.string.x_hour_restart, hours) + " ";
        }
    }

    public static final Map<String, CycleResetType> CYCLE_RESET_TYPES = new HashMap<>();

    static {
        add_reset_type("24_hour", 24);
        add_reset_type("34_hour", 34);
        add_reset_type("36_hour", 36);
        add_reset_type("72_hour", 72);
        add_reset_type("ca_34_hour", 34);
        add_reset_type("ca_24_hour", 24);
        add_reset_type("tx_34_hour", 34);
        add_reset_type("tx_24_hour", 24);
        add_reset_type("ak_34_hour", 34);
        add_reset_type("ak_24_hour", 24);
    }

    private static void add_reset_type(String type, int hours) {
        CYCLE_RESET_TYPES.put(type, new CycleResetType(type, hours, R.drawable.cycle_reset, R.drawable.cycle_reset_log_chart));
    }
}
