package com.valdelia.android.util.time;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Log dates are "yyyy-MM-dd" strings (Log.date, DrivingPeriod days, AppConfig.force_upgrade_on,
 * Document.doc_date). They name a calendar day, not an instant, so they are parsed and formatted
 * in UTC here and no time zone shift can move them to another day.
 */
public class DateUtil {

    public static final String DATE_FORMAT = "yyyy-MM-dd";

    private static final TimeZone UTC = TimeZone.getTimeZone("UTC");

    private static SimpleDateFormat dateFormat(TimeZone timeZone) {
        SimpleDateFormat format = new SimpleDateFormat(DATE_FORMAT, Locale.US);
        format.setTimeZone(timeZone);
        return format;
    }

    /**
     * Today's date on the device clock and in the device time zone.
     */
    public static String getDate() {
        return dateFormat(TimeZone.getDefault()).format(new Date());
    }

    /**
     * The device-local date of an instant given in epoch seconds.
     */
    public static String getDate(long utcTime) {
        return dateFormat(TimeZone.getDefault()).format(new Date(utcTime * 1000L));
    }

    /**
     * The last count dates up to and including today in the zone with the given offset (as made
     * by TimeZoneUtil.getTimeZoneOffset), oldest first. With a startDate, dates before it are
     * left out. The list may be changed by the caller.
     */
    public static List<String> getLastDates(int count, String timeZoneOffset, String startDate) {
        SimpleDateFormat format = dateFormat(TimeZoneUtil.getOffsetTimeZone(timeZoneOffset));
        String today = format.format(new Date());

        // count back from today as a calendar day in UTC, where every day has 24 hours
        SimpleDateFormat utcFormat = dateFormat(UTC);
        Calendar cal = Calendar.getInstance(UTC);
        try {
            cal.setTime(utcFormat.parse(today));
        } catch (ParseException e) {
            return new ArrayList<String>();
        }
        cal.add(Calendar.DAY_OF_MONTH, -(count - 1));

        List<String> dates = new ArrayList<String>();
        for (int i = 0; i < count; i++) {
            String date = utcFormat.format(cal.getTime());
            if (startDate == null || date.compareTo(startDate) >= 0) {
                dates.add(date);
            }
            cal.add(Calendar.DAY_OF_MONTH, 1);
        }
        return dates;
    }

    /**
     * Formats a "yyyy-MM-dd" date with the given pattern, in the device locale. A date that
     * does not parse gives "".
     */
    private static String display(String date, String pattern) {
        if (date == null) {
            return "";
        }
        try {
            Date d = dateFormat(UTC).parse(date);
            SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.getDefault());
            format.setTimeZone(UTC);
            return format.format(d);
        } catch (ParseException e) {
            return "";
        }
    }

    /**
     * "Monday" when longName, otherwise "Mon".
     */
    public static String displayDayOfWeek(String date, boolean longName) {
        return display(date, longName ? "EEEE" : "EEE");
    }

    /**
     * "5" for 2014-07-05.
     */
    public static String displayDayOfMonth(String date) {
        return display(date, "d");
    }

    /**
     * "July".
     */
    public static String displayMonth(String date) {
        return display(date, "MMMM");
    }

    /**
     * "Jul".
     */
    public static String displayMonthShort(String date) {
        return display(date, "MMM");
    }

    /**
     * "Jul 21".
     */
    public static String displayMonthAndDayShort(String date) {
        return display(date, "MMM d");
    }

    /**
     * "July 21, 2014".
     */
    public static String displayPrettyDate(String date) {
        return display(date, "MMMM d, yyyy");
    }

    /**
     * Turns the document screen's "month.day.year" text (e.g. "3.21.2015") into "yyyy-MM-dd".
     * Text that does not parse is returned as it is.
     */
    public static String getFormattedDate(String date) {
        if (date == null) {
            return null;
        }
        try {
            SimpleDateFormat in = new SimpleDateFormat("M.d.yyyy", Locale.US);
            in.setTimeZone(UTC);
            in.setLenient(false);
            return dateFormat(UTC).format(in.parse(date));
        } catch (ParseException e) {
            return date;
        }
    }
}
