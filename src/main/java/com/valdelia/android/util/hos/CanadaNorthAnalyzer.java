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

public class CanadaNorthAnalyzer extends CycleAnalyzer implements CycleAnalyzerInterface {
    private static final String TAG = "CanadaNorthAnalyzer";

    User driver;
    String cycle;
    String time_zone;
    List<CycleReset> resets;
    long now;
    long start_time;
    long end_time;
    long cutoff;
    List<CycleReset> cycle_resets = new ArrayList<>();
    String reset_type;
    int reset_hours;
    int split_min;
    int split_total;
    List<Violation> violations = new ArrayList<>();
    List<Event> events;
    Map<String,Integer> cycle_durations;
    Map<String, Integer> break_durations;
    int drive_duration;
    int shift_duration;
    int total_duration;
    long epoch; // for 24 hour violations, indicates start of time
    List<PotentialViolation> potential_20_hour_violations;
    int hos_check_interval;
    boolean cycle_break_required;

    boolean skip_first_break_period;
    boolean first_break_period;


    // Intial method to load the driver, log, resets, events, and start the
    // analysis of a user.
    @Override
    public void initialize(
        final User user, final Log log, int extra_days,
        final List<Event> events_all, final List<CycleReset> resets_all
    ) {

        BenchmarkUtil.start(TAG + "_initialize");

        resets = new ArrayList<>();
        resets.addAll(resets_all);

        driver = user;
        cycle = log.cycle;
        time_zone = log.time_zone;
        reset_type = log.reset_type();
        reset_hours = TextUtils.equals( reset_type, "36_hour") ? 36 : 72;
        split_min = log.has_co_driver() ? 4 : 2;
        split_total = 8;
        now = System.currentTimeMillis() / 1000;
        epoch = 0; // for 24 hour violations, indicates start of time
        end_time = Math.min(log.utc_end_time_long(), now); // Min of end of log and right now
        // Analysis starts 14 days before the reporting window, so cycle and 24-hour-break history
        // is available. Using end_time - 1 makes an end exactly at midnight belong to the previous
        // day.
        start_time = (new TimeHolder(end_time - 1, time_zone)).beginning_of_day(-(extra_days + 14)).time;
        // Violations are only reported after this point, extra_days days before the last day.
        cutoff = (new TimeHolder(end_time - 1, time_zone)).beginning_of_day(-extra_days).time;

        this.events = LogsController.getInstance().getEventsBetweenTimes(events_all, start_time, end_time);
        hos_check_interval = log.get_hos_availability_check_seconds_interval(user);

        skip_first_break_period = false;
        first_break_period = true;
        // Throws if no events fall between start_time and end_time, so the window must contain at
        // least one event.
        Event first_event = this.events.get(0);
        CycleReset first_reset = null;
        // Takes the last claimed reset in list order with the same type that ends no later than
        // the first event.
        for (int i = resets.size() - 1; i >= 0; i--) {
            CycleReset reset = resets.get(i);
            if (
                reset.end_time_long() <= first_event.time_long() &&
                    TextUtils.equals(reset.type, reset_type) && TextUtils.equals(reset.status, "claimed")
            ) {
                first_reset = reset;
                break;
            }
        }

        if (
            first_reset != null && (
                TextUtils.equals(first_event.type, "off_duty") ||
                TextUtils.equals(first_event.type, "sleeper") ||
                TextUtils.equals(first_event.type, "waiting")
            )
        ) {
            // The first break is skipped for reset purposes when no working events lie between the
            // latest matching claimed reset and the first event. That break continues the rest
            // already claimed, so it must not produce a second reset.
            skip_first_break_period = !LogsController.getInstance().anyWorkingEvents(events_all, first_reset.end_time_long(), first_event.time_long());
        }

        DebugLog.v(TAG, "initialize    log: " + log.date + "    " + log.cycle + "    " + log.time_zone + "    extra_days: " + extra_days + "    reset: " + reset_type + "    events: " + this.events.size());

        analyze();

        BenchmarkUtil.stop(TAG + "_initialize");
    }


