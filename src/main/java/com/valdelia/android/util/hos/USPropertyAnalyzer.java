/*
 * Computes US hours-of-service figures for one driver's log from duty-status events: remaining
 * cycle, shift, drive and break time, plus violations and cycle resets. initialize copies the
 * inputs, derives the analysis window and the cutoff from the log, loads the events in that
 * window, and decides whether the first rest run may count as a reset. It then runs analyze, which
 * walks the events in time order and accumulates totals in fields, calling add_violation,
 * add_cycle_reset and increment_cycle_durations. The getters only read the state analyze leaves
 * behind, so initialize must run before them.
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

public class USPropertyAnalyzer extends CycleAnalyzer implements CycleAnalyzerInterface {
    private static final String TAG = "USPropertyAnalyzer";

    /**
     * Events loaded for start_time..end_time; analyze writes duration and end_time_long onto each
     * of these objects in place.
     */
    List<Event> events;
    /**
     * Outputs filled by add_cycle_reset and add_violation during analyze and returned by the
     * getters.
     */
    List<CycleReset> cycle_resets = new ArrayList<CycleReset>();
    List<Violation> violations = new ArrayList<Violation>();

    String cycle;
    User driver;
    /**
     * Times here are epoch seconds; violations whose end is at or before cutoff are dropped.
     */
    long start_time;
    long end_time;
    long now;
    long cutoff;

    String time_zone;

    boolean break_exception;
    String reset_type;
    int reset_hours;

    int hos_check_interval;
    boolean skip_first_break_period;
    /**
     * Stays true until the first rest run has been evaluated in analyze; together with
     * skip_first_break_period it suppresses a reset for that run.
     */
    boolean first_break_period;

    /**
     * Date string to on-duty plus driving seconds summed over the cycle window ending on that
     * date, since each day's work is added to its own date and the following CYCLE_DAYS minus one
     * dates.
     */
    Map<String, Integer> cycle_durations;
    int shift_duration;
    int shift_hours;
    int drive_duration;
    int break_duration;

    boolean short_haul;

    List<CycleReset> resets;

    @Override
    public void initialize(final User driver, final Log log, final int extra_days, final List<Event> all_events, final List<CycleReset> resets) {
        BenchmarkUtil.start(TAG + "_initialize");

        // The caller's resets are copied into a new list that add_cycle_reset searches for
        // rejected matches.
        this.resets = new ArrayList<CycleReset>();
        this.resets.addAll(resets);

        this.driver = driver;
        this.cycle = log.cycle;
        this.time_zone = log.time_zone;
        this.break_exception = log.exception_8_hour_break;
        this.reset_type = log.reset_type();

        this.reset_hours = log.exception_24_hour_restart ? 24 : 34;
        this.shift_hours = log.short_haul ? 16 : 14;

        // Current time truncated to whole seconds; end_time never goes past it.
        this.now = (long)(System.currentTimeMillis() / 1000.0);
        this.end_time = Math.min(log.utc_end_time_long(), now);
        // Window start is the beginning of the day CYCLE_DAYS minus one plus extra_days days
        // before end_time's day, e.g. 8 cycle days and extra_days 0 go back 7 days; end_time - 1
        // makes an end at exactly midnight count toward the previous day.
        this.start_time = new TimeHolder(this.end_time - 1, this.time_zone).beginning_of_day(-(CycleAnalyzer.CYCLE_DAYS.get(this.cycle) - 1 + extra_days)).time;
        // The cutoff is the beginning of the day extra_days days back, so with extra_days 0 only
        // the final day's violations are kept.
        this.cutoff = new TimeHolder(this.end_time - 1, this.time_zone).beginning_of_day(-(extra_days)).time;
        this.events = LogsController.getInstance().getEventsBetweenTimes(all_events, this.start_time, this.end_time);

        this.hos_check_interval = log.get_hos_availability_check_seconds_interval(driver);

        this.skip_first_break_period = false;
        this.first_break_period = true;

        // Requires at least one event in the window; get(0) throws on an empty list.
        Event event = this.events.get(0);
        CycleReset cycle_reset = null;

        // Scanning from the end of the list, takes the first claimed reset of this reset type that
        // ended at or before the first event; cycle_reset is left null if none matches.
        for (int i = resets.size() - 1; i >= 0; i--) {
            cycle_reset = resets.get(i);

            if (cycle_reset.end_time_long() <= event.time_long() &&
                    TextUtils.equals(cycle_reset.type, this.reset_type) &&
                    TextUtils.equals(cycle_reset.status, "claimed")) {
                break;
            } else {
                cycle_reset = null;
            }
        }

        // When the window opens in a rest status and no working event lies between that reset's
        // end and the first event, the first rest run continues an already claimed reset, so
        // add_cycle_reset must not record it again.
        if (cycle_reset != null &&
                (TextUtils.equals(event.type, "off_duty") ||
                        TextUtils.equals(event.type, "sleeper") ||
                        TextUtils.equals(event.type, "waiting"))) {
            this.skip_first_break_period = !LogsController.getInstance().anyWorkingEvents(all_events, cycle_reset.end_time_long(), event.time_long());
        }

        DebugLog.v(TAG, "initialize" +
                        "    log: " + log.date + "    " + log.cycle + "    " + log.time_zone + "    extra_days: " + extra_days +
                        "    reset: " + this.reset_type + "    events: " + this.events.size());

        this.analyze();

        BenchmarkUtil.stop(TAG + "_initialize");
    }

    @Override
    public HOSAvailabilityTimes get_hos_availability_times() {
        HOSAvailabilityTimes hos_times = new HOSAvailabilityTimes();
        // Cycle usage is looked up for the date containing end_time in the log's time zone; a date
        // with no work reads as 0.
        String date = new TimeHolder(this.end_time, this.time_zone).get_date();

        // Example: a 70-hour cycle gives 252000 seconds; with 240000 used, 12000 remain, clamped
        // at 0 when over.
        int cycle_limit = CYCLE_HOURS.get(this.cycle).intValue() * 3600;
        int cycle_duration = this.cycle_durations.get(date) != null
                             ? this.cycle_durations.get(date)
                             : 0;
        int cycle_remaining_time = Math.max(cycle_limit - cycle_duration, 0);
        int shift_remaining_time = Math.max(shift_hours * 3600 - shift_duration, 0);
        int drive_limit = 39600;
        int drive_remaining_time = Math.max(drive_limit - drive_duration, 0);
        // Drive time cannot outlast the shift: 5 hours of drive left with 2 hours of shift left
        // reports 2 hours.
        drive_remaining_time = ((drive_remaining_time > shift_remaining_time) ? shift_remaining_time : drive_remaining_time);

        hos_times.cycle_time_remaining = cycle_remaining_time;
        hos_times.shift_time_remaining = shift_remaining_time;
        hos_times.drive_time_remaining = drive_remaining_time;
        hos_times.checked_at = (long)(System.currentTimeMillis() / 1000.0);
        // Rounds now up to the next multiple of the interval, e.g. now 1000 and interval 300 give
        // 1200; an interval of zero makes the modulo throw ArithmeticException.
        hos_times.next_hos_availability_check_at = this.now - this.now % this.hos_check_interval + this.hos_check_interval;

        // With the 8-hour break exception, break_time_remaining is left at whatever
        // HOSAvailabilityTimes starts it with.
        if (! this.break_exception) {
            int break_duration_limit = 28800;
            hos_times.break_time_remaining = Math.max(break_duration_limit - this.break_duration, 0);
        }

        return hos_times;
    }

    @Override
    public List<CycleReset> get_cycle_resets() {
        return this.cycle_resets != null ? this.cycle_resets : new ArrayList<CycleReset>();
    }

    @Override
    public List<Violation> get_violations() {
        return this.violations != null ? this.violations : new ArrayList<Violation>();
    }

    @Override
    public long get_cutoff() {
        return this.cutoff;
    }

    private void analyze () {
        BenchmarkUtil.start(TAG + "_analyze");

        // All running totals start from zero so each call recomputes everything from the events.
        this.cycle_durations = new HashMap<String, Integer>();

        this.shift_duration = 0;
        this.drive_duration = 0;
        this.break_duration = 0;

        int driving_period_seconds = 0;
        int non_working_period_seconds = 0;
        int optional_break_period_seconds = 0;
        int waiting_period_seconds = 0;
        int split_rest_period_status = 0; // 0: Off state, 1: a correct status on any valid split period, 2: waiting on second valid split period
        // Seconds of shift and driving counted since the most recent split period; used to rebuild
        // the totals when a split pair completes.
        int split_rest_shift_duration = 0;
        int split_rest_drive_duration = 0;
        long split_rest_period_end_time = 0;

        for (int i = 0; i < this.events.size(); i++) {
            Event event = this.events.get(i);
            Event next_event = null;

            if (i + 1 < this.events.size()) {
                next_event = this.events.get(i + 1);
            }

            // An event lasts until the next event starts, and the last one until end_time; e.g.
            // events at 100 and 400 give the first a duration of 300.
            event.duration = (int)((next_event != null ? next_event.time_long() : this.end_time) - event.time_long());
            event.end_time_long = event.time_long() + event.duration;

            // Every event first counts toward the shift and break clocks; rest runs later subtract
            // from or clear them.
            this.shift_duration += event.duration;

            if (split_rest_period_status == 1 || split_rest_period_status == 2) {
                split_rest_shift_duration += event.duration;
            }

            this.break_duration += event.duration;

            if (TextUtils.equals(event.type, "driving") || TextUtils.equals(event.type, "on_duty")) {
                this.increment_cycle_durations(event);
            }

            if (TextUtils.equals(event.type, "driving")) {
                this.drive_duration += event.duration;
                driving_period_seconds += event.duration;
                if (split_rest_period_status == 1 || split_rest_period_status == 2) {
                    split_rest_drive_duration += event.duration;
                }
            }

            if (TextUtils.equals(event.type, "waiting")) {
                waiting_period_seconds += event.duration;
            }

            // A run of consecutive waiting events is removed from the shift once the run ends,
            // e.g. 1800 and 1200 seconds subtract 3000 together.
            if (waiting_period_seconds > 0 && (next_event == null || ! TextUtils.equals(next_event.type, "waiting"))) {
                this.shift_duration -= waiting_period_seconds;
                if (split_rest_period_status == 1 || split_rest_period_status == 2) {
                    split_rest_shift_duration -= waiting_period_seconds;
                }
                waiting_period_seconds = 0;
            }

            if (TextUtils.equals(event.type, "sleeper")) {
                non_working_period_seconds += event.duration;
            }

            // A finished sleeper run of 8 to under 10 hours is the long half of a split rest: it
            // is excluded from the shift, and if a short half already started the count (status 1
            // or 2), shift and drive are rebuilt from the time since that earlier split period;
            // status then becomes 2.
            if (non_working_period_seconds > 0 && (next_event == null || ! TextUtils.equals(next_event.type, "sleeper"))) {
                if (non_working_period_seconds >= 28800 // equal or exceed 8-hour sleeper berth period
                        && non_working_period_seconds < 36000) { // less than 10-hour sleeper berth period
                    split_rest_period_end_time = event.end_time_long();
                    this.shift_duration -= non_working_period_seconds;

                    if (split_rest_period_status == 1 || split_rest_period_status == 2) {
                        this.shift_duration = split_rest_shift_duration - non_working_period_seconds;
                        this.drive_duration = split_rest_drive_duration;
                    }
                    split_rest_period_status = 2; // waiting on second valid split period
                    split_rest_shift_duration = 0;
                    split_rest_drive_duration = 0;
                }
                non_working_period_seconds = 0;
            }

            if ((TextUtils.equals(event.type, "sleeper") || TextUtils.equals(event.type, "off_duty") || TextUtils.equals(event.type, "waiting"))) {
                optional_break_period_seconds += event.duration;
            }

            // A finished run of sleeper, off-duty or waiting events: 30 minutes clears the break
            // clock, 10 hours clears shift, drive and split state, and reset_hours (e.g. 34 hours,
            // 122400 seconds) also records a cycle reset starting when the run began.
            if (optional_break_period_seconds > 0 && (next_event == null || !(TextUtils.equals(next_event.type, "sleeper") || TextUtils.equals(next_event.type, "off_duty") || TextUtils.equals(next_event.type, "waiting")))) {
                if (optional_break_period_seconds >= 1800) { // at least a 30-min break
                    this.break_duration = 0;
                }

                if (optional_break_period_seconds >= 36000) { // at least 10 hours off duty
                    this.shift_duration = 0;
                    this.drive_duration = 0;
                    split_rest_period_status = 0;
                    split_rest_shift_duration = 0;
                    split_rest_drive_duration = 0;

                    if (optional_break_period_seconds >= this.reset_hours * 3600) {
                        this.add_cycle_reset(event.end_time_long() - optional_break_period_seconds);
                    }
                } else if (optional_break_period_seconds >= 7200) { // at least one 2-hour split rest period
                    // Only accept one split rest period from the last split rest period
                    if (split_rest_period_end_time < (event.end_time_long() - optional_break_period_seconds)) {
                        // A 2 to under 10 hour rest that begins after the last long sleeper split:
                        // if a long split is pending and time was counted since it, shift and
                        // drive become just that counted time; status becomes 1 unless a pending
                        // long split has nothing counted after it.
                        if (split_rest_period_status == 2 && split_rest_shift_duration > 0) {
                            this.shift_duration = split_rest_shift_duration;
                            this.drive_duration = split_rest_drive_duration;
                        }
                        if (split_rest_period_status != 2 || split_rest_shift_duration != 0) {
                            split_rest_period_status = 1;
                        }
                        split_rest_shift_duration = 0;
                        split_rest_drive_duration = 0;
                    }
                }
                // Cleared after the first rest run of any length, so only that run can be skipped
                // as a continued reset.
                this.first_break_period = false;
                optional_break_period_seconds = 0;
            }

            // Limits are checked once per finished driving run; runs ending before the cutoff are
            // only discarded.
            if (driving_period_seconds > 0 && (next_event == null || ! TextUtils.equals(next_event.type, "driving"))) {
                if (event.end_time_long() < this.cutoff) {
                    driving_period_seconds = 0;
                } else {
                    if (this.break_duration > 28800
                                && ! this.break_exception) {
                        // The violation starts at the later of the run's start and the moment the
                        // break clock passed 8 hours: break 30000 and a 3600-second run ending at
                        // T start at max(T-3600, T-1200) = T-1200.
                        this.add_violation("break_30",
                                Math.max(event.end_time_long() - driving_period_seconds,
                                        event.end_time_long() - (this.break_duration - 28800)),
                                event.end_time_long());
                    }

                    if (this.drive_duration > 39600) {
                        this.add_violation("driving_11",
                                Math.max(event.end_time_long() - driving_period_seconds, event.end_time_long() - (this.drive_duration - 39600)),
                                event.end_time_long());
                    }

                    if (this.shift_duration > 50400) {
                        this.add_violation("duty_14",
                                Math.max(event.end_time_long() - driving_period_seconds, event.end_time_long() - (this.shift_duration - 50400)),
                                event.end_time_long());
                    }

                    if (this.shift_duration > 57600) {
                        this.add_violation("duty_16",
                                Math.max(event.end_time_long() - driving_period_seconds, event.end_time_long() - (this.shift_duration - 57600)),
                                event.end_time_long());
                    }

                    // The cycle limit is checked for each calendar day the driving run touches,
                    // using that day's rolling total.
                    TimeHolder e_time = new TimeHolder(event.end_time_long(), this.time_zone);
                    TimeHolder s_time = new TimeHolder(event.end_time_long() - driving_period_seconds, this.time_zone);

                    while (s_time.time < e_time.time) {
                        String date = s_time.get_date();
                        TimeHolder next_s_time = s_time.tomorrow_beginning_of_day();
                        long cycle_duration = this.cycle_durations.get(date) != null ? this.cycle_durations.get(date) : 0;

                        if (cycle_duration > CYCLE_HOURS.get(this.cycle) * 3600) {
                            long s_drive_time = Math.max(event.end_time_long() - driving_period_seconds, s_time.time);
                            long e_drive_time = Math.min(next_s_time.time, event.end_time_long());
                            // Example: a day's total 3600 seconds over the limit with driving from
                            // s to e on that day flags max(s, e-3600) to e.
                            long violation_start_time = Math.max(s_drive_time, e_drive_time - (cycle_duration - CYCLE_HOURS.get(this.cycle) * 3600));

                            this.add_violation("cycle_" + CYCLE_HOURS.get(cycle), violation_start_time, e_drive_time);
                        }
                        s_time = next_s_time;
                    }

                    driving_period_seconds = 0;
                }
            }
        }

        BenchmarkUtil.stop(TAG + "_analyze");
    }

    /**
     * Reset end is start plus reset_hours; e.g. a 34-hour reset starting at S ends at S+122400.
     */
    private void add_cycle_reset(final Long s_time) {
        Long e_time = s_time + this.reset_hours * 3600;

        if (! (this.first_break_period && this.skip_first_break_period)) {
            if (this.cycle_resets == null) {
                this.cycle_resets = new ArrayList<CycleReset>();
            }

            // Resets that end before the window start are ignored.
            if (e_time > this.start_time) {
                CycleReset cycle_reset = null;

                // Find a rejected cycle reset
                for (CycleReset reset : this.resets) {
                    // A rejected reset with identical times and type is reused as given, and in
                    // that case cycle totals are left untouched.
                    if (reset.start_time_long() == s_time.longValue() && reset.end_time_long() == e_time.longValue() &&
                            TextUtils.equals(reset.type, reset_type) &&
                            TextUtils.equals(reset.status, "rejected")) {
                        cycle_reset = reset;
                        break;
                    }
                }

                if (cycle_reset != null) {
                    this.cycle_resets.add(cycle_reset);
                } else {
                    // A new claimed reset zeroes the cycle totals for CYCLE_DAYS dates from the
                    // reset's start date; work added after this call builds them up again.
                    this.cycle_resets.add(new CycleReset(TimeUtil.convertSecondsToTime(s_time), TimeUtil.convertSecondsToTime(e_time), this.reset_type, "claimed"));
                    TimeHolder ref_time = new TimeHolder(s_time, this.time_zone);
                    String date;
                    for (int i = 0; i < CYCLE_DAYS.get(this.cycle); i++) {
                        date = ref_time.add_days(i).get_date();
                        this.cycle_durations.put(date, 0);
                    }
                }
            }
        }
    }

    /**
     * Records a violation from s_time to e_time, both in epoch seconds.
     */
    private void add_violation(String type, Long s_time, Long e_time) {
        if (this.violations == null) {
            this.violations = new ArrayList<Violation>();
        }

        // A violation still running at the current time has no end time
        if (e_time == this.now) {
            e_time = null;
        }

        // Kept only if still running or ending after the cutoff, so earlier days in the window
        // produce no violations.
        if (e_time == null || e_time > this.cutoff) {
            this.violations.add(new Violation(type, TimeUtil.convertSecondsToTime(s_time), e_time != null ? TimeUtil.convertSecondsToTime(e_time) : null));
        }
    }

    /**
     * Splits the event at day boundaries in the log's time zone and adds each piece to its own
     * date and the following CYCLE_DAYS minus one dates, keeping rolling totals: 23:00 to 01:00
     * adds 3600 to windows from day D and 3600 to windows from D+1.
     */
    private void increment_cycle_durations(Event event) {
        String date;

        TimeHolder s_time = new TimeHolder(event.time_long(), this.time_zone);
        TimeHolder e_time = new TimeHolder(s_time.time + event.duration, this.time_zone);

        while (s_time.time < e_time.time) {
            TimeHolder next_s_time = s_time.tomorrow_beginning_of_day();
            // The piece lasts until the event's end or the next midnight, whichever comes first.
            int cycle_duration = (int)Math.min(e_time.time - s_time.time, next_s_time.time - s_time.time);

            for (int i = 0; i < CYCLE_DAYS.get(this.cycle); i++) {
                date = s_time.add_days(i).get_date();
                if (this.cycle_durations.get(date) == null) {
                    this.cycle_durations.put(date, 0);
                }
                this.cycle_durations.put(date, this.cycle_durations.get(date) + cycle_duration);
            }

            s_time = next_s_time;
        }
    }

}
