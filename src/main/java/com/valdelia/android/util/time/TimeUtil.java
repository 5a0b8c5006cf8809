package com.valdelia.android.util.time;

import android.text.TextUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Times go to and come from the server as ISO 8601 strings. The app writes them in UTC,
 * "yyyy-MM-dd'T'HH:mm:ss'Z'" (e.g. "2014-01-01T00:00:00Z"), so that they sort as text in the
 * database; times read may also carry an offset ("2014-01-01T00:00:00-08:00") or fractional
 * seconds. Times in the app are epoch seconds (long).
 */
public class TimeUtil {

    public static final String SERVER_TIME_FORMAT = "yyyy-MM-dd'T'HH:mm:ss'Z'";

    private static final TimeZone UTC = TimeZone.getTimeZone("UTC");

    private static SimpleDateFormat serverFormat() {
        SimpleDateFormat format = new SimpleDateFormat(SERVER_TIME_FORMAT, Locale.US);
        format.setTimeZone(UTC);
        return format;
    }

    /**
     * Epoch seconds to the server's UTC time string.
     */
    public static String convertSecondsToTime(long utcTime) {
        return serverFormat().format(new Date(utcTime * 1000L));
    }

    /**
     * A server time string to epoch seconds; null, empty or unreadable text gives 0.
     */
    public static long convertTimeToSeconds(String time) {
        return convertTimeToMilliSeconds(time) / 1000L;
    }

