/*
 * Jackson-mapped carrier record, extending BaseModel, holding a name, a dot_id and a physical
 * street address; unknown JSON properties are ignored.
 */
package com.valdelia.android.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.io.Serializable;

@JsonIgnoreProperties(ignoreUnknown=true)
public class Carrier extends BaseModel implements Serializable {
    public String name;
    public String dot_id;

    public String physical_street;
    public String physical_city;
    public String physical_state;
    public String physical_zip;
}
