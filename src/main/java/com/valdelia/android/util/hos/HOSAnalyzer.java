/*
 * Runs hours-of-service analysis over a driver's logs and stores how the results differ from the
 * previously stored ones. initialize reverses the logs and indexes the previous resets and
 * violations by their equivalency string. analyze(true) then splits the logs into runs that share
 * an equivalency string, analyzes each run with an analyzer from CycleAnalyzerFactory and merges
 * the results through incorporate_results. upsert writes new items, and passes to the database
 * with "delete" any previous item after the cutoff that no longer appears. When the driver has a
 * secondary cycle, analyze(false) analyzes a copy of one log and hands those times to
 * LogsController; initialize must run before the getters.
 */
package com.valdelia.android.util.hos;

import android.content.Context;
import android.text.TextUtils;

import com.valdelia.android.database.DataManager;
import com.valdelia.android.model.CycleReset;
import com.valdelia.android.model.CycleSetting;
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

public class HOSAnalyzer extends CycleAnalyzer {
	
	private static final String TAG = "HOSAnalyzer";
	
	Context context;
	User driver;
	
	/**
	 * Earliest cutoff reported by any per-run analyzer, in epoch seconds; -1 means none yet, so
	 * the first incorporate_results call always takes its value.
	 */
	long cutoff;
	/**
	 * Current time in epoch seconds, taken once in initialize and used to decide whether a log has
	 * already ended.
	 */
	long now;

	/**
	 * Input logs in reverse order, so index 0 is the last element of the list passed to
	 * initialize.
	 */
	List<Log> logs;
	List<Event> events;

	HOSAvailabilityTimes hos_times;
	/**
	 * Times for the non-active cycle, filled only by analyze(false).
	 */
	HOSAvailabilityTimes hos_times2;
	List<CycleReset> cycle_resets;
	List<Violation> violations;
	
	List<CycleReset> previous_resets;
	List<Violation> previous_violations;

	/**
	 * Current results keyed by hos_equivalency_string, used to skip duplicates across runs and to
	 * find previous items that are no longer produced.
	 */
	Map<String, CycleReset> cycle_reset_hashes = new HashMap<>();
	Map<String, Violation> violation_hashes = new HashMap<>();
	/**
	 * Previous items indexed the same way; a later entry with the same key overwrites an earlier
	 * one.
	 */
	Map<String, CycleReset> previous_reset_hashes;
	Map<String, Violation> previous_violation_hashes;

	public void initialize(Context _context, User _driver, List<Log> _logs, List<Event> _events, List<CycleReset> _previous_resets, List<Violation> _previous_violations) {

		DebugLog.v(TAG, "********************************************************************************");

		BenchmarkUtil.start("HOSAnalyzer_initialize");

		DebugLog.v(TAG, "Logs: " + _logs.size());
		DebugLog.v(TAG, "ORIGINAL --");

		context = _context;
		driver = _driver;
		
		logs = new ArrayList<>();
		now = System.currentTimeMillis() / 1000;
		for (int i = _logs.size() - 1; i >= 0; i--) {
			Log l = _logs.get(i);
			logs.add(l);
		}
		
		events = new ArrayList<>();
        events.addAll(_events);

        previous_resets = new ArrayList<>();
		previous_resets.addAll(_previous_resets);
		previous_reset_hashes = new HashMap<>();
		for (CycleReset r : previous_resets)
			previous_reset_hashes.put(r.hos_equivalency_string(), r);
		
		previous_violations = new ArrayList<>();
		previous_violations.addAll(_previous_violations);
		previous_violation_hashes = new HashMap<>();
		for (Violation v : previous_violations)
			previous_violation_hashes.put(v.hos_equivalency_string(), v);
		
		cycle_resets = new ArrayList<>();
		violations = new ArrayList<>();
		
		hos_times = new HOSAvailabilityTimes();
		
		// Reset on every initialize so a cutoff from an earlier call cannot leak into this one.
		cutoff = -1;
		
		DebugLog.i(TAG, "++++++++++ ACTIVE CYCLE ANALYZER ++++++++++");
		inspect(events, previous_resets, previous_violations, driver.time_zone_offset());
		analyze(true);
		inspect(events, get_cycle_resets(), get_violations(), driver.time_zone_offset());
		
		// upsert follows only the active-cycle analysis, so the non-active pass below never
		// changes stored resets or violations.
		upsert();
		
		if (driver.secondary_cycle()) {
			DebugLog.i(TAG, "++++++++++ NON-ACTIVE CYCLE ANALYZER ++++++++++");
			analyze(false);
		}
		
		DebugLog.i(TAG, "cutoff: " + cutoff + "    " + TimeUtil.convertSecondsToTime(cutoff));

		BenchmarkUtil.stop("HOSAnalyzer_initialize");
		DebugLog.v(TAG, "********************************************************************************");

	}

	public List<CycleReset> get_cycle_resets() { return cycle_resets; }
	public List<Violation> get_violations() { return violations; }
	