    // Returns an object with the shift, drive, and cycle time remaining
    @Override
    public HOSAvailabilityTimes get_hos_availability_times() {
        // Cycle hours remaining
        String key = (new TimeHolder(end_time, time_zone)).get_date();
        // Each on-duty day is added to its own date and to the following CYCLE_DAYS-1 dates. The
        // value at a date is therefore the rolling cycle total ending that day. A missing date
        // counts as 0.
        int cycle_remaining = Math.max(CYCLE_HOURS.get(cycle) * 3600 - (cycle_durations.get(key) != null ? cycle_durations.get(key) : 0), 0);
        // Shift time remaining
        int shift_remaining = Math.min((20*3600) - total_duration, (18*3600) - shift_duration);
        shift_remaining = Math.max(shift_remaining, 0);
        // Drive time remaining
        int drive_remaining = Math.max((15*3600) - drive_duration, 0);
        // Driving can never outlast the shift.
        if (drive_remaining > shift_remaining) drive_remaining = shift_remaining;

        HOSAvailabilityTimes hos_availability_times = new HOSAvailabilityTimes();
        // Create and return object
        hos_availability_times.cycle_time_remaining = cycle_remaining;
        hos_availability_times.shift_time_remaining = shift_remaining;
        hos_availability_times.drive_time_remaining = drive_remaining;
        hos_availability_times.checked_at = System.currentTimeMillis() / 1000;
        // Rounds up to the next multiple of the interval. For example, now=1000 and interval=300
        // give 1200. The interval must not be 0.
        hos_availability_times.next_hos_availability_check_at = now - now % hos_check_interval + hos_check_interval;

        return hos_availability_times;
    }

    // returns a list of resests
    @Override
    public List<CycleReset> get_cycle_resets() {
        return cycle_resets != null ? cycle_resets : new ArrayList<>();
    }


    // Returns a list of violations from analysis.
    @Override
    public List<Violation> get_violations() {
        return violations != null ? violations : new ArrayList<>();
    }

    @Override
    public long get_cutoff() {
        return this.cutoff;
    }

