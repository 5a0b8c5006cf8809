/*
 * Draws one circular countdown gauge: a full grey ring as the track, a coloured arc for the
 * remaining share of a maximum, the remaining time as HH:MM in the middle and a small upper-case
 * label under it. setClock picks the label and colour from the type, turns remaining/max into a
 * sweep angle and a time string, and asks for a redraw. onDraw paints nothing until that first
 * setClock call has set timeLabel. onMeasure and onSizeChanged store the latest size and rebuild
 * the square ring bounds through initSizes, so the ring follows the most recent measurement.
 */
package com.valdelia.android.view.logs.recap;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.View;

import com.valdelia.android.R;
import com.valdelia.android.util.Util;

import java.util.Locale;

public class RecapCycleWheelView extends View {
    @SuppressWarnings("unused")
    private static final String TAG = "LogsCycleWheelView";

    public static final int TYPE_DRIVE = 0;

    public static final int TYPE_SHIFT = 1;

    public static final int TYPE_CYCLE = 2;

    public static final int TYPE_BREAK = 3;

    /**
     * Sweep of the coloured arc in degrees, measured clockwise from 12 o'clock; 360 fills the
     * whole ring.
     */
    int angle;

    String clockLabel;

    /**
     * Formatted remaining time, or the N/A string when max is zero; it stays null until setClock
     * runs, which keeps onDraw from drawing anything.
     */
    String timeLabel;

    /**
     * Last width and height seen by onMeasure or onSizeChanged; initSizes sizes the ring from the
     * smaller of the two.
     */
    private int layoutHeight = 0;

    private int layoutWidth = 0;

    /**
     * Stroke width shared by both rings, and also used as an inset so the thick stroke is not
     * clipped at the view edge.
     */
    private float barWidth = Util.dipToPixels(getContext(), 2);

    int color;

    private Paint barPaint = new Paint();

    private Paint circlePaint = new Paint();

    private Paint negativeBarPaint = new Paint();

    private Paint timeLabelPaint = new Paint();

    private Paint clockLabelPaint = new Paint();

    private RectF circleBounds = new RectF();

