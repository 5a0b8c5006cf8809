/*
 * Covers the company connection page reached from settings. The @Before method seeds the backend
 * with one company and one carrier, each with a DOT number, plus a driver with no company, and
 * then stops at the settings section. Tests search by DOT number, pick a result by its model
 * class, and follow the activities each step starts for a result. After each action they check the
 * user record on the backend. Robolectric keeps a queue of started activities, so
 * awaitStartedForResult skips entries until the expected screen comes up.
 */
package com.valdelia.android.view.account;

import android.content.Intent;
import android.view.KeyEvent;
import android.widget.ListView;
import android.widget.TextView;

import com.fasterxml.jackson.databind.node.ObjectNode;
import com.valdelia.android.R;
import com.valdelia.android.api.BackendTestSupport;
import com.valdelia.android.model.Carrier;
import com.valdelia.android.model.Company;
import com.valdelia.android.view.BaseDialogFragment;
import com.valdelia.android.view.HomeScreen;
import com.valdelia.android.view.SignedInHome;
import com.valdelia.android.view.StartJobTest;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The company connection page of the settings, from the app's start: a driver with no company
 * finds one by its DOT number and asks to connect, then cancels the request; a driver whose carrier
 * is not on the service invites its fleet manager.
 */
@RunWith(RobolectricTestRunner.class)
public class CompanyConnectionJobTest extends BackendTestSupport {

    /**
     * The settings section fragment, passed to AccountSettingsJobTest.open to reach the connection
     * row.
     */
    private AccountSettingsFragment settings;

    @Before
    public void signedInAtSettings() throws Exception {
        // Prairie Haulers is added as a company and Lone Star Freight as a carrier. Searching
        // their DOT numbers yields a Company or a Carrier result, which searchAndPick tells apart
        // by class.
        backend.addCompany("Prairie Haulers", "2233445", "1 Elm St", "Denver", "CO", "80202");
        backend.addCarrier("Lone Star Freight", "5566778", "4 Bay Rd", "Austin", "TX", "73301");
        // The 0 company argument leaves the driver without a company, so the connection row opens
        // CompanySearchActivity.
        ObjectNode driver = backend.addUser("kim@example.com", "secret1", "Kim", "Diaz", "driver", 0);
        driver.put("cycle", "70_8");
        driver.put("time_zone", "Central Time (US & Canada)");
        driver.put("carrier_name", "Diaz Trucking");
        settings = (AccountSettingsFragment) SignedInHome.openSection(SignedInHome.signIn("kim@example.com", "secret1"), AccountSettingsJobTest.SETTINGS_ROW);
    }

    private ObjectNode onServer() {
        return backend.findUserByEmail("kim@example.com");
    }

