package com.valdelia.android.test.model;

import com.valdelia.android.model.OdometerError;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The checks OdometerActivity makes of each reading: which flags a start and end raise, and which of
 * them make a reading invalid.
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
}
