package com.valdelia.android.view.custom;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.NumberPicker;

import com.valdelia.android.R;

import java.util.ArrayList;
import java.util.List;

/**
 * A time picker dialog built on the {@link KTTimePicker} widget.
 */
public class KTTimePickerDialog extends AlertDialog implements DialogInterface.OnClickListener, KTTimePicker.OnTimeChangedListener
{
    private static final String TAG = "KTTimePickerDialog";
    private static final String IS_24_HOUR = "is24hour";
    public static final String HOUR = "hour";
    public static final String MINUTE = "minute";
    public static final String SECOND = "second";

    private final KTTimePicker mTimePicker;
    private final OnTimeSetListener mCallback;

    int mInitialHourOfDay;
    int mInitialMinute;
    int mInitialSecond;
    boolean mIs24HourView;

    /**
     * The step in seconds. At 60 or more, the seconds picker is hidden. Whole-minute multiples
     * above 60 turn the minute picker into steps.
     */
    int secondsInterval = 1;
    int seconds;
    private boolean mTimeSetPending;

    /**
     * Creates a new time picker dialog with the specified theme.
     *
     * @param context
     * @param theme the theme to apply to this dialog
     * @param callBack How parent is notified.
     * @param hourOfDay The initial hour.
     * @param minute The initial minute.
     * @param second The initial second.
     * @param is24HourView Whether this is a 24 hour view, or AM/PM.
     * @param secondsInterval The step in seconds.
     */
    public KTTimePickerDialog(
            Context context, int theme, OnTimeSetListener callBack,
            int hourOfDay, int minute, int second, boolean is24HourView, int secondsInterval)
    {
        super(context, theme);

        mCallback = callBack;
        mInitialHourOfDay = hourOfDay;
        mInitialMinute = minute;
        mInitialSecond = second;
        mIs24HourView = is24HourView;
        this.secondsInterval = secondsInterval;

        setIcon(0);
        setTitle(R.string.set_time);

        Context themeContext = getContext();
        setButton(DialogInterface.BUTTON_NEGATIVE, themeContext.getText(R.string.cancel), this);
        setButton(DialogInterface.BUTTON_POSITIVE, themeContext.getText(R.string.done), this);

        LayoutInflater inflater =
                (LayoutInflater) themeContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.time_picker_dialog, null);
        setView(view);
        mTimePicker = (KTTimePicker) view.findViewById(R.id.timePicker);

        // initialize state
        mTimePicker.setIs24HourView(mIs24HourView);
        mTimePicker.setCurrentHour(mInitialHourOfDay);
        mTimePicker.setCurrentMinute(mInitialMinute);
        mTimePicker.setCurrentSecond(mInitialSecond);
        mTimePicker.setOnTimeChangedListener(this);

        if (secondsInterval >= 60)
            mTimePicker.setSecondsEnabled(false);

