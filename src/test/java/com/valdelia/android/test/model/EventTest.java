/*
 * Exercises Event's per-status lookups and copy constructor, plus one LogsController conflict
 * check. setUp lists the five duty statuses. The lookup test reuses one Event, overwrites its type
 * for each status, and asserts that the name, abbreviation, colour, round drawable and status
 * index all resolve. The last test builds a two-event day and calls the controller's shared
 * instance with the driving-at-end flag set both ways.
 */
package com.valdelia.android.test.model;

import android.content.Context;

import com.valdelia.android.model.Event;
import com.valdelia.android.singleton.LogsController;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class EventTest {

  Context context;
  List<String> eventTypes;


  @Before
  public void setUp() throws Exception {
    context = RuntimeEnvironment.getApplication();

    eventTypes = new ArrayList<>();
    eventTypes.add("off_duty");
    eventTypes.add("sleeper");
    eventTypes.add("driving");
    eventTypes.add("on_duty");
    eventTypes.add("waiting");
  }


  @Test
  public void test_event_types() throws Exception {

    // One Event is reused and only its type changes between iterations, so each lookup sees just
    // the status under test.
    Event event = new Event();

    for (String event_type : eventTypes) {

      event.type = event_type;

      // get_status_name and get_drawable_round take the whole Event, while the other lookups take
      // only its type string.
      assertNotNull(Event.get_status_name(context, event));
      assertNotNull(Event.get_status_name_abbreviation(context, event.type));
      // For every listed status, the colour and drawable values must be positive and
      // get_status_index must not return -1.
      assertTrue(Event.get_color(event.type) > 0);
      assertTrue(Event.get_drawable_round(event) > 0);
      assertTrue(Event.get_status_index(event.type) != -1);
    }
  }


  // make sure copy makes a copy
  @Test
  public void test_copy() {
    Event event = new Event();
    Event eventCopy = new Event(event);
    assertEquals(event.offline_id, eventCopy.offline_id);
  }

  // An edit ending where the current driving began does not conflict with it when driving at the
  // end is allowed.
  @Test
  public void test_driving_starting_at_end_is_no_conflict() {
    List<Event> events = new ArrayList<>();
    events.add(new Event("2015-06-01T08:00:00Z", "off_duty"));
    events.add(new Event("2015-06-01T10:00:00Z", "driving"));
    // start lies 3600 past the off-duty event and end equals the driving event's time, so the
    // window closes exactly where driving begins.
    long start = events.get(0).time_long() + 3600;
    long end = events.get(1).time_long();

    LogsController logs = LogsController.getInstance();
    // With the last argument true, driving that starts at the window's end is allowed; with false,
    // the same window counts as a conflict.
    assertFalse("driving from endTime reported as a conflict", logs.hasConflictingDrivingEventBetweenTime(start, end, events, true));
    assertTrue(logs.hasConflictingDrivingEventBetweenTime(start, end, events, false));
  }
}
