/*
 * Jackson-mapped record holding a vehicle id, an hour string and a veh_odo value, with the hour
 * converted to epoch seconds on first request and cached.
 */
package com.valdelia.android.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.valdelia.android.util.time.TimeUtil;

import java.io.Serializable;

@JsonIgnoreProperties(ignoreUnknown = true)
public class HourlyBreadcrumb extends BaseModel implements Serializable {

    public int vehicle_id;
    public String hour;
    public Double veh_odo;

    public long hour_epoch;

    // Getters

    public long hour_epoch() {
        // Zero marks the value as not yet computed, so a conversion that itself yields zero is
        // repeated on every call.
        if (hour_epoch == 0) {
            hour_epoch = TimeUtil.convertTimeToSeconds(hour);
        }
        return hour_epoch;
    }

    // Misc Methods

    @Override
    public String toString() {
        return get_object_type() + "  " + vehicle_id + "  " + hour + "  " + veh_odo;
    }
}
