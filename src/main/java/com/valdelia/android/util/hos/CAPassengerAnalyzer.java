/*
 * Computes California passenger-carrier hours-of-service state for one log day and the days before
 * it. initialize stores the log's cycle, time zone and time window, loads the events in that
 * window and then runs analyze straight away. analyze walks the events in order and gives each one
 * a duration that runs to the next event's time. It builds shift, drive and rolling per-day cycle
 * totals, applying split-sleeper pairing and 8-hour off-duty resets, and records violations as
 * each driving run ends. The getters only read that shared state, so initialize must be called
 * before any of them.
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

public class CAPassengerAnalyzer extends CycleAnalyzer implements CycleAnalyzerInterface {

    private static final String TAG = "CAPassengerAnalyzer";

    /**
     * Keyed by the day string from get_date; each value is the on-duty and driving seconds that
     * fall in the CYCLE_DAYS-day window ending on that day, filled by increment_cycle_durations.
     */
    Map<String, Integer> cycle_durations;
    /**
     * Seconds of on-duty and driving time since the last qualifying break; zeroed by an 8-hour
     * off-duty run and replaced when split-sleeper periods pair up.
     */
    int shift_duration;
    int drive_duration;
    List<CycleReset> cycle_resets = new ArrayList<>();
    List<Violation> violations = new ArrayList<>();

    User driver;
    long now;
    long start_time;
    long end_time;
    /**
     * Start of the earliest reported day; driving runs ending before it are not checked, and
     * closed violations must end after it to be kept.
     */
    long cutoff;

    List<Event> events;
    String cycle;
    String time_zone;
    /**
     * Shift limit held in seconds, not hours.
     */
    int shift_hours;

    int hos_check_interval;

    @Override
    public void initialize(User driver, Log log, int days, List<Event> events, List<CycleReset> cycle_resets) {
        BenchmarkUtil.start("CAPassengerAnalyzer_initialize");
        this.driver = driver;
        this.cycle = log.cycle;
        this.time_zone = log.time_zone;
        this.now = System.currentTimeMillis() / 1000;
        this.end_time = Math.min(log.utc_end_time_long(), now);
        // Window start is the beginning of the day CYCLE_DAYS - 1 + days days before end_time's
        // day, so the first reported day still has a full cycle of history behind it; end_time - 1
        // keeps an end exactly at midnight on the previous day.
        this.start_time = new TimeHolder(this.end_time - 1, this.time_zone).beginning_of_day(
                -(CYCLE_DAYS.get(this.cycle) - 1 + days)).time;
        this.cutoff = new TimeHolder(this.end_time - 1, this.time_zone).beginning_of_day(-days).time;
        // 57600 seconds is 16 hours (farm or school bus exception) and 54000 is 15 hours.
        this.shift_hours = log.exception_ca_farm_school_bus ? 57600 : 54000;
        this.events = LogsController.getInstance().getEventsBetweenTimes(events, this.start_time, this.end_time);
        this.hos_check_interval = log.get_hos_availability_check_seconds_interval(driver);
        DebugLog.v(TAG, "initialize"
                + "    log: " + log.date
                + "    " + log.cycle
                + "    " + log.time_zone
                + "    extra_days: " + days
                + "    events: " + this.events.size()
        );
        // Analysis runs here, so later getter calls only read its results.
        this.analyze();
        BenchmarkUtil.stop("CAPassengerAnalyzer_initialize");
    }

    @Override
    public HOSAvailabilityTimes get_hos_availability_times() {

        String key = new TimeHolder(this.end_time, this.time_zone).get_date();
        // A day with no on-duty time has no entry and counts as zero.
        int cycle_duration = this.cycle_durations.get(key) != null ? this.cycle_durations.get(key) : 0;

        int cycle_time_remaining = Math.max( (CYCLE_HOURS.get(this.cycle) * 3600) - cycle_duration, 0);
        int shift_time_remaining = Math.max( this.shift_hours - this.shift_duration, 0);
        int drive_time_remaining = Math.max( 36000 - this.drive_duration, 0);

        // Make it so the displayed drive_time_remaining is never more than the shift_time_remaining
        if (drive_time_remaining > shift_time_remaining) {drive_time_remaining = shift_time_remaining;}

        HOSAvailabilityTimes hosAvailabilityTimes = new HOSAvailabilityTimes();
        hosAvailabilityTimes.cycle_time_remaining = cycle_time_remaining;
        hosAvailabilityTimes.shift_time_remaining = shift_time_remaining;
        hosAvailabilityTimes.drive_time_remaining = drive_time_remaining;

        hosAvailabilityTimes.checked_at = System.currentTimeMillis() / 1000;
        // Rounds now up to the next multiple of the check interval, e.g. now 1000 and interval 300
        // give 1200, while a now of 1200 moves a full interval ahead to 1500.
        hosAvailabilityTimes.next_hos_availability_check_at = now - (now % this.hos_check_interval) + this.hos_check_interval;

        return hosAvailabilityTimes;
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
        return this.cutoff;
    }

    /**
     * Single pass in list order; running totals carried between iterations show when a sleeper,
     * off-duty or driving run has just ended, and that run's rules are applied at that point.
     */
    private void analyze() {

        BenchmarkUtil.start("CAPassengerAnalyzer_analyze");

        Event prev_event;
        Event event;

        this.cycle_durations = new HashMap<>();
        this.shift_duration = 0;
        this.drive_duration = 0;

        // Length of the current unbroken driving run, cleared once its violations are checked.
        int driving_duration = 0;
        int off_duty_duration = 0;
        int sleep_duration = 0;

        // split_sleep_duration is the sleeper period that can still be paired (0 when none); the
        // other two count work done after it.
        int split_sleep_duration = 0;
        int split_shift_duration = 0;
        int split_drive_duration = 0;

        for (int idx = 0; idx < this.events.size(); idx++) {

            event = this.events.get(idx);
            prev_event = idx + 1 < this.events.size()
                    ? this.events.get(idx + 1)
                    : null;

            // Each event runs to the next event's time and the last one runs to end_time, so
            // events must be in ascending time order.
            event.duration = (int) ((prev_event != null ? prev_event.time_long() : this.end_time) - event.time_long());
            event.end_time_long = event.time_long() + event.duration;

            if (TextUtils.equals(event.type, "driving") || TextUtils.equals(event.type, "on_duty")) {
                this.increment_cycle_durations(event);
                this.shift_duration += event.duration;
                if (split_sleep_duration > 0) {
                    split_shift_duration += event.duration;
                }
            }

            if (TextUtils.equals(event.type, "driving")) {
                this.drive_duration += event.duration;
                driving_duration += event.duration;
                if (split_sleep_duration > 0) {
                    split_drive_duration += event.duration;
                }
            }

            if (TextUtils.equals(event.type, "sleeper")) {
                sleep_duration += event.duration;
            }

            // A sleeper run has ended when the following event is not sleeper or there is none.
            if (sleep_duration > 0 && !(prev_event != null && TextUtils.equals(prev_event.type, "sleeper"))) {
                // Only runs of at least 2 and under 8 hours take part in split pairing; a run of
                // any other length just clears the counter.
                if (sleep_duration >= 7200 && sleep_duration < 28800) {
                    // Pairs with the stored period, e.g. 3 h then 5 h of sleeper total 8 h, so
                    // shift and drive drop back to only the work done between the two periods.
                    boolean reset = split_sleep_duration + sleep_duration >= 28800;
                    if (reset) {
                        this.shift_duration = split_shift_duration;
                        this.drive_duration = split_drive_duration;
                    }

                    // The current period becomes the new anchor when none is stored, when it just
                    // completed a pair, or when it is longer than the stored one; the work
                    // counters then restart from zero.
                    if (split_sleep_duration == 0 || reset || sleep_duration > split_sleep_duration) {
                        split_sleep_duration = sleep_duration;
                        split_shift_duration = 0;
                        split_drive_duration = 0;
                    }
                }
                sleep_duration = 0;
            }

            if (TextUtils.equals(event.type, "sleeper") || TextUtils.equals(event.type, "off_duty") || TextUtils.equals(event.type, "waiting")) {
                off_duty_duration += event.duration;
            }

            // Sleeper, off_duty and waiting form one combined break; when it ends, 8 hours or more
            // clears shift, drive and any pending split.
            if (off_duty_duration > 0 && !(prev_event != null && (TextUtils.equals(prev_event.type, "sleeper") || TextUtils.equals(prev_event.type, "off_duty") || TextUtils.equals(prev_event.type, "waiting")))) {
                if (off_duty_duration >= 28800) {
                    this.shift_duration = 0;
                    this.drive_duration = 0;
                    split_sleep_duration = 0;
                    split_shift_duration = 0;
                    split_drive_duration = 0;
                }
                off_duty_duration = 0;
            }

            // Checks run once per driving run, at its last event, against totals that already
            // include the whole run.
            if (driving_duration > 0 && !(prev_event != null && TextUtils.equals(prev_event.type, "driving"))) {

                // Runs ending before the cutoff only supply history, so continue skips their
                // checks.
                if (event.end_time_long() < this.cutoff) {
                    driving_duration = 0;
                    continue;
                }

                // Violation start is the later of the run's start and the moment the limit was
                // passed, e.g. 11 h of driving after a 3 h run ending at E gives max(E - 3 h, E -
                // 1 h) = E - 1 h.
                if (this.drive_duration > 36000) {
                    this.add_violation("ca_driving_10", Math.max(event.end_time_long() - driving_duration, event.end_time_long() - (this.drive_duration - 36000)), event.end_time_long());
                }

                // Same start rule for the shift limit; the violation type shows which limit
                // applied.
                if (this.shift_duration > this.shift_hours) {
                    long start_time = Math.max(event.end_time_long() - driving_duration, event.end_time_long() - (this.shift_duration - this.shift_hours));
                    if (this.shift_hours == 57600) {
                        this.add_violation("ca_duty_16_p", start_time, event.end_time_long());
                    } else {
                        this.add_violation("ca_duty_15", start_time, event.end_time_long());
                    }
                }

                // Walks each calendar day the run touches and flags days whose rolling cycle total
                // is over the cycle limit, clipped to that day's part of the run.
                TimeHolder e_time = new TimeHolder(event.end_time_long(), this.time_zone);
                TimeHolder s_time = new TimeHolder(event.end_time_long() - driving_duration, this.time_zone);
                while (s_time.time < e_time.time) {

                    String key = s_time.get_date();
                    TimeHolder n_time = s_time.tomorrow_beginning_of_day();

                    long cycle_duration = this.cycle_durations.get(key) != null ? this.cycle_durations.get(key) : 0;

                    if (cycle_duration > CAPassengerAnalyzer.CYCLE_HOURS.get(this.cycle) * 3600) {
                        long cycle_start = Math.max(event.end_time_long() - driving_duration, s_time.time);
                        long cycle_end = Math.min(n_time.time, event.end_time_long());
                        // Only the last excess seconds of the day's slice are flagged, but never
                        // earlier than the slice start.
                        long start_time = Math.max(cycle_start, cycle_end - (cycle_duration - CAPassengerAnalyzer.CYCLE_HOURS.get(this.cycle) * 3600));
                        this.add_violation("ca_cycle_" + CAPassengerAnalyzer.CYCLE_HOURS.get(this.cycle) + "_p", start_time, cycle_end);
                    }

                    s_time = n_time;
                }

                driving_duration = 0;
            }
        }

        BenchmarkUtil.stop("CAPassengerAnalyzer_analyze");
    }

    /**
     * Adds to the shared violations list, creating it first if it is null.
     */
    private void add_violation(String type, Long start_time, Long end_time) {
        if (this.violations == null) {
            this.violations = new ArrayList<>();
        }
        // An end equal to now means the period is still running, so it is stored without an end
        // time.
        Long e_time = end_time == this.now ? null : end_time;
        // Open violations are always kept; closed ones only when they end after the cutoff.
        if (e_time == null || e_time > this.cutoff) {
            this.violations.add(
                    new Violation(
                            type,
                            TimeUtil.convertSecondsToTime(start_time),
                            e_time != null ? TimeUtil.convertSecondsToTime(e_time) : null
                    )
            );
        }
    }

    /**
     * Splits the event at day boundaries and adds each day's slice to that day and the following
     * CYCLE_DAYS - 1 days, e.g. with a 7-day cycle an hour worked on day D adds 3600 to keys D
     * through D+6.
     */
    private void increment_cycle_durations( Event event) {
        TimeHolder e_time;
        TimeHolder s_time = new TimeHolder(event.time_long(), this.time_zone);
        e_time = new TimeHolder(s_time.time + event.duration, this.time_zone);
        while (s_time.time < e_time.time) {
            TimeHolder n_time = s_time.tomorrow_beginning_of_day();
            // Slice ends at the event end or the next day start, whichever comes first.
            int cycle_duration = (int) Math.min(e_time.time - s_time.time, n_time.time - s_time.time);
            for (int i = 0; i < CYCLE_DAYS.get(this.cycle); i++) {
                String key = s_time.add_days(i).get_date();
                if (this.cycle_durations.get(key) == null) {
                    this.cycle_durations.put(key, 0);
                }
                this.cycle_durations.put(key, this.cycle_durations.get(key) + cycle_duration);
            }
            s_time = n_time;
        }
    }
}
