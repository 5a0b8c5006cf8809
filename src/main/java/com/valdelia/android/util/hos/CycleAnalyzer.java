/*
 * Shared base for the cycle analyzers. It holds second-based time constants and sleep status
 * codes. When the class loads, it fills four static maps, keyed by cycle type, with hours, days,
 * drive hours and shift hours from Cycle.CYCLE_TYPES. inspect does nothing here.
 */
package com.valdelia.android.util.hos;

import com.valdelia.android.model.Cycle;
import com.valdelia.android.model.CycleReset;
import com.valdelia.android.model.Event;
import com.valdelia.android.model.Violation;

import java.util.HashMap;
import java.util.List;

public class CycleAnalyzer {
    static final String TAG = "CycleAnalyzer";

    static final int minute = 60;
    static final int minutes = 60;
    static final int hour = 60 * 60;
    static final int hours = 60 * 60;

    /**
     * Break-state codes; the Canada oil analyzer uses only break and sleep.
     */
    static final int sleep_status_none = 0;
    static final int sleep_status_break = 1;
    static final int sleep_status_sleep = 2;

    public static HashMap<String, Integer> CYCLE_HOURS = new HashMap<String, Integer>();
    public static HashMap<String, Integer> CYCLE_DAYS = new HashMap<String, Integer>();
    public static HashMap<String, Integer> CYCLE_DRIVE_TIMES = new HashMap<String, Integer>();
    public static HashMap<String, Integer> CYCLE_SHIFT_TIMES = new HashMap<String, Integer>();

    static {
        for (Cycle cycle : Cycle.CYCLE_TYPES.values()) {
            CYCLE_HOURS.put(cycle.type, cycle.hours);
            CYCLE_DAYS.put(cycle.type, cycle.days);
            CYCLE_DRIVE_TIMES.put(cycle.type, cycle.drive_hours);
            // Passes null to shift_hours, so these values come from the cycle alone and not from
            // any driver.
            CYCLE_SHIFT_TIMES.put(cycle.type, cycle.shift_hours(null));
        }
    }

    public void inspect(List<Event> events, List<CycleReset> cycle_resets, List<Violation> violations, int time_zone_offset){}
}
