/*
 * Walks a driver's events in list order across a cycle window, building per-day cycle totals,
 * running shift and driving totals, and violations for driving runs past the 15-hour driving,
 * 20-hour duty or cycle-hour limits. Any non-break event counts as work. A split is opened by an 8
 * to 10 hour sleeper period and paired with breaks of at least 2 hours; 10 hours of continuous
 * break resets the shift. A break of at least reset_hours records a cycle reset through
 * add_cycle_reset, which also zeroes the affected cycle totals. initialize must run first: it sets
 * the window and decides whether the first break continues an earlier claimed reset, and then it
 * calls analyze.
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

public class AlaskaPropertyAnalyzer extends CycleAnalyzer implements CycleAnalyzerInterface {
	private static final String TAG = "AlaskaPropertyAnalyzer";
	
	User driver;
	String cycle;
	String reset_type;
	int reset_hours; // 34, 24
	int shift_hours; // 20
	String time_zone;
	long start_time;
	long end_time;
	long cutoff;
	long now;
	int hos_check_interval;
	
	/**
	 * skip_first_break_period is set when the window opens on a break that continues a claimed
	 * reset with no work in between. first_break_period is cleared when the first break run ends,
	 * so only that first run is ever skipped.
	 */
	boolean skip_first_break_period;
	boolean first_break_period;
	
	List<Event> events;
	List<CycleReset> resets;
	Map<String, Integer> cycle_durations; // calendar day key and number of working seconds
	int drive_duration;
	int shift_duration;
	
	List<CycleReset> cycle_resets = new ArrayList<CycleReset>();
	List<Violation> violations = new ArrayList<Violation>();
	
	@Override
	public void initialize(User driver, Log log, int extra_days, List<Event> events, List<CycleReset> resets) {
		BenchmarkUtil.start("AlaskaPropertyAnalyzer_initialize");
		// Copies the caller's resets into a list owned by this analyzer; add_cycle_reset later
		// searches it.
		this.resets = new ArrayList<CycleReset>();
		this.resets.addAll(resets);
		this.driver = driver;
		cycle = log.cycle;
		time_zone = log.time_zone;
		reset_type = log.reset_type();
		reset_hours = (log.exception_24_hour_restart ? 24 : 34);
		shift_hours = 20;
		now = System.currentTimeMillis() / 1000;
		end_time = Math.min(log.utc_end_time_long(), now);
		start_time = new TimeHolder(end_time - 1, time_zone).beginning_of_day(-(CYCLE_DAYS.get(cycle) - 1 + extra_days)).time;
		// Beginning of the day extra_days days before the end day; violations ending at or before
		// it are dropped.
		cutoff = new TimeHolder(end_time - 1, time_zone).beginning_of_day(-extra_days).time;
		
		this.events = LogsController.getInstance().getEventsBetweenTimes(events, start_time, end_time);
		hos_check_interval = log.get_hos_availability_check_seconds_interval(driver);
		
		skip_first_break_period = false;
		first_break_period = true;
		// The filtered window must contain at least one event, otherwise get(0) throws
		// IndexOutOfBoundsException.
		Event first_event = this.events.get(0);
		CycleReset first_reset = null;
		// Scans from the highest index down and keeps the first claimed reset of the current type
		// that ends at or before the first event.
		for (int i=this.resets.size()-1; i>=0; i--) {
			CycleReset reset = this.resets.get(i);
			
			if (reset.end_time_long() <= first_event.time_long() &&
					TextUtils.equals(reset.type, reset_type) &&
					TextUtils.equals(reset.status, "claimed")) {
				first_reset = reset;
				break;
			}
		}
		if (first_reset != null && first_event.is_break()) {
			// Searches the unfiltered events argument, from the end of that reset up to the first
			// event; if no working event lies in that span, the first break run is treated as part
			// of the earlier reset.
			skip_first_break_period = !LogsController.getInstance().anyWorkingEvents(events, first_reset.end_time_long(), first_event.time_long());
		}
		
		DebugLog.v(TAG, "initialize" + 
				"    log: " + log.date +
				"    " + log.cycle +
				"    " + log.time_zone +
				"    extra_days: " + extra_days +
				"    reset: " + reset_type +
				"    events: " + this.events.size());
		
		analyze();
		BenchmarkUtil.stop("AlaskaPropertyAnalyzer_initialize");
	}
	
	@Override
	public HOSAvailabilityTimes get_hos_availability_times() {
		// Cycle time
		String date = new TimeHolder(end_time, time_zone).get_date();
		int cycle_duration = (cycle_durations.get(date) != null ? cycle_durations.get(date) : 0);
		int cycle_time_remaining = Math.max((CYCLE_HOURS.get(cycle) * 3600) - cycle_duration, 0);
		
		int shift_time_remaining = Math.max((shift_hours * 3600) - shift_duration, 0);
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
		BenchmarkUtil.start("AlaskaPropertyAnalyzer_analyze");
		cycle_durations = new HashMap<String, Integer>();
		shift_duration = 0;
		drive_duration = 0;
		int current_drive_duration = 0;
		int current_sleep_claim_duration = 0;
		int current_off_duration = 0;
		int split_sleep_claim_status = 0; // 1: after a 2-hour break, 2: after an 8-hour sleeper period
		int split_shift_duration = 0;
		int split_drive_duration = 0;
		// End of the last 8 to 10 hour sleeper period. A shorter break counts toward a split only
		// if it starts after this time, which keeps it from pairing with the sleeper period
		// itself.
		long split_sleep_claim_end_time = 0;
		
		for (int e=0; e<events.size(); e++) {
			Event event = events.get(e);
			Event next_event = (e+1 < events.size() ? events.get(e+1) : null);
			
			if (next_event != null) {
				event.duration = (int)(next_event.time_long() - event.time_long());
			} else {
				event.duration = (int)(end_time - event.time_long());
			}
			event.end_time_long = event.time_long() + event.duration;
			
			// Working time (non-break events)
			if (!event.is_break()) {
				increment_cycle_durations(event);
				shift_duration += event.duration;
				
				// If on split sleep claim
				if (split_sleep_claim_status == 1 || split_sleep_claim_status == 2) {
					split_shift_duration += event.duration;
				}
			}
			
			// Driving Time
			if (TextUtils.equals(event.type, "driving")) {
				drive_duration += event.duration;
				current_drive_duration += event.duration;
				
				// If on split sleep claim
				if (split_sleep_claim_status == 1 || split_sleep_claim_status == 2) {
					split_drive_duration += event.duration;
				}
			}
			
			// Sleeper Time
			if (TextUtils.equals(event.type, "sleeper")) {
				current_sleep_claim_duration += event.duration;
			}
			
			// End of a sleeper period
			if (current_sleep_claim_duration > 0 && (next_event == null || !TextUtils.equals(next_event.type, "sleeper"))) {
				// 8 to 10 hours of sleeper starts a split sleeper period
				if (current_sleep_claim_duration >= 8 * 3600 && current_sleep_claim_duration < 10 * 3600) {
					// Recorded so that the breaks after this sleeper period, and not the period
					// itself, can count as the short half of the split.
					split_sleep_claim_end_time = event.end_time_long();
					
					// Completes a previous split: keep only the time worked since it
					if (split_sleep_claim_status == 1 || split_sleep_claim_status == 2) {
						shift_duration = split_shift_duration;
						drive_duration = split_drive_duration;
					}
					
					// Status 2 marks a sleeper-period anchor, and the split counters restart from
					// it.
					split_sleep_claim_status = 2;
					split_shift_duration = 0;
					split_drive_duration = 0;
				}
				
				current_sleep_claim_duration = 0;
			}
			
			// Break time (sleeper, off duty, waiting)
			if (TextUtils.equals(event.type, "sleeper") || TextUtils.equals(event.type, "off_duty") || TextUtils.equals(event.type, "waiting")) {
				current_off_duration += event.duration;
			}
			if (current_off_duration > 0 && (next_event == null || (
					!TextUtils.equals(next_event.type, "sleeper") &&
					!TextUtils.equals(next_event.type, "off_duty") &&
					!TextUtils.equals(next_event.type, "waiting")))) {
				
				// 10 hours or more resets the shift
				if (current_off_duration >= 10 * 3600) {
					shift_duration = 0;
					drive_duration = 0;
					split_sleep_claim_status = 0;
					split_shift_duration = 0;
					split_drive_duration = 0;
					
					// A break of at least the restart hours resets the cycle
					if (current_off_duration >= reset_hours * 3600) {
						// The claimed time is the start of the break run. For example, a 36-hour
						// break ending at T with reset_hours 34 claims at T - 36h, so the reset
						// ends at T - 2h.
						Long cycle_reset_claimed_time = event.end_time_long() - current_off_duration;
						add_cycle_reset(cycle_reset_claimed_time);
					}
					
				// A break of 2 hours or more after the last split sleeper period counts towards a split
				} else if (current_off_duration >= 2 * 3600 && split_sleep_claim_end_time < event.end_time_long() - current_off_duration) {
					// If the anchor is a sleeper period with work done since, the totals drop to
					// that work.
					if (split_sleep_claim_status == 2 && split_shift_duration > 0) {
						shift_duration = split_shift_duration;
						drive_duration = split_drive_duration;
					}
					
					// The status becomes 1 (a short-break anchor) unless the anchor is a sleeper
					// period with no work since, in which case status 2 is kept.
					if (split_sleep_claim_status != 2 || split_shift_duration != 0) {
						split_sleep_claim_status = 1;
					}
					
					split_shift_duration = 0;
					split_drive_duration = 0;
				}
				
				// Set after the first break run, whatever its length, so later runs always create
				// resets.
				first_break_period = false;
				current_off_duration = 0;
			}
			
			// If the following event is not a driving event, check for violation before resetting
			if (current_drive_duration > 0 && (next_event == null || !TextUtils.equals(next_event.type, "driving"))) {
				// Only add violation if violation is later than cutoff
				if (event.end_time_long() < cutoff) {
					// Runs ending before cutoff skip the checks, though their time has already
					// been counted.
					current_drive_duration = 0;
				} else {
					// Driving violation
					if (drive_duration > (15 * 3600)) {
						// Starts the violation at the later of the run start and the moment the
						// total crossed 15 hours.
						Long start_time = Math.max(event.end_time_long() - current_drive_duration, event.end_time_long() - (drive_duration - (15 * 3600)));
						add_violation("ak_driving_15", start_time, event.end_time_long());
					}
					
					if (shift_duration > (20 * 3600)) {
						Long start_time = Math.max(event.end_time_long() - current_drive_duration, event.end_time_long() - (shift_duration - (20 * 3600)));
						add_violation("ak_duty_20", start_time, event.end_time_long());
					}
					
					// Checks each calendar day the run touches, and flags the overrun part of that
					// day's slice wherever the rolling cycle total is over the limit.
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
							add_violation("ak_cycle_" + CYCLE_HOURS.get(cycle), start_time, event_end);
						}
						
						d_time = next_day_d_time;
					}
					
					current_drive_duration = 0;
				}
			}
		}

		BenchmarkUtil.stop("AlaskaPropertyAnalyzer_analyze");
	}
	
	private void add_cycle_reset(Long cycle_reset_claimed_time) {
		// The first break period does not create a cycle reset when it continues a claimed reset
		if (first_break_period && skip_first_break_period) return;
		
        if (cycle_resets == null)
            cycle_resets = new ArrayList<CycleReset>();

        Long cycle_reset_end_time = cycle_reset_claimed_time + (reset_hours * 3600);
        // A reset ending at or before the window start has no effect on this window and is
        // ignored.
        if (cycle_reset_end_time > start_time) {
        	CycleReset existing_cycle_reset = null;
        	// A rejected reset with the same start, end and type is reported as it stands, and the
        	// cycle totals are left untouched.
        	for (CycleReset cycle_reset : resets) {
        		if (cycle_reset.start_time_long() == cycle_reset_claimed_time &&
        				cycle_reset.end_time_long() == cycle_reset_end_time &&
        				TextUtils.equals(cycle_reset.type, reset_type) &&
        				TextUtils.equals(cycle_reset.status, "rejected")) {
        			existing_cycle_reset = cycle_reset;
        			break;
        		}
        	}
        	
        	if (existing_cycle_reset != null) {
        		cycle_resets.add(existing_cycle_reset);
        		
        	} else {
        		// Apply reset
                cycle_resets.add(new CycleReset(TimeUtil.convertSecondsToTime(cycle_reset_claimed_time), TimeUtil.convertSecondsToTime(cycle_reset_end_time), reset_type, "claimed"));
                
                // Zeroes the claimed date and the next CYCLE_DAYS-1 dates, which removes the work
                // credited before the break; later events build those totals up again from zero.
                TimeHolder d_time = new TimeHolder(cycle_reset_claimed_time, time_zone);
                for (int i=0; i<CYCLE_DAYS.get(cycle); i++) {
                	String date = d_time.add_days(i).get_date();
                	cycle_durations.put(date, 0);
                }
        	}
        }
    }
	
	private void add_violation(String type, Long start_time, Long end_time) {
        if (violations == null)
            violations = new ArrayList<Violation>();

        // An end equal to now becomes null, meaning the violation is still ongoing; otherwise the
        // violation is kept only if it ends after cutoff.
        if (end_time == now) end_time = null;
        	if (end_time == null || end_time > cutoff) {
                violations.add(new Violation(type, TimeUtil.convertSecondsToTime(start_time), (end_time != null ? TimeUtil.convertSecondsToTime(end_time) : null)));
        }
    }
	
	/**
	 * Adds each midnight-clipped slice of the event to its own date and to the next CYCLE_DAYS-1
	 * dates, so each date holds a rolling cycle total.
	 */
	private void increment_cycle_durations(Event event) {
		TimeHolder d_time = new TimeHolder(event.time_long(), time_zone);
		TimeHolder e_time = new TimeHolder(d_time.time + event.duration, time_zone);
		
		while (d_time.time < e_time.time) {
			TimeHolder next_day_d_time = d_time.tomorrow_beginning_of_day();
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
