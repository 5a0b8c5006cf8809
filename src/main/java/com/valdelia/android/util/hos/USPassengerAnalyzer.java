/*
 * Computes hours-of-service results for one log. initialize clips the driver's events to a cycle
 * window ending at the log's end or at now, and analyze walks them once in time order. It gives
 * each event a duration, adds on-duty time into per-date rolling cycle totals, and keeps shift and
 * driving totals that an 8-hour break clears or a qualifying split sleeper pair rewinds. Each
 * driving run ending at or after the cutoff is checked against the 10-hour driving, 15-hour duty
 * and cycle limits. No step here adds resets or zeroes cycle totals, so get_cycle_resets returns
 * the empty list from the field initializer. The getters require initialize first.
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

public class USPassengerAnalyzer extends CycleAnalyzer implements CycleAnalyzerInterface {
    private static final String TAG = "USPassengerAnalyzer";

    User driver;
    String cycle;
    String time_zone;
    List<Event> events;
    List<CycleReset> cycle_resets = new ArrayList<>();
    List<Violation> violations = new ArrayList<>();
    /**
     * Keyed by yyyy-MM-dd date in the log's zone. Each value sums on-duty and driving seconds over
     * the CYCLE_DAYS days ending on that date.
     */
    Map<String, Integer> cycle_durations;
    /**
     * Shift and driving seconds since the last 8-hour break, or since the earlier run of a
     * qualifying split sleeper pair.
     */
    int shift_duration;
    int drive_duration;
    int hos_check_interval;
    long now;
    long end_time;
    long start_time;
    /**
     * cutoff is midnight extra_days days before end_time's day and bounds which violations are
     * kept.
     */
    long cutoff;

    @Override
    public void initialize(User driver, Log log, int extra_days, List<Event> all_events, List<CycleReset> resets) {
        BenchmarkUtil.start("USPassengerAnalyzer_initialize");

        this.driver = driver;
        this.cycle = log.cycle;
        this.time_zone = log.time_zone;

        now = System.currentTimeMillis() / 1000L;
        this.end_time = Math.min(log.utc_end_time_long(), now);
        // end_time - 1 keeps an end at exactly midnight on the previous day.
        start_time = (new TimeHolder(end_time - 1L, this.time_zone)).beginning_of_day(-(CYCLE_DAYS.get(this.cycle) - 1 + extra_days)).time;
        cutoff = (new TimeHolder(end_time - 1L, this.time_zone)).beginning_of_day(-extra_days).time;
        // analyze requires these in time order, since each duration is the gap to the next event.
        events = LogsController.getInstance().getEventsBetweenTimes(all_events, start_time, end_time);
        hos_check_interval = log.get_hos_availability_check_seconds_interval(this.driver);

        DebugLog.v(TAG, "initialize    log: " + log.date + "    " + log.cycle + "    " + log.time_zone + "    extra_days: " + extra_days + "    events: " + events.size());

        analyze();

        BenchmarkUtil.stop("USPassengerAnalyzer_initialize");
    }

    @Override
    public HOSAvailabilityTimes get_hos_availability_times() {
        TimeHolder time_holder = new TimeHolder(end_time, time_zone);
        String date = time_holder.get_date();
        // A date with no entry counts as zero cycle use.
        int cycle_duration = cycle_durations.get(date) != null ? cycle_durations.get(date) : 0;

        int cycle_time_remaining = Math.max(CYCLE_HOURS.get(cycle) * 3600 - cycle_duration, 0);
        int shift_time_remaining = Math.max(15 * 3600 - shift_duration, 0);
        int drive_time_remaining = Math.max(10 * 3600 - drive_duration, 0);
        // Driving time left is capped by shift time left.
        if (drive_time_remaining > shift_time_remaining) {
            drive_time_remaining = shift_time_remaining;
        }

        HOSAvailabilityTimes hos_availability_times = new HOSAvailabilityTimes();
        hos_availability_times.cycle_time_remaining = cycle_time_remaining;
        hos_availability_times.shift_time_remaining = shift_time_remaining;
        hos_availability_times.drive_time_remaining = drive_time_remaining;
        hos_availability_times.checked_at = System.currentTimeMillis() / 1000L;
        // Rounds now up to the next multiple of the interval. Example: now 3700 and interval 600
        // give 3600 + 600 = 4200.
        hos_availability_times.next_hos_availability_check_at = now - now % hos_check_interval + hos_check_interval;
        return hos_availability_times;
    }

    @Override
    public List<CycleReset> get_cycle_resets() {
        return cycle_resets != null ? cycle_resets : new ArrayList<CycleReset>();
    }

    @Override
    public List<Violation> get_violations() {
        return violations != null ? violations : new ArrayList<Violation>();
    }

    @Override
    public long get_cutoff() {
        return cutoff;
    }

    private void analyze() {
        BenchmarkUtil.start("USPassengerAnalyzer_analyze");

        cycle_durations = new HashMap<>();
        shift_duration = 0;
        drive_duration = 0;

        int consecutive_driving_seconds = 0;
        int consecutive_sleep_seconds = 0;
        int consecutive_break_seconds = 0;

        // The held sleeper run and the duty and driving done since it ended. The two work counters
        // grow only while a run is held.
        int consecutive_split_sleep_seconds = 0;
        int consecutive_split_shift_seconds = 0;
        int consecutive_split_drive_seconds = 0;

        for (int i = 0; i < events.size(); i++) {
            Event event = events.get(i);
            Event next_event = null;
            if (i + 1 < events.size()) {
                next_event = events.get(i + 1);
            }
            // The last event runs to end_time.
            event.duration = (int) ((next_event != null ? next_event.time_long() : end_time) - event.time_long());
            event.end_time_long = event.time_long() + event.duration;

            if (TextUtils.equals(event.type, "driving") || TextUtils.equals(event.type, "on_duty")) {
                increment_cycle_durations(event);
                shift_duration += event.duration;
                if (consecutive_split_sleep_seconds > 0) consecutive_split_shift_seconds += event.duration;
            }
            if (TextUtils.equals(event.type, "driving")) {
                drive_duration += event.duration;
                consecutive_driving_seconds += event.duration;
                if (consecutive_split_sleep_seconds > 0) consecutive_split_drive_seconds += event.duration;
            }

            if (TextUtils.equals(event.type, "sleeper")) {
                consecutive_sleep_seconds += event.duration;
            }
            // Split sleeper: two sleeper periods that together reach 8 hours restart the shift from the earlier period
            if (consecutive_sleep_seconds > 0 && (next_event == null || !TextUtils.equals(next_event.type, "sleeper"))) {
                // Only sleeper runs from 2 up to 8 hours take part. A longer sleeper run is also
                // an 8-hour break run, handled below.
                if (consecutive_sleep_seconds >= 2 * 3600 && consecutive_sleep_seconds < 8 * 3600) {
                    boolean sleep_is_valid = (consecutive_split_sleep_seconds + consecutive_sleep_seconds) >= 8 * 3600;
                    if (sleep_is_valid) {
                        // Example: 3 h sleeper, then 4 h driving and 1 h on duty, then 5 h
                        // sleeper. 3 + 5 = 8 h, so shift becomes 5 h and drive 4 h.
                        shift_duration = consecutive_split_shift_seconds;
                        drive_duration = consecutive_split_drive_seconds;
                    }

                    // This run becomes the held one when none was held, when it completed a pair,
                    // or when it is longer than the held one. Otherwise the held run and its
                    // counters stay.
                    if (consecutive_split_sleep_seconds == 0 || sleep_is_valid || consecutive_sleep_seconds > consecutive_split_sleep_seconds) {
                        consecutive_split_sleep_seconds = consecutive_sleep_seconds;
                        consecutive_split_shift_seconds = 0;
                        consecutive_split_drive_seconds = 0;
                    }
                }
                consecutive_sleep_seconds = 0;
            }

            if (TextUtils.equals(event.type, "sleeper") || TextUtils.equals(event.type, "off_duty") || TextUtils.equals(event.type, "waiting")) {
                consecutive_break_seconds += event.duration;
            }
            if (consecutive_break_seconds > 0 && (next_event == null || !(TextUtils.equals(next_event.type, "sleeper") || TextUtils.equals(next_event.type, "off_duty") || TextUtils.equals(next_event.type, "waiting")))) {
                // An 8-hour break ends the shift and drops any pending split sleeper state.
                if (consecutive_break_seconds >= 8 * 3600) {
                    shift_duration = 0;
                    drive_duration = 0;
                    consecutive_split_sleep_seconds = 0;
                    consecutive_split_shift_seconds = 0;
                    consecutive_split_drive_seconds = 0;
                }
                consecutive_break_seconds = 0;
            }

            // Checked once per driving run, when the next event is not driving. Runs ending before
            // cutoff get no check.
            if (consecutive_driving_seconds > 0 && (next_event == null || !TextUtils.equals(next_event.type, "driving"))) {
                if (event.end_time_long() < cutoff) {
                    consecutive_driving_seconds = 0;
                    continue;
                }

                if (drive_duration > 10 * 3600) {
                    // Example: 10.5 h of driving with a 2 h run ending at T starts at max(T - 2 h,
                    // T - 30 min) = T - 30 min.
                    long violation_start_time = Math.max(event.end_time_long() - consecutive_driving_seconds, event.end_time_long() - (drive_duration - 10 * 3600));
                    add_violation("driving_10", violation_start_time, event.end_time_long());
                }

                if (shift_duration > 15 * 3600) {
                    long violation_start_time = Math.max(event.end_time_long() - consecutive_driving_seconds, event.end_time_long() - (shift_duration - 15 * 3600));
                    add_violation("duty_15", violation_start_time, event.end_time_long());
                }

                TimeHolder e_time = new TimeHolder(event.end_time_long(), time_zone);
                // Walks each calendar day the run touches, starting at the run's start and then at
                // each midnight.
                for (TimeHolder s_time = new TimeHolder(event.end_time_long() - consecutive_driving_seconds, time_zone); s_time.time < e_time.time; s_time = s_time.tomorrow_beginning_of_day()) {
                    String date = s_time.get_date();

                    TimeHolder n_time = s_time.tomorrow_beginning_of_day();
                    long cycle_duration = cycle_durations.get(date) != null ? cycle_durations.get(date) : 0;
                    if (cycle_duration > CYCLE_HOURS.get(cycle) * 3600) {
                        long s = Math.max(event.end_time_long() - consecutive_driving_seconds, s_time.time);
                        long e = Math.min(n_time.time, event.end_time_long());
                        // Within the day's slice from s to e, the violation starts where the
                        // excess began, or at s if the excess is longer.
                        long violation_start_time = Math.max(s, e - (cycle_duration - CYCLE_HOURS.get(cycle) * 3600));
                        add_violation("cycle_" + CYCLE_HOURS.get(cycle) + "_p", violation_start_time, e);
                    }
                }

                consecutive_driving_seconds = 0;
            }
        }

        BenchmarkUtil.stop("USPassengerAnalyzer_analyze");
    }

    private void add_violation(String type, Long start_time, Long end_time) {
        if (this.violations == null) {
            this.violations = new ArrayList<>();
        }

        String violation_end_time;
        // An end equal to now marks an ongoing violation, left with a null end.
        if (end_time == this.now) {
            violation_end_time = null;
        } else {
            violation_end_time = TimeUtil.convertSecondsToTime(end_time);
        }

        // Open violations are always kept; closed ones only when they end after cutoff.
        if (violation_end_time == null || end_time > this.cutoff) {
            this.violations.add(new Violation(type, TimeUtil.convertSecondsToTime(start_time), violation_end_time));
        }
    }

    private void increment_cycle_durations(Event event) {
        TimeHolder s_time = new TimeHolder(event.time_long(), time_zone);
        TimeHolder e_time = new TimeHolder(s_time.time + event.duration, time_zone);
        // Splits the event at local midnights and adds each day's share to that date and the next
        // CYCLE_DAYS - 1 dates. Example: with CYCLE_DAYS 8, an event from 22:00 to 02:00 adds 2 h
        // to its start date and the seven after, then 2 h to the next date and its seven after.
        for (; s_time.time < e_time.time; s_time = s_time.tomorrow_beginning_of_day()) {
            TimeHolder n_time = s_time.tomorrow_beginning_of_day();
            int duration = (int) Math.min(e_time.time - s_time.time, n_time.time - s_time.time);
            for (int i = 0; i < CYCLE_DAYS.get(cycle); i++) {
                String date = s_time.add_days(i).get_date();
                if (cycle_durations.get(date) == null) {
                    cycle_durations.put(date, 0);
                }
                cycle_durations.put(date, cycle_durations.get(date) + duration);
            }
        }
    }
}
