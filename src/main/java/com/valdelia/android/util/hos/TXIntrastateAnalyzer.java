/*
 * Computes hours-of-service results for one log. initialize clips the driver's events to a cycle
 * window ending at the log's end or at now, whichever is earlier. analyze then walks those events
 * once in time order: it gives each event a duration, adds on-duty time into per-date rolling
 * cycle totals, and keeps shift and driving totals that an 8-hour break clears. A break long
 * enough for a restart becomes a cycle reset, which zeroes the rolling totals ahead of it. Each
 * driving run ending at or after the cutoff is checked against the 12-hour driving, 15-hour duty
 * and cycle limits. The getters read the state analyze leaves behind, so they are meaningful only
 * after initialize.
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

public class TXIntrastateAnalyzer extends CycleAnalyzer implements CycleAnalyzerInterface {
    private static final String TAG = "TXIntrastateAnalyzer";

    User driver;
    String cycle;
    String time_zone;
    /**
     * Only stored resets of this type are matched, and new resets are created with it.
     */
    String reset_type;
    List<Event> events;
    /**
     * Copy of the resets given to initialize. It is searched for a claimed reset before the first
     * event and for rejected resets that equal a newly found one.
     */
    List<CycleReset> resets;
    /**
     * Resets found by analyze: either new claimed ones or matching rejected ones taken from
     * resets.
     */
    List<CycleReset> cycle_resets = new ArrayList<>();
    List<Violation> violations = new ArrayList<>();
    /**
     * Keyed by yyyy-MM-dd date in the log's zone. Each value is the on-duty and driving seconds in
     * the CYCLE_DAYS days ending on that date.
     */
    Map<String, Integer> cycle_durations;
    /**
     * Shift (on-duty plus driving) and driving seconds since the last break of at least 8 hours.
     * After analyze they hold the values at end_time.
     */
    int shift_duration;
    int drive_duration;
    int hos_check_interval;
    /**
     * Restart length in hours: 24 when the log has the 24-hour restart exception, otherwise 34.
     */
    int reset_hours;
    long now;
    long end_time;
    long start_time;
    /**
     * cutoff is midnight extra_days days before end_time's day. Only violations ending after it
     * are kept.
     */
    long cutoff;
    /**
     * first_break_period stays true until the first run of breaks ends. skip_first_break_period,
     * set in initialize, then stops that run from creating a reset.
     */
    boolean first_break_period;
    boolean skip_first_break_period;

    @Override
    public void initialize(User driver, Log log, int extra_days, List<Event> all_events, List<CycleReset> all_resets) {
        BenchmarkUtil.start("TXIntrastateAnalyzer_initialize");

        this.resets = new ArrayList<>();
        this.resets.addAll(all_resets);

        this.driver = driver;
        this.cycle = log.cycle;
        this.time_zone = log.time_zone;
        this.reset_type = log.reset_type();
        this.reset_hours = log.exception_24_hour_restart ? 24 : 34;

        now = System.currentTimeMillis() / 1000L;
        // An ongoing log ends at now, which add_violation later uses to leave a violation open.
        this.end_time = Math.min(log.utc_end_time_long(), now);
        // end_time - 1 picks the day holding the last second, so an end at exactly midnight counts
        // as the previous day. Example: with CYCLE_DAYS 7 and extra_days 0, start_time is midnight
        // six days before that day, giving a seven-day window.
        start_time = (new TimeHolder(end_time - 1L, this.time_zone)).beginning_of_day(-(CYCLE_DAYS.get(this.cycle) - 1 + extra_days)).time;
        cutoff = (new TimeHolder(end_time - 1L, this.time_zone)).beginning_of_day(-extra_days).time;
        // analyze requires these in time order, since each event's duration is the gap to the next
        // one.
        events = LogsController.getInstance().getEventsBetweenTimes(all_events, start_time, end_time);
        hos_check_interval = log.get_hos_availability_check_seconds_interval(this.driver);
        skip_first_break_period = false;
        first_break_period = true;

        // If the first event continues a break that follows the latest claimed reset, that break must not produce another reset
        Event first_event = events.get(0);
        CycleReset first_reset = null;
        // Scanning from the end and stopping at the first match keeps the last claimed reset of
        // this type, in list order, that ends at or before the first event.
        for (int i = resets.size() - 1; i >= 0; i--) {
            CycleReset reset = resets.get(i);
            if (reset.end_time_long() <= first_event.time_long() && TextUtils.equals(reset.type, reset_type) && TextUtils.equals(reset.status, "claimed")) {
                first_reset = reset;
                break;
            }
        }
        if (first_reset != null && (TextUtils.equals(first_event.type, "off_duty") || TextUtils.equals(first_event.type, "sleeper") || TextUtils.equals(first_event.type, "waiting"))) {
            // The skip holds only when no working event lies between that reset's end and the
            // first event, so the opening break counts as part of the claimed reset.
            skip_first_break_period = !(LogsController.getInstance().anyWorkingEvents(all_events, first_reset.end_time_long(), first_event.time_long()));
        }

        DebugLog.v(TAG, "initialize    log: " + log.date + "    " + log.cycle + "    " + log.time_zone + "    extra_days: " + extra_days + "    events: " + events.size());

        analyze();

        BenchmarkUtil.stop("TXIntrastateAnalyzer_initialize");
    }

    @Override
    public HOSAvailabilityTimes get_hos_availability_times() {
        TimeHolder time_holder = new TimeHolder(end_time, time_zone);
        String date = time_holder.get_date();
        // A date with no entry counts as zero cycle use.
        int cycle_duration = cycle_durations.get(date) != null ? cycle_durations.get(date) : 0;

        int cycle_time_remaining = Math.max(CYCLE_HOURS.get(cycle) * 3600 - cycle_duration, 0);
        int shift_time_remaining = Math.max(15 * 3600 - shift_duration, 0);
        int drive_time_remaining = Math.max(12 * 3600 - drive_duration, 0);
        // Driving time left is capped by shift time left. Example: 5 h of driving left with 3 h of
        // shift left gives 3 h.
        if (drive_time_remaining > shift_time_remaining) {
            drive_time_remaining = shift_time_remaining;
        }

        HOSAvailabilityTimes hos_availability_times = new HOSAvailabilityTimes();
        hos_availability_times.cycle_time_remaining = cycle_time_remaining;
        hos_availability_times.shift_time_remaining = shift_time_remaining;
        hos_availability_times.drive_time_remaining = drive_time_remaining;
        hos_availability_times.checked_at = System.currentTimeMillis() / 1000L;
        // Rounds now up to the next multiple of the interval. Example: now 1000 and interval 300
        // give 1000 - 100 + 300 = 1200. A now already on a multiple still moves a full interval
        // ahead.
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
        BenchmarkUtil.start("TXIntrastateAnalyzer_analyze");

        cycle_durations = new HashMap<>();
        shift_duration = 0;
        drive_duration = 0;

        int consecutive_driving_seconds = 0;
        int consecutive_break_seconds = 0;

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
            }
            if (TextUtils.equals(event.type, "driving")) {
                drive_duration += event.duration;
                consecutive_driving_seconds += event.duration;
            }

            if (TextUtils.equals(event.type, "sleeper") || TextUtils.equals(event.type, "off_duty") || TextUtils.equals(event.type, "waiting")) {
                consecutive_break_seconds += event.duration;
            }
            // A run of breaks closes only when the next event is not a break or there is none, so
            // adjoining off-duty, sleeper and waiting events count as one break.
            if (consecutive_break_seconds > 0 && (next_event == null || !(TextUtils.equals(next_event.type, "sleeper") || TextUtils.equals(next_event.type, "off_duty") || TextUtils.equals(next_event.type, "waiting")))) {
                // 28800 seconds is 8 hours, which ends the shift. A run that also reaches
                // reset_hours becomes a reset starting where the run began. Example: a 36 h run
                // ending at T with reset_hours 34 gives a reset from T - 36 h to T - 2 h.
                if (consecutive_break_seconds >= 28800) {
                    shift_duration = 0;
                    drive_duration = 0;
                    if (consecutive_break_seconds >= (reset_hours * 3600)) {
                        add_cycle_reset(event.end_time_long() - consecutive_break_seconds);
                    }
                }
                // Cleared after any break run, long or short, so the skip applies only to the
                // first one.
                first_break_period = false;
                consecutive_break_seconds = 0;
            }

            // Limits are checked once per driving run, when the next event is not driving. Runs
            // ending before cutoff are dropped unchecked.
            if (consecutive_driving_seconds > 0 && (next_event == null || !TextUtils.equals(next_event.type, "driving"))) {
                if (event.end_time_long() < cutoff) {
                    consecutive_driving_seconds = 0;
                    continue;
                }

                if (drive_duration > 12 * 3600) {
                    // The violation covers only the excess, and never starts before this run.
                    // Example: 13 h of driving with a 3 h run ending at T starts at max(T - 3 h, T
                    // - 1 h) = T - 1 h.
                    long violation_start_time = Math.max(event.end_time_long() - consecutive_driving_seconds, event.end_time_long() - (drive_duration - 12 * 3600));
                    add_violation("tx_driving_12", violation_start_time, event.end_time_long());
                }

                if (shift_duration > 15 * 3600) {
                    long violation_start_time = Math.max(event.end_time_long() - consecutive_driving_seconds, event.end_time_long() - (shift_duration - 15 * 3600));
                    add_violation("tx_duty_15", violation_start_time, event.end_time_long());
                }

                TimeHolder e_time = new TimeHolder(event.end_time_long(), time_zone);
                // Walks each calendar day the run touches. The first step starts at the run's
                // start and later steps at each midnight; each day is checked against that date's
                // rolling total.
                for (TimeHolder s_time = new TimeHolder(event.end_time_long() - consecutive_driving_seconds, time_zone); s_time.time < e_time.time; s_time = s_time.tomorrow_beginning_of_day()) {
                    String date = s_time.get_date();

                    TimeHolder n_time = s_time.tomorrow_beginning_of_day();
                    long cycle_duration = cycle_durations.get(date) != null ? cycle_durations.get(date) : 0;
                    if (cycle_duration > CYCLE_HOURS.get(cycle) * 3600) {
                        long s = Math.max(event.end_time_long() - consecutive_driving_seconds, s_time.time);
                        long e = Math.min(n_time.time, event.end_time_long());
                        // Within the day's slice from s to e, the violation starts where the
                        // excess began, or at s if the excess is longer than the slice.
                        long violation_start_time = Math.max(s, e - (cycle_duration - CYCLE_HOURS.get(cycle) * 3600));
                        add_violation("tx_cycle_" + CYCLE_HOURS.get(cycle), violation_start_time, e);
                    }
                }

                consecutive_driving_seconds = 0;
            }
        }

        BenchmarkUtil.stop("TXIntrastateAnalyzer_analyze");
    }

    private void add_cycle_reset(Long period_start) {
        if (first_break_period && skip_first_break_period) {
            return;
        }

        if (this.cycle_resets == null) {
            this.cycle_resets = new ArrayList<>();
        }

        Long e_time = period_start + reset_hours * 3600;
        // Only resets ending after start_time are recorded.
        if (e_time > start_time) {
            // A matching reset the driver already rejected is reported instead of a new claimed one
            CycleReset cycle_reset = null;
            for (CycleReset reset : resets) {
                if (reset.start_time_long() == period_start && reset.end_time_long() == e_time && TextUtils.equals(reset.type, reset_type) && TextUtils.equals(reset.status, "rejected")) {
                    cycle_reset = reset;
                    break;
                }
            }

            // A matching rejected reset is reported as it is and leaves the cycle totals
            // untouched, so earlier hours keep counting.
            if (cycle_reset != null) {
                cycle_resets.add(cycle_reset);
            } else {
                cycle_resets.add(new CycleReset(TimeUtil.convertSecondsToTime(period_start), TimeUtil.convertSecondsToTime(e_time), reset_type, "claimed"));

                TimeHolder time_holder = new TimeHolder(period_start, time_zone);
                // Zeroes CYCLE_DAYS dates from the reset's start date. Work on any earlier day
                // only reaches dates up to that day plus CYCLE_DAYS - 1, so it is removed
                // entirely; later work is added on top.
                for (int i = 0; i < CYCLE_DAYS.get(cycle); i++) {
                    String date = time_holder.add_days(i).get_date();
                    cycle_durations.put(date, 0);
                }
            }
        }
    }

    private void add_violation(String type, Long start_time, Long end_time) {
        if (this.violations == null) {
            this.violations = new ArrayList<>();
        }

        String violation_end_time;
        // An end equal to now means the violation is still ongoing, so its end is left null.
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
        // Splits the event at each local midnight and adds each day's share to that date and the
        // next CYCLE_DAYS - 1 dates. Example: with CYCLE_DAYS 7, 2 h worked on one day adds 2 h to
        // that date and the six after it.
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
