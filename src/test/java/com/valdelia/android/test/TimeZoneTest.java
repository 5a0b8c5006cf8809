/*
 * Robolectric test that checks every entry of the timezone_array resource against
 * TimeZoneUtil.getTimeZoneName. The test fails on the first entry that yields null.
 */
package com.valdelia.android.test;

import android.content.Context;

import com.valdelia.android.R;
import com.valdelia.android.util.time.TimeZoneUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertNotNull;

@RunWith(RobolectricTestRunner.class)
public class TimeZoneTest {

	Context context;

	List<String> timeZones;

	@Before
	public void setUp() throws Exception {
		context = RuntimeEnvironment.getApplication();

		timeZones = Arrays.asList(context.getResources().getStringArray(
				R.array.timezone_array));
	}

	@Test
	public void test_valid_timezones() throws Exception {
		// Each name comes from the display list in resources, so the check ties the user-facing
		// zone list to TimeZoneUtil's lookup.
		for (String timeZone : timeZones) {
			String timeZoneName = TimeZoneUtil.getTimeZoneName(timeZone);

			// The failing zone is included in the message so a missing mapping can be traced
			// directly.
			assertNotNull("missing TimeZoneUtil.getTimeZoneName for timeZone: "
					+ timeZone, timeZoneName);
		}
	}

}
