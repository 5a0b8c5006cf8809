/*
 * Holds the remaining cycle, shift, drive and optional break times read from JSON and derives from
 * them whether the driver is in violation and how soon the nearest limit runs out. Both minimum
 * methods build a candidate list and return its smallest value. They leave out the cycle time when
 * the ruleset is canada_oil.
 */
package com.valdelia.android.model;

import android.text.TextUtils;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

@JsonIgnoreProperties(ignoreUnknown = true)
public class HOSAvailabilityTimes extends BaseModel implements Serializable {

    public int cycle_time_remaining;
    public int shift_time_remaining;
    public int drive_time_remaining;
    public Integer break_time_remaining;    // May be null if not tracking breaks
    public long checked_at;
    public long next_hos_availability_check_at;
    public Map<Long, ArrayList<String>> resets;


    /**
     * Any counter at zero or below counts as a violation; the break counter is checked only when
     * it is present.
     */
    public boolean is_driver_in_violation() {
        return cycle_time_remaining <= 0 ||
                shift_time_remaining <= 0 ||
                drive_time_remaining <= 0 ||
                break_time_remaining != null && break_time_remaining <= 0;
    }

    /**
     * Shift and drive are always added, so the list is never empty and Collections.min cannot
     * throw; e.g. cycle 30, shift 120, drive 90, no break gives 30, or 90 under canada_oil.
     */
    public int get_nearest_violation_time(String ruleset) {
        List<Integer> min_candidates = new ArrayList<>();
        if (!TextUtils.equals(ruleset, "canada_oil")) {
            min_candidates.add(cycle_time_remaining);
        }
        min_candidates.add(shift_time_remaining);
        min_candidates.add(drive_time_remaining);
        if (break_time_remaining != null) {
            min_candidates.add(break_time_remaining);
        }
        return Collections.min(min_candidates);
    }

    /**
     * Like get_nearest_violation_time but never considers the break counter.
     */
    public int get_drive_time_remaining(String ruleset) {
        List<Integer> min_candidates = new ArrayList<>();
        if (!TextUtils.equals(ruleset, "canada_oil")) {
            min_candidates.add(cycle_time_remaining);
        }
        min_candidates.add(shift_time_remaining);
        min_candidates.add(drive_time_remaining);
        return Collections.min(min_candidates);
    }
}
