/*
 * Walks a driver's duty-status events in list order across a cycle window and builds three
 * results: per-day cycle totals, running shift and driving totals, and violations for driving runs
 * that push past the 15-hour driving limit, the 20-hour duty limit or the cycle-hour limit.
 * initialize must be called first, because it fixes the window, filters the events and runs
 * analyze; the getters only read what analyze left behind. analyze uses increment_cycle_durations
 * to spread on-duty time over calendar days and add_violation to record each breach. A split
 * sleeper pair totalling 8 hours, or 8 hours of continuous break, cuts the shift and driving
 * totals back.
 */
package com.valdelia.android.util.hos;

import android.text.TextUtils;

import com.valdelia.android.model.CycleReset;
import com.valdelia.android.model.Event;
import com.valdelia.android.model.HOSAvailabilityTimes;
import com.valdelia.android.model.Log;
import com.valdelia.android.model.User;
import com.valdelia.android.model.Violation;
import com.valdelia.android.singleton.LogsController;
import com.valdelia.android.util.BenchmarkUtil;
import com.valdelia.android.util.DebugLog;
import com.valdelia.android.util.time.TimeUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AlaskaPassengerAnalyzer extends CycleAnalyzer implements CycleAnalyzerInterface {
	private static final String TAG = "AlaskaPassengerAnalyzer";
	
	User driver;
	String cycle;
	String time_zone;
	long start_time;
	long end_time;
	/**
	 * Beginning of the day extra_days days before the end day. Events earlier than this still add
	 * to the totals, but a driving run ending before it raises no violation, and add_violation
	 * drops any violation ending at or before it.
	 */
	long cutoff;
	/**
	 * Epoch seconds captured once in initialize; add_violation treats an end time equal to this as
	 * an open-ended violation.
	 */
	long now;
	int hos_check_interval;
	
	List<Event> events;
	Map<String, Integer> cycle_durations; // calendar day key and number of working seconds
	/**
	 * Running totals for the current shift after analyze finishes; get_hos_availability_times
	 * subtracts them from the 15 and 20 hour limits.
	 */
	int drive_duration;
	int shift_duration;
	
	List<CycleReset> cycle_resets = new ArrayList<CycleReset>();
	List<Violation> violations = new ArrayList<Violation>();
	
	@Override
	public void initialize(User driver, Log log, int extra_days, List<Event> events, List<CycleReset> resets) {
		BenchmarkUtil.start("AlaskaPassengerAnalyzer_initialize");
		this.driver = driver;
		cycle = log.cycle;
		time_zone = log.time_zone;
		now = System.currentTimeMillis() / 1000;
		// Capping at now makes the last event of an open log run only up to the present.
		end_time = Math.min(log.utc_end_time_long(), now);
		// end_time - 1 puts a log ending exactly at midnight on the previous day. With CYCLE_DAYS
		// giving 7 and extra_days 1, the window starts at the beginning of the day 7 days before
		// the end day.
		start_time = new TimeHolder(end_time - 1, time_zone).beginning_of_day(-(CYCLE_DAYS.get(cycle) - 1 + extra_days)).time;
		cutoff = new TimeHolder(end_time - 1, time_zone).beginning_of_day(-extra_days).time;
		
		// Durations are later taken as the gap between consecutive events, so this list is read in
		// time order.
		this.events = LogsController.getInstance().getEventsBetweenTimes(events, start_time, end_time);
		hos_check_interval = log.get_hos_availability_check_seconds_interval(driver);
		
		DebugLog.v(TAG, "initialize" + 
				"    log: " + log.date +
				"    " + log.cycle +
				"    " + log.time_zone +
				"    extra_days: " + extra_days +
				"    events: " + this.events.size());
		
		// Must run after every field above is set, since it reads events, end_time, cutoff and
		// time_zone.
		analyze();
		BenchmarkUtil.stop("AlaskaPassengerAnalyzer_initialize");
	}
	
	@Override
	public HOSAvailabilityTimes get_hos_availability_times() {
		// Cycle time
		String date = new TimeHolder(end_time, time_zone).get_date();
		// increment_cycle_durations credits each day's work to that date and to the following
		// CYCLE_DAYS-1 dates, so the entry for the end date is already a rolling cycle total; a
		// missing date means zero.
		int cycle_duration = (cycle_durations.get(date) != null ? cycle_durations.get(date) : 0);
		int cycle_time_remaining = Math.max((CYCLE_HOURS.get(cycle) * 3600) - cycle_duration, 0);
		
		// Math.max keeps a remaining time at zero once its limit is exceeded instead of letting it
		// go negative.
		int shift_time_remaining = Math.max((20 * 3600) - shift_duration, 0);
		int drive_time_remaining = Math.max((15 * 3600) - drive_duration, 0);
		
		// A driver with less shift time left than driving time left can only continue driving up to their shift time remaining.
		if (drive_time_remaining > shift_time_remaining) {
			drive_time_remaining = shift_time_remaining;
		}
		
		HOSAvailabilityTimes hos_availability_times = new HOSAvailabilityTimes();
		hos_availability_times.cycle_time_remaining = cycle_time_remaining;
		hos_availability_times.shift_time_remaining = shift_time_remaining;
		hos_availability_times.drive_time_remaining = drive_time_remaining;
		hos_availability_times.checked_at = System.currentTimeMillis() / 1000;
		// Rounds up to the next multiple of the interval. For example, now 1000 with interval 300
		// gives 1000 - 100 + 300 = 1200. The interval must be nonzero for the modulo.
		hos_availability_times.next_hos_availability_check_at = now - (now % hos_check_interval) + hos_check_interval;
		
		return hos_availability_times;
	}

	@Override
	public List<CycleReset> get_cycle_resets() {
		return (cycle_resets != null ? cycle_resets : new ArrayList<CycleReset>());
	}

	@Override
	public List<Violation> get_violations() {
		return (violations != null ? violations : new ArrayList<Violation>());
	}
	
	@Override
	public long get_cutoff() {
		return cutoff;
	}
	
	private void analyze() {
		BenchmarkUtil.start("AlaskaPassengerAnalyzer_analyze");
		// The totals are cleared first so each run starts fresh. The current_* locals track the
		// present run of like events, and the split_* locals track the work done since the sleeper
		// period that opened a split.
		cycle_durations = new HashMap<String, Integer>();
		shift_duration = 0;
		drive_duration = 0;
		int current_drive_duration = 0;
		int current_sleep_claim_duration = 0;
		int current_off_duration = 0;
		// Length of the sleeper period that opened the current split; zero means no split is open.
		int split_sleep_claim_duration = 0;
		int split_shift_duration = 0;
		int split_drive_duration = 0;
		
		for (int e=0; e<events.size(); e++) {
			Event event = events.get(e);
			Event next_event = (e+1 < events.size() ? events.get(e+1) : null);
			
			if (next_event != null) {
				// Each event lasts until the next one starts; the last event lasts until end_time.
				event.duration = (int)(next_event.time_long() - event.time_long());
			} else {
				event.duration = (int)(end_time - event.time_long());
			}
			event.end_time_long = event.time_long() + event.duration;
			
			// On-Duty Time
			if (TextUtils.equals(event.type, "driving") || TextUtils.equals(event.type, "on_duty")) {
				// Only driving and on_duty events count toward the cycle and shift totals.
				increment_cycle_durations(event);
				shift_duration += event.duration;
				
				// If on split sleep claim
				if (split_sleep_claim_duration > 0) {
					split_shift_duration += event.duration;
				}
			}
			// Sleeper Time
			if (TextUtils.equals(event.type, "sleeper")) {
				current_sleep_claim_duration += event.duration;
			}
			
			// Driving Time
			if (TextUtils.equals(event.type, "driving")) {
				drive_duration += event.duration;
				current_drive_duration += event.duration;
				
				// If on split sleep claim
				if (split_sleep_claim_duration > 0) {
					split_drive_duration += event.duration;
				}
			}
			
			// End of a sleeper period
			if (current_sleep_claim_duration > 0 && (next_event == null || !TextUtils.equals(next_event.type, "sleeper"))) {
				boolean completes_split = false;
				
				// 2 to 8 hours of sleeper counts towards a split sleeper period
				if (current_sleep_claim_duration >= 2 * 3600 && current_sleep_claim_duration < 8 * 3600) {
					// The split is complete when both sleeper periods add up to 8 hours
					if (split_sleep_claim_duration + current_sleep_claim_duration >= 8 * 3600) {
						completes_split = true;
					}
					
					if (completes_split) {
						// Example: 3 hours of sleeper, then 5 hours of work, then 5 hours of
						// sleeper. The two periods give 3 + 5 = 8 hours, which completes the
						// split, so the shift total becomes the 5 hours worked since the first
						// period.
						shift_duration = split_shift_duration;
						drive_duration = split_drive_duration;
					}
					
					// Start counting a new split from this sleeper period
					if (split_sleep_claim_duration == 0 || completes_split || current_sleep_claim_duration > split_sleep_claim_duration) {
						split_sleep_claim_duration = current_sleep_claim_duration;
						split_shift_duration = 0;
						split_drive_duration = 0;
					}
				}
				
				current_sleep_claim_duration = 0;
			}
			
			// Break time (sleeper, off duty, waiting); 8 hours or more resets the shift
			if (TextUtils.equals(event.type, "sleeper") || TextUtils.equals(event.type, "off_duty") || TextUtils.equals(event.type, "waiting")) {
				current_off_duration += event.duration;
			}
			// A break run ends when the next event is not a break. If the run reaches 8 hours, all
			// shift, driving and split state is cleared.
			if (current_off_duration > 0 && (next_event == null || (
					!TextUtils.equals(next_event.type, "sleeper") &&
					!TextUtils.equals(next_event.type, "off_duty") &&
					!TextUtils.equals(next_event.type, "waiting")))) {
				if (current_off_duration >= 8 * 3600) {
					shift_duration = 0;
					drive_duration = 0;
					split_sleep_claim_duration = 0;
					split_shift_duration = 0;
					split_drive_duration = 0;
				}
				
				current_off_duration = 0;
			}
			
			// If the following event is not a driving event, check for violation before resetting
			if (current_drive_duration > 0 && (next_event == null || !TextUtils.equals(next_event.type, "driving"))) {
				// Only add violation if violation is later than cutoff
				if (event.end_time_long() < cutoff) {
					// Runs ending before cutoff skip the checks, but their time has already been
					// added to the totals.
					current_drive_duration = 0;
				} else {
					// Driving violation
					if (drive_duration > (15 * 3600)) {
						// The violation starts at the later of two points: the start of this run,
						// or the moment the total crossed 15 hours. For example, a 2-hour run with
						// 16 hours in total starts its violation 1 hour before the run ends. If
						// the total were over by 3 hours, the violation would start at the run
						// start.
						Long start_time = Math.max(event.end_time_long() - current_drive_duration, event.end_time_long() - (drive_duration - (15 * 3600)));
						add_violation("ak_driving_15", start_time, event.end_time_long());
					}
					
					if (shift_duration > (20 * 3600)) {
						Long start_time = Math.max(event.end_time_long() - current_drive_duration, event.end_time_long() - (shift_duration - (20 * 3600)));
						add_violation("ak_duty_20", start_time, event.end_time_long());
					}
					
					// Checks each calendar day the driving run touches. On any day whose rolling
					// total is over the limit, the violation covers the overrun part of that day's
					// slice of the run.
					TimeHolder e_time = new TimeHolder(event.end_time_long(), time_zone);
					TimeHolder d_time = new TimeHolder(event.end_time_long() - current_drive_duration, time_zone);
					while (d_time.time < e_time.time) {
						String date = d_time.get_date();
						TimeHolder next_day_d_time = d_time.tomorrow_beginning_of_day();
						long cycle_duration = (cycle_durations.get(date) != null ? cycle_durations.get(date) : 0);
						
						if (cycle_duration > (CYCLE_HOURS.get(cycle) * 3600)) {
							long event_start = Math.max(event.end_time_long() - current_drive_duration, d_time.time);
							long event_end = Math.min(next_day_d_time.time, event.end_time_long());
							
							Long start_time = Math.max(event_start, event_end - (cycle_duration - (CYCLE_HOURS.get(cycle) * 3600)));
							add_violation("ak_cycle_" + String.valueOf(CYCLE_HOURS.get(cycle)) + "_p", start_time, event_end);
						}
						
						d_time = next_day_d_time;
					}
					
					current_drive_duration = 0;
				}
			}
		}

		BenchmarkUtil.stop("AlaskaPassengerAnalyzer_analyze");
	}
	
	private void add_violation(String type, Long start_time, Long end_time) {
        if (violations == null)
            violations = new ArrayList<Violation>();

        // An end equal to now is stored as null, marking a violation that is still going on.
        if (end_time == now) end_time = null;
        	if (end_time == null || end_time > cutoff) {
                violations.add(new Violation(type, TimeUtil.convertSecondsToTime(start_time), (end_time != null ? TimeUtil.convertSecondsToTime(end_time) : null)));
        }
    }
	
	/**
	 * Each midnight-clipped slice of the event is added to its own date and to the next
	 * CYCLE_DAYS-1 dates, so each date key sums the work in the window ending that day. For
	 * example, 3 hours on day D in a 7-day cycle adds 3 hours to dates D through D+6.
	 */
	private void increment_cycle_durations(Event event) {
		TimeHolder d_time = new TimeHolder(event.time_long(), time_zone);
		TimeHolder e_time = new TimeHolder(d_time.time + event.duration, time_zone);
		
		while (d_time.time < e_time.time) {
			TimeHolder next_day_d_time = d_time.tomorrow_beginning_of_day();
			// Clips the slice at midnight: 4 hours starting at 22:00 gives 2 hours to the first
			// day and 2 hours to the next.
			int duration = (int)Math.min(e_time.time - d_time.time, next_day_d_time.time - d_time.time);
			
			for (int i=0; i<CYCLE_DAYS.get(cycle); i++) {
				String date = d_time.add_days(i).get_date();
				if (cycle_durations.get(date) == null) {
					cycle_durations.put(date, 0);
				}
				
				cycle_durations.put(date, cycle_durations.get(date) + duration);
			}
			
			d_time = next_day_d_time;
		}
	}
}