    /** Searches by DOT number and picks the first result of the given kind. */
    private CompanyResultsActivity searchAndPick(CompanySearchActivity search, String dotID, Class<?> kind) throws Exception {
        ((TextView) search.findViewById(R.id.editText)).setText(dotID);
        // The search button sits inside the searchView layout, so it is found through that view.
        search.findViewById(R.id.searchView).findViewById(R.id.button).performClick();
        ShadowActivity.IntentForResult toResults = awaitStartedForResult(search, CompanyResultsActivity.class);
        CompanyResultsActivity results = Robolectric.buildActivity(CompanyResultsActivity.class, toResults.intent).setup().get();
        ListView list = (ListView) results.findViewById(R.id.listView);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // The results list can hold both kinds, so the first item that is an instance of kind
            // is clicked. If none is, nothing is clicked and the results page is still returned.
            if (kind.isInstance(list.getAdapter().getItem(i))) {
                list.performItemClick(list.getChildAt(i), i, i);
                break;
            }
        }
        return results;
    }

    /** The next activity the screen started for a result, past any older start Robolectric still lists. */
    private static ShadowActivity.IntentForResult awaitStartedForResult(android.app.Activity screen, Class<?> expected) throws InterruptedException {
        long until = System.currentTimeMillis() + 20000;
        while (true) {
            // Idling first lets the click's main-thread work start the activity before the queue
            // is read.
            ShadowLooper.idleMainLooper();
            // Each call takes one entry off the queue, so entries for other screens are dropped
            // while looking; null means nothing more has started yet.
            ShadowActivity.IntentForResult started = shadowOf(screen).getNextStartedActivityForResult();
            if (started != null && started.intent.getComponent() != null && started.intent.getComponent().getClassName().equals(expected.getName())) {
                return started;
            }
            // Fails once 20 seconds pass without the expected screen.
            assertTrue("nothing was started", System.currentTimeMillis() < until);
            Thread.sleep(20);
        }
    }

    @Test
    public void searchConnectAndCancelTheRequest() throws Exception {
        CompanySearchActivity search = AccountSettingsJobTest.open(settings, R.string.company_connection, CompanySearchActivity.class);
        CompanyResultsActivity results = searchAndPick(search, "2233445", Company.class);
        // Picking a company starts the connection page for a result and closes the results page;
        // the request is then pending on the server under that company's name.
        ShadowActivity.IntentForResult toConnection = awaitStartedForResult(results, CompanyConnectionActivity.class);
        HomeScreen.waitFor(results::isFinishing);
        assertEquals("pending", onServer().get("company_connection").get("status").asText());
        assertEquals("Prairie Haulers", onServer().get("company_connection").get("company").get("name").asText());

        CompanyConnectionActivity connection = Robolectric.buildActivity(CompanyConnectionActivity.class, toConnection.intent).setup().get();
        assertEquals(connection.getString(R.string.pending_approval), ((TextView) connection.findViewById(R.id.headerText)).getText().toString());
        assertEquals("Prairie Haulers", ((TextView) connection.findViewById(R.id.companyName)).getText().toString());

        // leave: cancel the request, confirmed in a dialog; the search opens again
        connection.findViewById(R.id.textLink).performClick();
        ShadowLooper.idleMainLooper();
        ((BaseDialogFragment) connection.getSupportFragmentManager().findFragmentByTag("cancel_connection")).getView().findViewById(R.id.button).performClick();
        Intent next = StartJobTest.nextStarted();
        // Other started intents may be queued ahead of it, so they are skipped until the search
        // page's intent appears.
        while (next.getComponent() == null || !next.getComponent().getClassName().equals(CompanySearchActivity.class.getName())) {
            next = StartJobTest.nextStarted();
        }
        HomeScreen.waitFor(connection::isFinishing);
        // Confirming removes the company_connection field from the user altogether.
        assertFalse(onServer().has("company_connection"));

        // the settings row now opens the search again
        AccountSettingsJobTest.open(settings, R.string.company_connection, CompanySearchActivity.class);
    }

    @Test
    public void aCarrierNotOnTheServiceInvitesItsFleetManager() throws Exception {
        CompanySearchActivity search = AccountSettingsJobTest.open(settings, R.string.company_connection, CompanySearchActivity.class);
        CompanyResultsActivity results = searchAndPick(search, "5566778", Carrier.class);
        ShadowActivity.IntentForResult toConnection = awaitStartedForResult(results, CompanyConnectionActivity.class);
        // Picking a carrier stores its DOT number on the user.
        assertEquals("5566778", onServer().get("dot_id").asText());

        CompanyConnectionActivity connection = Robolectric.buildActivity(CompanyConnectionActivity.class, toConnection.intent).setup().get();
        assertEquals(connection.getString(R.string.company_not_on_valdelia), ((TextView) connection.findViewById(R.id.headerText)).getText().toString());
        assertEquals("Lone Star Freight", ((TextView) connection.findViewById(R.id.companyName)).getText().toString());
        // A carrier that is not on the service gets an invite option instead of a connection
        // request.
        connection.findViewById(R.id.inviteYourFleetManager).performClick();
        Intent toInvite = shadowOf(connection).getNextStartedActivity();
        assertEquals(CompanyInviteDispatcherActivity.class.getName(), toInvite.getComponent().getClassName());

        CompanyInviteDispatcherActivity invite = Robolectric.buildActivity(CompanyInviteDispatcherActivity.class, toInvite).setup().get();
        ((TextView) invite.findViewById(R.id.editText)).setText("boss@lonestar.example");
        invite.findViewById(R.id.sendButton).performClick();
        assertEquals("An invitation has been sent to boss@lonestar.example.", StartJobTest.notificationText(invite));
        assertEquals(1, backend.getInvites().size());
        assertEquals("boss@lonestar.example", backend.getInvites().get(0).get("email").asText());
        // The backend records the invite with the dispatcher role for the typed address.
        assertEquals("dispatcher", backend.getInvites().get(0).get("role").asText());
        // The field is cleared after the send, so it is checked only after idling.
        ShadowLooper.idleMainLooper();
        assertEquals("", ((TextView) invite.findViewById(R.id.editText)).getText().toString());
    }

    @Test
    public void anEmptySearchOrInviteIsCaughtAndAnUnknownNumberFindsNone() throws Exception {
        CompanySearchActivity search = AccountSettingsJobTest.open(settings, R.string.company_connection, CompanySearchActivity.class);
        // An empty DOT field is caught before any search starts.
        search.findViewById(R.id.searchView).findViewById(R.id.button).performClick();
        assertEquals(search.getString(R.string.error_dot), StartJobTest.notificationText(search));

        ((TextView) search.findViewById(R.id.editText)).setText("9999999");
        search.findViewById(R.id.searchView).findViewById(R.id.button).performClick();
        CompanyResultsActivity none = Robolectric.buildActivity(CompanyResultsActivity.class,
                awaitStartedForResult(search, CompanyResultsActivity.class).intent).setup().get();
        // The no-results text is the string resource followed directly by the number and a period,
        // ending in "9999999.".
        assertEquals(none.getString(R.string.no_carriers_found_with_dot_number) + "9999999.",
                ((TextView) none.findViewById(R.id.noCarriersFoundText)).getText().toString());

        // Built without an intent, the invite page still checks its field: an empty address gives
        // error_email and no invite reaches the backend.
        CompanyInviteDispatcherActivity invite = Robolectric.buildActivity(CompanyInviteDispatcherActivity.class).setup().get();
        invite.findViewById(R.id.sendButton).performClick();
        assertEquals(invite.getString(R.string.error_email), StartJobTest.notificationText(invite));
        assertTrue(backend.getInvites().isEmpty());
    }

    @Test
    public void enterOnAKeyboardSendsOneInvitation() throws Exception {
        CompanyInviteDispatcherActivity invite = Robolectric.buildActivity(CompanyInviteDispatcherActivity.class).setup().get();
        final TextView field = (TextView) invite.findViewById(R.id.editText);
        field.setText("boss@lonestar.example");
        // a hardware Enter key delivers both a key down and a key up
        field.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        field.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
        assertEquals("An invitation has been sent to boss@lonestar.example.", StartJobTest.notificationText(invite));
        // The field clears after the send, so the test waits for it rather than checking at once.
        HomeScreen.waitFor(() -> field.getText().length() == 0);
        // A down and an up of Enter yield exactly one invite, so only one of the pair may trigger
        // a send.
        assertEquals(1, backend.getInvites().size());
        assertEquals("boss@lonestar.example", backend.getInvites().get(0).get("email").asText());
    }
}
