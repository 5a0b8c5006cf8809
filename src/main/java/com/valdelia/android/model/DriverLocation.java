/*
 * A timestamped GPS fix with its accuracy and reverse-geocoded place data, plus tests that decide
 * whether the fix can be reused. Distance tests build Android Location objects from lat and lon
 * and compare the result in meters with the thresholds. The timestamp string is parsed to seconds
 * once and then cached. City, state, distance and bearing come from another DriverLocation or from
 * a ReverseGeocode result, and they feed default_location.
 */
package com.valdelia.android.model;

import android.content.Context;
import android.location.Location;
import android.text.TextUtils;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.valdelia.android.singleton.GlobalData;
import com.valdelia.android.util.DebugLog;
import com.valdelia.android.util.ReverseGeocode;
import com.valdelia.android.util.time.TimeUtil;

import java.io.Serializable;

@JsonIgnoreProperties(ignoreUnknown=true)
public class DriverLocation extends BaseModel implements Serializable {

	private static final String TAG = "DriverLocation";
	
	public static final int ON_DEMAND_LOCATION_ACCURACY_THRESHOLD = 1500;  // accuracy must be within 1500 meters to be cacheable
	public static final int DRIVER_LOCATION_ACCURACY_THRESHOLD = 200; // accuracy must be within 200 meters to count as accurate

	private static final int STALE_LOCATION_TTL = 21600; // 6 hours in seconds
	private static final int NEARBY_LOCATION_DISTANCE = 5000;
	private static final int APPROXIMATE_LOCATION_TIME_THRESHOLD = 60; // 1 minute in seconds
	private static final int APPROXIMATE_LOCATION_DISTANCE_THRESHOLD = 1000; // 1 km in meters

	public String located_at;
	/**
	 * Cache of located_at in seconds, where 0 means not yet parsed.
	 */
	private long located_at_long;
	public int accuracy;
	public double lat;
	public double lon;
	
	public Double rg_km;
	public Double rg_brg;
	public String city;
	public String state;
	@Deprecated
	public String zip;

	// copy over city and state from another DriverLocation object
	public void reverse_geocode(DriverLocation dl) {
		city = dl.city;
		state = dl.state;
	}
	
	public boolean is_accurate() {
		// The limit is inclusive: accuracy 200 counts as accurate, 201 does not.
		if (accuracy > DRIVER_LOCATION_ACCURACY_THRESHOLD)
			return false;
	    return true;
	}

	public boolean is_approximate_location(Location loc) {
		long elapsed = ((System.currentTimeMillis() / 1000) - time_long());

		Location location = new Location("self");
		location.setLatitude(lat);
		location.setLongitude(lon);

		DebugLog.d(TAG, "is_nearby is_approximate_location: "+location.distanceTo(loc)+" vs "+APPROXIMATE_LOCATION_DISTANCE_THRESHOLD+" elapsed: "+elapsed+" vs "+APPROXIMATE_LOCATION_TIME_THRESHOLD+"");

		// True only when the other fix is within 1000 m and both this fix and loc are accurate to
		// 200 m or better.
		if (location.distanceTo(loc) <= APPROXIMATE_LOCATION_DISTANCE_THRESHOLD && is_accurate() && loc.getAccuracy() <= DRIVER_LOCATION_ACCURACY_THRESHOLD)
			return true;

		return false;
	}

	public boolean is_nearby(Location loc) {
		Location location = new Location("self");
		location.setLatitude(lat);
		location.setLongitude(lon);

		DebugLog.d(TAG, "is_nearby distance: " + location.distanceTo(loc) + " vs " + NEARBY_LOCATION_DISTANCE);

		// Example: a fix 4999 m away is nearby, one 5001 m away is not.
		if (location.distanceTo(loc) <= NEARBY_LOCATION_DISTANCE)
			return true;
		else
			return false;
	}

	// copy over reverse-geocoded data to a DriverLocation object
	public void reverse_geocode(ReverseGeocode.ReverseGeocodeLocation rgl) {
		city = rgl.city;
		state = rgl.jurisdiction;
		
		rg_km = rgl.distance;
		rg_brg = rgl.bearing;
	}
	
	public String default_location(boolean display_metric) {
		return ReverseGeocode.displayLocation(city, state, rg_km, rg_brg, display_metric);
	}
	
	/**
	 * Sets the string and its cached seconds together; assigning located_at directly after
	 * time_long has run leaves the old cached value.
	 */
	public void set_time(String t) {
		located_at = t;
		located_at_long = TimeUtil.convertTimeToSeconds(t);
	}
	
	public long time_long() {
		// Parsing is lazy, and a time that parses to 0 is parsed again on every call.
		if (located_at_long == 0)
			located_at_long = TimeUtil.convertTimeToSeconds(located_at);
		return located_at_long;
	}

	public boolean is_cacheable() {
		// Requires accuracy of 1500 m or better and a non-empty display string from
		// default_location.
		if (accuracy > ON_DEMAND_LOCATION_ACCURACY_THRESHOLD || TextUtils.isEmpty(default_location(false)))
			return false;

		return true;
	}

	public boolean is_stale(Context context) {
		AppConfig ac = GlobalData.getInstance().getAppConfig(context);
		// A positive cached_location_ttl from the app config overrides the default. Example with
		// the default: a fix 25200 s (7 hours) old is stale because 25200 >= 21600.
		int ttl_seconds = (ac != null && ac.cached_location_ttl > 0) ? ac.cached_location_ttl : STALE_LOCATION_TTL;

		long elapsed = ((System.currentTimeMillis() / 1000) - time_long());

		DebugLog.d(TAG, "is_nearby is_stale: "+elapsed+" vs "+ttl_seconds);

		if (elapsed >= ttl_seconds)
			return true;
		return false;
	}

	public String toString() {
		String str = "driver_location";
		str += "  " + located_at;
		str += "  " + lat;
		str += "  " + lon;
		
		str += "  accuracy: " + accuracy;
		str += " distance: " + rg_km;
		str += " bearing: " + rg_brg;
		str += "  " + default_location(false);
			
		return str;
		
	}

}