    public RecapCycleWheelView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setWillNotDraw(false);
        init();
    }

    private void init() {
        barPaint.setAntiAlias(true);
        barPaint.setStyle(Paint.Style.STROKE);
        barPaint.setStrokeWidth(barWidth);

        // The grey paint draws the track ring that sits under the coloured arc.
        negativeBarPaint.setColor(getResources().getColor(R.color.light_grey_3));
        negativeBarPaint.setAntiAlias(true);
        negativeBarPaint.setStyle(Paint.Style.STROKE);
        negativeBarPaint.setStrokeWidth(barWidth);

        circlePaint.setColor(0x0000FFFF);
        circlePaint.setAntiAlias(true);
        circlePaint.setStyle(Paint.Style.FILL);

        timeLabelPaint.setColor(getResources().getColor(R.color.primary_grey));
        timeLabelPaint.setTypeface(Typeface.create("sans-serif", Typeface.NORMAL));
        timeLabelPaint.setTextSize(Util.dipToPixels(getContext(), 18));
        timeLabelPaint.setStyle(Paint.Style.FILL);
        timeLabelPaint.setAntiAlias(true);

        clockLabelPaint.setColor(getResources().getColor(R.color.primary_grey));
        clockLabelPaint.setTypeface(Typeface.create("sans-serif", Typeface.NORMAL));
        clockLabelPaint.setStyle(Paint.Style.FILL);
        clockLabelPaint.setAntiAlias(true);
        clockLabelPaint.setTextSize(Util.dipToPixels(getContext(), 12));
    }

    /**
     * Re-applies the paint setup, then fits the ring into a square of side min(width, height)
     * anchored at the top-left, inset by 5 px plus the stroke width on every side; for example 300
     * x 200 with a 4 px stroke gives bounds from 9,9 to 191,191.
     */
    private void initSizes() {
        init();

        // Set the circle bounds using the layout width/height and the barWidth
        // For a circle, height and width have to be the same
        int size = Math.min(layoutWidth, layoutHeight);
        int padding = 5;
        circleBounds = new RectF(0 + padding + barWidth, 0 + padding + barWidth, size - padding - barWidth, size - padding
            - barWidth);
    }

    /**
     * Sets the clock type, the remaining time and the max duration representing 100%.
     * 
     * @param type one of the TYPE_ constants
     * @param remaining remaining time in seconds
     * @param max max duration in seconds
     */
    public void setClock(int type, long remaining, long max) {

        // A type outside the four constants leaves clockLabel and color as the previous call set
        // them.
        switch (type) {
        case TYPE_DRIVE:
            clockLabel = getResources().getString(R.string.drive).toUpperCase(Locale.US);
            color = getResources().getColor(R.color.driving);
            break;
        case TYPE_SHIFT:
            clockLabel = getResources().getString(R.string.shift).toUpperCase(Locale.US);
            color = getResources().getColor(R.color.on_duty);
            break;
        case TYPE_CYCLE:
            clockLabel = getResources().getString(R.string.cycle).toUpperCase(Locale.US);
            color = getResources().getColor(R.color.sleeper);
            break;
        case TYPE_BREAK:
            clockLabel = getResources().getString(R.string.break_string).toUpperCase(Locale.US);
            color = getResources().getColor(R.color.break_clock);
            break;
        }

        // The percentage is truncated to an integer before scaling, so the angle moves in 3.6
        // degree steps: 5400 s of 39600 s gives 13%, and 13 * 360 / 100 = 46 degrees. A zero max
        // draws a full ring instead of dividing by zero, and remaining above max gives more than
        // 360.
        angle = (max == 0) ? 360 : (int) (((remaining * 100L / max) * 360L) / 100L);

        timeLabel = max == 0 ? getResources().getString(R.string.na) : convertSecondsToTimeRemaining(remaining);

        // The arc colour is applied here because it changes with each call, while init only sets
        // the stroke style.
        barPaint.setColor(color);
        barPaint.setAntiAlias(true);
        barPaint.setStyle(Paint.Style.STROKE);
        barPaint.setStrokeWidth(barWidth);

        // postInvalidate lets the redraw be requested from a thread other than the UI thread as
        // well.
        postInvalidate();
    }

    /**
     * Rounds up to a whole minute, then splits into hours and minutes and zero-pads each to two
     * digits: 3601 s becomes 61 min and then "01:01", 0 becomes "00:00", and 100 hours or more
     * prints three hour digits.
     */
    private String convertSecondsToTimeRemaining(long remaining) {
        // Round up to next highest minute
        int minutes = (int) Math.ceil(remaining / 60.0f);
        int hours = minutes / 60;
        minutes = minutes % 60;

        String hourLabel = String.format("%s%d", hours < 10 ? "0" : "", hours);
        String minuteLabel = String.format("%s%d", minutes < 10 ? "0" : "", minutes);

        return hourLabel + ":" + minuteLabel;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (timeLabel != null) {
            // A start of 360 is the same as 0 (3 o'clock), and with a full sweep the grey track
            // covers the whole ring.
            canvas.drawArc(circleBounds, 360, 360, false, negativeBarPaint);
            // Starting at -90 puts the arc's origin at the top, from where it grows clockwise by
            // angle.
            canvas.drawArc(circleBounds, -90, angle, false, barPaint);

            // The text is centred on the view's width and height, not on the ring bounds, so the
            // two line up only when the view is square, which onMeasure aims for. The time's
            // baseline sits at the vertical centre and the label's one text line lower.
            float clockTextHeight = clockLabelPaint.descent() - clockLabelPaint.ascent();
            float y = getHeight() / 2;
            float horizontalTextOffset = timeLabelPaint.measureText(timeLabel) / 2;
            canvas.drawText(timeLabel, getWidth() / 2 - horizontalTextOffset, y, timeLabelPaint);
            canvas.drawText(clockLabel, getWidth() / 2 - clockLabelPaint.measureText(clockLabel) / 2, y + clockTextHeight,
                clockLabelPaint);
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        layoutWidth = w;
        layoutHeight = h;

        // The bounds are rebuilt here because the final layout size can differ from the size
        // onMeasure saw.
        initSizes();

        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // In the layout editor the width spec is passed straight through and the height is fixed
        // at 50.
        if (isInEditMode()) {
            setMeasuredDimension(widthMeasureSpec, 50);
            return;
        }

        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);

        layoutWidth = widthSize;
        layoutHeight = heightSize;

        initSizes();

        // The desired height equals the width so that the ring gets a square: an AT_MOST width of
        // 400 with an UNSPECIFIED height measures 400 x 400.
        int desiredWidth = layoutWidth;
        int desiredHeight = layoutWidth;

        invalidate();

        int width;
        int height;

        // Measure Width
        if (widthMode == MeasureSpec.EXACTLY) {
            // Must be this size
            width = widthSize;
        } else if (widthMode == MeasureSpec.AT_MOST) {
            // Can't be bigger than...
            width = Math.min(desiredWidth, widthSize);
        } else {
            // Be whatever you want
            width = desiredWidth;
        }

        // Measure Height
        if (heightMode == MeasureSpec.EXACTLY) {
            // Must be this size
            height = heightSize;
        } else if (heightMode == MeasureSpec.AT_MOST) {
            // Can't be bigger than...
            height = Math.min(desiredHeight, heightSize);
        } else {
            // Be whatever you want
            height = desiredHeight;
        }

        // MUST CALL THIS
        setMeasuredDimension(width, height);
    }
}