        // Total seconds. Example: 1:30:15 gives 3600 + 1800 + 15 = 5415. It picks the initial
        // minute step once the dialog is attached.
        seconds = hourOfDay * 60 * 60 + minute * 60 + second;
    }

    /**
     * Creates a new time picker dialog with the default theme and a one minute step.
     *
     * @param context
     * @param callBack How parent is notified.
     * @param hourOfDay The initial hour.
     * @param minute The initial minute.
     * @param second The initial second.
     * @param is24HourView Whether this is a 24 hour view, or AM/PM.
     */
    public KTTimePickerDialog(Context context,
                              OnTimeSetListener callBack,
                              int hourOfDay, int minute, int second, boolean is24HourView)
    {
        // A step of 60 hides the seconds picker and leaves the minute picker unstepped.
        this(context, 0, callBack,
                hourOfDay, minute, second, is24HourView, 60);
    }

    @Override
    public void onClick(DialogInterface dialog, int which)
    {
        switch (which)
        {
            case DialogInterface.BUTTON_POSITIVE:
                // Only the positive button marks the time to be reported when the dialog stops.
                mTimeSetPending = true;
                break;
            default:
                break;
        }
    }

    @Override
    public void onTimeChanged(KTTimePicker view, int hourOfDay, int minute, int second) {
        // Passing false re-applies the step labels but keeps the user's current minute selection.
        update(hourOfDay * 60 * 60 + minute * 60 + second, false);
    }

    private void tryNotifyTimeSet()
    {
        if (mCallback != null)
        {
            // Clear focus so the focused view computes the current value.
            mTimePicker.clearFocus();
            // While steps are active, the minute picker holds a step index, so it is multiplied
            // back. Example: with a 900-second step, index 2 reports minute 30.
            mCallback.onTimeSet(mTimePicker,
                    mTimePicker.getCurrentHour(),
                    (secondsInterval > 60 && secondsInterval % 60 == 0 ? secondsInterval / 60 : 1) * mTimePicker.getCurrentMinute(),
                    mTimePicker.getCurrentSecond());
        }
    }

    @Override
    protected void onStop()
    {
        // The listener receives the current time when the dialog stops after Done.
        if (mTimeSetPending) {
            mTimeSetPending = false;
            tryNotifyTimeSet();
        }
        super.onStop();
    }

    /**
     * Saves some information to the bundle
     */
    @Override
    public Bundle onSaveInstanceState()
    {
        Bundle state = super.onSaveInstanceState();
        // While steps are active, the saved minute is the picker's raw step index.
        state.putInt(HOUR, mTimePicker.getCurrentHour());
        state.putInt(MINUTE, mTimePicker.getCurrentMinute());
        state.putInt(SECOND, mTimePicker.getCurrentSecond());
        state.putBoolean(IS_24_HOUR, mTimePicker.is24HourView());
        return state;
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
        int hour = savedInstanceState.getInt(HOUR);
        int minute = savedInstanceState.getInt(MINUTE);
        int second = savedInstanceState.getInt(SECOND);
        mTimePicker.setIs24HourView(savedInstanceState.getBoolean(IS_24_HOUR));
        mTimePicker.setCurrentHour(hour);
        mTimePicker.setCurrentMinute(minute);
        mTimePicker.setCurrentSecond(second);
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();

        // Minute steps are applied only after attach. The initial time then selects the step
        // index.
        update(seconds, true);
    }

    public interface OnTimeSetListener {

        /**
         * @param view The view associated with this listener.
         * @param hourOfDay The hour that was set.
         * @param minute The minute that was set.
         * @param second The second that was set.
         */
        void onTimeSet(KTTimePicker view, int hourOfDay, int minute, int second);
    }

    // Shows the minute picker in steps of the configured interval
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private void update(int seconds, boolean updateValues) {
        try {

            // Intervals of 1 and 60 leave the plain minute picker unchanged.
            if (secondsInterval != 1 && secondsInterval != 60) {
                int totalMinutes = seconds / 60;
                int intervalInMinutes = secondsInterval / 60;

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {

                    // Example: a 15-minute step gives (60 - 15) / 15 + 1 = 4 values: 00, 15, 30,
                    // 45.
                    final int numValues = (60 - intervalInMinutes) / intervalInMinutes + 1;

                    NumberPicker minPicker = (NumberPicker) mTimePicker.findViewById(R.id.minute);
                    // Cleared first so the old labels are never paired with the new range.
                    minPicker.setDisplayedValues(null);
                    minPicker.setMinValue(0);
                    minPicker.setMaxValue(numValues - 1);
                    final List<String> displayedValues = new ArrayList<String>();
                    for (int i = 0; i <= 60 - intervalInMinutes; i += intervalInMinutes) {
                        displayedValues.add(String.format("%02d", i));
                    }
                    minPicker.setDisplayedValues(displayedValues.toArray(new String[0]));
                    if (updateValues) {
                        // Rounds down to a step. Example: 1:40 with 15-minute steps gives 100 % 60
                        // = 40, and 40 / 15 = 2, which shows "30".
                        int newMinuteIndex = totalMinutes % 60 / intervalInMinutes;
                        minPicker.setValue(newMinuteIndex);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
