/*
 * Checks that every cycle-reset name the app uses has a complete entry in
 * CycleReset.CYCLE_RESET_TYPES, and that the copy constructor carries the offline ID across. setUp
 * rebuilds the expected name list before each test. The first test compares the list's size with
 * the table's and then looks up each name, so the two checks together require the table to hold
 * these ten names and no others.
 */
package com.valdelia.android.test.model;

import android.content.Context;

import com.valdelia.android.model.CycleReset;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class CycleResetTest {

  Context context;
  List<String> cycleResets;


  @Before
  public void setUp() throws Exception {
    context = RuntimeEnvironment.getApplication();

    // Ten expected names: four plain resets plus California, Texas and Alaska pairs. A name added
    // to or removed from the table must be mirrored here, or the size check fails.
    cycleResets = new ArrayList<>();
    cycleResets.add("24_hour");
    cycleResets.add("34_hour");
    cycleResets.add("36_hour");
    cycleResets.add("72_hour");
    cycleResets.add("ca_34_hour");
    cycleResets.add("ca_24_hour");
    cycleResets.add("tx_34_hour");
    cycleResets.add("tx_24_hour");
    cycleResets.add("ak_34_hour");
    cycleResets.add("ak_24_hour");

  }


  @Test
  public void test_cycle_resets() throws Exception {

    // Ten names in the list means the table must hold exactly ten entries.
    assertTrue(cycleResets.size() == CycleReset.CYCLE_RESET_TYPES.size());

    // check for missing cycles
    for (String reset : cycleResets) {
      // If get yields null for a missing name, reading its field throws before this message can be
      // reported.
      assertNotNull("missing CycleReset.HOURS for cycle: " + reset, CycleReset.CYCLE_RESET_TYPES.get(reset).hours);
      assertNotNull("missing CycleReset.DRAWABLE for cycle: " + reset, CycleReset.CYCLE_RESET_TYPES.get(reset).drawable_id);
      assertNotNull("missing CycleReset.DRAWABLE for cycle: " + reset, CycleReset.CYCLE_RESET_TYPES.get(reset).drawable_log_chart_id);
    }
  }

  // make sure copy makes a copy
  @Test
  public void test_copy() {
    // Only offline_id is compared, so other fields the copy constructor sets are not checked here.
    CycleReset cycleReset = new CycleReset();
    CycleReset cycleResetCopy = new CycleReset(cycleReset);
    assertEquals(cycleReset.offline_id, cycleResetCopy.offline_id);
  }
}
