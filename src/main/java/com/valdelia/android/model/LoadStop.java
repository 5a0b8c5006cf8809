/*
 * Jackson-mapped stop of a load holding its type, scheduled window, completion time, time zone,
 * coordinates, contact, address and cargo entries. The scheduled start and end strings are
 * converted to epoch seconds on first request and cached in private fields. Those caches are not
 * reset if the strings change afterwards.
 */
package com.valdelia.android.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.valdelia.android.util.time.TimeUtil;

import java.io.Serializable;
import java.util.List;

@JsonIgnoreProperties(ignoreUnknown = true)
public class LoadStop extends BaseModel implements Serializable {

    public String type;
    public int time_zone_offset;
    public String scheduled_start_time;
    private long scheduled_start_time_long;
    public String scheduled_end_time;
    private long scheduled_end_time_long;
    public String completed_at;
    public String time_zone;
    public String time_zone_abbreviation;
    public float lat;
    public float lon;
    public String business_name;
    public String contact_first_name;
    public String contact_last_name;
    public String phone;
    public String email;
    public String street;
    public String street_2;
    public String city;
    public String state;
    public String zip;
    public String country;
    public String notes;

    public List<LoadStopCargo> load_stop_cargos;

    // Getters

    public long scheduled_start_time_long() {
        // Zero means not computed yet, so a conversion that yields zero is repeated on every call;
        // scheduled_end_time_long() follows the same rule.
        if (scheduled_start_time_long == 0) {
            scheduled_start_time_long = TimeUtil.convertTimeToSeconds(scheduled_start_time);
        }
        return scheduled_start_time_long;
    }

    public long scheduled_end_time_long() {
        if (scheduled_end_time_long == 0) {
            scheduled_end_time_long = TimeUtil.convertTimeToSeconds(scheduled_end_time);
        }
        return scheduled_end_time_long;
    }
}
