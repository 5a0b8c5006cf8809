/*
 * Checks how a Log takes its settings from a User and how its cycle code maps to cycle hours,
 * cycle days and reset type. setUp fills a User with driver, carrier and terminal details.
 * test_update_settings sets three exception flags, calls update_settings, and expects each value
 * to be copied onto the Log and the start and end times to be filled in. Each cycle test sets only
 * log.cycle, checks hours and days, then sets exception_24_hour_restart to see which reset type
 * the flag selects.
 */
package com.valdelia.android.test.model;

import com.valdelia.android.model.Log;
import com.valdelia.android.model.User;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

@RunWith(RobolectricTestRunner.class)
public class LogTest {

  User user;


  @Before
  public void setUp() throws Exception {

    // A fresh User is built for each test; the exception flags and driver_company_id are not set
    // here.
    user = new User();
    user.time_zone = "Pacific Time (US & Canada)";
    user.cycle = "60_7";
    user.metric_units = true;
    user.dot_id = "123456789";
    user.time_zone_abbreviation = "PST";
    user.first_name = "Test";
    user.last_name = "User";
    user.carrier_name = "Test Carrier";
    user.carrier_street = "1234 Market St";
    user.carrier_city = "San Francisco";
    user.carrier_state = "California";
    user.carrier_zip = "99999";

    user.terminal_street = "2345 Mission St";
    user.terminal_city = "San Diego";
    user.terminal_state = "California";
    user.terminal_zip = "87655";
  }


  // test updating this log from the user settings
  @Test
  public void test_update_settings() throws Exception {

    Log log = new Log();
    log.date = "2014-07-21";

    // The flags are set after setUp and just before update_settings, so the test confirms they are
    // copied along with the setUp values.
    user.exception_24_hour_restart = true;
    user.exception_8_hour_break = true;
    user.exception_wait_time = true;

    log.update_settings(user, true);

    // log values
    assertEquals(user.time_zone, log.time_zone);
    assertEquals(user.cycle, log.cycle);
    assertEquals(user.dot_id, log.dot_id);
    assertEquals(user.time_zone_abbreviation, log.time_zone_abbreviation);
    assertEquals(user.first_name, log.driver_first_name);
    assertEquals(user.last_name, log.driver_last_name);
    // driver_company_id is never set in setUp, so this compares whatever value each object holds
    // by default.
    assertEquals(user.driver_company_id, log.driver_company_id);
    assertEquals(user.carrier_name, log.carrier_name);
    assertEquals(user.carrier_street, log.carrier_street);
    assertEquals(user.carrier_city, log.carrier_city);
    assertEquals(user.carrier_state, log.carrier_state);
    assertEquals(user.carrier_zip, log.carrier_zip);
    assertEquals(user.terminal_street, log.terminal_street);
    assertEquals(user.terminal_state, log.terminal_state);
    assertEquals(user.terminal_city, log.terminal_city);
    assertEquals(user.terminal_zip, log.terminal_zip);
    assertEquals(user.exception_24_hour_restart, log.exception_24_hour_restart);
    assertEquals(user.exception_8_hour_break, log.exception_8_hour_break);
    assertEquals(user.exception_wait_time, log.exception_wait_time);

    assertEquals(user.metric_units, log.metric_units);

    // For the derived UTC times only non-null is checked, not their values.
    assertNotNull(log.utc_start_time);
    assertNotNull(log.utc_end_time);
  }


  // test each possible get_cycle_hours() and reset_type()
  @Test
  public void test_cycle_60_7 () throws Exception {

    Log log = new Log();
    log.cycle = "60_7";

    // reset_type returns one of the names in CycleReset.CYCLE_RESET_TYPES or null. For example,
    // 60_7 gives 34_hour, and the restart exception changes it to 24_hour.
    assertEquals(log.get_cycle_hours(), 60);
    assertEquals(log.get_cycle_days(), 7);
    assertEquals(log.reset_type(), "34_hour");

    log.exception_24_hour_restart = true;
    assertEquals(log.reset_type(), "24_hour");
  }


  @Test
  public void test_cycle_60_7_p () throws Exception {

    Log log = new Log();
    log.cycle = "60_7_p";

    assertEquals(log.get_cycle_hours(), 60);
    assertEquals(log.get_cycle_days(), 7);
    // The _p variant keeps 60 hours over 7 days but has no reset type, with or without the
    // exception flag.
    assertEquals(log.reset_type(), null);

    log.exception_24_hour_restart = true;
    assertEquals(log.reset_type(), null);
  }
  @Test
  public void test_cycle_60_7_o () throws Exception {

    Log log = new Log();
    log.cycle = "60_7_o";

    // The _o variant behaves exactly like plain 60_7, reset types included.
    assertEquals(log.get_cycle_hours(), 60);
    assertEquals(log.get_cycle_days(), 7);
    assertEquals(log.reset_type(), "34_hour");

    log.exception_24_hour_restart = true;
    assertEquals(log.reset_type(), "24_hour");
  }


