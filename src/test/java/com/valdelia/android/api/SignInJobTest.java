/*
 * Checks APIClient's account calls end to end against the StubBackend that BackendTestSupport
 * starts for each test. Each call goes through await, which blocks until the callback fires, and
 * each test then asserts both the returned HTTPResponseObject and what the call left on the phone:
 * the user in GlobalData and the "keep_truckin_prefs" preferences. switchDevice wipes only the
 * phone's side, so users and sessions made on the backend stay in place, and the second-device
 * test relies on that. After each sign-out a loop waits until the backend no longer reports a
 * session before signing in again.
 */
package com.valdelia.android.api;

import android.content.Context;

import com.valdelia.android.model.User;
import com.valdelia.android.singleton.GlobalData;
import com.valdelia.android.util.HTTPResponseObject;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * Sign-in and registration calls against the backend stand-in: register, sign out and in again
 * (a wrong password first), pick a company, refresh the user after the fleet approves, and the
 * session rules (a second device is refused with 409 unless forced, which ends the first session).
 */
@RunWith(RobolectricTestRunner.class)
public class SignInJobTest extends BackendTestSupport {

    @Test
    public void registerSignInUpdateAndRefreshTheUser() throws Exception {
        // The returned id is sent below as the company_id parameter and is what the user's company
        // connection is checked against afterwards.
        final int companyID = backend.addCompany("Prairie Haulers", "2233445", "1 Elm St", "Denver", "CO", "80202");

        // register, as RegisterActivity does
        final User newUser = new User();
        newUser.first_name = "Rae";
        newUser.last_name = "Road";
        newUser.email = "rae@example.com";
        newUser.password = "secret1";
        // A 201 here also signs the user in: the asserts below expect a stored user carrying a
        // server-assigned id and an authentication token in the prefs.
        HTTPResponseObject registered = await(cb -> api().registerNewUser(context, newUser, cb));
        assertEquals(201, registered.statusCode);
        User stored = GlobalData.getInstance().getUser(context);
        assertEquals("rae@example.com", stored.email);
        // An id of 0 would mean the stored user never got the server's id back.
        assertTrue(stored.id != 0);
        String firstToken = context.getSharedPreferences("keep_truckin_prefs", Context.MODE_PRIVATE).getString("authentication_token", null);
        assertNotNull(firstToken);

        // sign out, then a wrong password is refused with the server's message
        api().logOut(context, true, true);
        assertNull(GlobalData.getInstance().getUser(context));
        // Waits until the backend has ended the session, so that a session still open cannot make
        // the next unforced sign-in look like a second device, which the next test shows is
        // refused with 409.
        while (backend.signedIn(stored.id)) {
            Thread.sleep(20);
        }
        // The false argument is the unforced sign-in; the next test passes true to force it.
        HTTPResponseObject refused = await(cb -> api().authenticate(context, "rae@example.com", "wrong", false, cb));
        assertEquals(400, refused.statusCode);
        // The message is read from the JSON body of the refusal, and no user is stored on a 400.
        assertEquals("Invalid email/username or password.", new JSONObject(refused.response).getString("message"));
        assertNull(GlobalData.getInstance().getUser(context));

        HTTPResponseObject signedIn = await(cb -> api().authenticate(context, "rae@example.com", "secret1", false, cb));
        assertEquals(200, signedIn.statusCode);
        assertEquals("Rae", APIDataParser.getUser(signedIn.response).first_name);
        // After a successful sign-in the token is not flagged invalid; SyncJobTest shows a 401 on
        // a sync setting this flag.
        assertFalse(api().invalidAuthenticationToken(context));

        // pick the company and finish the profile, as RegisterCarrierResultsActivity and RegisterNextActivity do
        final User user = GlobalData.getInstance().getUser(context);
        user.cycle = "70_8";
        user.time_zone = "America/Denver";
        final Map<String, String> params = new HashMap<>();
        // The company is sent as an extra parameter alongside the user's fields, not as a field of
        // User.
        params.put("company_id", String.valueOf(companyID));
        HTTPResponseObject updated = await(cb -> api().updateUser(context, user, params, cb));
        assertEquals(200, updated.statusCode);
        User afterUpdate = GlobalData.getInstance().getUser(context);
        assertEquals("America/Denver", afterUpdate.time_zone);
        // The connection stays pending until the backend approves it below.
        assertEquals("pending", afterUpdate.company_connection.status);
        assertEquals(companyID, afterUpdate.company_connection.company.id);

        // the fleet manager approves; a refresh brings it to the phone
        backend.approveConnection(user.id);
        // Passing true makes the refresh fetch the server's copy of the user; the last test passes
        // false to send a local change up instead.
        HTTPResponseObject refreshed = await(cb -> api().refreshUser(context, true, cb));
        assertEquals(200, refreshed.statusCode);
        assertEquals("active", GlobalData.getInstance().getUser(context).company_connection.status);
    }

