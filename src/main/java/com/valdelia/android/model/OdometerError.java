/*
 * Collects validation flags for an odometer start and end pair. validate resets and recomputes
 * each flag, then checks the pair against the ranges already recorded on a log for the same
 * vehicle. isValid folds most of the flags into a single verdict.
 */
package com.valdelia.android.model;

import android.text.TextUtils;

import com.valdelia.android.util.DebugLog;
import com.valdelia.android.util.DistanceUtil;

import java.util.List;

public class OdometerError {
    private static final String TAG = "OdometerError";
    public boolean negativeTotal = false;
    public boolean startNegative = false;
    public boolean endNegative = false;
    public boolean startTooBig = false;
    public boolean endTooBig = false;
    public boolean missingStart = false;
    public boolean missingEnd = false;
    public boolean hasOdometerIntersection = false;

    /**
     * missingEnd and hasOdometerIntersection do not affect this result, so a pair with no end, or
     * one that overlaps the log, still counts as valid.
     */
    public boolean isValid() {
        return !(negativeTotal || missingStart || startNegative || endNegative || startTooBig || endTooBig);
    }

    @Override
    public String toString(){
        return "negativeTotal: " + negativeTotal +
                " startNegative: " + startNegative +
                " endNegative: " + endNegative +
                " startTooBig: " + startTooBig +
                " endTooBig: " + endTooBig +
                " missingStart: " + missingStart +
                " missingEnd: " + missingEnd +
                " hasOdometerIntersection: " + hasOdometerIntersection;
    }

    public void validate(Integer start, Integer end, Log log, String vehicleId){
        Integer total = DistanceUtil.total(start, end);
        DebugLog.d(TAG, "start: " + start + " end: " + end + " total: " + total);

        // Flags are cleared first so a reused instance does not keep results from an earlier call.
        negativeTotal = false;
        startNegative = false;
        endNegative = false;
        startTooBig = false;
        endTooBig = false;
        missingStart = false;
        missingEnd = false;

        if (start != null) {
            if (start < 0)
                startNegative = true;
            // An Integer cannot exceed MAX_VALUE, so this is set only when the value equals it
            // exactly.
            if (start >= Integer.MAX_VALUE)
                startTooBig = true;
        } else {
            missingStart = true;
        }

        if (end != null) {
            if (end < 0)
                endNegative = true;
            if (end >= Integer.MAX_VALUE)
                endTooBig = true;
        } else {
            missingEnd = true;
        }

        // A null total leaves negativeTotal false.
        if ((total != null) && (total < 0))
            negativeTotal = true;

        validateWithLogOdometers(start, end, log, vehicleId);
    }

    private void validateWithLogOdometers(Integer start, Integer end, Log log, String vehicleId){
        // Reset here as well, so a call with any null argument reports no intersection.
        hasOdometerIntersection = false;

        if(log != null && vehicleId != null && start != null && end != null){
            for(String key : log.odometers.keySet()){
                // Map keys are compared as strings against the vehicle id. The break only leaves
                // the inner loop once an overlap is found.
                if(TextUtils.equals(vehicleId, key)){
                    List<Odometer> odometerList = log.odometers.get(key);
                    for(Odometer odometer : odometerList){
                        if(Odometer.hasIntersection(start, end, odometer.start, odometer.end)){
                            hasOdometerIntersection = true;
                            break;
                        }
                    }
                }
            }
        }
    }
}
