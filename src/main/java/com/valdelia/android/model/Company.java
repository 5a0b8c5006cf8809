package com.valdelia.android.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.io.Serializable;

/**
 * A carrier company on the service, as search results and a user's company connection hold it,
 * with the log settings it proposes to its drivers on registration.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Company extends BaseModel implements Serializable {

    public String name;
    public String street;
    public String city;
    public String state;
    public String zip;

    public boolean prevent_driver_to_driver_messages;

    public String time_zone;
    public String cycle;
    public boolean exception_24_hour_restart;
    public boolean exception_8_hour_break;
    public boolean exception_wait_time;
    public boolean exception_short_haul;
    public boolean exception_ca_farm_school_bus;
    /**
     * null when the company proposes no setting.
     */
    public Boolean metric_units;
    public Boolean minute_logs;

    @Override
    public String toString() {
        return get_object_type() + "  " + id + "  " + name;
    }
}
