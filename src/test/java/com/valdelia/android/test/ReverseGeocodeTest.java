package com.valdelia.android.test;

import android.content.Context;
import android.test.InstrumentationTestCase;

import com.valdelia.android.util.ReverseGeocode;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;

public class ReverseGeocodeTest extends InstrumentationTestCase {

	Context context;
	ReverseGeocode reverseGeocode;

	@Override
	protected void setUp() throws Exception {
		super.setUp();

		context = getInstrumentation().getTargetContext();

		reverseGeocode = new ReverseGeocode();
	}

	/**
	 * Each line of coordinates.txt is "lat;lon", optionally followed by the two expected strings
	 * for toString(true) and toString(false). Without them both results must be empty.
	 */
	public void test_reverse_geocode() throws Exception {
		System.out.println("starting test_reverse_geocode");
		try {
			InputStream inputStream;
			inputStream = context.getAssets().open("coordinates.txt");

			BufferedReader reader = new BufferedReader(new InputStreamReader(
					inputStream));
			String line = reader.readLine();

			while (line != null) {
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
