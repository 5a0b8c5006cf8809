/*
 * Reads coordinates.txt from the test classpath one line at a time. It reverse geocodes each
 * latitude and longitude with the application context and compares both string forms of the
 * returned location with the expected text on that line.
 */
package com.valdelia.android.test;

import android.content.Context;

import com.valdelia.android.util.ReverseGeocode;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class ReverseGeocodeTest {

	Context context;
	ReverseGeocode reverseGeocode;

	@Before
	public void setUp() throws Exception {
		context = RuntimeEnvironment.getApplication();

		reverseGeocode = new ReverseGeocode();
	}

	/**
	 * Each line of coordinates.txt is "lat;lon", optionally followed by the two expected strings
	 * for toString(true) and toString(false). Without them both results must be empty.
	 */
	@Test
	public void test_reverse_geocode() throws Exception {
		System.out.println("starting test_reverse_geocode");
		try {
			InputStream inputStream;
			// The name has no leading path, so the class loader finds the file at the root of the
			// test classpath.
			inputStream = getClass().getClassLoader().getResourceAsStream("coordinates.txt");

			BufferedReader reader = new BufferedReader(new InputStreamReader(
					inputStream));
			String line = reader.readLine();

			while (line != null) {
				// A line needs either two fields or at least four, because result[3] is read
				// whenever there are more than two.
				String result[] = line.split(";");
				ReverseGeocode.ReverseGeocodeLocation location = reverseGeocode
						.reverse_geocode(context, Double.valueOf(result[0]),
								Double.valueOf(result[1]));

				assertEquals(result.length > 2 ? result[2] : "",
						location.toString(true));
				assertEquals(result.length > 2 ? result[3] : "",
						location.toString(false));

				line = reader.readLine();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
