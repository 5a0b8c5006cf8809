/*
 * Wraps an epoch-seconds instant and a time zone id and supplies the day arithmetic the analyzers
 * use: local midnights, day shifts and yyyy-MM-dd date keys. Each is computed with a Calendar or
 * SimpleDateFormat in the zone named by TimeZoneUtil.
 */
package com.valdelia.android.util.hos;

import com.valdelia.android.util.time.TimeZoneUtil;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

public class TimeHolder {
    public long time;
    public String time_zone;
    public String time_zone_name;

    public TimeHolder(long utc_time, String time_zone) {
        this.time = utc_time;
        this.time_zone = time_zone;
        this.time_zone_name = TimeZoneUtil.getTimeZoneName(time_zone);
    }

    public TimeHolder beginning_of_day() {
        Calendar new_date = day_start();
        return new TimeHolder(new_date.getTimeInMillis() / 1000L, time_zone);
    }

    public TimeHolder beginning_of_day(int diff) {
        Calendar new_date = day_start();
        // Calendar is lenient by default, so a day of year past either end rolls into the adjacent
        // year. Example: diff -3 on January 2 gives midnight of December 30.
        new_date.set(Calendar.DAY_OF_YEAR, new_date.get(Calendar.DAY_OF_YEAR) + diff);
        return new TimeHolder(new_date.getTimeInMillis() / 1000L, time_zone);
    }

    public TimeHolder tomorrow_beginning_of_day() {
        return beginning_of_day(1);
    }

    public TimeHolder add_days(int days) {
        TimeZone timeZone = TimeZone.getTimeZone(time_zone_name);
        Calendar cal = Calendar.getInstance();
        cal.setTimeZone(timeZone);
        cal.setTimeInMillis(time * 1000L);
        // Keeps the local time of day, unlike beginning_of_day.
        cal.set(Calendar.DAY_OF_YEAR, cal.get(Calendar.DAY_OF_YEAR) + days);
        return new TimeHolder(cal.getTimeInMillis() / 1000L, time_zone);
    }

    public String get_date() {
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        simpleDateFormat.setTimeZone(TimeZone.getTimeZone(time_zone_name));
        return simpleDateFormat.format(time * 1000L);
    }

    private Calendar day_start() {
        TimeZone timeZone = TimeZone.getTimeZone(time_zone_name);
        Calendar cal = Calendar.getInstance();
        cal.setTimeZone(timeZone);
        // The instant comes from whole seconds, so milliseconds are already zero and only hour,
        // minute and second need clearing.
        cal.setTimeInMillis(time * 1000L);
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        return cal;
    }
}
