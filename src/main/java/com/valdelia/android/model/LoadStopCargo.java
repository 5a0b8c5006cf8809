/*
 * Jackson-mapped cargo line at a load stop: weight, units, piece count, temperature, hazmat and
 * pallet flags, and commodity.
 */
package com.valdelia.android.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.io.Serializable;

@JsonIgnoreProperties(ignoreUnknown = true)
public class LoadStopCargo extends BaseModel implements Serializable {

    public float weight;
    public int units;
    public int no_of_pieces;
    public float temp;
    public boolean hazmat;
    public boolean pallet_ex;
    public String commodity;

}