    /**
     * A server time string to epoch milliseconds, fractional seconds included; null, empty or
     * unreadable text gives 0.
     */
    public static long convertTimeToMilliSeconds(String time) {
        if (TextUtils.isEmpty(time)) {
            return 0L;
        }
        String t = time.trim();
        int tIndex = t.indexOf('T');
        if (tIndex < 0) {
            tIndex = t.indexOf(' ');
        }
        if (tIndex < 0 || t.length() < tIndex + 9) {
            return 0L;
        }

        // split "yyyy-MM-ddTHH:mm:ss[.fff][Z|+hh:mm|-hhmm]" into its parts
        String dateTime = t.substring(0, tIndex) + "T" + t.substring(tIndex + 1, tIndex + 9);
        String rest = t.substring(tIndex + 9);
        long millis = 0;
        if (rest.startsWith(".")) {
            int end = 1;
            while (end < rest.length() && Character.isDigit(rest.charAt(end))) {
                end++;
            }
            String fraction = (rest.substring(1, end) + "000").substring(0, 3);
            millis = Long.parseLong(fraction);
            rest = rest.substring(end);
        }
        rest = rest.trim();
        String zone;
        if (rest.length() == 0 || rest.equals("Z") || rest.equals("UTC")) {
            zone = "+0000";
        } else {
            zone = rest.replace(":", "");
        }

        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.US);
        format.setTimeZone(UTC);
        try {
            return format.parse(dateTime + zone).getTime() + millis;
        } catch (ParseException e) {
            return 0L;
        }
    }

    /**
     * The current time as a server time string.
     */
    public static String createCurrentTimeUTC() {
        return convertSecondsToTime(System.currentTimeMillis() / 1000L);
    }

    /**
     * The current time in epoch seconds on a whole multiple of intervalSeconds: the nearest one,
     * or with roundUp the next one at or after now, so the time is never earlier than now.
     */
    public static long currentTimeNearestInterval(int intervalSeconds, boolean roundUp) {
        long now = System.currentTimeMillis() / 1000L;
        if (intervalSeconds <= 1) {
            return now;
        }
        if (roundUp) {
            return ((now + intervalSeconds - 1) / intervalSeconds) * intervalSeconds;
        }
        return ((now + intervalSeconds / 2) / intervalSeconds) * intervalSeconds;
    }

    /**
     * currentTimeNearestInterval as a server time string.
     */
    public static String createServerFormattedCurrentTime(int intervalSeconds, boolean roundUp) {
        return convertSecondsToTime(currentTimeNearestInterval(intervalSeconds, roundUp));
    }

    /**
     * The time minutes after midnight of the "yyyy-MM-dd" date, midnight taken at the fixed UTC
     * offset timeZoneOffset ("-08:00"), as a server time string. For example ("2014-07-21", 720,
     * "-07:00") gives "2014-07-21T19:00:00Z".
     */
    public static String createServerFormattedTime(String date, int minutes, String timeZoneOffset) {
        SimpleDateFormat format = new SimpleDateFormat(DateUtil.DATE_FORMAT, Locale.US);
        format.setTimeZone(TimeZoneUtil.getOffsetTimeZone(timeZoneOffset));
        try {
            long midnight = format.parse(date).getTime() / 1000L;
            return convertSecondsToTime(midnight + minutes * 60L);
        } catch (ParseException e) {
            return null;
        }
    }

    /**
     * The clock time of an instant (epoch seconds) in the app time zone timeZone: "3:05 PM", or
     * "3:05:09 PM" with showSeconds.
     */
    public static String displayTimeOfDay(long utcTime, boolean showSeconds, String timeZone) {
        return displayTimeOfDay(utcTime, showSeconds ? "h:mm:ss a" : "h:mm a", timeZone);
    }

    /**
     * An instant (epoch seconds) in the app time zone timeZone, with a SimpleDateFormat pattern.
     */
    public static String displayTimeOfDay(long utcTime, String pattern, String timeZone) {
        SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
        format.setTimeZone(getTimeZone(timeZone));
        return format.format(new Date(utcTime * 1000L));
    }

    /**
     * The device's current local time for log lines, "yyyy-MM-dd HH:mm:ss.SSS".
     */
    public static String displayTimeStamp() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).format(new Date());
    }

    /**
     * Hour of day (0-23) of an instant (epoch seconds) in the app time zone timeZone.
     */
    public static int getHour(long utcTime, String timeZone) {
        return calendar(utcTime, timeZone).get(Calendar.HOUR_OF_DAY);
    }

    /**
     * Minute of the hour of an instant (epoch seconds) in the app time zone timeZone.
     */
    public static int getMinute(long utcTime, String timeZone) {
        return calendar(utcTime, timeZone).get(Calendar.MINUTE);
    }

    /**
     * A duration in seconds as "2h 5m", "5m", or with showSeconds "2h 5m 9s".
     */
    public static String getPrettyDuration(int seconds, boolean showSeconds) {
        return getPrettyDuration(seconds, showSeconds, false);
    }

    /**
     * With clock, the duration reads as hours and minutes on a clock face: "2:05", or with
     * showSeconds "2:05:09"; otherwise as getPrettyDuration(seconds, showSeconds).
     */
    public static String getPrettyDuration(int seconds, boolean showSeconds, boolean clock) {
        boolean negative = seconds < 0;
        int s = Math.abs(seconds);
        int hours = s / 3600;
        int minutes = (s % 3600) / 60;
        int secs = s % 60;

        String text;
        if (clock) {
            text = showSeconds
                    ? String.format(Locale.US, "%d:%02d:%02d", hours, minutes, secs)
                    : String.format(Locale.US, "%d:%02d", hours, minutes);
        } else {
            text = (hours > 0 ? hours + "h " : "") + minutes + "m" + (showSeconds ? " " + secs + "s" : "");
        }
        return negative ? "-" + text : text;
    }

    private static TimeZone getTimeZone(String timeZone) {
        String name = TimeZoneUtil.getTimeZoneName(timeZone);
        return name != null ? TimeZone.getTimeZone(name) : TimeZone.getDefault();
    }

    private static Calendar calendar(long utcTime, String timeZone) {
        Calendar cal = Calendar.getInstance(getTimeZone(timeZone));
        cal.setTimeInMillis(utcTime * 1000L);
        return cal;
    }
}
