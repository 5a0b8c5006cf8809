/*
 * Uses the DataManager from setUp in two ways. Seven tests each pass a null blob and a type string
 * to getObjectFromBlob and compare the result with the model class for that type. The last test
 * upserts the same user twice from JSON responses and reads the users back by type.
 */
package com.valdelia.android.test;

import android.content.Context;
import android.text.TextUtils;

import com.valdelia.android.database.DataManager;
import com.valdelia.android.model.CycleReset;
import com.valdelia.android.model.DriverLocation;
import com.valdelia.android.model.Event;
import com.valdelia.android.model.InspectionReport;
import com.valdelia.android.model.Log;
import com.valdelia.android.model.Remark;
import com.valdelia.android.model.User;
import com.valdelia.android.model.Violation;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * Each test pins one type string both ways. getObjectFromBlob must build the matching model class
 * for it, and that class's get_object_type must return the same string. Renaming it on either side
 * breaks the round trip.
 */
@RunWith(RobolectricTestRunner.class)
public class DataManagerTest {

	Context context;
	DataManager database;

	@Before
	public void setUp() throws Exception {

		context = RuntimeEnvironment.getApplication();

		// Each test starts from this instance and calls it straight away, with no other setup.
		database = DataManager.getInstance(context);
	}

	@Test
	public void test_location() throws Exception {
		String type = "location";

		// With a null blob the test relies on getObjectFromBlob still returning an empty object of
		// the right class.
		assertTrue(database.getObjectFromBlob(null, type) instanceof DriverLocation);
		// TextUtils.equals treats two nulls as equal, but type here is never null, so a null
		// get_object_type fails the check.
		assertTrue(TextUtils.equals(new DriverLocation().get_object_type(),
				type));
	}

	@Test
	public void test_log() throws Exception {
		String type = "log";

		assertTrue(database.getObjectFromBlob(null, type) instanceof Log);
		assertTrue(TextUtils.equals(new Log().get_object_type(), type));
	}

	@Test
	public void test_event() throws Exception {
		String type = "event";

		assertTrue(database.getObjectFromBlob(null, type) instanceof Event);
		assertTrue(TextUtils.equals(new Event().get_object_type(), type));
	}

	@Test
	public void test_remark() throws Exception {
		String type = "remark";

		assertTrue(database.getObjectFromBlob(null, type) instanceof Remark);
		assertTrue(TextUtils.equals(new Remark().get_object_type(), type));
	}

	@Test
	public void test_violation() throws Exception {
		String type = "violation";

		assertTrue(database.getObjectFromBlob(null, type) instanceof Violation);
		assertTrue(TextUtils.equals(new Violation().get_object_type(), type));
	}

	@Test
	public void test_cycle_reset() throws Exception {
		String type = "cycle_reset";

		assertTrue(database.getObjectFromBlob(null, type) instanceof CycleReset);
		assertTrue(TextUtils.equals(new CycleReset().get_object_type(), type));
	}

	@Test
	public void test_inspection_report() throws Exception {
		String type = "inspection_report";

		assertTrue(database.getObjectFromBlob(null, type) instanceof InspectionReport);
		assertTrue(TextUtils.equals(new InspectionReport().get_object_type(),
				type));
	}

	@Test
	public void syncing_a_stored_user_again_keeps_one_row() throws Exception {
		// The same "driver" type goes to both upserts and to getUsers, so the rows are written and
		// read under one type.
		String type = "driver";
		// The first response holds one user with id 4711 and passes true as the last argument.
		database.upsertUsersFromResponse("{\"users\": [{\"user\": {\"id\": 4711, \"first_name\": \"Ann\", \"last_name\": \"Lee\"}}]}", type, true);
		// A later sync without prune brings the same user, renamed.
		database.upsertUsersFromResponse("{\"users\": [{\"user\": {\"id\": 4711, \"first_name\": \"Anna\", \"last_name\": \"Lee\"}}]}", type, false);

		List<User> users = database.getUsers(type);
		// Exactly one row means the second upsert matched id 4711 and updated that row instead of
		// adding another.
		assertEquals(1, users.size());
		// The second response's first name has replaced "Ann", so the update rewrote the stored
		// fields as well as keeping the row.
		assertEquals("Anna", users.get(0).first_name);
	}

}
