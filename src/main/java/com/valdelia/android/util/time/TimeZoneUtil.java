package com.valdelia.android.util.time;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

/**
 * The app names time zones the way the backend does ("Pacific Time (US & Canada)"), as listed in
 * R.array.timezone_array. timezoneMap turns each of those names into the Java time zone id used
 * for all local day and clock arithmetic.
 */
public class TimeZoneUtil {

    public static final Map<String, String> timezoneMap;

    static {
        Map<String, String> map = new LinkedHashMap<String, String>();
        map.put("Hawaii", "Pacific/Honolulu");
        map.put("Alaska", "America/Juneau");
        map.put("Pacific Time (US & Canada)", "America/Los_Angeles");
        map.put("Arizona", "America/Phoenix");
        map.put("Mountain Time (US & Canada)", "America/Denver");
        map.put("Central Time (US & Canada)", "America/Chicago");
        map.put("Eastern Time (US & Canada)", "America/New_York");
        map.put("Indiana (East)", "America/Indiana/Indianapolis");
        map.put("Saskatchewan", "America/Regina");
        map.put("Atlantic Time (Canada)", "America/Halifax");
        map.put("Newfoundland", "America/St_Johns");
        timezoneMap = Collections.unmodifiableMap(map);
    }

    /**
     * The Java time zone id for an app time zone name, or null when the name is not mapped.
     */
    public static String getTimeZoneName(String timeZone) {
        return timeZone == null ? null : timezoneMap.get(timeZone);
    }

    /**
     * The zone's UTC offset at the given instant (epoch seconds), as "+hh:mm" or "-hh:mm", e.g.
     * "-07:00" for Pacific time in summer and "-08:00" in winter. An unknown zone gives "+00:00".
     */
    public static String getTimeZoneOffset(long utcTime, String timeZone) {
        String name = getTimeZoneName(timeZone);
        TimeZone tz = TimeZone.getTimeZone(name != null ? name : "UTC");
        int offsetMinutes = tz.getOffset(utcTime * 1000L) / 60000;
        char sign = offsetMinutes < 0 ? '-' : '+';
        offsetMinutes = Math.abs(offsetMinutes);
        return String.format(Locale.US, "%c%02d:%02d", sign, offsetMinutes / 60, offsetMinutes % 60);
    }

    /**
     * A Java TimeZone for an offset string made by getTimeZoneOffset.
     */
    static TimeZone getOffsetTimeZone(String timeZoneOffset) {
        return TimeZone.getTimeZone("GMT" + (timeZoneOffset == null ? "" : timeZoneOffset));
    }
}
