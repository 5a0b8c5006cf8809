package com.valdelia.android.view.logs.log;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.valdelia.android.R;
import com.valdelia.android.model.CycleReset;
import com.valdelia.android.model.Event;
import com.valdelia.android.model.Log;
import com.valdelia.android.model.Remark;
import com.valdelia.android.model.User;
import com.valdelia.android.model.Violation;
import com.valdelia.android.util.time.TimeUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The chart rules a day's log rests on: where an event is drawn, where the edit dials sit and what
 * times they give to LogChartFragment.saveEvent, ELD driving kept out of edits, and the daylight
 * savings hour that cannot be saved.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LogChartViewTest {

    // 2024-03-05 00:00 UTC, a past day of 24 hours.
    private static final long DAY = 1709596800L;

    private LogChartView chart;
    private User user;

    @Before
    public void setUp() {
        chart = new LogChartView(RuntimeEnvironment.getApplication(), Robolectric.buildAttributeSet().build());
        user = new User();
    }

    private Log log(long start, long end, boolean eld) {
        Log log = new Log();
        log.date = "2024-03-05";
        log.time_zone = "UTC";
        log.set_utc_start_time(TimeUtil.convertSecondsToTime(start));
        log.set_utc_end_time(TimeUtil.convertSecondsToTime(end));
        log.eld_mode = eld ? User.ELD_MODE_LOGS : null;
        return log;
    }

    private Event event(long time, String type) {
        Event event = new Event(TimeUtil.convertSecondsToTime(time), type);
        event.offline_id = type + time;
        return event;
    }

    /**
     * Off duty carried in from the day before, driving 06:00 to 10:00, on duty to the end.
     */
    private List<Event> day(boolean eld) {
        List<Event> events = new ArrayList<>(Arrays.asList(
                event(DAY - 3600, "off_duty"),
                event(DAY + 6 * 3600, "driving"),
                event(DAY + 10 * 3600, "on_duty")));
        if (eld) {
            events.get(1).eld_event_offline_id = "eld-1";
        }
        return events;
    }

    private void show(Log log, List<Event> events) {
        chart.setLogData(user, log, events, new ArrayList<Remark>(), new HashMap<String, List<Violation>>(),
                new ArrayList<CycleReset>(), false, 2, null);
    }

    @Test
    public void drivingIsDrawnOnItsRowAcrossItsHours() {
        show(log(DAY, DAY + 24 * 3600, false), day(false));
        chart.measure(View.MeasureSpec.makeMeasureSpec(760, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(180, View.MeasureSpec.EXACTLY));
        chart.layout(0, 0, 760, 180);
        Bitmap bitmap = Bitmap.createBitmap(760, 180, Bitmap.Config.ARGB_8888);
        chart.draw(new Canvas(bitmap));

        int driving = RuntimeEnvironment.getApplication().getColor(R.color.driving);
        int offDuty = RuntimeEnvironment.getApplication().getColor(R.color.off_duty);
        int onDuty = RuntimeEnvironment.getApplication().getColor(R.color.on_duty);
        // The whole line runs from the first off duty pixel to the last on duty one: 24 hours.
        int[] off = extent(bitmap, offDuty);
        int[] drive = extent(bitmap, driving);
        int[] on = extent(bitmap, onDuty);
        float hour = (on[1] - off[0]) / 24f;

        assertEquals(6, (drive[0] - off[0]) / hour, 0.1);
        assertEquals(10, (drive[1] - off[0]) / hour, 0.1);
        // Rows from the top: off duty, sleeper, driving, on duty.
        int offY = y(bitmap, offDuty, (int) (off[0] + 3 * hour));
        int drivingY = y(bitmap, driving, (int) (off[0] + 8 * hour));
        int onY = y(bitmap, onDuty, (int) (off[0] + 16 * hour));
        assertTrue(offY < drivingY && drivingY < onY);
    }

    private int y(Bitmap bitmap, int color, int x) {
        for (int y = 0; y < bitmap.getHeight(); y++) {
            if (bitmap.getPixel(x, y) == color) {
                return y;
            }
        }
        return -1;
    }

    /**
     * Smallest and largest x of the pixels of one colour.
     */
    private int[] extent(Bitmap bitmap, int color) {
        int[] extent = { Integer.MAX_VALUE, -1 };
        for (int x = 0; x < bitmap.getWidth(); x++) {
            for (int y = 0; y < bitmap.getHeight(); y++) {
                if (bitmap.getPixel(x, y) == color) {
                    extent[0] = Math.min(extent[0], x);
                    extent[1] = Math.max(extent[1], x);
                }
            }
        }
        return extent;
    }

    @Test
    public void editDialsSitOnTheHighlightedEvent() {
        show(log(DAY, DAY + 24 * 3600, false), day(false));
        chart.setHighlightedItem(0, 1);
        chart.setMode(2);

        assertEquals(24 * 3600, chart.getSeconds());
        assertEquals(6 * 3600, chart.startDial.get_seconds_offset());
        assertEquals(DAY + 6 * 3600, chart.startDial.time_long(false));
        assertEquals(DAY + 10 * 3600, chart.endDial.time_long(false));
        assertTrue(chart.startDial.touch_enabled && chart.endDial.touch_enabled);

        // The first event started the day before: its edit starts at the day's start.
        chart.setMode(1);
        chart.setHighlightedItem(0, 0);
        chart.setMode(2);
        assertEquals(DAY, chart.startDial.time_long(false));
        assertEquals(DAY + 6 * 3600, chart.endDial.time_long(false));
    }

    @Test
    public void eldDrivingIsKeptOutOfEdits() {
        show(log(DAY, DAY + 24 * 3600, true), day(true));

        // The on duty after ELD driving keeps the shared edge: its start is locked.
        chart.setHighlightedItem(0, 2);
        chart.setMode(2);
        assertFalse(chart.startDial.touch_enabled);
        assertTrue(chart.endDial.touch_enabled);

        // ELD driving itself keeps both times.
        chart.setMode(1);
        chart.setHighlightedItem(0, 1);
        chart.setMode(2);
        assertFalse(chart.startDial.touch_enabled || chart.endDial.touch_enabled);
        assertFalse(chart.startDial.edits_driving || chart.endDial.edits_driving);

        // An insert over part of the driving is refused; one beside it is not.
        chart.setMode(1);
        chart.setHighlightedItem(0, -1);
        chart.setMode(3);
        chart.startDial.set_seconds_offset(3 * 3600);
        chart.endDial.set_seconds_offset(7 * 3600);
        assertTrue(chart.startDial.edits_driving || chart.endDial.edits_driving);
        chart.startDial.set_seconds_offset(8 * 3600);
        assertTrue(chart.startDial.edits_driving || chart.endDial.edits_driving);
        chart.startDial.set_seconds_offset(10 * 3600);
        chart.endDial.set_seconds_offset(12 * 3600);
        assertFalse(chart.startDial.edits_driving || chart.endDial.edits_driving);
    }

    @Test
    public void springForwardHourCannotBeSaved() {
        // A 23-hour day: 3 AM comes an hour after 1 AM, at offset 3 * 3600 on the 24-hour chart.
        Log log = log(DAY, DAY + 23 * 3600, false);
        show(log, day(false));
        chart.setMode(4);

        assertEquals(24 * 3600, chart.getSeconds());
        chart.startDial.set_seconds_offset(3 * 3600);
        assertEquals(DAY + 2 * 3600, chart.startDial.time_long(false));
        assertFalse(chart.isDialInDaylightSavingsRollover());
        chart.startDial.set_seconds_offset(2 * 3600 + 1800);
        assertTrue(chart.isDialInDaylightSavingsRollover());
    }
}