    // The driver and log are already loaded. The analysis has not been done.
    private void analyze() {
        BenchmarkUtil.start(TAG + "_analyze");

        cycle_durations = new HashMap<String, Integer>();
        break_durations = new HashMap<String, Integer>();

        shift_duration = 0;
        drive_duration = 0;
        total_duration = 0;
        cycle_break_required = false;

        int drive_seconds = 0;
        int sleep_duration = 0;
        int break_duration = 0;
        // Split sleep: length of the first sleeper component and time accumulated since it
        int sleep_start = 0;
        int sleep_total = 0;
        int sleep_on_duty = 0;
        int sleep_driving = 0;
        long break_24_hour_end = epoch;

        for (int i = 0; i < events.size(); i++) {
            Event event = events.get(i);
            Event next_event = null;
            if (i + 1 < events.size()) next_event = events.get(i + 1);

            // Update event duration
            long next_time = next_event != null ? next_event.time_long() : end_time;
            // The last event runs until end_time.
            event.duration = (int) (next_time - event.time_long());
            event.end_time_long = event.time_long() + event.duration;

            total_duration += event.duration;

            if (sleep_start > 0) {
                // After a first component, all elapsed time accumulates toward the next shift
                // total.
                sleep_total += event.duration;
            }

            // On duty
            // Driving and on-duty count toward on duty limits
            if (TextUtils.equals(event.type, "driving") || TextUtils.equals(event.type, "on_duty")) {
                // Increment cycle on duty durations
                increment_durations(event);
                // Increment shift
                shift_duration += event.duration;

                if (sleep_start > 0) {
                    sleep_on_duty += event.duration;
                }
            }

            // Driving
            // Only driving counts toward driving limits
            if (TextUtils.equals(event.type, "driving")) {
                drive_duration += event.duration;
                drive_seconds += event.duration;

                if (sleep_start > 0) {
                    sleep_driving += event.duration;
                }
            }

            // Sleeper time counts toward split sleep
            if (TextUtils.equals(event.type, "sleeper")) {
                sleep_duration += event.duration;
            }
            // If event ends in a "completed" split sleep
            // Mark this sleep, but don't permanently apply to shift yet
            if (
                    sleep_duration > 0 &&
                    (next_event == null || !TextUtils.equals(next_event.type, "sleeper"))
            ) {
                // Check if any part of this sleep period is a valid split component
                if (sleep_duration >= split_min*3600 && sleep_duration < 8*3600) {
                    // Add this component to total sleep
                    int new_sleep_duration = sleep_start + sleep_duration;
                    // Check if this makes the total "split" sleep complete
                    boolean sleep_complete = new_sleep_duration >= split_total*3600;
                    // If this completes the split sleep
                    // Set properly capped shift, drive, and total durations
                    if (sleep_complete) {
                        // Completing the split replaces the shift counters with what has built up
                        // since the end of the first component, including this second component.
                        // Time before and during the first component no longer counts. For
                        // example, a 3 h component followed by a 5 h one makes 8 h, which
                        // completes the split.
                        total_duration = sleep_total;
                        shift_duration = sleep_on_duty;
                        drive_duration = sleep_driving;
                    }
                    // If this is the start of a new shift
                    if (
                        sleep_start == 0 ||
                        sleep_complete ||
                        sleep_duration > sleep_start
                    ) {
                        // An incomplete split earns no credit, so pending 20-hour violations are
                        // settled with 0 seconds gained. A completed split credits the first
                        // component's length instead.
                        if (!sleep_complete) {
                            sleep_start = 0;
                        }
                        process_potential_20_hour_violations(sleep_start);
                        // Capture markers for total, shift, and driving "at start" of the break/shift
                        sleep_start = sleep_duration;
                        sleep_total = 0;
                        sleep_on_duty = 0;
                        sleep_driving = 0;
                    }
                }

                sleep_duration = 0;
            }

            // Break periods
            if (
                TextUtils.equals(event.type, "sleeper") ||
                TextUtils.equals(event.type, "off_duty") ||
                TextUtils.equals(event.type, "waiting")
            ) {
                break_duration += event.duration;
            }
            // If event ends in break period
            if (
                break_duration > 0 &&
                (
                    next_event == null ||
                    (
                        !TextUtils.equals(next_event.type, "sleeper") &&
                        !TextUtils.equals(next_event.type, "off_duty") &&
                        !TextUtils.equals(next_event.type, "waiting")
                    )
                )
            ) {
                // collect break_durations
                increment_break_durations(event.end_time_long() - break_duration, break_duration);

                // Restart shift on 8 hour break
                // Break must be 8 hours or more
                if (break_duration >= 8*3600) {
                    shift_duration = 0;
                    drive_duration = 0;
                    total_duration = 0;
                    sleep_start = 0;
                    sleep_total = 0;
                    sleep_on_duty = 0;
                    sleep_driving = 0;
                    process_potential_20_hour_violations();
                }

                // 24-hour rest break marks the end of the latest 24-hour break
                if (break_duration >= 24*3600) {
                    // A 24-hour break satisfies the break required after a 120_14_north reset.
                    break_24_hour_end = event.end_time_long();
                    cycle_break_required = false;
                }

                // cycle reset
                if (break_duration >= reset_hours * 3600) {
                    add_cycle_reset(event.end_time_long() - break_duration);
                }

                // Only the very first break period can be skipped for resets.
                first_break_period = false;
                break_duration = 0;
            }

            // If event ends in driving
            if (
                    drive_seconds > 0 &&
                    (next_event == null || !TextUtils.equals(next_event.type, "driving"))
            ) {
                // Ignore anything before the cutoff
                if (event.end_time_long() < cutoff) {
                    drive_seconds = 0;
                    continue;
                }

                // Driving limit violation
                if (drive_duration > 15*3600) {
                    // Always include the current MMS
                    long violation_start_time = Math.max(
                            event.end_time_long() - drive_seconds,
                            event.end_time_long() - (drive_duration - 15*3600)
                    );
                    add_violation("canada_driving_15", violation_start_time, event.end_time_long());
                }

                // On duty limit violation
                if (shift_duration > 18*3600) {
                    // Always include the current MMS
                    long violation_start_time = Math.max(
                            event.end_time_long() - drive_seconds,
                            event.end_time_long() - (shift_duration - 18*3600)
                    );
                    add_violation("canada_duty_18", violation_start_time, event.end_time_long());
                }

                // Split sleep can affect total and shift, therefore only record this potential violation
                if (total_duration > 20*3600) {
                    add_potential_20_hour_violation(total_duration, drive_seconds, event.end_time_long());
                }

                // Cycle violations and break-24-hour violations
                // Cycle violations happen per-day
                // Break-24-hour violations happen for any poriton of this event NOT covered by previous 24-hour break
                TimeHolder s_time = new TimeHolder(event.end_time_long() - drive_seconds, time_zone);
                TimeHolder e_time = new TimeHolder(event.end_time_long(), time_zone);
                while (s_time.time < e_time.time) {
                    String key = s_time.get_date();
                    TimeHolder n_time = s_time.tomorrow_beginning_of_day();
                    long cycle_duration = cycle_durations.get(key) != null ? cycle_durations.get(key) : 0;

                    // Daily cycle violaitons
                    if (
                            cycle_duration > CYCLE_HOURS.get(cycle) * 3600
                    ) {
                        long dv_start_time = Math.max(event.end_time_long() - drive_seconds, s_time.time);
                        long dv_end_time = Math.min(n_time.time, event.end_time_long());

                        // What part of this violation is because of THIS event
                        dv_start_time = Math.max(dv_start_time, dv_end_time - (cycle_duration - CYCLE_HOURS.get(cycle) * 3600));

                        add_violation("canada_cycle_" + CYCLE_HOURS.get(cycle), dv_start_time, dv_end_time);
                    }


                    // Break-24-hour violations
                    TimeHolder last_24_start = s_time.beginning_of_day(-14);
                    // break_24_hour_end minus 24 h is the start of the latest 24-hour break. A
                    // violation is flagged if that start falls before the 14 days preceding this
                    // day. With epoch 0, a violation is flagged until a 24-hour break has been
                    // seen.
                    if (break_24_hour_end - 24*3600 < last_24_start.time) {
                        // Entire potion of this event within day NOT covered by latest 24-hour break is a violation
                        long b24v_start_time = Math.max(event.end_time_long() - drive_seconds, s_time.time);
                        long b24v_end_time = Math.min(n_time.time, event.end_time_long());

                        // No 24-hour break within last 14 days
                        add_violation("canada_break_24", b24v_start_time, b24v_end_time);
                    }

                    // After a 120_14_north reset, going past 80 cycle hours without an intervening
                    // 24-hour break is a violation.
                    if (cycle_break_required && cycle_duration > 80*3600) {
                        long b24v_start_time = Math.max(event.end_time_long() - drive_seconds, s_time.time);
                        long b24v_end_time = Math.min(n_time.time, event.end_time_long());

                        b24v_start_time = Math.max(b24v_start_time, b24v_end_time - (cycle_duration - 80*3600));

                        add_violation("canada_break_24_80", b24v_start_time, b24v_end_time);
                    }

                    // Prepare for next day
                    s_time = n_time;
                }

                // Reset
                drive_seconds = 0;
            }

        }

        process_potential_20_hour_violations();

        // Daily 8-hour-break violations
        TimeHolder s_time = new TimeHolder(this.cutoff, time_zone);
        TimeHolder e_time = (new TimeHolder(end_time, time_zone)).beginning_of_day();
        while (s_time.time < e_time.time) {
            TimeHolder n_time = s_time.tomorrow_beginning_of_day();
            String date = s_time.get_date();
            int breaks = break_durations.get(date) == null ? 0 : break_durations.get(date);

            if (breaks < 8*3600) {
                // Not enough break for one day
                this.add_violation("canada_daily_break_8", s_time.time, n_time.time);
            }

            s_time = n_time;
        }

        BenchmarkUtil.stop(TAG + "_analyze");
    }

