package com.valdelia.android.view.logs.vehicle;

import android.content.Context;

import com.valdelia.android.api.APIHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;

/**
 * The recent vehicles the picker lists: the last three picked, newest first, a vehicle picked again
 * moving to the front.
 */
@RunWith(RobolectricTestRunner.class)
public class RecentVehiclesTest {

    @Test
    public void theLastThreePicksNewestFirst() {
        Context context = RuntimeEnvironment.getApplication();
        for (int id : new int[] {5, 7, 9, 7}) {
            APIHelper.saveRecentVehicleID(context, id);
        }
        assertEquals("[7, 9, 5]", APIHelper.getRecentVehicleIDs(context).toString());

        APIHelper.saveRecentVehicleID(context, 3);
        assertEquals("[3, 7, 9]", APIHelper.getRecentVehicleIDs(context).toString());
    }
}