	/**
	 * Rebuilds the resets map on each call: for every log, the types of non-rejected resets whose
	 * end time the log's reset_today accepts, keyed by the log's UTC start time. A log with no
	 * resets gets an empty list, and logs with the same start time keep only the last one put.
	 */
	public HOSAvailabilityTimes get_hos_times() {
		Map<Long, ArrayList<String>> resets = new HashMap<>();
		for (Log l : logs) {
			ArrayList<String> l_resets = new ArrayList<>();
			for (CycleReset r : cycle_resets) {
				if (!TextUtils.equals(r.status, "rejected") && l.reset_today(r.end_time_long())) {
					l_resets.add(r.type);
					DebugLog.i(TAG, "reset claimed for log " + l.date + "    type: " + r.type);
				}
			}
			resets.put(l.utc_start_time_long(), l_resets);
		}
		hos_times.resets = resets;
		return hos_times;
	}

	private void analyze(boolean active_cycle) {
		DebugLog.i(TAG, "analyze activeCycle: " + active_cycle);


		if (active_cycle) {
            List<Log> cycle_logs = new ArrayList<>();
            // Requires at least one log; an empty list throws IndexOutOfBoundsException here.
            cycle_logs.add(logs.get(0));
            int extra_days = 0;

            for (int i = 1; i < logs.size(); i++) {
                Log log = logs.get(i);

                // Consecutive logs with equal equivalency strings form one run. For logs A, A, B
                // the runs are [A, A] with extra_days 1 and [B] with extra_days 0.
                if (TextUtils.equals(cycle_logs.get(cycle_logs.size() - 1).hos_equivalency_string(), log.hos_equivalency_string())) {
                    cycle_logs.add(log);
                    extra_days++;
                } else {
                    // The string changed, so the finished run is analyzed once with its last log,
                    // and the number of logs before that log is passed as extra_days.
                    incorporate_results(cycle_logs, CycleAnalyzerFactory.init(driver, cycle_logs.get(cycle_logs.size() - 1), extra_days, events, previous_resets));
                    cycle_logs = new ArrayList<>();
                    cycle_logs.add(log);
                    extra_days = 0;
                }

            }

            // The final run has no following log to close it, so it is analyzed after the loop.
            incorporate_results(cycle_logs, CycleAnalyzerFactory.init(driver, cycle_logs.get(cycle_logs.size() - 1), extra_days, events, previous_resets));
        }
        else {

			// Works on a copy of the last element of logs, which is the first input log, and
			// CycleSetting.updateLogFromUser then changes that copy.
			Log copy = new Log(logs.get(logs.size() - 1));
			CycleSetting.updateLogFromUser(copy, driver, !copy.is_active_cycle_user_primary_cycle(driver));

			DebugLog.i(TAG, "analyze log non-active cycle (copy): " + copy.cycle);

			// An empty reset list is passed, so no previous resets feed this analysis.
			CycleAnalyzerInterface cycleAnalyzer = CycleAnalyzerFactory.init(driver, copy, 0, events, new ArrayList<CycleReset>());
            hos_times2 = cycleAnalyzer.get_hos_availability_times();

            DebugLog.i(TAG, "resets: " + cycleAnalyzer.get_cycle_resets());

            // Same per-log grouping as get_hos_times, but over this analyzer's resets.
            Map<Long, ArrayList<String>> resets = new HashMap<>();
            for (Log l : logs) {
				ArrayList<String> l_resets = new ArrayList<>();
				for (CycleReset r : cycleAnalyzer.get_cycle_resets()) {
					if (!TextUtils.equals(r.status, "rejected") && l.reset_today(r.end_time_long())) {
						l_resets.add(r.type);
						DebugLog.i(TAG, "reset claimed for log " + l.date + "    type: " + r.type);
					}
				}
				resets.put(l.utc_start_time_long(), l_resets);
			}

			hos_times2.resets = resets;


			LogsController.getInstance().setAvailabilityTimesForNonActiveCycle(hos_times2);
		}

    }
	
