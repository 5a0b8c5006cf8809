package com.valdelia.android.view.logs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.view.View;

import com.valdelia.android.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Finding the location for a duty status: the driver may cancel the search. The dialog must close,
 * and the caller must hear of it so that a location arriving later is dropped.
 */
@RunWith(RobolectricTestRunner.class)
public class LocationDialogFragmentTest {

    @Test
    public void cancelClosesTheDialogAndTellsTheCaller() {
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        LocationDialogFragment fragment = LocationDialogFragment.newInstance();
        fragment.show(activity.getSupportFragmentManager(), "location_dialog_fragment");
        final int[] cancelled = {0};
        fragment.setCancelButtonClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cancelled[0]++;
            }
        });
        shadowOf(Looper.getMainLooper()).idle();

        fragment.getDialog().findViewById(R.id.cancelButton).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertFalse(fragment.isAdded());
        assertEquals(1, cancelled[0]);
    }
}