    private void add_cycle_reset(Long period_start) {
        if (first_break_period && skip_first_break_period){
            return;
        }
        if (cycle_resets == null) cycle_resets = new ArrayList<>();
        Long e_time = period_start + reset_hours * 3600;
        // Resets ending before the analysis start are ignored.
        if (e_time > start_time) {
            // See if any resets match this one
            CycleReset match = null;
            for (CycleReset r : resets) {
                if (
                    r.start_time_long() == period_start &&
                    r.end_time_long() == e_time &&
                    TextUtils.equals(r.type, reset_type) &&
                    TextUtils.equals(r.status, "rejected")
                ) {
                    match = r;
                    break;
                }
            }
            // A computed reset that was rejected before is reported as rejected. It does not zero
            // cycle totals or require a 24-hour break.
            if (match != null) {
                cycle_resets.add(match);
                return;
            }

            cycle_resets.add(new CycleReset(
                    TimeUtil.convertSecondsToTime(period_start),
                    TimeUtil.convertSecondsToTime(e_time),
                    reset_type,
                    "claimed")
            );
            cycle_break_required = TextUtils.equals(cycle, "120_14_north");
            // Reset cycle duration - N days after this date (to reflect cycle use from before)
            TimeHolder s_time = new TimeHolder(period_start, time_zone);
            // Zeroing these dates drops on-duty time from before the reset. Later duty on those
            // days still adds on top.
            for (int i = 0; i < CYCLE_DAYS.get(cycle); i++) {
                String key = s_time.add_days(i).get_date();
                cycle_durations.put(key, 0);
            }
        }

    }