	/**
	 * Merges one run's results. hos_times is replaced on every call, so the times come from the
	 * last run merged. Resets and violations are checked against the cutoff as it stands at this
	 * call, not the final one.
	 */
	private void incorporate_results(List<Log> logs, CycleAnalyzerInterface cycle_analyzer) {
		long co = cycle_analyzer.get_cutoff();
		if (cutoff == -1 || cutoff > co)
			cutoff = co;
		
		hos_times = cycle_analyzer.get_hos_availability_times();
		
		for (CycleReset r : cycle_analyzer.get_cycle_resets()) {
			// A reset that matches a previous one by equivalency string is stored as the previous
			// object, so upsert does not write it again; a reset already taken from an earlier run
			// is skipped.
			if (r.end_time_long() > cutoff && !cycle_reset_hashes.containsKey(r.hos_equivalency_string())) {
				CycleReset previousReset = previous_reset_hashes.get(r.hos_equivalency_string());

				cycle_resets.add(previousReset != null  ? previousReset : r);
				cycle_reset_hashes.put(r.hos_equivalency_string(), previousReset != null  ? previousReset : r);
			}
		}
		
		for (Violation v : cycle_analyzer.get_violations()) {

			boolean is_violation_duty_14 = TextUtils.equals(v.type, "duty_14");
			boolean is_violation_duty_16 = TextUtils.equals(v.type, "duty_16");

			// duty_14 and duty_16 violations are split at log boundaries; every other type is kept
			// whole.
			if ((is_violation_duty_14 || is_violation_duty_16)) {
				boolean added_violation = false;
				for (Log l : logs) {

					if (v.start_time_long() < l.utc_end_time_long() &&
							(v.end_time_long() == null || v.end_time_long() > l.utc_start_time_long())) {
						
						// A duty_14 violation is clipped on short-haul logs and a duty_16
						// violation on other logs: its end moves back to at most the log's start.
						if ((is_violation_duty_14 && l.short_haul) || (is_violation_duty_16 && !l.short_haul)) {
						
							Long violation_end_time = v.end_time_long();
							v.set_end_time(violation_end_time != null ? Math.min(violation_end_time, l.utc_start_time_long()) : l.utc_start_time_long());

							// The clipped part is added only if it still has a positive length and
							// ends after the cutoff.
							if (v.end_time_long() > v.start_time_long() && v.end_time_long() > cutoff) {
		                        addViolation(v);
		                        added_violation = true;
	                        }
							
							// If the log has ended and the violation ran past it, the rest becomes
							// a new violation from the log's end to the original end (open if that
							// end was open), and later logs may clip it again. Example: a
							// violation from 100 to 500 on a log from 200 to 300 is added as
							// 100–200 and continues as 300–500.
							if (l.utc_end_time_long() < now && (violation_end_time == null || violation_end_time > l.utc_end_time_long())) {
								v = new Violation(v.type, l.utc_end_time, violation_end_time != null ? TimeUtil.convertSecondsToTime(violation_end_time) : null);
								added_violation = false;
							}
							
						}
						
					}
				}

				// Adds the last remaining piece, or a violation no log clipped, if it is
				// open-ended or has a positive length and ends after the cutoff.
				if (!added_violation && (v.end_time_long() == null || (v.end_time_long() > v.start_time_long() && v.end_time_long() > cutoff))) {
                    addViolation(v);
                }
			}
			else {
				// Other types are kept when still open or ending after the cutoff.
				if (v.end_time_long() == null || v.end_time_long() > cutoff) {
                    addViolation(v);
                }
			}
		}
	}

	private void addViolation(Violation v) {
		Violation pv = previous_violation_hashes.get(v.hos_equivalency_string());
		// A violation with no previous equivalent is added only if no equivalent was added yet. One
		// with a previous equivalent is added only if the list does not already contain it.
		if (pv == null ? !violation_hashes.containsKey(v.hos_equivalency_string()) : !violations.contains(v)) {
			violation_hashes.put(v.hos_equivalency_string(), v);
			violations.add(v);
		}
	}
	
	/**
	 * Reconciles stored data with the current results. Previous items that end at or before the
	 * cutoff lie outside the analyzed window and are left untouched.
	 */
	private void upsert() {

		BenchmarkUtil.start("HOSAnalyzer_upsert");

		DebugLog.v(TAG, "-");
		DebugLog.v(TAG, "UPSERT: ");
		DataManager database = DataManager.getInstance(context);
		
		// create resets
		for (CycleReset r : cycle_resets) {
			if (!previous_reset_hashes.containsKey(r.hos_equivalency_string())) {
				DebugLog.v(TAG, "cycle_reset: " + r.type + "   " + r.start_time + "    " + r.end_time + "    " + r.offline_id);
				database.upsert(r);
			}
		}
		
		// delete non-existent resets
		for (CycleReset r : previous_resets) {
			if (r.end_time_long() > cutoff && !cycle_reset_hashes.containsKey(r.hos_equivalency_string())) {
				DebugLog.v(TAG, "invalid cycle_reset: " + r.type + "   " + r.status + "    " + r.start_time + "    " + r.end_time + "    " + r.offline_id);
				database.upsert(r, "delete");
			}
		}
		
		// create violations
		for (Violation v : violations) {
			if (!previous_violation_hashes.containsKey(v.hos_equivalency_string())) {
				DebugLog.v(TAG, "violation: " + v.type + "   " + v.start_time + "    " + v.end_time + "    " + v.offline_id);
				database.upsert(v);
			}
		}

		// delete non-existent violations
		for (Violation v : previous_violations) {
			// Open-ended previous violations count as inside the window.
			if ((v.end_time_long() == null || v.end_time_long() > cutoff) && !violation_hashes.containsKey(v.hos_equivalency_string())) {
				DebugLog.v(TAG, "invalid violation: " + v.type + "   " + v.start_time + "    " + v.end_time + "    " + v.offline_id);
				database.upsert(v, "delete");
			}
		}

		BenchmarkUtil.stop("HOSAnalyzer_upsert");

	}

}
