/*
 * Robolectric test that walks every entry of the cycle_array_name_list resource at indexes 0 to 2.
 * For each, it checks that Cycle.type resolves to a type with entries in all four CycleAnalyzer
 * tables and with non-null names. For every type except "Other", it also checks that
 * CycleAnalyzerFactory returns an analyzer other than OtherCycleAnalyzer. setUp loads the resource
 * list and a one-event history that every factory call shares.
 */
package com.valdelia.android.test;

import android.content.Context;
import android.text.TextUtils;

import com.valdelia.android.R;
import com.valdelia.android.model.Cycle;
import com.valdelia.android.model.Event;
import com.valdelia.android.model.Log;
import com.valdelia.android.model.User;
import com.valdelia.android.util.hos.CycleAnalyzer;
import com.valdelia.android.util.hos.CycleAnalyzerFactory;
import com.valdelia.android.util.hos.CycleAnalyzerInterface;
import com.valdelia.android.util.hos.OtherCycleAnalyzer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class CycleTest {

	List<String> cycles;
	List<Event> events;

	Context context;

	@Before
	public void setUp() throws Exception {

		context = RuntimeEnvironment.getApplication();

		cycles = Arrays.asList(context.getResources().getStringArray(
				R.array.cycle_array_name_list));

		events = new ArrayList<Event>();

		// A single off-duty event, earlier than the test log's window, gives the factory a
		// non-empty event list.
		Event event = new Event();
		event.type = "off_duty";
		event.set_time("2014-01-01T00:00:00Z");
		events.add(event);
	}

	@Test
	public void test_valid_cycles() throws Exception {
		for (String cycle_name_list : cycles) {
			// Three indexes per name list, 0 through 2 inclusive.
			for (int index = 0; index <= 2; index++) {
				String type = Cycle.type(context, cycle_name_list, index);
				Cycle cycle = Cycle.CYCLE_TYPES.get(type);

				System.out.println("test_valid_cycles: " + cycle_name_list
						+ "    " + type);

				// Any missing type or table entry fails with the name list or type in the message,
				// pointing to the cycle that lacks data.
				assertNotNull("missing cycle.type for cycle: "
						+ cycle_name_list, type);

				assertNotNull(
						"missing CycleAnalyzer.CYCLE_HOURS for cycle: " + type,
						CycleAnalyzer.CYCLE_HOURS.get(type));
				assertNotNull(
						"missing CycleAnalyzer.CYCLE_DAYS for cycle: " + type,
						CycleAnalyzer.CYCLE_DAYS.get(type));
				assertNotNull(
						"missing CycleAnalyzer.CYCLE_DRIVE_TIMES for cycle: "
								+ type,
						CycleAnalyzer.CYCLE_DRIVE_TIMES.get(type));
				assertNotNull(
						"missing CycleAnalyzer.CYCLE_SHIFT_TIMES for cycle: "
								+ type,
						CycleAnalyzer.CYCLE_SHIFT_TIMES.get(type));

				assertNotNull("missing cycle.name for cycle: " + type,
						cycle.name(context));
				assertNotNull("missing cycle.name_list for cycle: " + type,
						cycle.name_list(context));

				// "Other" is skipped because the assertion below requires an analyzer that is not
				// OtherCycleAnalyzer.
				if (!TextUtils.equals(type, "Other")) {
					// Every iteration uses the same one-day log and time zone; only the cycle type
					// changes.
					Log log = new Log();
					log.cycle = type;
					log.time_zone = "Pacific Time (US & Canada)";
					log.set_utc_start_time("2014-02-01T00:00:00Z");
					log.set_utc_end_time("2014-02-02T00:00:00Z");

					CycleAnalyzerInterface analyzer = CycleAnalyzerFactory.init(
							new User(), log, 0, events, new ArrayList<>());

					// Passes only when the factory picked a cycle-specific implementation for this
					// type.
					assertTrue("missing CycleAnalyzerFactory.init for cycle: "
							+ type, !(analyzer instanceof OtherCycleAnalyzer));
				}
			}
		}
	}

}
