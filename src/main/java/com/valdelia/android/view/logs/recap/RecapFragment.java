/*
 * Builds one page of the hours recap for either the user's primary or secondary cycle, chosen by a
 * flag passed in through newInstance. onCreateView reads the flag and makes an adjusted copy of
 * today's log for that cycle. It picks availability times for the active or the non-active cycle
 * by comparing that copy with the live log, then inflates a layout with or without a break clock.
 * update then fills a table with rows for the recap days and any resets, the total and available
 * hours, and three or four RecapCycleWheelView gauges. update relies on view, user and
 * availability from onCreateView, so it runs only after a layout was inflated.
 */
package com.valdelia.android.view.logs.recap;

import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.valdelia.android.R;
import com.valdelia.android.model.Cycle;
import com.valdelia.android.model.CycleReset;
import com.valdelia.android.model.CycleSetting;
import com.valdelia.android.model.HOSAvailabilityTimes;
import com.valdelia.android.model.Log;
import com.valdelia.android.model.Recap;
import com.valdelia.android.model.User;
import com.valdelia.android.singleton.GlobalData;
import com.valdelia.android.singleton.LogsController;
import com.valdelia.android.util.BenchmarkUtil;
import com.valdelia.android.util.DebugLog;
import com.valdelia.android.util.time.DateUtil;
import com.valdelia.android.view.BaseFragment;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Locale;

public class RecapFragment extends BaseFragment {
    @SuppressWarnings("unused")
    private static final String TAG = "RecapFragment";

    /**
     * Times chosen in onCreateView; they also decide whether the layout has a break clock, so
     * update has to see this same object.
     */
    HOSAvailabilityTimes availability;

    LayoutInflater inflater;

    View view;

    /**
     * True for the primary-cycle page and false for the secondary one; it is set from the bundle
     * before anything else reads it.
     */
    boolean primaryCycle;

    /**
     * Today's log adjusted for this page's cycle; it keeps its previous value when the controller
     * has no log for today.
     */
    Log today;

    User user;

    /**
     * The flag is stored under "primary_cycle", the same key that loadDataFromBundle reads.
     */
    static RecapFragment newInstance(boolean primaryCycle) {
        RecapFragment f = new RecapFragment();

        Bundle args = new Bundle();
        args.putSerializable("primary_cycle", primaryCycle);
        f.setArguments(args);

        return f;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        BenchmarkUtil.start("recap_fragment");

        // The flag must be loaded before updateLog, which passes it to CycleSetting.
        loadDataFromBundle(savedInstanceState);

        this.inflater = inflater;

        // user must be set before updateLog, which hands it to CycleSetting.updateLogFromUser.
        user = GlobalData.getInstance().getUser(parentActivity);

        Log activeLog = LogsController.getInstance().getLogForToday(parentActivity);

        updateLog();
        // Active-cycle times are used only when both logs exist and this page's adjusted cycle
        // equals the live log's cycle; a secondary page whose cycle differs from the log's current
        // one gets the non-active times instead.
        boolean useAvailabilityTimesForActiveCycle = (today == null || activeLog == null
            || !TextUtils.equals(activeLog.cycle, today.cycle)) ? false : true;

        availability = useAvailabilityTimesForActiveCycle ? LogsController.getInstance().getAvailabilityTimesForActiveCycle()
            : LogsController.getInstance().getAvailabilityTimesNonActiveCycle();

        DebugLog.i("RecapFragment", "primaryCycle: " + primaryCycle + "    activeLog.cycle: "
            + (activeLog != null ? activeLog.cycle : null) + "    log.cycle: " + (today != null ? today.cycle : null)
            + "    user.cycle/cycle2: " + (user != null ? user.cycle + "|" + user.cycle2 : null) + "    useAvailabilityTimesForActiveCycle: "
            + useAvailabilityTimesForActiveCycle);
        // Without availability or a user, no layout is inflated and update is not called.
        if (availability != null && user != null) {
            // A non-null break_time_remaining selects the layout that contains breakClock, which
            // update fills later.
            view = inflater.inflate(availability.break_time_remaining != null ? R.layout.fragment_recap_with_break_clock
                : R.layout.fragment_recap, container, false);

            update();
        }

        BenchmarkUtil.stop("recap_fragment");

        return view;
    }

    /**
     * A saved state holding the flag is read instead of the arguments. A missing key reads as false.
     */
    protected void loadDataFromBundle(Bundle savedInstanceState) {
        Bundle bundle = null;
        if (savedInstanceState != null && savedInstanceState.containsKey("primary_cycle")) {
            bundle = savedInstanceState;
        } else {
            bundle = getArguments();
        }

        primaryCycle = bundle.getBoolean("primary_cycle");
    }

