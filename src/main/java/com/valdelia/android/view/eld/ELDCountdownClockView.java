/*
 * Draws a circular gauge as an arc with a centred label, in one of three modes: a percentage wheel
 * (initAsProgressWheel plus updateProgress), a live countdown (initAsClock), or one or two lines
 * of static text (init with strings). Each configuration method stores angles, colours and the
 * text size. init() builds the paints from those fields, and initSizes(), run from onMeasure and
 * onSizeChanged, calls it again and fits circleBounds to the view. onDraw paints a full background
 * arc, then a foreground arc of `angle` degrees and the label, and ends with postInvalidate, so it
 * keeps redrawing; in clock mode each frame recomputes the remaining time.
 */
package com.valdelia.android.view.eld;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.SweepGradient;
import android.graphics.Typeface;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;

import com.valdelia.android.R;
import com.valdelia.android.util.Util;

import java.util.concurrent.TimeUnit;

public class ELDCountdownClockView extends View {

	/**
	 * Arc stroke thickness, read from resources while the view is constructed; init() and
	 * initSizes() both use it.
	 */
	private static final String TAG = "ELDCountdownClockView";

	private int layoutHeight = 0;
	private int layoutWidth = 0;
	private float barWidth = getResources().getDimension(R.dimen.eld_clock_arc_width);

	private Paint barPaint = new Paint();
	private Paint circlePaint = new Paint();
	private Paint redBarPaint = new Paint();
	private Paint negativeBarPaint = new Paint();
	private Paint timeLabelPaint = new Paint();
	private RectF circleBounds = new RectF();
	private Rect textBounds = new Rect();

	// defaults
	int startAngle;
	/**
	 * Android arc angles are in degrees, measured clockwise from the 3 o'clock position.
	 */
	int sweepAngle;
	int angle;
	String timeLabel;
	int color;
	int textColor;
	int negativeBarPaintColor;
	int textSize;

	int redAngle;

	/**
	 * After initAsClock, time, totalTime and redTime hold milliseconds; startTime is a wall-clock
	 * millisecond stamp, and 0 means no clock has been started.
	 */
	long time;
	long totalTime;

	long redTime;
	long startTime;
	boolean isClock;
	TimeUnit timeUnit;

	boolean textMode;
	String text,text2;

