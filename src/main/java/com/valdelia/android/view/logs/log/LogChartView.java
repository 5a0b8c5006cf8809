package com.valdelia.android.view.logs.log;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.valdelia.android.R;
import com.valdelia.android.model.CycleReset;
import com.valdelia.android.model.Event;
import com.valdelia.android.model.Log;
import com.valdelia.android.model.Remark;
import com.valdelia.android.model.User;
import com.valdelia.android.model.Violation;
import com.valdelia.android.util.Util;
import com.valdelia.android.util.time.TimeUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * The 24-hour grid of one log's day, as on a paper log: four rows (off duty, sleeper berth,
 * driving, on duty) with a line along the row of each event's status, joined at every change.
 * Violations show as red bars under the grid, remarks as ticks below them, and cycle resets as
 * their chart icon where the reset ends.
 *
 * Positions are "seconds offsets" from the log's start. A fall-back day (25 hours) has 25 columns
 * and its offsets are plain elapsed seconds. A spring-forward day (23 hours) keeps 24 columns: the
 * column from 2 AM to 3 AM is the hour that does not exist, so from 3 AM on an offset is one hour
 * more than the elapsed seconds. Either way the offsets from 7200 to 10800 are the daylight savings
 * rollover, where no time can be saved.
 *
 * Modes follow LogChartFragment: 1 shows the log (a tap picks the event under it), 2 edits the
 * highlighted event and 3 inserts one, both between startDial and endDial; 4 adds and 5 edits a
 * remark at startDial alone.
 */
public class LogChartView extends View {
    /**
     * Highlight kinds, as LogChartFragment numbers its rows.
     */
    private static final int HIGHLIGHT_EVENT = 0;
    private static final int HIGHLIGHT_REMARK = 1;
    private static final int HIGHLIGHT_VIOLATION = 2;
    private static final int HIGHLIGHT_CYCLE_RESET = 4;

    /**
     * The chart row of each status in Event.STATUSES: waiting and personal conveyance on the off
     * duty row, yard moves on the on duty row.
     */
    private static final int[] STATUS_ROWS = { 0, 1, 2, 3, 0, 0, 3 };
    private static final int[] ROW_LABELS = { R.string.off, R.string.sb, R.string.d, R.string.on };

    private static final int ROLLOVER_START = 2 * 3600;
    private static final int ROLLOVER_END = 3 * 3600;

    public final Dial startDial = new Dial();
    public final Dial endDial = new Dial();

    private User user;
    private Log log;
    private List<Event> events = new ArrayList<>();
    private List<Remark> remarks = new ArrayList<>();
    private List<CycleReset> cycleResets = new ArrayList<>();
    /**
     * One entry per violation type, in the order of LogChartFragment's violation rows (the first
     * violation of each type, sorted).
     */
    private List<List<Violation>> violationsByRow = new ArrayList<>();
    private boolean normalScreenPhone;
    private int orientation;
    private EventSelectedCallback callback;

    private int mode = 1;
    private int editStatus = -1;
    private final int[] highlightedIndexes = { -1, -1, -1, -1, -1 };

    private Dial touchedDial;

    private final float density = Util.dipToPixels(getContext(), 1);
    private final Paint gridPaint = new Paint();
    private final Paint labelPaint = new Paint();
    private final Paint linePaint = new Paint();
    private final Paint fillPaint = new Paint();
    private final RectF grid = new RectF();

    public LogChartView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setWillNotDraw(false);