    /**
     * Builds a new Log from the controller's log for today instead of changing that instance, then
     * lets CycleSetting.updateLogFromUser adjust it from the user and the primary flag.
     */
    private void updateLog() {
        Log t = LogsController.getInstance().getLogForToday(parentActivity);
        if (t != null) {
            today = new Log(t);
            CycleSetting.updateLogFromUser(today, user, primaryCycle);
        }
    }

    /**
     * Rebuilds the table from scratch on each call, and removeAllViews keeps repeated calls from
     * stacking up rows; view must already be inflated.
     */
    public void update() {
        TableLayout daysTableLayout = (TableLayout) view.findViewById(R.id.recapDaysTableLayout);
        daysTableLayout.removeAllViews();

        // Always two decimals in the default locale, so 8.5 hours shows as "8.50".
        NumberFormat formatter = DecimalFormat.getInstance();
        formatter.setMinimumFractionDigits(2);
        formatter.setMaximumFractionDigits(2);

        // today is refreshed here so that each call reflects the current log.
        updateLog();
        if (today != null) {
            // The secondary page shows data only when the user has a secondary cycle.
            if (primaryCycle || user.secondary_cycle()) {
                Recap recap = LogsController.getInstance().generateRecap(parentActivity, user, today, availability);

                TextView cycleText = (TextView) view.findViewById(R.id.cycleText);
                cycleText.setText(Cycle.CYCLE_TYPES.get(today.cycle).name(parentActivity));

                // The loop stops one short of the list size, so the last entry of recap.days gets
                // no row here, and an empty list adds nothing.
                for (int i = 0; i < recap.days.size() - 1; i++) {
                    Recap.Day day = recap.days.get(i);
                    Recap.Day nextDay;
                    if (i + 1 < recap.days.size()) {
                        nextDay = recap.days.get(i + 1);
                    } else {
                        // Make sure this is null
                        nextDay = null;
                    }

                    String dayOfWeek = DateUtil.displayDayOfWeek(day.date, false);
                    String date = DateUtil.displayMonthAndDayShort(day.date);

                    // The reset row is added above the row of the day on which the reset happened.
                    if (day.reset != null) {
                        String text = CycleReset.CYCLE_RESET_TYPES.get(day.reset).description(parentActivity)
                            + resources.getString(R.string.on).toLowerCase(Locale.US) + " " + dayOfWeek;

                        View tableRow = inflater.inflate(R.layout.recap_cycle_reset_row, null);
                        TextView textView = (TextView) tableRow.findViewById(R.id.text);
                        textView.setText(text);

                        daysTableLayout.addView(tableRow);
                    }

                    View tableRow = generateRecapDayRow(inflater, dayOfWeek, date, formatter.format(day.hours));

                    // The row just before a reset day gets a white background, but only when the
                    // table already has a child, so the very first row stays plain unless a reset
                    // row came before it. setBackground exists from Jelly Bean on, and older
                    // releases use setBackgroundDrawable.
                    if (nextDay != null && nextDay.reset != null && daysTableLayout.getChildCount() > 0) {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                            tableRow.setBackground(new ColorDrawable(resources.getColor(R.color.white)));
                        } else {
                            tableRow.setBackgroundDrawable(new ColorDrawable(resources.getColor(R.color.white)));
                        }
                    }

                    daysTableLayout.addView(tableRow);
                }

                // Show the last X days total unless a restart happened earlier in the cycle
                boolean lastXDays = recap.reset_today || !recap.reset_in_cycle;

                // With no earlier restart, or a restart today, the label joins total_hours, last,
                // recap_days and days with spaces; after a restart earlier in the cycle, it uses
                // the since-restart label instead.
                String totalHoursText = lastXDays ? resources.getString(R.string.total_hours)
                    + " "
                    + resources.getString(R.string.last)
                    + " "
                    + recap.recap_days
                    + " "
                    + resources.getString(R.string.days) : resources.getString(R.string.total_hours_since_restart);

                TextView totalHoursLabel = (TextView) view.findViewById(R.id.totalHoursLabel);
                totalHoursLabel.setText(totalHoursText);

                TextView totalHoursSinceRestart = (TextView) view.findViewById(R.id.totalHoursSinceRestart);
                totalHoursSinceRestart.setText(formatter.format(recap.total_hours));

                // Add cycle reset row for today
                if (recap.reset_today) {
                    // The description comes from the reset type of today's log; when there is no
                    // reset today, the row stays in the layout but is hidden with GONE.
                    String text = CycleReset.CYCLE_RESET_TYPES.get(today.reset_type()).description(parentActivity)
                        + resources.getString(R.string.today);

                    ((TextView) view.findViewById(R.id.cycleResetRowToday).findViewById(R.id.text)).setText(text);
                } else {
                    view.findViewById(R.id.cycleResetRowToday).setVisibility(View.GONE);
                }

                // 'Other' cycle and canada oil are special cases
                if (TextUtils.equals(today.cycle, "Other")) {
                    totalHoursSinceRestart.setText(formatter.format(recap.total_hours));

                    TextView hoursAvailableTodayView = ((TextView) view.findViewById(R.id.hoursAvailableToday));
                    TextView hoursAvailableTomorrowView = ((TextView) view.findViewById(R.id.hoursAvailableTomorrow));

                    // For the Other cycle the total is still shown, but both available-hours
                    // fields read N/A.
                    hoursAvailableTodayView.setText(R.string.na);
                    hoursAvailableTomorrowView.setText(R.string.na);
                } else if (TextUtils.equals(today.cycle, "canada_oil")) {
                    totalHoursSinceRestart.setText(formatter.format(recap.total_hours));

                    // Canada oil has no availability times
                    view.findViewById(R.id.hoursAvailableTodayLayout).setVisibility(View.GONE);
                    view.findViewById(R.id.hoursAvailableTomorrowLayout).setVisibility(View.GONE);
                } else {
                    // Display hours available for today and tomorrow
                    TextView hoursAvailableTodayView = ((TextView) view.findViewById(R.id.hoursAvailableToday));
                    TextView hoursAvailableTomorrowView = ((TextView) view.findViewById(R.id.hoursAvailableTomorrow));

                    hoursAvailableTodayView.setText(formatter.format(recap.hours_available));
                    hoursAvailableTomorrowView.setText(formatter.format(recap.hours_available_tomorrow));
                }

                // Display hours worked today
                TextView hoursTodayView = ((TextView) view.findViewById(R.id.hoursWorkedToday));
                hoursTodayView.setText(formatter.format(recap.hours_today));

                // The clock block is hidden only for the Other cycle, yet the wheels below are
                // still set for it.
                view.findViewById(R.id.clockLayout).setVisibility(
                    !TextUtils.equals(today.cycle, "Other") ? View.VISIBLE : View.GONE);

                // Update clocks
                RecapCycleWheelView driveWheel = (RecapCycleWheelView) view.findViewById(R.id.driveClock);
                RecapCycleWheelView shiftWheel = (RecapCycleWheelView) view.findViewById(R.id.shiftClock);
                RecapCycleWheelView cycleWheel = (RecapCycleWheelView) view.findViewById(R.id.cycleClock);
                // Each maximum is the configured hours converted to seconds, so 11 drive hours
                // gives 39600 s; a cycle configured with 0 hours makes its wheel show N/A with a
                // full ring.
                driveWheel.setClock(RecapCycleWheelView.TYPE_DRIVE, availability.get_drive_time_remaining(today.cycle),
                    Cycle.CYCLE_TYPES.get(today.cycle).drive_hours * 3600);

                shiftWheel.setClock(RecapCycleWheelView.TYPE_SHIFT, availability.shift_time_remaining,
                    Cycle.CYCLE_TYPES.get(today.cycle).shift_hours(today) * 3600);

                cycleWheel.setClock(RecapCycleWheelView.TYPE_CYCLE, availability.cycle_time_remaining, Cycle.CYCLE_TYPES
                    .get(today.cycle).hours * 3600);

                // Show break clock if a break time is available
                if (availability.break_time_remaining != null) {
                    RecapCycleWheelView breakWheel = (RecapCycleWheelView) view.findViewById(R.id.breakClock);
                    // The break gauge is always measured against a fixed 8 hours, which is 28800
                    // s.
                    breakWheel.setClock(RecapCycleWheelView.TYPE_BREAK, availability.break_time_remaining.intValue(), 8 * 3600);
                } else if (TextUtils.equals(today.cycle, "canada_oil")) {
                    // A canada_oil cycle without break time hides each clock whose configured
                    // hours are zero.
                    view.findViewById(R.id.driveClockLayout).setVisibility(
                        Cycle.CYCLE_TYPES.get(today.cycle).drive_hours == 0 ? View.GONE : View.VISIBLE);
                    view.findViewById(R.id.shiftClockLayout).setVisibility(
                        Cycle.CYCLE_TYPES.get(today.cycle).shift_hours(today) == 0 ? View.GONE : View.VISIBLE);
                    view.findViewById(R.id.cycleClockLayout).setVisibility(
                        Cycle.CYCLE_TYPES.get(today.cycle).hours == 0 ? View.GONE : View.VISIBLE);
                }
            }
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // parentActivity is set here and read by onCreateView and update, which relies on attach
        // coming before view creation.
        parentActivity = activity;
    }

    /**
     * The row is inflated without a parent, and the caller adds it to the table.
     */
    private View generateRecapDayRow(LayoutInflater inflater, String dayOfWeek, String date, String hours) {
        TableRow tr = (TableRow) inflater.inflate(R.layout.recap_day_row, null);
        ((TextView) tr.findViewById(R.id.param)).setText(dayOfWeek);
        ((TextView) tr.findViewById(R.id.param2)).setText(date);
        ((TextView) tr.findViewById(R.id.value)).setText(hours);
        return tr;
    }
}
