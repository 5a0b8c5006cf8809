/*
 * Works out hours-of-service results for a log on the "canada_oil" cycle. initialize trims the
 * driver's events to a window ending at the log's end (capped at now) and runs analyze straight
 * away. analyze walks the events in time order once. It keeps running shift totals, per-day duty,
 * drive and break totals, split-sleeper state and 8-hour reset state, and it records violations as
 * it goes. The 16-hour checks are held back until a sleeper period or a reset settles how much
 * time to credit. The getters only read what analyze left behind, so initialize must run before
 * any of them.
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

public class CanadaSouthOilAnalyzer extends CycleAnalyzer implements CycleAnalyzerInterface {
    private static final String TAG = "CanadaSouthOilAnalyzer";
    User driver;
    List<Event> events;
    String cycle;
    String time_zone;
    /**
     * Epoch seconds taken once in initialize; it caps end_time, marks violations as still running,
     * and anchors the next availability check.
     */
    long now;
    long end_time;
    int hos_check_interval;
    long start_time;
    /**
     * Start of the reporting window: violations that end at or before it are dropped, and the
     * daily break check starts here.
     */
    long cutoff;

    List<Violation> violations = new ArrayList<Violation>();

    /**
     * Running seconds for the current shift; an 8-hour reset sets them to zero, and a completed
     * split-sleeper pair rewinds them.
     */
    int shift_duration;
    int drive_duration;
    int total_duration;

    /**
     * Keyed by the local date string from TimeHolder.get_date; an event that crosses midnight is
     * split between both dates.
     */
    Map<String, Integer> drive_durations;
    Map<String, Integer> shift_durations;

    /**
     * Per-day break seconds, counting only breaks of at least 30 minutes and only day slices of at
     * least 30 minutes.
     */
    Map<String, Integer> break_durations;
    /**
     * {start, length} pairs in seconds for 8-hour-plus breaks that reset the shift;
     * allocate_shift_reset_durations spreads them over days.
     */
    List<long[]> shift_reset_periods;
    /**
     * Per-day share of break time given to shift resets; the daily break check subtracts it from
     * the day's break total.
     */
    Map<String, Integer> shift_reset_durations;

    /**
     * Split-sleeper thresholds in hours: 4 and 8 with a co-driver, otherwise 2 and 10.
     */
    int split_min;
    int split_total;

    /**
     * {start, length} pairs for breaks of 24 hours or more, appended in event order and so sorted
     * by start, which num_24_hour_breaks relies on to stop early.
     */
    List<long[]> break_24_periods;
    /**
     * Per-day cache of the 24-hour break count for the 24 days ending with that day.
     */
    Map<String, Integer> num_24_hour_breaks;

    @Override
    public void initialize(User driver, Log log, int extra_days, List<Event> events, List<CycleReset> resets) {
        BenchmarkUtil.start("CanadaSouthOilAnalyzer_initialize");
        this.driver = driver;
        this.cycle = log.cycle;
        this.time_zone = log.time_zone;
        this.split_min = log.has_co_driver() ? 4 : 2;
        this.split_total = log.has_co_driver() ? 8 : 10;

        this.now = System.currentTimeMillis() / 1000;
        // The log's end time is capped at the current time
        this.end_time = Math.min(log.utc_end_time_long(), now);
        // Reaches 23 days further back than cutoff, so a day at cutoff still has the full 24 days
        // of history for the 24-hour break check; end_time - 1 makes a log that ends exactly at
        // midnight fall on its own last day.
        this.start_time = (new TimeHolder(end_time - 1, time_zone)).beginning_of_day(-(extra_days + 23)).time;
        this.cutoff = (new TimeHolder(end_time - 1, time_zone)).beginning_of_day(-extra_days).time;
        this.events = LogsController.getInstance().getEventsBetweenTimes(events, start_time, end_time);
        this.hos_check_interval = log.get_hos_availability_check_seconds_interval(driver);
        DebugLog.v(TAG, "initialize" + "    log: " + log.date+ "    " + log.cycle + "    " + log.time_zone + "    extra_days: " + extra_days + "    events: " + this.events.size());
        // Runs the analysis now, because every getter reads the maps and totals it fills.
        this.analyze();
        BenchmarkUtil.stop("CanadaSouthOilAnalyzer_initialize");
    }

    @Override
    public HOSAvailabilityTimes get_hos_availability_times() {
        String today = (new TimeHolder(end_time, time_zone)).get_date();

        int cycle_time_remaining = 0;

        // Remaining shift time is the tightest of three limits. Example: 15h elapsed since the
        // last reset gives 57600 - 54000 = 3600, and 10h on duty gives 50400 - 36000 = 14400, so
        // the result is 3600 unless today's 14-hour total is lower.
        int shift_time_remaining = Math.min(57600 - total_duration, 50400 - shift_duration);
        shift_time_remaining = Math.min(shift_time_remaining, 50400 - (shift_durations.get(today) != null ? shift_durations.get(today) : 0));
        // Limits already passed come out negative; they are clamped to zero.
        shift_time_remaining = Math.max(shift_time_remaining, 0);

        // Takes the lower of the 13-hour limit for the shift and for today.
        int drive_time_remaining = Math.min(46800 - drive_duration, 46800 - (drive_durations.get(today) != null ? drive_durations.get(today) : 0));
        drive_time_remaining = Math.max(drive_time_remaining, 0);

        if (drive_time_remaining > shift_time_remaining) {
            // Drive time can't exceed the remaining shift time
            drive_time_remaining = shift_time_remaining;
        }

        HOSAvailabilityTimes hos_availability_times = new HOSAvailabilityTimes();

        // This cycle tracks no cycle total, so the remaining cycle time is always reported as 0.
        hos_availability_times.cycle_time_remaining = cycle_time_remaining;
        hos_availability_times.shift_time_remaining = shift_time_remaining;
        hos_availability_times.drive_time_remaining = drive_time_remaining;

        hos_availability_times.checked_at = System.currentTimeMillis() / 1000;
        // Rounds now down to a multiple of the interval and adds one interval. Example: now = 1000
        // with an interval of 300 gives 1000 - 100 + 300 = 1200.
        hos_availability_times.next_hos_availability_check_at = now - (now % hos_check_interval) + hos_check_interval;

        return hos_availability_times;
    }

    @Override
    public List<CycleReset> get_cycle_resets() {
        // No cycle resets are tracked for this cycle.
        return new ArrayList<CycleReset>();
    }

    @Override
    public List<Violation> get_violations() {
        return this.violations != null ? this.violations : new ArrayList<Violation>();
    }

    @Override
    public long get_cutoff() {
        return cutoff;
    }

    private void analyze() {
        BenchmarkUtil.start("CanadaSouthOilAnalyzer_analyze");
        shift_durations = new HashMap<String, Integer>();
        drive_durations = new HashMap<String, Integer>();
        break_durations = new HashMap<String, Integer>();

        shift_duration = 0;
        drive_duration = 0;
        total_duration = 0;

        shift_reset_periods = new ArrayList<long[]>();
        shift_reset_durations = new HashMap<String, Integer>();

        break_24_periods = new ArrayList<long[]>();
        num_24_hour_breaks = new HashMap<String, Integer>();

        // Becomes sleep_status_sleep once the current run of sleeper or off-duty reaches 8 hours,
        // and stays there until the break run ends.
        int shift_reset_status = sleep_status_break;
        int continuous_drive_duration = 0;
        int sleeper_duration = 0;
        int break_duration = 0;
        // Seconds of sleeper or off-duty since the last waiting event; waiting counts as break but
        // restarts this count.
        int off_duty_since_on_duty_duration = 0;

        // Length of the stored first half of a split-sleeper pair; the three totals below count
        // only what comes after it.
        int split_sleep_duration = 0;
        int split_total_duration = 0;
        int split_shift_duration = 0;
        int split_drive_duration = 0;

        for (int i = 0; i < events.size(); i++) {
            Event event = events.get(i);
            Event next_e = i + 1 < events.size() ? events.get(i + 1) : null;

            // Each event lasts until the next one starts, and the last one lasts until end_time;
            // end_time_long is stored on the event for the checks below.
            event.duration = (int) ((next_e != null ? next_e.time_long() : end_time) - event.time_long());
            event.end_time_long = event.time_long() + event.duration;

            total_duration += event.duration;

            // Accumulates only once a first split half exists, so a completed pair can rewind the
            // shift to the time after that half.
            if (split_sleep_duration > 0) {
                split_total_duration += event.duration;
            }

            // ALL ON DUTY
            if (TextUtils.equals(event.type, "driving") || TextUtils.equals(event.type, "on_duty")) {
                // Splits the on-duty or driving time across local days for the daily 13- and
                // 14-hour checks.
                increment_durations(event);
                shift_duration += event.duration;

                if (split_sleep_duration > 0) {
                    split_shift_duration += event.duration;
                }
            }

            // Driving
            if (TextUtils.equals(event.type, "driving")) {
                drive_duration += event.duration;
                continuous_drive_duration += event.duration;

                if (split_sleep_duration > 0) {
                    split_drive_duration += event.duration;
                }
            }

            // Sleeper
            if (TextUtils.equals(event.type, "sleeper")) {
                sleeper_duration += event.duration;
            }

            // Judges a sleeper run once, when the next event is not sleeper or there is none.
            if (sleeper_duration > 0) {
                boolean is_last = next_e == null || !TextUtils.equals(next_e.type, "sleeper");

                if (is_last) {

                    // Split sleeper period
                    if (sleeper_duration >= split_min * 60 * 60 && sleeper_duration < 8 * 60 * 60) {
                        // Example without a co-driver: a stored 3h half plus a 7h run gives 10h,
                        // which meets 10h, so the totals rewind to what came after the 3h half,
                        // including this 7h run.
                        boolean is_split_sleeper = split_sleep_duration + sleeper_duration >= split_total * 60 * 60;

                        if (is_split_sleeper) {
                            total_duration = split_total_duration;
                            shift_duration = split_shift_duration;
                            drive_duration = split_drive_duration;
                        }

                        // The current run becomes the new first half when none is stored, when a
                        // pair has just completed, or when it is longer than the stored half.
                        if (split_sleep_duration == 0 || is_split_sleeper || sleeper_duration > split_sleep_duration) {
                            // remove the previous sleeper_duration
                            if (!is_split_sleeper) {
                                split_sleep_duration = 0;
                            }

                            // A completed pair credits the earlier half's length to the pending
                            // 16-hour checks; otherwise split_sleep_duration was zeroed above, so
                            // they are judged without credit.
                            process_potential_16_hour_violations(split_sleep_duration);

                            split_sleep_duration = sleeper_duration;
                            split_total_duration = 0;
                            split_shift_duration = 0;
                            split_drive_duration = 0;
                        }
                    }

                    sleeper_duration = 0;
                }
            }

            // BREAK

            if (
                    TextUtils.equals(event.type, "sleeper")
                            || TextUtils.equals(event.type, "off_duty")
                            || TextUtils.equals(event.type, "waiting")
                    ) {
                break_duration += event.duration;

                if (TextUtils.equals(event.type, "waiting")) {
                    // Waiting interrupts the continuous off-duty run
                    if (shift_reset_status == sleep_status_sleep || off_duty_since_on_duty_duration >= 8 * 60 * 60) {
                        shift_reset_status = sleep_status_sleep;
                    } else {
                        shift_reset_status = sleep_status_break;
                    }

                    off_duty_since_on_duty_duration = 0;
                } else {
                    off_duty_since_on_duty_duration += event.duration;

                    if (shift_reset_status == sleep_status_sleep || off_duty_since_on_duty_duration >= 8 * 60 * 60) {
                        shift_reset_status = sleep_status_sleep;
                    } else {
                        shift_reset_status = sleep_status_break;
                    }
                }
            }

            // Closes a break run when the next event is not sleeper, off-duty or waiting.
            if (break_duration > 0) {
                boolean is_last = next_e == null || !(TextUtils.equals(next_e.type, "sleeper") || TextUtils.equals(next_e.type, "off_duty") || TextUtils.equals(next_e.type, "waiting"));
                if (is_last) {

                    if (break_duration >= 30 * 60) {
                        // The break started break_duration seconds before this last event ends.
                        long break_start_time = event.end_time_long() - break_duration;
                        increment_break_durations(break_start_time, break_duration, shift_reset_status == sleep_status_sleep);
                    }

                    // A run that reached 8 hours without waiting in between resets the shift and
                    // clears split state; the pending 16-hour checks are then judged with no
                    // credit.
                    if (shift_reset_status == sleep_status_sleep) {
                        total_duration = 0;
                        shift_duration = 0;
                        drive_duration = 0;
                        split_sleep_duration = 0;
                        split_total_duration = 0;
                        split_shift_duration = 0;
                        split_drive_duration = 0;

                        process_potential_16_hour_violations();
                    }

                    // Clears break state so the next run starts fresh.
                    break_duration = 0;
                    off_duty_since_on_duty_duration = 0;
                    shift_reset_status = sleep_status_break;

                }
            }

            // DAILY VIOLATIONS
            if (continuous_drive_duration > 0) {
                boolean is_last_e = next_e == null || !TextUtils.equals(next_e.type, "driving");

                if (is_last_e) {

                    if (event.end_time_long() < cutoff) { // Ignore violations before the cutoff
                        continuous_drive_duration = 0;
                        // This is the last block of the loop body, so continue skips only this
                        // run's checks.
                        continue;
                    }

                    if (this.drive_duration > 46800) {
                        // Marks the part past 13 hours, but not before this run started. Example:
                        // 14h driven with a 2h run ending at T gives max(T - 7200, T - 3600) = T -
                        // 3600.
                        add_violation("canada_oil_driving_13",
                                Math.max(
                                        event.end_time_long() - continuous_drive_duration,
                                        event.end_time_long() - (drive_duration - 46800)
                                ),
                                event.end_time_long()
                        );
                    }

                    if (shift_duration > 50400) {
                        add_violation("canada_oil_duty_14",
                                Math.max(
                                        event.end_time_long() - continuous_drive_duration,
                                        event.end_time_long() - (shift_duration - 50400)
                                ),
                                event.end_time_long()
                        );
                    }

                    if (total_duration > 16 * 60 * 60) {
                        // Held instead of recorded, because a later split half can subtract time
                        // from this total.
                        add_potential_16_hour_violation(total_duration, continuous_drive_duration, event.end_time_long());
                    }

                    TimeHolder end_driving_time = new TimeHolder(event.end_time_long(), time_zone);
                    TimeHolder tomorrow_driving_time;
                    // Visits each local day that this driving run touches, clipping the violation
                    // span to both the day and the run.
                    for (TimeHolder driving_time = new TimeHolder(event.end_time_long() - continuous_drive_duration, time_zone);
                         driving_time.time < end_driving_time.time;
                         driving_time = tomorrow_driving_time) {
                        String day = driving_time.get_date();
                        tomorrow_driving_time = driving_time.tomorrow_beginning_of_day();

                        long day_drive_duration = drive_durations.get(day) != null ? drive_durations.get(day) : 0;

                        if (day_drive_duration > 46800) {
                            long start_time = Math.max(event.end_time_long() - continuous_drive_duration, driving_time.time);
                            long end_time = Math.min(tomorrow_driving_time.time, event.end_time_long());
                            add_violation("canada_oil_daily_driving_13",
                                    Math.max(
                                            start_time,
                                            end_time - (day_drive_duration - 46800)
                                    ),
                                    end_time
                            );
                        }

                        long day_shift_duration = shift_durations.get(day) != null ? shift_durations.get(day) : 0;

                        if (day_shift_duration > 50400) {
                            long start_time = Math.max(event.end_time_long() - continuous_drive_duration, driving_time.time);
                            long end_time = Math.min(tomorrow_driving_time.time, event.end_time_long());
                            add_violation("canada_oil_daily_duty_14",
                                    Math.max(
                                            start_time,
                                            end_time - (day_shift_duration - 50400)
                                    ),
                                    end_time
                            );
                        }

                        // Check the previous 24 days
                        int day_break_24_count = num_24_hour_breaks(day, tomorrow_driving_time.add_days(-24).time, tomorrow_driving_time.time);
                        // Flags the run's whole slice of this day when fewer than three full
                        // 24-hour periods of break fall in the 24 days ending at this day's end.
                        if (day_break_24_count < 3) {
                            long start_time = Math.max(event.end_time_long() - continuous_drive_duration, driving_time.time);
                            long end_time = Math.min(tomorrow_driving_time.time, event.end_time_long());
                            add_violation("canada_oil_break_3_24",
                                    start_time,
                                    end_time
                            );
                        }

                    }

                    continuous_drive_duration = 0;
                }
            }

        }

        // Settles any 16-hour checks still pending at the end of the events, with no credit.
        process_potential_16_hour_violations();

        // Must follow the loop, since it reads break_durations and shift_reset_periods filled
        // there.
        allocate_shift_reset_durations();

        // DAILY BREAK VIOLATIONS
        TimeHolder date = new TimeHolder(cutoff, time_zone);
        // Checks each full day from cutoff up to the start of end_time's day; the current partial
        // day is not checked.
        TimeHolder end_date = new TimeHolder(end_time, time_zone).beginning_of_day();
        TimeHolder tomorrow_date;
        for (; date.time < end_date.time; date = tomorrow_date) {
            tomorrow_date = date.tomorrow_beginning_of_day();

            String day = date.get_date();

            int day_break = break_durations.get(day) != null ? break_durations.get(day) : 0;
            int day_shift_reset = shift_reset_durations.get(day) != null ? shift_reset_durations.get(day) : 0;

            // A day fails with under 10h of break, or with under 2h of break left after its reset
            // share. Example: 11h of break with 9.5h allocated to a reset leaves 1.5h, which
            // fails.
            if (day_break < 10 * 60 * 60 || day_break - day_shift_reset < 2 * 60 * 60) {
                add_violation("canada_oil_daily_break_10",
                        date.time,
                        tomorrow_date.time
                );
            }

        }
        BenchmarkUtil.stop("CanadaSouthOilAnalyzer_analyze");
    }

    /**
     * Converts epoch seconds to time values and records a violation, dropping any that end at or
     * before cutoff.
     */
    private void add_violation(String type, Long start_time, Long end_time) {
        if (this.violations == null) {
            this.violations = new ArrayList<Violation>();
        }

        // A violation still running at the current time stays open-ended
        if (end_time == now && !TextUtils.equals(type, "canada_oil_daily_break_10")) {
            // Daily break violations always keep their day end.
            end_time = null;
        }

        if (end_time == null || end_time > cutoff) {
            violations.add(new Violation(type, TimeUtil.convertSecondsToTime(start_time), end_time != null ? TimeUtil.convertSecondsToTime(end_time) : null));
        }
    }

    /**
     * Snapshot of a driving run whose shift total passed 16 hours, kept until the split or reset
     * outcome is known.
     */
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

    /**
     * Null until the first pending entry; it is set back to null each time the list is processed.
     */
    List<PotentialViolation> potential_16_hour_violations;

    private void add_potential_16_hour_violation(int total_duration, int drive_duration, long drive_end_time) {
        if (potential_16_hour_violations == null) {
            potential_16_hour_violations = new ArrayList<PotentialViolation>();
        }

        potential_16_hour_violations.add(new PotentialViolation(total_duration, drive_duration, drive_end_time));
    }

    private void process_potential_16_hour_violations() {
        process_potential_16_hour_violations(0);
    }

    /**
     * Subtracts the credited seconds from each pending total and records the part still over 16
     * hours, but not before the run started.
     */
    private void process_potential_16_hour_violations(int seconds_gained) {
        if (potential_16_hour_violations == null) {
            potential_16_hour_violations = new ArrayList<PotentialViolation>();
        }

        for (PotentialViolation v : potential_16_hour_violations) {
            long d = v.total_duration - seconds_gained;
            if (d > 57600) {
                add_violation("canada_oil_duty_16",
                        Math.max(
                                v.drive_end_time - v.drive_duration,
                                v.drive_end_time - (d - 57600)
                        ),
                        v.drive_end_time
                );
            }
        }

        potential_16_hour_violations = null;
    }

    /**
     * Spreads up to 8 hours of each reset period over the days it covers. A day takes only its
     * break time beyond 2 hours not already allocated, capped by the period's slice of that day.
     * Example: a 10h period from 20:00 to 06:00, with 4h and 6h of break on the two days, gives
     * the first day 2h; the second day takes 4h and then the last 2h on top, as the last day.
     */
    private void allocate_shift_reset_durations() {
        for (long[] period : shift_reset_periods) {
            long start_time = period[0];
            long duration = period[1];
            long end_time = start_time + duration;
            long break_duration = 8 * 60 * 60;

            for (TimeHolder time = new TimeHolder(start_time, time_zone);
                    time.time < end_time && break_duration > 0;
                    time = time.tomorrow_beginning_of_day()
                    ) {
                // Seconds of the period that fall within this local day.
                int t_duration = (int) Math.min(end_time - time.time, time.tomorrow_beginning_of_day().time - time.time);
                String day = time.get_date();

                int d_total_duration = break_durations.get(day) != null ? break_durations.get(day) : 0;
                int d_shift_reset_duration = shift_reset_durations.get(day) != null ? shift_reset_durations.get(day) : 0;

                int d_available_120_min = Math.max(d_total_duration - d_shift_reset_duration - (2 * 60 * 60), 0);
                int d_available_120_min_and_time = Math.min(d_available_120_min, t_duration);

                int d_allocate = (int) Math.min(d_available_120_min_and_time, break_duration);

                break_duration -= d_allocate;
                d_shift_reset_duration += d_allocate;

                // Whatever the following day can't hold stays on this day
                if (break_duration > 0) {
                    // On the last day the remainder is forced onto it. On a middle day, any part
                    // the next day's slice cannot hold stays here.
                    if (end_time <= time.tomorrow_beginning_of_day().time) { // It's the last day
                        d_shift_reset_duration += break_duration;
                    } else {   // It's a day in between
                        TimeHolder next_time = time.tomorrow_beginning_of_day();
                        long nt_duration = Math.min(
                                end_time - next_time.time,
                                next_time.tomorrow_beginning_of_day().time - next_time.time
                        );
                        long nt_durationb = break_duration - nt_duration;
                        if (nt_durationb > 0) {
                            break_duration -= nt_durationb;
                            d_shift_reset_duration += nt_durationb;
                        }
                    }
                }

                shift_reset_durations.put(day, d_shift_reset_duration);
            }
        }
    }

    /**
     * Example: a 23:00 to 01:00 event adds 3600 seconds to each of the two dates, and only to
     * driving totals when it is driving.
     */
    private void increment_durations(Event event) {
        for (TimeHolder time = new TimeHolder(event.time_long(), time_zone);
             time.time < event.end_time_long();
             time = time.tomorrow_beginning_of_day()) {
            int t_duration = (int) Math.min(event.end_time_long() - time.time, time.tomorrow_beginning_of_day().time - time.time);
            String day = time.get_date();

            if (shift_durations.get(day) == null) {
                shift_durations.put(day, 0);
            }
            shift_durations.put(day, shift_durations.get(day) + t_duration);

            if (TextUtils.equals(event.type, "driving")) {
                if (drive_durations.get(day) == null) {
                    drive_durations.put(day, 0);
                }
                drive_durations.put(day, drive_durations.get(day) + t_duration);
            }
        }
    }

    /**
     * Records a break that has already passed the 30-minute check, and files long breaks in the
     * period lists before splitting the break by day.
     */
    private void increment_break_durations(long break_start_time, int break_duration, boolean shift_reseting) {
        // Shift-resetting breaks of 8 hours or more
        if (shift_reseting && break_duration >= 8*60*60) {
            shift_reset_periods.add(new long[]{break_start_time, break_duration});
        }

        // Breaks of 24 hours or more
        if (break_duration >= 24*60*60) {
            break_24_periods.add(new long[]{break_start_time, break_duration});
        }

        for (TimeHolder time = new TimeHolder(break_start_time, time_zone);
             time.time < break_start_time + break_duration;
             time = time.tomorrow_beginning_of_day()) {
            int t_duration = (int) Math.min(break_duration - (time.time - break_start_time), time.tomorrow_beginning_of_day().time - time.time);

            // Only the part of a day that is at least 30 minutes counts
            if (t_duration >= 30 * 60) {
                String day = time.get_date();

                if (break_durations.get(day) == null) {
                    break_durations.put(day, 0);
                }
                break_durations.put(day, break_durations.get(day) + t_duration);
            }
        }
    }

    /**
     * Computed once per day and then served from the cache; each overlapping period adds its whole
     * 24-hour multiples, so a 47h overlap counts as 1.
     */
    private int num_24_hour_breaks(String day, long start_time, long end_time) {
        if (num_24_hour_breaks.get(day) == null) {
            num_24_hour_breaks.put(day, 0);

            for (long[] period : break_24_periods) {
                if (period[0] + period[1] <= start_time) continue;

                // Periods are in start order, so none after this one can overlap the window.
                if (period[0] >= end_time) break;

                long s_time = Math.max(period[0], start_time);
                long e_time = Math.min(period[0] + period[1], end_time);

                num_24_hour_breaks.put(day, num_24_hour_breaks.get(day) + ((int) (e_time - s_time)) / (24 * 60 * 60));
            }

            return num_24_hour_breaks.get(day);
        } else {
            return num_24_hour_breaks.get(day);
        }
    }
}