  @Test
  public void test_cycle_70_8 () throws Exception {

    Log log = new Log();
    log.cycle = "70_8";

    // 70_8 follows the 60_7 pattern with 70 hours over 8 days.
    assertEquals(log.get_cycle_hours(), 70);
    assertEquals(log.get_cycle_days(), 8);
    assertEquals(log.reset_type(), "34_hour");

    log.exception_24_hour_restart = true;
    assertEquals(log.reset_type(), "24_hour");
  }


  @Test
  public void test_cycle_70_8_p () throws Exception {

    Log log = new Log();
    log.cycle = "70_8_p";

    // As with 60_7_p, the _p variant keeps the hours and days but yields no reset type.
    assertEquals(log.get_cycle_hours(), 70);
    assertEquals(log.get_cycle_days(), 8);
    assertEquals(log.reset_type(), null);

    log.exception_24_hour_restart = true;
    assertEquals(log.reset_type(), null);
  }
  @Test
  public void test_cycle_70_8_o () throws Exception {

    Log log = new Log();
    log.cycle = "70_8_o";

    assertEquals(log.get_cycle_hours(), 70);
    assertEquals(log.get_cycle_days(), 8);
    assertEquals(log.reset_type(), "34_hour");

    log.exception_24_hour_restart = true;
    assertEquals(log.reset_type(), "24_hour");
  }


  @Test
  public void test_cycle_canada_south_70_7 () throws Exception {

    Log log = new Log();
    log.cycle = "70_7";

    assertEquals(log.get_cycle_hours(), 70);
    assertEquals(log.get_cycle_days(), 7);
    // 70_7 resets on 36_hour, and the exception flag yields null rather than a 24-hour variant,
    // unlike the cycles above.
    assertEquals(log.reset_type(), "36_hour");

    log.exception_24_hour_restart = true;
    assertEquals(log.reset_type(), null);
  }


  @Test
  public void test_cycle_canada_south_120_14 () throws Exception {

    Log log = new Log();
    log.cycle = "120_14";

    assertEquals(log.get_cycle_hours(), 120);
    assertEquals(log.get_cycle_days(), 14);
    // 120_14 uses 72_hour, and the flag again gives null.
    assertEquals(log.reset_type(), "72_hour");

    log.exception_24_hour_restart = true;
    assertEquals(log.reset_type(), null);
  }


  @Test
  public void test_cycle_canada_oil () throws Exception {

    Log log = new Log();
    log.cycle = "canada_oil";

    // canada_oil has zero cycle hours over 24 days and no reset type either way.
    assertEquals(log.get_cycle_hours(), 0);
    assertEquals(log.get_cycle_days(), 24);
    assertEquals(log.reset_type(), null);

    log.exception_24_hour_restart = true;
    assertEquals(log.reset_type(), null);
  }


  @Test
  public void test_cycle_80_8 () throws Exception {

    Log log = new Log();
    log.cycle = "80_8";

    assertEquals(log.get_cycle_hours(), 80);
    assertEquals(log.get_cycle_days(), 8);
    // 80_8 and its _o variant use the ca_ reset names; the flag swaps ca_34_hour for ca_24_hour.
    assertEquals(log.reset_type(), "ca_34_hour");

    log.exception_24_hour_restart = true;
    assertEquals(log.reset_type(), "ca_24_hour");
  }


  @Test
  public void test_cycle_80_8_p () throws Exception {

    Log log = new Log();
    log.cycle = "80_8_p";

    assertEquals(log.get_cycle_hours(), 80);
    assertEquals(log.get_cycle_days(), 8);
    assertEquals(log.reset_type(), null);

    log.exception_24_hour_restart = true;
    assertEquals(log.reset_type(), null);
  }
  @Test
  public void test_cycle_80_8_o () throws Exception {

    Log log = new Log();
    log.cycle = "80_8_o";

    assertEquals(log.get_cycle_hours(), 80);
    assertEquals(log.get_cycle_days(), 8);
    assertEquals(log.reset_type(), "ca_34_hour");

    log.exception_24_hour_restart = true;
    assertEquals(log.reset_type(), "ca_24_hour");
  }


  @Test
  public void test_cycle_texas_70_7 () throws Exception {

    Log log = new Log();
    log.cycle = "tx_70_7";

    assertEquals(log.get_cycle_hours(), 70);
    assertEquals(log.get_cycle_days(), 7);
    // tx_70_7 uses the tx_ pair in the same way.
    assertEquals(log.reset_type(), "tx_34_hour");

    log.exception_24_hour_restart = true;
    assertEquals(log.reset_type(), "tx_24_hour");
  }


  @Test
  public void test_cycle_other () throws Exception {

    Log log = new Log();
    log.cycle = "Other";

    // Other gives zero hours over 14 days with no reset type.
    assertEquals(log.get_cycle_hours(), 0);
    assertEquals(log.get_cycle_days(), 14);
    assertEquals(log.reset_type(), null);

    log.exception_24_hour_restart = true;
    assertEquals(log.reset_type(), null);
  }

}
