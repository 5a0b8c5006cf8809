package com.valdelia.android.test;

import android.content.Context;
import android.test.InstrumentationTestCase;

import com.valdelia.android.R;
import com.valdelia.android.util.time.TimeZoneUtil;

import java.util.Arrays;
import java.util.List;

/**
 * Every entry in R.array.timezone_array needs a name from TimeZoneUtil. A null means a zone was
 * added to the resource but not to that mapping.
 */
public class TimeZoneTest extends InstrumentationTestCase {

	Context context;

	List<String> timeZones;

	@Override
	protected void setUp() throws Exception {
		super.setUp();

		context = getInstrumentation().getTargetContext();

		timeZones = Arrays.asList(context.getResources().getStringArray(
				R.array.timezone_array));
	}

	public void test_valid_timezones() throws Exception {
		for (String timeZone : timeZones) {
			String timeZoneName = TimeZoneUtil.getTimeZoneName(timeZone);

			assertNotNull("missing TimeZoneUtil.getTimeZoneName for timeZone: "
					+ timeZone, timeZoneName);
		}
	}

}
