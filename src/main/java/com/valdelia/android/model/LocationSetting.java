/*
 * Plain pair of a distance in meters and a time in milliseconds.
 */
package com.valdelia.android.model;

public class LocationSetting {

    public float meters;
    public int milliseconds;

}
