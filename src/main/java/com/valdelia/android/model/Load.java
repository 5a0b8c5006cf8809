/*
 * Jackson-mapped load with dispatcher and driver ids, miles, driver pay, load and reference
 * numbers, contact details, notes and its stops; unknown JSON properties are ignored.
 */
package com.valdelia.android.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.io.Serializable;
import java.util.List;

@JsonIgnoreProperties(ignoreUnknown = true)
public class Load extends BaseModel implements Serializable {

    public int dispatcher_id;
    public int driver_id;
    public int miles;
    public float total_drivers_pay;
    public boolean ltl;
    public boolean completed;
    public String load_no;
    public String ref_no;
    public String dot_id;
    public String company;
    public String contact_first_name;
    public String contact_last_name;
    public String phone;
    public String fax;
    public String email;
    public String notes;

    /**
     * Stops of this load, each carrying its own cargo list.
     */
    public List<LoadStop> load_stops;

}
