/*
 * Per-cycle analyzer that reports no resets, no violations and zero remaining cycle, shift and
 * drive time. initialize works out the analysis window and cutoff from the log's cycle, time zone
 * and extra_days, and stores the check interval that get_hos_availability_times needs.
 */
package com.valdelia.android.util.hos;

import com.valdelia.android.model.CycleReset;
import com.valdelia.android.model.Event;
import com.valdelia.android.model.HOSAvailabilityTimes;
import com.valdelia.android.model.Log;
import com.valdelia.android.model.User;
import com.valdelia.android.model.Violation;
import com.valdelia.android.util.DebugLog;

import java.util.ArrayList;
import java.util.List;

public class OtherCycleAnalyzer extends CycleAnalyzer implements CycleAnalyzerInterface {

	private static final String TAG = "OtherCycleAnalyzer";

	String cycle;
	String time_zone;
	long start_time;
	long end_time;
	long cutoff;
	int hos_check_interval;
	
	long now;

	@Override
	public void initialize(User user, Log log, int extra_days, List<Event> events, List<CycleReset> previous_resets) {

		cycle = log.cycle;
		time_zone = log.time_zone;

		now = System.currentTimeMillis() / 1000;

        // The end is clamped to now, so a log that has not finished is measured only up to the
        // present.
        end_time = Math.min(log.utc_end_time_long(), now);

        // Start is beginning_of_day of CYCLE_DAYS(cycle) - 1 + extra_days days back and cutoff of
        // extra_days days back: with an 8-day cycle and extra_days 2 these are offsets -9 and -2.
        // cycle must be a key of CYCLE_DAYS, or unboxing null throws.
        start_time = new TimeHolder(end_time - 1, time_zone).beginning_of_day(-(CYCLE_DAYS.get(cycle) - 1 + extra_days)).time;
        cutoff     = new TimeHolder(end_time - 1, time_zone).beginning_of_day(-extra_days).time;
		
		hos_check_interval = log.get_hos_availability_check_seconds_interval(user);
		
		DebugLog.v(TAG, "initialize    log: " + log.date + "    " + log.cycle + "    " + log.time_zone + "    extra_days: " + extra_days);

	}

	@Override
	public HOSAvailabilityTimes get_hos_availability_times() {
		long checked_at = System.currentTimeMillis() / 1000;
		HOSAvailabilityTimes hos_times = new HOSAvailabilityTimes();
		
		hos_times.cycle_time_remaining = 0;
		hos_times.shift_time_remaining = 0;
		hos_times.drive_time_remaining = 0;
		hos_times.checked_at = checked_at;
		// Rounds checked_at down to a multiple of the interval and adds one interval: 1000 with an
		// interval of 300 gives 1200. A zero interval throws ArithmeticException.
		hos_times.next_hos_availability_check_at = checked_at - (checked_at % hos_check_interval) + hos_check_interval;
		
		return hos_times;
	}
	
	@Override
	public List<CycleReset> get_cycle_resets() {
		// Returns a new empty list on each call, here and in get_violations, so callers may add to
		// it.
		return new ArrayList<>();
	}

	@Override
	public List<Violation> get_violations() {
		return new ArrayList<>();
	}
	
	@Override
	public long get_cutoff() {
		return cutoff;
	}
}
