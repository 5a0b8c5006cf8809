/*
 * One stretch of driving between a start event and an end event, with times, zones, odometer
 * readings in kilometers and locations. The time strings are parsed to seconds on first use and
 * cached, and duration and distance are derived from those values.
 */
package com.valdelia.android.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.valdelia.android.util.time.TimeUtil;

import java.io.Serializable;

@JsonIgnoreProperties(ignoreUnknown = true)
public class DrivingPeriod extends BaseModel implements Serializable {

	public String start_time;
	private long start_time_long;
	public String start_time_zone;
	public Double start_kilometers;
	public Integer driver_id;
	public int vehicle_id;
	public String start_eld_event_offline_id;
	public String end_eld_event_offline_id;
	public String start_description;
	public String end_description;
	public String end_time;
	private long end_time_long;
	public String end_time_zone;
	public Double distance;
	public String start_location;
	public String end_location;
	public Double end_kilometers;
	public String conflict;

	public long start_time_long() {
		// 0 marks the cache as empty, so a time that parses to 0 is parsed again on each call.
		if (start_time_long == 0)
			start_time_long = TimeUtil.convertTimeToSeconds(start_time);
		return start_time_long;
	}

	public long end_time_long() {
		if (end_time_long == 0)
			end_time_long = TimeUtil.convertTimeToSeconds(end_time);
		return end_time_long;
	}

	public long duration() {
		// Gives the seconds between end and start, which is negative if end precedes start.
		return end_time_long() - start_time_long();
	}

	public Double distance_kilometers() {
		// Null when either odometer reading is missing; e.g. end 1250.5 minus start 1200.0 gives
		// 50.5.
		if (start_kilometers == null || end_kilometers == null)
			return null;
		return end_kilometers - start_kilometers;
	}

	public String toString() {
		String str = get_object_type();
		str += "  " + vehicle_id;

		str += "  start: [" + start_eld_event_offline_id;
		str += " " + start_time + "]";

		str += "  end: [" + end_eld_event_offline_id ;
		str += " " + end_time + "]";
		
		str += "  " + sync_status;

		return str;
	}

}
