/*
 * Robolectric test that, for every time zone key in TimeZoneUtil.timezoneMap, builds a Log for
 * each of the last 365 dates. It checks TimeHolder's day boundaries against each log's UTC start
 * and end: the day runs from start up to but not including end. It also checks that each day is
 * 23, 24 or 25 hours long according to the log's daylight-saving flags, and that consecutive logs
 * join without gap or overlap.
 */
package com.valdelia.android.test;

import android.content.Context;
import android.text.TextUtils;

import com.valdelia.android.R;
import com.valdelia.android.model.Log;
import com.valdelia.android.model.User;
import com.valdelia.android.util.hos.TimeHolder;
import com.valdelia.android.util.time.DateUtil;
import com.valdelia.android.util.time.TimeZoneUtil;

import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

@RunWith(RobolectricTestRunner.class)
public class TimeHolderTest {

	List<String> cycles;

	Context context;
	User user;

	@Before
	public void setUp() throws Exception {

		context = RuntimeEnvironment.getApplication();

		cycles = Arrays.asList(context.getResources().getStringArray(
				R.array.cycle_array_name_list));

		user = new User();
	}

	@Test
	public void test() throws Exception {
		for (String timeZone : TimeZoneUtil.timezoneMap.keySet()) {

			// The same user is reused across zones; only its time zone changes between iterations.
			user.cycle = "USA 70 hour / 8 day";
			user.time_zone = timeZone;

			long utc = System.currentTimeMillis() / 1000;
			String tz = TimeZoneUtil.getTimeZoneOffset(utc, timeZone);
			// The offset for the current moment sets which 365 dates are produced; the
			// consecutive-log checks below need them in ascending order.
			List<String> dates = DateUtil.getLastDates(365, tz, null);

			System.out.println("testing time_zone: " + timeZone + "    dates: "
					+ dates.get(0) + " .. " + dates.get(dates.size() - 1));

			Log previous = null;

			for (String date : dates) {
				Log log = new Log();
				log.date = date;
				// The assertions below read the log's time zone and UTC bounds, which this call is
				// expected to fill in from the user and date.
				log.update_settings(user, true);

				// Six probes, one second before, at, and after the log's start and end.
				TimeHolder t0 = new TimeHolder(log.utc_start_time_long() - 1,
						log.time_zone);
				TimeHolder t1 = new TimeHolder(log.utc_start_time_long(),
						log.time_zone);
				TimeHolder t2 = new TimeHolder(log.utc_start_time_long() + 1,
						log.time_zone);
				TimeHolder t3 = new TimeHolder(log.utc_end_time_long() - 1,
						log.time_zone);
				TimeHolder t4 = new TimeHolder(log.utc_end_time_long(),
						log.time_zone);
				TimeHolder t5 = new TimeHolder(log.utc_end_time_long() + 1,
						log.time_zone);

				// Start and end minus one belong to the log's date, while one second before start
				// and end itself do not.
				assertEquals(log.date, t1.get_date());
				assertEquals(log.date, t2.get_date());
				assertEquals(log.date, t3.get_date());
				assertFalse(TextUtils.equals(log.date, t0.get_date()));
				assertFalse(TextUtils.equals(log.date, t4.get_date()));
				assertFalse(TextUtils.equals(log.date, t5.get_date()));
				// End and end plus one both fall on the following day.
				assertEquals(t4.get_date(), t5.get_date());

				assertEquals(t1.beginning_of_day().time,
						log.utc_start_time_long());
				assertEquals(t1.tomorrow_beginning_of_day().time,
						log.utc_end_time_long());

				assertFalse(TextUtils.equals(t1.get_date(),
						t1.tomorrow_beginning_of_day().get_date()));
				// One second before the next midnight is still the same date, here computed with
				// the raw zone key rather than log.time_zone.
				assertEquals(t1.get_date(),
						new TimeHolder(t1.tomorrow_beginning_of_day().time - 1,
								timeZone).get_date());

				// times are in seconds
				long hours = (t1.tomorrow_beginning_of_day().time - t1.time) / 3600;

				if (log.is_daylight_savings_23()) {
					assertEquals(hours, 23);
				} else if (log.is_daylight_savings_25()) {
					assertEquals(hours, 25);
				} else {
					assertEquals(hours, 24);
				}

				// Each log must start exactly where the previous one ended, and the second before
				// it must carry the previous date.
				if (previous != null) {
					assertEquals(t1.time, previous.utc_end_time_long());
					assertEquals(t0.get_date(), previous.date);
				}

				previous = log;
			}
		}

	}

}
