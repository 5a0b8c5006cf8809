package com.valdelia.android.view.custom;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.NumberPicker;

import com.valdelia.android.R;

import java.text.DateFormatSymbols;
import java.util.Locale;

/**
 * A time picker with hours, minutes and seconds, in a 24-hour or an AM/PM view. It is a
 * horizontal row of the four NumberPicker children its layout declares (R.id.hour, R.id.minute,
 * R.id.second, R.id.amPm), which it takes up when inflated. Hours are read and set as hour of day,
 * 0 to 23, in both views.
 */
public class KTTimePicker extends LinearLayout {

    public interface OnTimeChangedListener {
        /**
         * Called when the user changes a wheel.
         */
        void onTimeChanged(KTTimePicker view, int hourOfDay, int minute, int second);
    }

    private static final NumberPicker.Formatter TWO_DIGITS = new NumberPicker.Formatter() {
        @Override
        public String format(int value) {
            return String.format(Locale.US, "%02d", value);
        }
    };

    private NumberPicker hourPicker;
    private NumberPicker minutePicker;
    private NumberPicker secondPicker;
    private NumberPicker amPmPicker;

    private boolean is24HourView = false;
    private OnTimeChangedListener onTimeChangedListener;

    public KTTimePicker(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        hourPicker = (NumberPicker) findViewById(R.id.hour);
        minutePicker = (NumberPicker) findViewById(R.id.minute);
        secondPicker = (NumberPicker) findViewById(R.id.second);
        amPmPicker = (NumberPicker) findViewById(R.id.amPm);

        minutePicker.setMinValue(0);
        minutePicker.setMaxValue(59);
        minutePicker.setFormatter(TWO_DIGITS);

        secondPicker.setMinValue(0);
        secondPicker.setMaxValue(59);
        secondPicker.setFormatter(TWO_DIGITS);

        amPmPicker.setMinValue(0);
        amPmPicker.setMaxValue(1);
        amPmPicker.setDisplayedValues(new DateFormatSymbols().getAmPmStrings());
        amPmPicker.setWrapSelectorWheel(false);

        NumberPicker.OnValueChangeListener changed = new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                if (onTimeChangedListener != null) {
                    onTimeChangedListener.onTimeChanged(KTTimePicker.this,
                            getCurrentHour(), getCurrentMinute(), getCurrentSecond());
                }
            }
        };
        hourPicker.setOnValueChangedListener(changed);
        minutePicker.setOnValueChangedListener(changed);
        secondPicker.setOnValueChangedListener(changed);
        amPmPicker.setOnValueChangedListener(changed);

        setHourRange();
    }

    public void setOnTimeChangedListener(OnTimeChangedListener listener) {
        onTimeChangedListener = listener;
    }

    /**
     * Switches between 0-23 hours and 1-12 hours with AM/PM, keeping the hour of day.
     */
    public void setIs24HourView(boolean is24HourView) {
        if (this.is24HourView == is24HourView) {
            return;
        }
        int hour = getCurrentHour();
        this.is24HourView = is24HourView;
        setHourRange();
        setCurrentHour(hour);
    }

    public boolean is24HourView() {
        return is24HourView;
    }

    /**
     * Hour of day, 0 to 23. In the AM/PM view, 12 AM is 0 and 12 PM is 12.
     */
    public int getCurrentHour() {
        int hour = hourPicker.getValue();
        if (is24HourView) {
            return hour;
        }
        return hour % 12 + (amPmPicker.getValue() == 1 ? 12 : 0);
    }

    public void setCurrentHour(int hourOfDay) {
        if (is24HourView) {
            hourPicker.setValue(hourOfDay);
        } else {
            // For example 0 shows 12 AM, 13 shows 1 PM.
            amPmPicker.setValue(hourOfDay >= 12 ? 1 : 0);
            int hour = hourOfDay % 12;
            hourPicker.setValue(hour == 0 ? 12 : hour);
        }
    }

    /**
     * The minute wheel's value. When the wheel has been given steps (its own displayed values),
     * this is the index of the step.
     */
    public int getCurrentMinute() {
        return minutePicker.getValue();
    }

    public void setCurrentMinute(int minute) {
        minutePicker.setValue(minute);
    }

    public int getCurrentSecond() {
        return secondPicker.getValue();
    }

    public void setCurrentSecond(int second) {
        secondPicker.setValue(second);
    }

    /**
     * Hides the seconds wheel when false; getCurrentSecond still returns its value.
     */
    public void setSecondsEnabled(boolean enabled) {
        secondPicker.setVisibility(enabled ? View.VISIBLE : View.GONE);
    }

    private void setHourRange() {
        if (is24HourView) {
            hourPicker.setMinValue(0);
            hourPicker.setMaxValue(23);
            amPmPicker.setVisibility(View.GONE);
        } else {
            hourPicker.setMinValue(1);
            hourPicker.setMaxValue(12);
            amPmPicker.setVisibility(View.VISIBLE);
        }
    }
}
