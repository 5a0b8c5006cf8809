/*
 * Computes California property-carrier hours-of-service state, with the same event walk as the
 * passenger analyzer but different rules. Shift time counts all elapsed time, except waiting runs
 * and 8-to-10-hour sleeper periods once those end, against a 16-hour limit, and driving counts
 * against 12 hours. A break of 10 hours clears the shift, and a break reaching reset_hours adds a
 * cycle reset that zeroes the rolling cycle totals. initialize first checks whether the window
 * opens inside a break that continues a claimed reset, so that break adds no second reset. It then
 * runs analyze, whose results the getters read.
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

public class CAPropertyAnalyzer extends CycleAnalyzer implements CycleAnalyzerInterface {

    private static final String TAG = "CAPropertyAnalyzer";

    /**
     * Same rolling per-day totals as in the passenger analyzer, but add_cycle_reset can zero them
     * part way through the walk.
     */
    Map<String, Integer> cycle_durations;
    /**
     * Seconds since the last 10-hour break, including off_duty time but excluding ended waiting
     * runs and qualifying sleeper periods.
     */
    int shift_duration;
    int drive_duration;
    List<CycleReset> cycle_resets = new ArrayList<>();
    List<Violation> violations = new ArrayList<>();

    User driver;
    long now;
    long start_time;
    long end_time;
    long cutoff;

    List<Event> events;
    String cycle;
    String time_zone;

    int hos_check_interval;

    /**
     * Off-duty hours needed for a cycle reset: 24 under the 24-hour restart exception, otherwise
     * 34.
     */
    int reset_hours;
    /**
     * Resets passed into initialize, used to find a prior claimed reset and to reuse matching
     * rejected ones; cycle_resets holds only what this analysis produces.
     */
    List<CycleReset> resets;
    /**
     * True when the window's first break continues an already claimed reset; first_break_period
     * stays true until the first break ends, and together they suppress that one reset.
     */
    boolean skip_first_break_period;
    boolean first_break_period;
    String reset_type;

    @Override
    public void initialize(User driver, Log log, int days, List<Event> events, List<CycleReset> cycle_resets) {
        BenchmarkUtil.start("CAPropertyAnalyzer_initialize");
        this.resets = new ArrayList<>();
        this.resets.addAll(cycle_resets);
        this.driver = driver;
        this.cycle = log.cycle;
        this.time_zone = log.time_zone;

        this.reset_type = log.reset_type();
        this.reset_hours = log.exception_24_hour_restart ? 24 : 34;
        this.now = System.currentTimeMillis() / 1000;
        this.end_time = Math.min(log.utc_end_time_long(), now);
        this.start_time = new TimeHolder(this.end_time - 1, this.time_zone).beginning_of_day(
                -(CYCLE_DAYS.get(this.cycle) - 1 + days)).time;
        this.cutoff = new TimeHolder(this.end_time - 1, this.time_zone).beginning_of_day(-days).time;
        this.events = LogsController.getInstance().getEventsBetweenTimes(events, this.start_time, this.end_time);
        this.hos_check_interval = log.get_hos_availability_check_seconds_interval(driver);

        this.skip_first_break_period = false;
        this.first_break_period = true;

        // The window's first event decides whether the walk starts inside a break.
        Event event = this.events.get(0);
        CycleReset first_reset = null;
        // Scans from the end of the list for a claimed reset of the same type that ends at or
        // before the first event.
        for (int idx = this.resets.size() - 1; idx >= 0; idx--) {
            CycleReset reset = this.resets.get(idx);
            if (reset.end_time_long() <= event.time_long() && TextUtils.equals(reset.type, this.reset_type) && TextUtils.equals(reset.status, "claimed")) {
                first_reset = reset;
                break;
            }
        }

        // The first break counts as part of that reset only if it is off-duty type and
        // LogsController reports no working events between the reset's end and the first event.
        if (first_reset != null && (TextUtils.equals(event.type, "off_duty") || TextUtils.equals(event.type, "sleeper") || TextUtils.equals(event.type, "waiting"))) {
            this.skip_first_break_period = !LogsController.getInstance().anyWorkingEvents(events, first_reset.end_time_long(), event.time_long());
        }

        DebugLog.v(TAG, "initialize"
                + "    log: " + log.date
                + "    " + log.cycle
                + "    " + log.time_zone
                + "    extra_days: " + days
                + "    reset: " + this.reset_type
                + "    events: " + this.events.size()
        );
        this.analyze();
        BenchmarkUtil.stop("CAPropertyAnalyzer_initialize");
    }

    @Override
    public HOSAvailabilityTimes get_hos_availability_times() {

        String key = new TimeHolder(this.end_time, this.time_zone).get_date();
        int cycle_duration = this.cycle_durations.get(key) != null ? this.cycle_durations.get(key) : 0;

        int cycle_time_remaining = Math.max( (CYCLE_HOURS.get(this.cycle) * 3600) - cycle_duration, 0);
        // 57600 seconds is the 16-hour shift limit and 43200 the 12-hour driving limit.
        int shift_time_remaining = Math.max( 57600 - this.shift_duration, 0);
        int drive_time_remaining = Math.max( 43200 - this.drive_duration, 0);

        // Make it so the displayed drive_time_remaining is never more than the shift_time_remaining
        if (drive_time_remaining > shift_time_remaining) {drive_time_remaining = shift_time_remaining;}

        HOSAvailabilityTimes hosAvailabilityTimes = new HOSAvailabilityTimes();
        hosAvailabilityTimes.cycle_time_remaining = cycle_time_remaining;
        hosAvailabilityTimes.shift_time_remaining = shift_time_remaining;
        hosAvailabilityTimes.drive_time_remaining = drive_time_remaining;

        hosAvailabilityTimes.checked_at = System.currentTimeMillis() / 1000;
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
     * Single pass in list order; each run of waiting, sleeper, off-duty or driving events is
     * judged at its last event, and the state carried forward decides split pairing, shift resets,
     * cycle resets and violations.
     */
    private void analyze() {

        BenchmarkUtil.start("CAPropertyAnalyzer_analyze");

        Event prev_event;
        Event event;

        this.cycle_durations = new HashMap<>();
        this.shift_duration = 0;
        this.drive_duration = 0;

        int driving_duration = 0;
        int off_duty_duration = 0;
        int sleep_duration = 0;
        int waiting_duration = 0;

        // split_sleep_status is 0 with no pending split, 1 after a 2-hour-plus break, or 2 after
        // an 8-to-10-hour sleeper period; the split counters hold the time after that break.
        int split_sleep_status = 0;
        int split_shift_duration = 0;
        int split_drive_duration = 0;
        // End time of the last qualifying sleeper period, so a break ending later can tell whether
        // it contains that same period.
        long split_sleep_end_time = 0;

        for (int idx = 0; idx < this.events.size(); idx++) {

            event = this.events.get(idx);
            prev_event = idx + 1 < this.events.size() ? this.events.get(idx + 1) : null;

            event.duration = (int) ((prev_event != null ? prev_event.time_long() : this.end_time) - event.time_long());
            event.end_time_long = event.time_long() + event.duration;

            // Every event adds to the shift, off_duty included, and waiting and qualifying sleeper
            // time is taken out again when those runs end.
            this.shift_duration += event.duration;
            if (split_sleep_status == 1 || split_sleep_status == 2) {
                split_shift_duration += event.duration;
            }

            if (TextUtils.equals(event.type, "driving") || TextUtils.equals(event.type, "on_duty")) {
                this.increment_cycle_durations(event);
            }

            if (TextUtils.equals(event.type, "driving")) {
                this.drive_duration += event.duration;
                driving_duration += event.duration;
                if (split_sleep_status == 1 || split_sleep_status == 2) {
                    split_drive_duration += event.duration;
                }
            }

            if (TextUtils.equals(event.type, "waiting")) {
                waiting_duration += event.duration;
            }

            // When a waiting run ends its full length is subtracted, e.g. 1 h of waiting adds 3600
            // and then removes it, leaving the shift as before.
            if (waiting_duration > 0 && !(prev_event != null && TextUtils.equals(prev_event.type, "waiting"))) {
                this.shift_duration -= waiting_duration;
                if (split_sleep_status == 1 || split_sleep_status == 2) {
                    split_shift_duration -= waiting_duration;
                }
                waiting_duration = 0;
            }

            if (TextUtils.equals(event.type, "sleeper")) {
                sleep_duration += event.duration;
            }

            if (sleep_duration > 0 && !(prev_event != null && TextUtils.equals(prev_event.type, "sleeper"))) {
                // A sleeper run of 8 to under 10 hours is the long half of a split, and its time
                // is removed from the shift.
                if (sleep_duration >= 28800 && sleep_duration < 36000) {
                    split_sleep_end_time = event.end_time_long();
                    this.shift_duration -= sleep_duration;
                    // With a break pending, the shift becomes the time since that break minus this
                    // sleep, and driving only what followed it; split_shift_duration already holds
                    // this sleep, added at the top of each iteration.
                    if (split_sleep_status == 1 || split_sleep_status == 2) {
                        this.shift_duration = split_shift_duration - sleep_duration;
                        this.drive_duration = split_drive_duration;
                    }
                    // Status 2 marks the long half as seen, and the counters restart to measure
                    // time after it.
                    split_sleep_status = 2;
                    split_shift_duration = 0;
                    split_drive_duration = 0;
                }
                sleep_duration = 0;
            }

            if (TextUtils.equals(event.type, "sleeper") || TextUtils.equals(event.type, "off_duty") || TextUtils.equals(event.type, "waiting")) {
                off_duty_duration += event.duration;
            }

            // A combined break of sleeper, off_duty and waiting has ended when the next event is
            // none of these or there is none.
            if (off_duty_duration > 0 && !(prev_event != null && (TextUtils.equals(prev_event.type, "sleeper") || TextUtils.equals(prev_event.type, "off_duty") || TextUtils.equals(prev_event.type, "waiting")))) {
                // 10 hours or more clears the shift and any pending split; reaching reset_hours as
                // well adds a cycle reset starting where the break began, e.g. 34 h off ending at
                // E starts it at E - 34 h.
                if (off_duty_duration >= 36000) {
                    this.shift_duration = 0;
                    this.drive_duration = 0;
                    split_sleep_status = 0;
                    split_shift_duration = 0;
                    split_drive_duration = 0;

                    if (off_duty_duration >= this.reset_hours * 3600) {
                        this.add_cycle_reset(event.end_time_long() - off_duty_duration);
                    }
                } else if (off_duty_duration >= 7200) {
                    // A 2-to-10-hour break that began after the last qualifying sleeper period
                    // ended is the short half of a split.
                    if (split_sleep_end_time < event.end_time_long() - off_duty_duration) {
                        // After an 8-to-10-hour sleeper period with time counted since, shift and
                        // drive become just the time after that period.
                        if (split_sleep_status == 2 && split_shift_duration > 0) {
                            this.shift_duration = split_shift_duration;
                            this.drive_duration = split_drive_duration;
                        }
                        // Status becomes 1 unless it is 2 with nothing counted since the sleeper
                        // period, in which case it stays 2.
                        if (split_sleep_status != 2 || split_shift_duration != 0) {
                            split_sleep_status = 1;
                        }
                        split_shift_duration = 0;
                        split_drive_duration = 0;
                    }
                }

                // Any ended break, whatever its length, ends the first break period.
                this.first_break_period = false;
                off_duty_duration = 0;

            }

            if (driving_duration > 0 && !(prev_event != null && TextUtils.equals(prev_event.type, "driving"))) {

                // Runs ending before the cutoff only supply history, so their checks are skipped.
                if (event.end_time_long() < this.cutoff) {
                    driving_duration = 0;
                    continue;
                }

                // Violation start is the later of the run's start and the point the 12-hour limit
                // was passed.
                if (this.drive_duration > 43200) {
                    this.add_violation("ca_driving_12", Math.max(event.end_time_long() - driving_duration, event.end_time_long() - (this.drive_duration - 43200)), event.end_time_long());
                }

                if (this.shift_duration > 57600) {
                    long start_time = Math.max(event.end_time_long() - driving_duration, event.end_time_long() - (this.shift_duration - 57600));
                    this.add_violation("ca_duty_16", start_time, event.end_time_long());
                }

                // Flags each calendar day of the run whose rolling cycle total is over the limit,
                // clipped to that day's slice and to its last excess seconds.
                TimeHolder e_time = new TimeHolder(event.end_time_long(), this.time_zone);
                TimeHolder s_time = new TimeHolder(event.end_time_long() - driving_duration, this.time_zone);
                while (s_time.time < e_time.time) {

                    String key = s_time.get_date();
                    TimeHolder n_time = s_time.tomorrow_beginning_of_day();

                    long cycle_duration = this.cycle_durations.get(key) != null ? this.cycle_durations.get(key) : 0;

                    if (cycle_duration > CAPropertyAnalyzer.CYCLE_HOURS.get(this.cycle) * 3600) {
                        long cycle_start = Math.max(event.end_time_long() - driving_duration, s_time.time);
                        long cycle_end = Math.min(n_time.time, event.end_time_long());
                        long start_time = Math.max(cycle_start, cycle_end - (cycle_duration - CAPropertyAnalyzer.CYCLE_HOURS.get(this.cycle) * 3600));
                        this.add_violation("ca_cycle_" + CAPropertyAnalyzer.CYCLE_HOURS.get(this.cycle), start_time, cycle_end);
                    }

                    s_time = n_time;
                }

                driving_duration = 0;
            }
        }
        BenchmarkUtil.stop("CAPropertyAnalyzer_analyze");
    }

    /**
     * Records a reset unless it is the suppressed first break; resets ending at or before the
     * window start are ignored.
     */
    private void add_cycle_reset(Long start_time) {
        if (!this.first_break_period || !this.skip_first_break_period) {
            if (this.cycle_resets == null) {
                this.cycle_resets = new ArrayList<>();
            }
            // Reset end is start_time plus reset_hours hours, e.g. 34 hours adds 122400 seconds.
            Long end_time = start_time + this.reset_hours * 3600;
            if (end_time > this.start_time) {

                CycleReset reset = null;
                // A rejected reset with the same start, end and type is added as is, and the cycle
                // totals are left untouched.
                for (CycleReset r : this.resets) {
                    if (r.start_time_long() == start_time && r.end_time_long() == end_time && TextUtils.equals(r.type, this.reset_type) && TextUtils.equals(r.status, "rejected")) {
                        reset = r;
                        break;
                    }
                }

                if (reset != null) {
                    this.cycle_resets.add(reset);
                    return;
                }

                this.cycle_resets.add(new CycleReset(
                            TimeUtil.convertSecondsToTime(start_time),
                            TimeUtil.convertSecondsToTime(end_time),
                            this.reset_type,
                        "claimed"
                    )
                );

                // A new claimed reset zeroes the rolling totals for its start day and the next
                // CYCLE_DAYS - 1 days, so work added after it counts from zero.
                TimeHolder ref_time = new TimeHolder(start_time, this.time_zone);
                for (int i = 0; i < CYCLE_DAYS.get(this.cycle); i++) {
                    String key = ref_time.add_days(i).get_date();
                    this.cycle_durations.put(key, 0);
                }
            }
        }
    }

    /**
     * Adds to the shared violations list; an end equal to now is stored as null, and closed
     * violations are kept only when they end after the cutoff.
     */
    private void add_violation(String type, Long start_time, Long end_time) {
        if (this.violations == null) {
            this.violations = new ArrayList<>();
        }
        Long e_time = end_time == this.now ? null : end_time;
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
     * CYCLE_DAYS - 1 days, so each key holds its trailing cycle total.
     */
    private void increment_cycle_durations( Event event) {
        TimeHolder e_time;
        TimeHolder s_time = new TimeHolder(event.time_long(), this.time_zone);
        e_time = new TimeHolder(s_time.time + event.duration, this.time_zone);
        while (s_time.time < e_time.time) {
            TimeHolder n_time = s_time.tomorrow_beginning_of_day();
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
