package com.valdelia.android.test.model;

import com.valdelia.android.model.Log;
import com.valdelia.android.model.Odometer;
import com.valdelia.android.model.OdometerError;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The checks OdometerActivity makes of each reading: which flags a start and end raise, which of
 * them make a reading invalid, and overlap with the log's readings for the same vehicle.
 */
@RunWith(RobolectricTestRunner.class)
public class OdometerErrorTest {

    @Test
    public void eachFlagAndWhetherItMakesTheReadingInvalid() {
        OdometerError error = new OdometerError();

        error.validate(100, 250, null, null);
        assertTrue(error.toString(), error.isValid());

        error.validate(250, 100, null, null);
        assertTrue(error.negativeTotal);
        assertFalse(error.isValid());

        error.validate(-5, 100, null, null);
        assertTrue(error.startNegative);
        assertFalse(error.isValid());

        error.validate(100, Integer.MAX_VALUE, null, null);
        assertTrue(error.endTooBig);
        assertFalse(error.isValid());

        error.validate(null, 100, null, null);
        assertTrue(error.missingStart);
        assertFalse(error.isValid());

        // a start alone is a reading still being taken
        error.validate(100, null, null, null);
        assertTrue(error.missingEnd);
        assertTrue(error.isValid());
    }

    @Test
    public void overlapIsFoundOnlyAmongTheSameVehiclesReadings() {
        Log log = new Log();
        log.odometers.put("101", new ArrayList<>(Arrays.asList(new Odometer(1000, 1200, false))));
        OdometerError error = new OdometerError();

        error.validate(1200, 1300, log, "101");
        assertTrue(error.hasOdometerIntersection);
        // overlap is not a reason to refuse the reading
        assertTrue(error.isValid());

        error.validate(1201, 1300, log, "101");
        assertFalse(error.hasOdometerIntersection);

        error.validate(1100, 1150, log, "202");
        assertFalse(error.hasOdometerIntersection);

        error.validate(null, 1150, log, "101");
        assertFalse(error.hasOdometerIntersection);
    }
}