    private void add_violation(String type, Long start_time, Long end_time) {
        if (violations == null) violations = new ArrayList<>();
        // A violation still running at the current time is stored with no end, so it stays open.
        // Daily break violations always keep their fixed end.
        if (end_time == now && !TextUtils.equals(type, "canada_daily_break_8")) end_time = null;

        // Violations ending at or before cutoff fall outside the reported window and are dropped.
        if (end_time == null || end_time > cutoff) violations.add(new Violation(
                type,
                TimeUtil.convertSecondsToTime(start_time),
                end_time != null ? TimeUtil.convertSecondsToTime(end_time) : null
        ));
    }

    private void add_potential_20_hour_violation(int total_duration, int drive_duration, long drive_end_time) {
        // Add potential violation
        if (potential_20_hour_violations == null) {
            potential_20_hour_violations = new ArrayList<>();
        }
        potential_20_hour_violations.add(
                new PotentialViolation(total_duration, drive_duration, drive_end_time)
        );
    }
    private void process_potential_20_hour_violations() {
        process_potential_20_hour_violations(0);
    }
    private void process_potential_20_hour_violations(int seconds_gained) {
        // The pending list is set to null after settling, so each shift's potentials are judged
        // only once.
        if (potential_20_hour_violations == null) potential_20_hour_violations = new ArrayList<>();
        for (PotentialViolation v : potential_20_hour_violations) {
            long total_duration = v.total_duration - seconds_gained;

            if (total_duration > 20*3600) {
                add_violation(
                        "canada_duty_20",
                        Math.max(
                                v.drive_end_time - v.drive_duration,
                                v.drive_end_time - (total_duration - 20 * 3600)
                        ),
                        v.drive_end_time
                );
            }
        }

        potential_20_hour_violations = null;
    }

    class PotentialViolation {
        long total_duration;
        long drive_duration;
        long drive_end_time;
        public PotentialViolation(long total_duration, long drive_duration, long drive_end_time) {
            this.total_duration = total_duration;
            this.drive_duration = drive_duration;
            this.drive_end_time = drive_end_time;
        }
    }

    private void increment_durations(Event event) {
        // Break events up by day
        TimeHolder s_time = new TimeHolder(event.time_long(), time_zone);
        TimeHolder e_time = new TimeHolder(s_time.time + event.duration, time_zone);
        while (s_time.time < e_time.time) {
            TimeHolder n_time = s_time.tomorrow_beginning_of_day();
            // Add durations for duty
            int duration = (int) Math.min(e_time.time - s_time.time, n_time.time - s_time.time);
            // Add duration for all days of cycle
            for (int i = 0; i < CYCLE_DAYS.get(cycle); i++) {
                String key = s_time.add_days(i).get_date();
                // Setup durations
                if (cycle_durations.get(key) == null) {
                    cycle_durations.put(key, 0);
                }

                // Add duration
                cycle_durations.put(key, cycle_durations.get(key) + duration);
            }

            // Prep for next iteration
            s_time = n_time;
        }
    }

    private void increment_break_durations(long break_start_time, int break_duration) {
        // Break events up by day
        TimeHolder s_time = new TimeHolder(break_start_time, time_zone);
        TimeHolder e_time = new TimeHolder(s_time.time + break_duration, time_zone);
        while (s_time.time < e_time.time) {
            TimeHolder n_time = s_time.tomorrow_beginning_of_day();
            // Add durations for break
            int duration = (int) Math.min(e_time.time - s_time.time, n_time.time - s_time.time);

            String key = s_time.get_date();
            // Setup durations
            if (break_durations.get(key) == null) {
                break_durations.put(key, 0);
            }

            // Add duration for just today
            break_durations.put(key, break_durations.get(key) + duration);

            // Prep for next iteration
            s_time = n_time;
        }
    }

}