    @Test
    public void secondDeviceNeedsForceAndEndsTheFirstSession() throws Exception {
        backend.addUser("sam@example.com", "secret1", "Sam", "Smith", "driver", 0);
        assertEquals(200, await(cb -> api().authenticate(context, "sam@example.com", "secret1", false, cb)).statusCode);
        final int userID = GlobalData.getInstance().getUser(context).id;

        // Only the phone's state is wiped: the backend still holds Sam's first session, which is
        // why the unforced sign-in below gets 409.
        switchDevice();
        HTTPResponseObject busy = await(cb -> api().authenticate(context, "sam@example.com", "secret1", false, cb));
        assertEquals(409, busy.statusCode);
        // A refused sign-in stores no user.
        assertNull(GlobalData.getInstance().getUser(context));
        // The forced sign-in succeeds and, as SyncJobTest shows, ends the first device's session.
        assertEquals(200, await(cb -> api().authenticate(context, "sam@example.com", "secret1", true, cb)).statusCode);
        assertTrue(backend.signedIn(userID));
        // An authenticated call works with the new device's token.
        assertEquals(200, await(cb -> api().getUserByID(userID, cb)).statusCode);
    }

    @Test
    public void changingThePasswordNeedsTheCurrentOne() throws Exception {
        backend.addUser("kim@example.com", "secret1", "Kim", "Lee", "driver", 0);
        assertEquals(200, await(cb -> api().authenticate(context, "kim@example.com", "secret1", false, cb)).statusCode);

        // The new password comes before the current one; with "nope" as the current password the
        // change is refused with 400 and nothing changes, so the next call still needs "secret1".
        HTTPResponseObject refused = await(cb -> api().updateUserEmailPassword(context, null, null, null, "newsecret", "nope", cb));
        assertEquals(400, refused.statusCode);
        assertEquals(200, await(cb -> api().updateUserEmailPassword(context, null, null, null, "newsecret", "secret1", cb)).statusCode);

        api().logOut(context, true, true);
        // The user's id is looked up from the backend's record by email, since this test kept no
        // user object.
        while (backend.signedIn(backend.findUserByEmail("kim@example.com").get("id").asInt())) {
            Thread.sleep(20);
        }
        // Once the change is made, the old password is refused and only the new one signs in.
        assertEquals(400, await(cb -> api().authenticate(context, "kim@example.com", "secret1", false, cb)).statusCode);
        assertEquals(200, await(cb -> api().authenticate(context, "kim@example.com", "newsecret", false, cb)).statusCode);
    }

    @Test
    public void aUserChangedOnThePhoneIsSentUpOnRefresh() throws Exception {
        backend.addUser("lou@example.com", "secret1", "Lou", "Park", "driver", 0);
        assertEquals(200, await(cb -> api().authenticate(context, "lou@example.com", "secret1", false, cb)).statusCode);

        // as TutorialController.complete does: save locally as dirty, then refresh without fetching
        User user = GlobalData.getInstance().getUser(context);
        // The step is added to the local user only; nothing is sent yet.
        user.mobile_onboarding_steps_completed.add("logs_intro");
        // Saving with the dirty flag sets "user_is_dirty" in the prefs, which the refresh below is
        // expected to clear.
        GlobalData.getInstance().saveUserAndFlagAsDirty(context, user, true);
        // With false the refresh does not fetch; it sends the dirty user up.
        assertEquals(200, await(cb -> api().refreshUser(context, false, cb)).statusCode);

        assertEquals("logs_intro", backend.findUserByEmail("lou@example.com").get("mobile_onboarding_steps_completed").get(0).asText());
        // The default of true makes a missing key fail the check, so only a stored false passes.
        assertFalse(context.getSharedPreferences("keep_truckin_prefs", Context.MODE_PRIVATE).getBoolean("user_is_dirty", true));
    }
}
