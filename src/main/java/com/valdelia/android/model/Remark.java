/*
 * Timestamped remark with a location and notes, whose time string is converted to seconds and
 * cached.
 */
package com.valdelia.android.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.valdelia.android.util.time.TimeUtil;

import java.io.Serializable;

@JsonIgnoreProperties(ignoreUnknown = true)
public class Remark extends BaseModel implements Serializable {

    public String time;
    public String location;
    public String notes;

    /**
     * Cache of the time in seconds; 0 means not yet computed, so a time that converts to 0 is
     * recomputed on every call.
     */
    private long time_long;

    public Remark() {}

    /**
     * Copies the cache too, so the copy does not convert its time again.
     */
    public Remark(Remark remark) {
        super(remark);
        this.time = remark.time;
        this.location = remark.location;
        this.notes = remark.notes;
        this.time_long = remark.time_long;
    }

    public void set_time(String time) {
        this.time = time;
        time_long = TimeUtil.convertTimeToSeconds(time);
    }

    public long time_long() {
        if (time_long == 0)
            time_long = TimeUtil.convertTimeToSeconds(time);

        return time_long;
    }
}