	public ELDCountdownClockView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Makes the framework call onDraw for this view.
		setWillNotDraw(false);
		init();
	}

	/**
	 * Rebuilds every paint from the current fields, so it must run again after any colour or size
	 * field changes. A textSize of 0 falls back to 32 dip.
	 */
	private void init() {
		barPaint.setColor(color);
		barPaint.setAntiAlias(true);
		barPaint.setStyle(Paint.Style.STROKE);
		barPaint.setStrokeWidth(barWidth);

		redBarPaint.setAntiAlias(true);
		redBarPaint.setStyle(Paint.Style.STROKE);
		redBarPaint.setStrokeWidth(barWidth);

		negativeBarPaint.setColor(negativeBarPaintColor);
		negativeBarPaint.setAntiAlias(true);
		negativeBarPaint.setStyle(Paint.Style.STROKE);
		negativeBarPaint.setStrokeWidth(barWidth);

		circlePaint.setColor(0xFFFF);
		circlePaint.setAntiAlias(true);
		circlePaint.setStyle(Paint.Style.FILL);

		timeLabelPaint.setColor(textColor);
		timeLabelPaint.setTypeface(Typeface.create("sans-serif", Typeface.NORMAL));
		timeLabelPaint.setTextSize(Util.dipToPixels(getContext(), textSize != 0 ? textSize : 32));
		timeLabelPaint.setStyle(Paint.Style.FILL);
		timeLabelPaint.setAntiAlias(true);
		timeLabelPaint.setTextAlign(Paint.Align.CENTER);
	}

	/**
	 * circleBounds is a square with side min(width, height), anchored at the top-left and inset by
	 * 5 px plus barWidth. The stroke is centred on the path, so the inset leaves room for it. For
	 * example, 300x400 with barWidth 10 gives (15, 15, 285, 285).
	 */
	private void initSizes() {
		init();

		int minValue = Math.min(layoutWidth, layoutHeight);

		int padding = 5;

		circleBounds = new RectF(padding + barWidth, padding + barWidth, minValue - padding - barWidth, minValue - padding - barWidth);
	}

	/**
	 * A start of -90 puts the arc's origin at 12 o'clock, and a sweep of 360 makes a full ring
	 * that starts empty at 0%.
	 */
	public void initAsProgressWheel(int color, int textSize, int textColor) {

		startAngle = -90;
		sweepAngle = 360;
		this.color = color;
		this.textSize = textSize;
		this.textColor = textColor;

		init();

		updateProgress(0);
	}

	/**
	 * time, totalTime and redTime are multiplied by 1000, so the caller passes seconds. The
	 * countdown starts from the moment startTime is set.
	 */
	public void initAsClock(long time, long totalTime, long redTime, TimeUnit timeUnit, int startAngle, int sweepAngle, int color, int textSize, int arcBackgroundColor, int textColor) {

		this.isClock = true;

		//seconds
		this.time = time * 1000l;
		this.totalTime = totalTime * 1000l;

		//seconds
		this.redTime = redTime * 1000l;

		this.timeUnit = timeUnit;


		this.startAngle = startAngle;
		this.sweepAngle = sweepAngle;

		this.color = color;

		this.textSize = textSize;

		this.textColor = (isViolationApproaching() ? ContextCompat.getColor(getContext(), R.color.primary_red) : textColor);

		this.negativeBarPaintColor = arcBackgroundColor;

		init();

		startTime = System.currentTimeMillis();

		updateTime();

		postInvalidate();
	}

	/**
	 * Text mode: a start of 135 with a sweep of 270 leaves a 90 degree gap centred at the bottom.
	 * This method does not call init(), so the new colours and size reach the paints when
	 * initSizes() next runs.
	 */
	public void init(String text, String text2, int textSize, int textColor, int arcBackgroundColor) {
		this.startAngle = 135;
		this.sweepAngle = 270;

		this.textMode = true;

		this.text = text;
		this.text2 = text2;
		this.textSize = textSize;
		this.textColor = textColor;
		this.negativeBarPaintColor = arcBackgroundColor;
	}

	/***
	 * Progress 0-1 (0 - 100%)
	 *
	 * @param progress
	 */
	public void updateProgress(float progress) {

		// Example: progress 0.5 on a 360 degree sweep gives angle 180 and the label "50%"; the
		// casts truncate, so 0.999 shows "99%".
		this.angle = (int) (sweepAngle * progress);
		this.timeLabel = (int) (progress * 100) + "%";
	}

	/**
	 * Called from initAsClock and on every clock-mode frame in onDraw.
	 */
	private void updateTime() {

		// Remaining time is the initial time minus the wall-clock time elapsed since startTime,
		// floored at 0.
		long msRemaining = (time - (System.currentTimeMillis() - startTime));
		msRemaining = msRemaining < 0 ? 0 : msRemaining;

		// The fraction is taken as a whole percent before scaling, so the arc moves in 1% steps.
		// Example: totalTime 3,600,000 ms and 2,700,000 ms remaining give 75, then 75 * 270 / 100
		// = 202 degrees. A totalTime of 0 gives an empty arc and the "na" label.
		this.angle = totalTime == 0 ? 0 : (int) ((((msRemaining * 100 / totalTime) * sweepAngle) / 100));
		this.redAngle = totalTime == 0 ? 0 : (int) ((((redTime * 100 / totalTime) * sweepAngle) / 100));

		this.timeLabel = (totalTime == 0 ? getResources().getString(R.string.na) : convertSecondsToTimeRemaining(msRemaining / 1000));

		int color = textColor;
		//red text
		this.textColor = (isViolationApproaching() ? ContextCompat.getColor(getContext(), R.color.primary_red) : this.textColor);

		timeLabelPaint.setColor(color);

		// The gradient runs from red at position 0 to the bar colour at 0.1 of a full turn. It is
		// rotated by startAngle, so the first 36 degrees from the arc's start fade out of red.
		int[] colors = new int[]{ContextCompat.getColor(getContext(), R.color.primary_red), this.color, this.color};
		float[] positions = new float[]{0.0f, 0.1f, 1F};

		SweepGradient sweepGradient = new SweepGradient(circleBounds.centerX(), circleBounds.centerY(), colors, positions);

		Matrix gradientMatrix = new Matrix();
		gradientMatrix.preRotate(startAngle, circleBounds.centerX(), circleBounds.centerY());
		sweepGradient.setLocalMatrix(gradientMatrix);

		redBarPaint.setShader(sweepGradient);
	}

	/**
	 * Returns false until initAsClock has set startTime. After that it returns true once the
	 * remaining milliseconds reach redTime or less.
	 */
	public boolean isViolationApproaching() {
		boolean violationApproaching = false;
		if (startTime != 0) {
			long msRemaining = (time - (System.currentTimeMillis() - startTime));
			violationApproaching = msRemaining <= redTime;
		}
		return violationApproaching;
	}

	public boolean isInViolation() {
		boolean violation = false;
		if (startTime != 0) {
			long msRemaining = (time - (System.currentTimeMillis() - startTime));
			violation = msRemaining <= 0;
		}
		return violation;
	}

	/**
	 * HOURS mode rounds up to whole minutes and prints H:MM. For example, 3661 s becomes 62 min,
	 * then "1:02", and 0 s becomes "0:00". Every other unit prints the raw seconds.
	 */
	private String convertSecondsToTimeRemaining(long seconds) {
		String timeRemainingString = "";

		switch (timeUnit) {
			case HOURS:
				int minutes = (int) Math.ceil(seconds / 60f);
				int hours = minutes / 60;

				minutes = minutes % 60;

				String hoursString = String.format("%d", hours);
				String minutesString = String.format("%s%d", minutes < 10 ? "0" : "", minutes);

				timeRemainingString = hoursString + ":" + minutesString;
				break;

			case MINUTES:
			case SECONDS:

			default:
				timeRemainingString = String.valueOf(seconds);
				break;
		}

		return timeRemainingString;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		if (textMode) {
			canvas.drawArc(circleBounds, startAngle, sweepAngle, false, negativeBarPaint);
			canvas.drawArc(circleBounds, startAngle, angle, false, barPaint);

			// Only the first character is measured, so text must be non-empty. With two lines,
			// they sit one glyph height above and below the centre.
			timeLabelPaint.getTextBounds(text, 0, 1, textBounds);

			if (TextUtils.isEmpty(text2)) {
				canvas.drawText(this.text, getWidth() / 2, getHeight() / 2 + (textBounds.height() / 2), timeLabelPaint);
			} else {
				canvas.drawText(this.text, getWidth() / 2, getHeight() / 2 - (textBounds.height()), timeLabelPaint);
				canvas.drawText(this.text2, getWidth() / 2, getHeight() / 2 + (textBounds.height()), timeLabelPaint);
			}

		} else {

			// Nothing is drawn before a mode has set the label, and this early return also skips
			// the postInvalidate at the end.
			if (this.timeLabel == null) {
				return;
			}

			canvas.drawArc(circleBounds, startAngle, sweepAngle, false, negativeBarPaint);

			// the highest draw takes priority
			canvas.drawArc(circleBounds, startAngle, angle, false, redTime == 0 ? barPaint : redBarPaint);

			// Measuring the fixed first character "0" keeps the label's vertical offset the same
			// whatever digits it shows.
			timeLabelPaint.getTextBounds("0123456789:%", 0, 1, textBounds);
			canvas.drawText(this.timeLabel, getWidth() / 2, getHeight() / 2 + (textBounds.height() / 2), timeLabelPaint);

			if (isClock) {
				updateTime();
			}
		}

		// Asks for another frame every time, which drives the clock's continuous updates.
		postInvalidate();
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);

		this.layoutWidth = w;
		this.layoutHeight = h;

		initSizes();
		invalidate();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// In the layout editor, the raw width spec is reported with a fixed height of 50.
		if (isInEditMode()) {
			setMeasuredDimension(widthMeasureSpec, 50);
		} else {
			int wMode = MeasureSpec.getMode(widthMeasureSpec);
			int wSize = MeasureSpec.getSize(widthMeasureSpec);
			int hMode = MeasureSpec.getMode(heightMeasureSpec);
			int hSize = MeasureSpec.getSize(heightMeasureSpec);

			this.layoutWidth = wSize;
			this.layoutHeight = hSize;

			initSizes();

			// The preferred size is a square whose side is the available width. For example,
			// EXACTLY 300 wide with AT_MOST 500 high measures 300x300, and UNSPECIFIED height
			// falls back to the width.
			int imgWidth = layoutWidth;
			int imgHeight = layoutWidth;

			invalidate();

			int finalWidth = wSize, finalHeight = imgHeight;

			switch (wMode) {
				case MeasureSpec.EXACTLY:
					finalWidth = wSize;
					break;
				case MeasureSpec.AT_MOST:
					finalWidth = Math.min(imgWidth, wSize);
					break;
				case MeasureSpec.UNSPECIFIED:
					finalWidth = imgWidth;
					break;
			}

			switch (hMode) {
				case MeasureSpec.EXACTLY:
					finalHeight = hSize;
					break;
				case MeasureSpec.AT_MOST:
					finalHeight = Math.min(imgHeight, hSize);
					break;
				case MeasureSpec.UNSPECIFIED:
					finalHeight = imgHeight;
					break;
			}

			setMeasuredDimension(finalWidth, finalHeight);
		}
	}
}
