/*
 * Jackson-mapped location holding city, state code, state name and country strings, skipping
 * unknown JSON properties.
 */
package com.valdelia.android.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.io.Serializable;

@JsonIgnoreProperties(ignoreUnknown = true)
public class GeoLocation extends BaseModel implements Serializable {

    public String city;
    public String state;
    public String state_name;
    public String country;

}
