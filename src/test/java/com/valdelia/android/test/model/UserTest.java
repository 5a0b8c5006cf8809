/*
 * Round-trips every violation alert label in the app's string array resource through User. Each
 * label is turned into an ID with get_violation_alert_id, stored in violation_alerts, and turned
 * back into a label with get_violation_alert_string. Every ID other than never must also give an
 * alert time within the allowed range.
 */
package com.valdelia.android.test.model;

import android.content.Context;
import android.text.TextUtils;

import com.valdelia.android.R;
import com.valdelia.android.model.User;

import java.util.Arrays;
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
public class UserTest {

  Context context;


  @Before
  public void setUp() throws Exception {
    context = RuntimeEnvironment.getApplication();
  }


  @Test
  public void test_violation_alerts() throws Exception {

    // The labels come from resources, so adding an entry to violation_alerts_array_selection
    // without a matching ID fails this test.
    List<String> violation_alert_names = Arrays.asList(context.getResources().getStringArray(R.array.violation_alerts_array_selection));
    User user = new User();

    for (String violation_alert_name : violation_alert_names) {

      String violation_alert_id = User.get_violation_alert_id(context, violation_alert_name);
      assertNotNull("missing violation_alert ID for: " + violation_alert_name, violation_alert_id);

      user.violation_alerts = violation_alert_id;
      // The label read back from the stored ID must equal the starting label exactly.
      String verification = user.get_violation_alert_string(context);

      assertEquals("violation_alert strings are not equal: " + verification + " vs " + violation_alert_name,
          verification, violation_alert_name);

      // The never ID is skipped, so its time is not held to the rule below.
      if (!TextUtils.equals(user.violation_alerts, "never")) {
        // Allowed times are positive multiples of 15 up to 60, so only 15, 30, 45 or 60 pass; 20
        // fails the modulus check and 75 the upper bound.
        assertTrue("violation_alert time does not match spec.    " +
                "id: " + violation_alert_id + "    " +
                "time: " + user.get_violation_alert_time(),
            (user.get_violation_alert_time() > 0 &&
                user.get_violation_alert_time() <= 60 &&
                user.get_violation_alert_time() % 15 == 0));
      }
    }
  }
}
