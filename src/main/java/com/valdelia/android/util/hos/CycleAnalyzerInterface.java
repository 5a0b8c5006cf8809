/*
 * Contract for a per-cycle analyzer: it is initialized with a user, one log, a count of extra
 * days, events and prior resets, then queried for availability times, resets, violations and a
 * cutoff time.
 */
package com.valdelia.android.util.hos;

import com.valdelia.android.model.CycleReset;
import com.valdelia.android.model.Event;
import com.valdelia.android.model.HOSAvailabilityTimes;
import com.valdelia.android.model.Log;
import com.valdelia.android.model.User;
import com.valdelia.android.model.Violation;

import java.util.List;

public interface CycleAnalyzerInterface {
	void initialize(User user, Log log, int extra_days, List<Event> events, List<CycleReset> cycle_resets);
	
	HOSAvailabilityTimes get_hos_availability_times();
	List<CycleReset> get_cycle_resets();
	List<Violation> get_violations();

	long get_cutoff();
}