        gridPaint.setColor(ContextCompat.getColor(context, R.color.divider));
        gridPaint.setStrokeWidth(density);
        labelPaint.setColor(ContextCompat.getColor(context, R.color.primary_grey));
        labelPaint.setAntiAlias(true);
        linePaint.setAntiAlias(true);
        linePaint.setStrokeCap(Paint.Cap.SQUARE);
        fillPaint.setAntiAlias(true);
        fillPaint.setStyle(Paint.Style.FILL);
    }

    /**
     * events are the log's events as LogsController.getEventsForLog gives them: the one in effect
     * at the start of the day first. violations are by type; callback may be null, and the chart
     * then takes no touches.
     */
    public void setLogData(User user, Log log, List<Event> events, List<Remark> remarks,
                           Map<String, List<Violation>> violations, List<CycleReset> cycleResets,
                           boolean normalScreenPhone, int orientation, EventSelectedCallback callback) {
        this.user = user;
        this.log = log;
        this.events = events == null ? new ArrayList<Event>() : events;
        this.remarks = remarks == null ? new ArrayList<Remark>() : remarks;
        this.cycleResets = cycleResets == null ? new ArrayList<CycleReset>() : cycleResets;
        this.normalScreenPhone = normalScreenPhone;
        this.orientation = orientation;
        this.callback = callback;

        // Same order as LogChartFragment.addViolationRows, so a violation row index is a row here.
        List<Violation> firsts = new ArrayList<>();
        if (violations != null) {
            for (List<Violation> list : violations.values()) {
                firsts.add(list.get(0));
            }
        }
        Collections.sort(firsts);
        violationsByRow = new ArrayList<>();
        for (Violation violation : firsts) {
            violationsByRow.add(violations.get(violation.type));
        }

        update_edits_driving();
        invalidate();
    }

    /**
     * Entering mode 2, 3, 4 or 5 places the dials: on the highlighted event (2), on the last hour
     * of the chart (3), at the current time of today's log or the start of an earlier day (4), or
     * on the highlighted remark (5). Setting the mode it already has keeps the dials where they
     * are.
     */
    public void setMode(int mode) {
        if (mode != this.mode && log != null) {
            startDial.touch_enabled = true;
            endDial.touch_enabled = true;
            int end = getSeconds();
            switch (mode) {
                case 2: {
                    int index = highlightedIndexes[HIGHLIGHT_EVENT];
                    if (index >= 0 && index < events.size()) {
                        startDial.seconds_offset = event_start_offset(index);
                        endDial.seconds_offset = event_end_offset(index);
                        if (log.eld_enabled()) {
                            // ELD driving keeps its times. Next to ELD driving, the shared edge is
                            // locked, so the driving period keeps its start and end.
                            if (is_driving(events.get(index))) {
                                startDial.touch_enabled = false;
                                endDial.touch_enabled = false;
                            } else {
                                startDial.touch_enabled = index == 0 || !is_driving(events.get(index - 1));
                                endDial.touch_enabled = index == events.size() - 1 || !is_driving(events.get(index + 1));
                            }
                        }
                        break;
                    }
                    // Without a highlighted event it starts as an insert.
                }
                case 3:
                    endDial.seconds_offset = end;
                    startDial.seconds_offset = Math.max(0, end - 3600);
                    if (log.eld_enabled()) {
                        startDial.touch_enabled = !driving_ends_at(startDial.seconds_offset);
                        endDial.touch_enabled = !driving_starts_at(endDial.seconds_offset);
                    }
                    break;
                case 4:
                    startDial.seconds_offset = log.is_today()
                            ? Math.min(end, offset_of_time(TimeUtil.currentTimeNearestInterval(60, false)))
                            : 0;
                    endDial.touch_enabled = false;
                    break;
                case 5: {
                    int index = highlightedIndexes[HIGHLIGHT_REMARK];
                    if (index >= 0 && index < remarks.size()) {
                        startDial.seconds_offset = Math.min(end, Math.max(0, offset_of_time(remarks.get(index).time_long())));
                    }
                    endDial.touch_enabled = false;
                    break;
                }
            }
        }
        this.mode = mode;
        update_edits_driving();
        invalidate();
    }

    /**
     * The status drawn between the dials while editing, an index of Event.STATUSES; -1 for none.
     */
    public void setEditStatus(int statusIndex) {
        editStatus = statusIndex;
        invalidate();
    }

    /**
     * type: 0 event, 1 remark, 2 violation row, 3 short haul, 4 cycle reset; index -1 clears it.
     */
    public void setHighlightedItem(int type, int index) {
        highlightedIndexes[type] = index;
        invalidate();
    }

    public int getHighlightedIndex(int type) {
        return highlightedIndexes[type];
    }

    /**
     * The seconds offset of the chart's end, as far as the dials go: the current time (rounded up
     * to the log's event interval) on today's log, else the end of the day.
     */
    public int getSeconds() {
        if (log == null) {
            return 24 * 3600;
        }
        if (log.is_today()) {
            long now = TimeUtil.currentTimeNearestInterval(log.get_event_seconds_interval(user), true);
            return Math.min(offset_of_time(now), chart_seconds());
        }
        return chart_seconds();
    }

    /**
     * A dial in use sits within the daylight savings rollover (offsets 7200 to 10800) of a 23 or
     * 25 hour day, where times cannot be told apart or do not exist.
     */
    public boolean isDialInDaylightSavingsRollover() {
        if (log == null || !(log.is_daylight_savings_23() || log.is_daylight_savings_25())) {
            return false;
        }
        switch (mode) {
            case 2:
            case 3:
                return startDial.in_rollover() || endDial.in_rollover();
            case 4:
            case 5:
                return startDial.in_rollover();
            default:
                return false;
        }
    }

    // Time and positions

    /**
     * 24 columns of an hour, 25 on a fall-back day.
     */
    private int chart_seconds() {
        return log.is_daylight_savings_25() ? 25 * 3600 : 24 * 3600;
    }

    private int offset_of_time(long time) {
        long elapsed = time - log.utc_start_time_long();
        if (log.is_daylight_savings_23() && elapsed >= ROLLOVER_START) {
            elapsed += 3600;
        }
        return (int) elapsed;
    }

    private long time_of_offset(int offset) {
        long elapsed = offset;
        if (log.is_daylight_savings_23() && offset >= ROLLOVER_START) {
            elapsed = Math.max(ROLLOVER_START, offset - 3600);
        }
        return log.utc_start_time_long() + elapsed;
    }

    /**
     * The event's start on the chart, the start of the day for one carried in from the day before.
     */
    private int event_start_offset(int index) {
        return Math.max(0, offset_of_time(events.get(index).time_long()));
    }

    /**
     * The next event's start, or the chart's end for the last event (now on today's log).
     */
    private int event_end_offset(int index) {
        if (index + 1 < events.size()) {
            return Math.min(offset_of_time(events.get(index + 1).time_long()), chart_seconds());
        }
        return getSeconds();
    }

    private boolean is_driving(Event event) {
        return TextUtils.equals(event.type, "driving") || event.is_special_driving_status();
    }

    private boolean driving_ends_at(int offset) {
        for (int i = 0; i < events.size(); i++) {
            if (is_driving(events.get(i)) && event_end_offset(i) == offset) {
                return true;
            }
        }
        return false;
    }

    private boolean driving_starts_at(int offset) {
        for (int i = 0; i < events.size(); i++) {
            if (is_driving(events.get(i)) && event_start_offset(i) == offset) {
                return true;
            }
        }
        return false;
    }

    /**
     * Works out edits_driving of both dials from the span between them; the event being edited
     * does not count.
     */
    private void update_edits_driving() {
        startDial.edits_driving = false;
        endDial.edits_driving = false;
        if (log == null || !(mode == 2 || mode == 3)) {
            return;
        }
        int editing = mode == 2 ? highlightedIndexes[HIGHLIGHT_EVENT] : -1;
        int start = startDial.seconds_offset;
        int end = endDial.seconds_offset;
        for (int i = 0; i < events.size(); i++) {
            if (i == editing || !is_driving(events.get(i))) {
                continue;
            }
            int drivingStart = event_start_offset(i);
            int drivingEnd = event_end_offset(i);
            if (drivingStart <= start && drivingEnd > start) {
                startDial.edits_driving = true;
            } else if (drivingStart > start && drivingStart < end) {
                endDial.edits_driving = true;
            }
        }
    }

    private float x_of_offset(float offset) {
        return grid.left + grid.width() * offset / chart_seconds();
    }

    private int offset_of_x(float x) {
        return Math.round((x - grid.left) / grid.width() * chart_seconds());
    }

    private float row_y(int row) {
        return grid.top + grid.height() * (row + 0.5f) / 4;
    }

    private int row_of_status(String status) {
        int index = Event.get_status_index(status);
        return index < 0 ? 0 : STATUS_ROWS[index];
    }

    private int color_of_status(String status) {
        int id = Event.get_color(status);
        return ContextCompat.getColor(getContext(), id == 0 ? R.color.text : id);
    }

    // Drawing

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (log == null) {
            return;
        }

        boolean compact = normalScreenPhone && orientation == Configuration.ORIENTATION_PORTRAIT;
        float labelSize = (compact ? 9 : 11) * density;
        labelPaint.setTextSize(labelSize);
        float markerBand = 6 * density;
        grid.set(getPaddingLeft() + (compact ? 24 : 32) * density,
                getPaddingTop() + labelSize + 4 * density,
                getWidth() - getPaddingRight() - 8 * density,
                getHeight() - getPaddingBottom() - 3 * markerBand);
        if (grid.width() <= 0 || grid.height() <= 0) {
            return;
        }

        draw_grid(canvas, compact);
        draw_highlight_bands(canvas);
        draw_events(canvas);
        draw_violations(canvas, grid.bottom + markerBand / 2, markerBand);
        draw_remarks(canvas, grid.bottom + 2 * markerBand, markerBand);
        draw_cycle_resets(canvas);
        draw_dials(canvas);
    }

    private void draw_grid(Canvas canvas, boolean compact) {
        int hours = chart_seconds() / 3600;
        canvas.drawLine(grid.left, grid.top, grid.right, grid.top, gridPaint);
        for (int row = 0; row < 4; row++) {
            float bottom = grid.top + grid.height() * (row + 1) / 4;
            canvas.drawLine(grid.left, bottom, grid.right, bottom, gridPaint);
            labelPaint.setTextAlign(Paint.Align.LEFT);
            canvas.drawText(getResources().getString(ROW_LABELS[row]), getPaddingLeft(),
                    row_y(row) + labelPaint.getTextSize() / 3, labelPaint);
        }

        labelPaint.setTextAlign(Paint.Align.CENTER);
        float quarterTick = grid.height() / 16;
        for (int hour = 0; hour <= hours; hour++) {
            float x = x_of_offset(hour * 3600);
            canvas.drawLine(x, grid.top, x, grid.bottom, gridPaint);
            // Compact charts label every other hour.
            if (!compact || hour % 2 == 0) {
                canvas.drawText(hour_label(hour, hours), x, grid.top - 3 * density, labelPaint);
            }
            if (hour < hours) {
                for (int quarter = 1; quarter < 4; quarter++) {
                    float qx = x_of_offset(hour * 3600 + quarter * 900);
                    float tick = quarter == 2 ? quarterTick * 2 : quarterTick;
                    for (int row = 0; row < 4; row++) {
                        float bottom = grid.top + grid.height() * (row + 1) / 4;
                        canvas.drawLine(qx, bottom - tick, qx, bottom, gridPaint);
                    }
                }
            }
        }
    }

    /**
     * Clock hours: M for midnight, N for noon. A fall-back day repeats 1.
     */
    private String hour_label(int column, int hours) {
        int hour = hours == 25 && column >= 2 ? column - 1 : column;
        if (hour % 24 == 0) {
            return "M";
        }
        if (hour == 12) {
            return "N";
        }
        return String.valueOf(hour % 12);
    }

    private void draw_highlight_bands(Canvas canvas) {
        fillPaint.setColor(ContextCompat.getColor(getContext(), R.color.primary_blue));
        fillPaint.setAlpha(0x33);
        if (mode == 2 || mode == 3) {
            canvas.drawRect(x_of_offset(startDial.seconds_offset), grid.top,
                    x_of_offset(endDial.seconds_offset), grid.bottom, fillPaint);
        } else if (mode == 1) {
            int index = highlightedIndexes[HIGHLIGHT_EVENT];
            if (index >= 0 && index < events.size()) {
                canvas.drawRect(x_of_offset(event_start_offset(index)), grid.top,
                        x_of_offset(event_end_offset(index)), grid.bottom, fillPaint);
            }
            int resetIndex = highlightedIndexes[HIGHLIGHT_CYCLE_RESET];
            if (resetIndex >= 0 && resetIndex < cycleResets.size()) {
                CycleReset reset = cycleResets.get(resetIndex);
                fillPaint.setColor(ContextCompat.getColor(getContext(), R.color.primary_green));
                fillPaint.setAlpha(0x33);
                canvas.drawRect(x_of_offset(Math.max(0, offset_of_time(reset.start_time_long()))), grid.top,
                        x_of_offset(Math.min(chart_seconds(), offset_of_time(reset.end_time_long()))), grid.bottom, fillPaint);
            }
        }
    }

    private void draw_events(Canvas canvas) {
        float stroke = 3 * density;
        int editStart = startDial.seconds_offset;
        int editEnd = endDial.seconds_offset;
        boolean preview = (mode == 2 || mode == 3) && editStatus >= 0;

        // The line runs through segments in time order; while editing, the span between the dials
        // shows the status being saved.
        List<float[]> segments = new ArrayList<>();
        List<Integer> colors = new ArrayList<>();
        for (int i = 0; i < events.size(); i++) {
            Event event = events.get(i);
            int start = event_start_offset(i);
            int end = event_end_offset(i);
            int row = row_of_status(event.get_unique_status());
            int color = color_of_status(event.get_unique_status());
            if (preview) {
                if (start < editStart) {
                    add_segment(segments, colors, start, Math.min(end, editStart), row, color, i);
                }
                if (end > editEnd) {
                    add_segment(segments, colors, Math.max(start, editEnd), end, row, color, i);
                }
            } else {
                add_segment(segments, colors, start, end, row, color, i);
            }
        }
        if (preview) {
            String status = Event.get_status(editStatus);
            int index = 0;
            while (index < segments.size() && segments.get(index)[0] < editStart) {
                index++;
            }
            segments.add(index, new float[] { editStart, editEnd, STATUS_ROWS[editStatus], -1 });
            colors.add(index, color_of_status(status));
        }

        float[] previous = null;
        int highlighted = mode == 1 ? highlightedIndexes[HIGHLIGHT_EVENT] : -1;
        for (int i = 0; i < segments.size(); i++) {
            float[] segment = segments.get(i);
            linePaint.setColor(colors.get(i));
            linePaint.setStrokeWidth(stroke);
            float y = row_y((int) segment[2]);
            if (previous != null && previous[2] != segment[2]) {
                canvas.drawLine(x_of_offset(segment[0]), row_y((int) previous[2]), x_of_offset(segment[0]), y, linePaint);
            }
            // A highlighted event is drawn twice as thick.
            if (highlighted >= 0 && segment[3] == highlighted) {
                linePaint.setStrokeWidth(stroke * 2);
            }
            canvas.drawLine(x_of_offset(segment[0]), y, x_of_offset(segment[1]), y, linePaint);
            previous = segment;
        }
    }

    private void add_segment(List<float[]> segments, List<Integer> colors, int start, int end, int row, int color, int event) {
        if (end > start) {
            segments.add(new float[] { start, end, row, event });
            colors.add(color);
        }
    }

    private void draw_violations(Canvas canvas, float top, float height) {
        int red = ContextCompat.getColor(getContext(), R.color.primary_red);
        int highlighted = highlightedIndexes[HIGHLIGHT_VIOLATION];
        long now = System.currentTimeMillis() / 1000;
        for (int row = 0; row < violationsByRow.size(); row++) {
            fillPaint.setColor(red);
            // With one violation type highlighted, the others fade.
            fillPaint.setAlpha(highlighted == -1 || highlighted == row ? 0xFF : 0x4C);
            for (Violation violation : violationsByRow.get(row)) {
                // A running violation lasts until now.
                Long endTime = violation.end_time_long();
                int start = Math.max(0, offset_of_time(violation.start_time_long()));
                int end = Math.min(chart_seconds(), offset_of_time(endTime != null ? endTime : now));
                if (end > start) {
                    canvas.drawRect(x_of_offset(start), top, x_of_offset(end), top + height / 2, fillPaint);
                }
            }
        }
    }

    private void draw_remarks(Canvas canvas, float top, float height) {
        int highlighted = highlightedIndexes[HIGHLIGHT_REMARK];
        for (int i = 0; i < remarks.size(); i++) {
            boolean selected = i == highlighted;
            linePaint.setColor(ContextCompat.getColor(getContext(), selected ? R.color.primary_blue : R.color.light_grey_1));
            linePaint.setStrokeWidth((selected ? 3 : 2) * density);
            float x = x_of_offset(Math.max(0, Math.min(chart_seconds(), offset_of_time(remarks.get(i).time_long()))));
            canvas.drawLine(x, top, x, top + height, linePaint);
        }
    }

    private void draw_cycle_resets(Canvas canvas) {
        int size = (int) (10 * density);
        for (CycleReset reset : cycleResets) {
            CycleReset.CycleResetType type = CycleReset.CYCLE_RESET_TYPES.get(reset.type);
            int offset = offset_of_time(reset.end_time_long());
            if (type == null || offset < 0 || offset > chart_seconds()) {
                continue;
            }
            Drawable icon = ContextCompat.getDrawable(getContext(), type.drawable_log_chart_id);
            int x = (int) x_of_offset(offset);
            icon.setBounds(x - size / 2, (int) grid.top, x + size / 2, (int) grid.top + size);
            icon.draw(canvas);
        }
    }

    private void draw_dials(Canvas canvas) {
        if (mode == 2 || mode == 3) {
            draw_dial(canvas, startDial);
            draw_dial(canvas, endDial);
        } else if (mode == 4 || mode == 5) {
            draw_dial(canvas, startDial);
        }
    }

    /**
     * A line across the grid with a round handle under it; grey when locked.
     */
    private void draw_dial(Canvas canvas, Dial dial) {
        int color = ContextCompat.getColor(getContext(), dial.touch_enabled ? R.color.primary_blue : R.color.light_grey_1);
        float x = x_of_offset(dial.seconds_offset);
        linePaint.setColor(color);
        linePaint.setStrokeWidth(2 * density);
        canvas.drawLine(x, grid.top, x, grid.bottom, linePaint);
        fillPaint.setColor(color);
        canvas.drawCircle(x, grid.bottom + 6 * density, 6 * density, fillPaint);
    }

    // Touches

    /**
     * Without a callback (the logs list) touches go to the views behind. In mode 1 a tap reports
     * the event under it, or -1 past the current time. In the edit modes the nearest movable dial
     * follows the finger, on the log's event interval (to the minute for remarks).
     */
    @Override
    public boolean onTouchEvent(MotionEvent motionEvent) {
        if (callback == null || log == null || grid.width() <= 0) {
            return false;
        }
        int offset = offset_of_x(motionEvent.getX());
        if (mode == 1) {
            if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
                callback.eventSelected(event_index_at(offset));
            }
            return true;
        }

        switch (motionEvent.getAction()) {
            case MotionEvent.ACTION_DOWN:
                callback.onTouch();
                touchedDial = nearest_movable_dial(motionEvent.getX());
                if (touchedDial != null && getParent() != null) {
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
                return true;
            case MotionEvent.ACTION_MOVE:
            case MotionEvent.ACTION_UP:
                if (touchedDial != null) {
                    drag(touchedDial, offset);
                    if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
                        touchedDial = null;
                    }
                }
                return true;
            case MotionEvent.ACTION_CANCEL:
                touchedDial = null;
                return true;
        }
        return true;
    }

    private int event_index_at(int offset) {
        for (int i = 0; i < events.size(); i++) {
            if (offset >= event_start_offset(i) && offset < event_end_offset(i)) {
                return i;
            }
        }
        return -1;
    }

    private Dial nearest_movable_dial(float x) {
        Dial nearest = null;
        if (startDial.touch_enabled) {
            nearest = startDial;
        }
        if ((mode == 2 || mode == 3) && endDial.touch_enabled) {
            if (nearest == null || Math.abs(x - x_of_offset(endDial.seconds_offset)) < Math.abs(x - x_of_offset(startDial.seconds_offset))) {
                nearest = endDial;
            }
        }
        return nearest;
    }

    private void drag(Dial dial, int offset) {
        boolean remark = mode == 4 || mode == 5;
        int interval = remark ? 60 : log.get_event_seconds_interval(user);
        int snapped = Math.round(offset / (float) interval) * interval;
        int min = 0;
        int max = getSeconds();
        if (!remark) {
            // An event lasts at least one interval.
            if (dial == startDial) {
                max = endDial.seconds_offset - interval;
            } else {
                min = startDial.seconds_offset + interval;
            }
        }
        snapped = Math.max(min, Math.min(max, snapped));
        if (snapped != dial.seconds_offset) {
            dial.set_seconds_offset(snapped);
            if (dial.timeChangeListener != null) {
                dial.timeChangeListener.onTimeChange(dial.time_long(false));
            }
        }
    }

    /**
     * One end of the span being edited, or the time of a remark.
     */
    public class Dial {
        /**
         * The user may move it; locked dials keep an ELD driving period's times.
         */
        public boolean touch_enabled = true;

        /**
         * The span between the dials takes in part of a driving period (ELD driving or a special
         * driving status): the start dial sits inside one, or one starts between the dials (set
         * on the end dial). Never set while a remark is placed.
         */
        public boolean edits_driving;

        int seconds_offset;
        OnTimeChangeListener timeChangeListener;

        public int get_seconds_offset() {
            return seconds_offset;
        }

        /**
         * Clamped to the chart, 0 to getSeconds().
         */
        public void set_seconds_offset(int seconds_offset) {
            this.seconds_offset = Math.max(0, Math.min(getSeconds(), seconds_offset));
            update_edits_driving();
            invalidate();
        }

        /**
         * The offset as a time picker shows it: the clock time since midnight. After the repeated
         * hour of a fall-back day that is an hour less than the offset.
         */
        public int get_timepicker_seconds_offset() {
            if (log != null && log.is_daylight_savings_25() && seconds_offset >= ROLLOVER_START) {
                return seconds_offset - 3600;
            }
            return seconds_offset;
        }

        /**
         * The dial's time in epoch seconds; rounded, to the nearest multiple of the log's event
         * interval.
         */
        public long time_long(boolean rounded) {
            if (log == null) {
                return seconds_offset;
            }
            long time = time_of_offset(seconds_offset);
            if (rounded) {
                int interval = log.get_event_seconds_interval(user);
                time = ((time + interval / 2) / interval) * interval;
            }
            return time;
        }

        public void setTimeChangeListener(OnTimeChangeListener listener) {
            timeChangeListener = listener;
        }

        boolean in_rollover() {
            return seconds_offset >= ROLLOVER_START && seconds_offset < ROLLOVER_END;
        }
    }

    public interface OnTimeChangeListener {
        /**
         * time in epoch seconds, after the user moved the dial.
         */
        void onTimeChange(long time);
    }

    public interface EventSelectedCallback {
        /**
         * index in the events given to setLogData, -1 for none.
         */
        void eventSelected(int index);

        /**
         * The user touched the chart to move a dial.
         */
        void onTouch();
    }
}
