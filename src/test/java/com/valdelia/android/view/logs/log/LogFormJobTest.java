/*
 * Drives the log form end to end under Robolectric: each test signs in, opens today's log,
 * switches its pager to the form tab and taps a row, then builds LogFormActivity from the intent
 * the log screen started. The first test fills the three form pages and saves. It then hands the
 * result back to the log screen and checks the form tab's rows, the local database and the synced
 * server record. The second test checks driver-name validation on a day with an on-duty event, and
 * the third checks that clearing a typed vehicle that has readings brings up a confirmation
 * dialog.
 */
package com.valdelia.android.view.logs.log;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.fasterxml.jackson.databind.node.ObjectNode;
import com.valdelia.android.R;
import com.valdelia.android.database.DataManager;
import com.valdelia.android.model.Event;
import com.valdelia.android.model.Log;
import com.valdelia.android.model.Odometer;
import com.valdelia.android.singleton.GlobalData;
import com.valdelia.android.singleton.LogsController;
import com.valdelia.android.util.time.TimeUtil;
import com.valdelia.android.view.custom.KTViewPager;
import com.valdelia.android.view.logs.log.form.FormCarrierFragment;
import com.valdelia.android.view.logs.log.form.FormOtherFragment;
import com.valdelia.android.view.logs.log.form.FormRequiredFragment;
import com.valdelia.android.view.logs.log.form.LogFormActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The log's form, from the home through today's log and its form tab: vehicles, trailers,
 * shipping documents, the carrier's address with a city the server suggests, a co-driver and notes;
 * saved on the log, shown on the form tab and synced.
 */
@RunWith(RobolectricTestRunner.class)
public class LogFormJobTest extends LogJobSupport {

    @Test
    public void theFormIsFilledInSavedOnTheLogAndSynced() throws Exception {
        // Sign-in waits until today's log exists, so the later getLogForToday calls in these tests
        // return a log.
        signInToHome();
        // The synced vehicle_ids are later compared with the first id in this list, so the company
        // vehicles must be loaded before the form opens.
        waitUntil("the company's vehicles", () -> GlobalData.getInstance().getVehicles(context).size() == 1);
        LogActivity log = openTodaysLog();
        ((KTViewPager) log.findViewById(R.id.pager)).setCurrentItem(1);
        // page() idles the main looper and returns the fragment only once its view exists, so the
        // list can be read right after switching tabs.
        ListView rows = (ListView) page(log, LogFormFragment.class).getView().findViewById(R.id.listView);
        // Position 1 is the vehicles row, the same row whose description is later asserted as
        // "101"; clicking it makes the log screen start the form for a result.
        rows.performItemClick(null, 1, 1);
        // startedFrom takes the pending started-for-result intent and round-trips it through a
        // parcel, so the form gets copies of the extras rather than the log screen's objects.
        Intent toForm = startedFrom(log);
        // setup() runs the activity through create, start and resume, so the form's pages exist
        // before their fields are looked up.
        LogFormActivity form = Robolectric.buildActivity(LogFormActivity.class, toForm).setup().get();

        View required = page(form, FormRequiredFragment.class).getView();
        // The trailing comma completes the entry; the form tab later shows just "101", and the
        // synced record holds the company vehicle's id rather than the typed text.
        field(required, R.id.vehicle).setText("101,");
        field(required, R.id.trailer).setText("53A,");
        field(required, R.id.shipDocs).setText("BOL-7781");

        KTViewPager tabs = (KTViewPager) form.findViewById(R.id.pager);
        tabs.setCurrentItem(1);
        View carrier = page(form, FormCarrierFragment.class).getView();
        // The mainOffice row's EditTexts come back in layout order: street at 0, the auto-complete
        // city at 1 and zip at 2. The state is a Spinner and is found separately.
        fields(carrier.findViewById(R.id.mainOffice)).get(0).setText("100 Main St");
        AutoCompleteTextView city = (AutoCompleteTextView) fields(carrier.findViewById(R.id.mainOffice)).get(1);
        // A single letter is typed so the field offers city suggestions; pickSuggestion waits up
        // to 30 s for the adapter to hold them and taps the first one.
        city.setText("C");
        pickSuggestion(city, 0);
        assertEquals("Chicago", city.getText().toString());
        // Picking the suggestion also selects the state, which is never set by hand in this test.
        assertEquals("IL", views(carrier.findViewById(R.id.mainOffice), Spinner.class).get(0).getSelectedItem());
        fields(carrier.findViewById(R.id.mainOffice)).get(2).setText("60601");

        tabs.setCurrentItem(2);
        View other = page(form, FormOtherFragment.class).getView();
        field(other, R.id.coDriver).setText("Sam Second,");
        field(other, R.id.notes).setText("Reefer load, keep at 34F");
        form.findViewById(R.id.navigationBar).findViewById(R.id.button).performClick();
        // The form must already be finishing here; its result intent goes back, parcelled, to the
        // log screen under the intent that started the form.
        returnResult(log, toForm, form);

        // the form tab shows the saved log
        waitUntil("the form tab shows the trailer", () -> "53A".equals(description(rows, 2)));
        // Form tab positions used here: 1 vehicle, 2 trailer, 4 shipping documents, 7 carrier
        // name, 8 main office joined with ", ", 11 co-driver and 14 notes. Trailing commas typed
        // into these fields do not appear in the text shown.
        assertEquals("101", description(rows, 1));
        assertEquals("BOL-7781", description(rows, 4));
        // The carrier name comes from the seeded demo company; nothing was typed for it.
        assertEquals("Demo Freight", description(rows, 7));
        assertEquals("100 Main St, Chicago, IL, 60601", description(rows, 8));
        assertEquals("Sam Second", description(rows, 11));
        assertEquals("Reefer load, keep at 34F", description(rows, 14));

        // kept on the phone and synced
        Log today = LogsController.getInstance().getLogForToday(context);
        // Reading the log back by date through DataManager checks the stored copy rather than the
        // controller's in-memory one.
        Log saved = DataManager.getInstance(context).getLog(today.date);
        assertEquals("BOL-7781", saved.ref_no);
        // Going back returns the log's result to the home, which resumes and then pauses again;
        // the upload awaited next happens after that.
        backHomeAndLeave(log);
        // Sync runs on background threads, so waitUntil polls the test backend, idling the main
        // looper every 20 ms for up to 30 s.
        waitUntil("the server has the form", () -> onServer("logs", "ref_no", "BOL-7781") != null);
        ObjectNode synced = onServer("logs", "ref_no", "BOL-7781");
        assertEquals(today.date, synced.get("date").asText());
        assertEquals(GlobalData.getInstance().getVehicles(context).get(0).id, synced.get("vehicle_ids").get(0).asInt());
        // Lists sync as JSON arrays; comparing toString checks the single element and that the
        // typed comma was dropped.
        assertEquals("[\"53A\"]", synced.get("trailer_nums").toString());
        // The four address parts are joined with "|" so that one assertion shows all of them when
        // it fails.
        assertEquals("100 Main St|Chicago|IL|60601", synced.get("carrier_street").asText() + "|" + synced.get("carrier_city").asText()
                + "|" + synced.get("carrier_state").asText() + "|" + synced.get("carrier_zip").asText());
        assertEquals("[\"Sam Second\"]", synced.get("co_driver_names").toString());
        assertEquals("Reefer load, keep at 34F", synced.get("notes").asText());
        // today's carrier address becomes the driver's
        assertEquals("Chicago", backend.findUserByEmail("driver@example.com").get("carrier_city").asText());
    }

    @Test
    public void anEmptyDriverNameIsCaughtOnADayWorked() throws Exception {
        signInToHome();
        // the driver has gone on duty today, so the form is checked
        Log today = LogsController.getInstance().getLogForToday(context);
        long now = System.currentTimeMillis() / 1000;
        // Worked example: now = 1,000,050 gives now % 60 = 30 and onDuty = 999,960, the start of
        // the minute before the current one. The max keeps the event from falling before the log's
        // UTC start.
        long onDuty = Math.max(today.utc_start_time_long(), now - 60 - now % 60);
        // The on-duty event is written straight into the local database before the log screen
        // opens, so the screen loads a day with time worked.
        DataManager.getInstance(context).upsertEvent(new Event(TimeUtil.convertSecondsToTime(onDuty), "on_duty"), "", false);
        LogActivity log = openTodaysLog();
        ((KTViewPager) log.findViewById(R.id.pager)).setCurrentItem(1);
        ListView rows = (ListView) page(log, LogFormFragment.class).getView().findViewById(R.id.listView);
        // startedFrom fails the test if tapping row 5 started nothing.
        rows.performItemClick(null, 5, 5);
        Intent toForm = startedFrom(log);
        LogFormActivity form = Robolectric.buildActivity(LogFormActivity.class, toForm).setup().get();
        KTViewPager tabs = (KTViewPager) form.findViewById(R.id.pager);
        View save = form.findViewById(R.id.navigationBar).findViewById(R.id.button);
        View required = page(form, FormRequiredFragment.class).getView();
        // The driver row holds the first-name and last-name EditTexts, in that layout order.
        EditText first = fields(required.findViewById(R.id.driver)).get(0);
        EditText last = fields(required.findViewById(R.id.driver)).get(1);
        assertEquals("Drew", first.getText().toString());

        first.setText("");
        // The save is pressed from the last tab, so the following assertions show that a failed
        // check brings the pager back to page 0.
        tabs.setCurrentItem(2);
        save.performClick();
        // assertBanner waits until the required page's notification banner is shown with exactly
        // this message.
        assertBanner(required, context.getString(R.string.error_first_name));
        assertEquals(0, tabs.getCurrentItem());
        assertFalse(form.isFinishing());

        first.setText("Drew");
        last.setText("");
        save.performClick();
        assertBanner(required, context.getString(R.string.error_last_name));
        assertFalse(form.isFinishing());
        // While a required name is empty, the required tab's title carries the "!" marker.
        assertEquals("!", ((LogFormActivity.LogFormAdapter) tabs.getAdapter()).getErrorText(0));

        // an empty carrier street is marked on its tab, but does not hold the form back
        last.setText("Driver");
        assertEquals("!", ((LogFormActivity.LogFormAdapter) tabs.getAdapter()).getErrorText(1));
        save.performClick();
        // A single save finishes the form, so the carrier tab's marker does not stop it, and the
        // last name reaches the database.
        assertTrue(form.isFinishing());
        assertEquals("Driver", DataManager.getInstance(context).getLog(today.date).driver_last_name);
    }

    @Test
    public void aTypedVehicleWithReadingsAsksBeforeItIsRemoved() throws Exception {
        signInToHome();
        // today's log holds readings for TRK9, which is not a company vehicle
        Log today = LogsController.getInstance().getLogForToday(context);
        // The reading (120000 to 120250) is filed under "TRK9", and the log is stored before the
        // screen reads it, so the form opens with readings for a vehicle outside the company list.
        today.addOdometer(new Odometer(120000, 120250, false), "TRK9");
        DataManager.getInstance(context).upsert(today);
        LogActivity log = openTodaysLog();
        ((KTViewPager) log.findViewById(R.id.pager)).setCurrentItem(1);
        ((ListView) page(log, LogFormFragment.class).getView().findViewById(R.id.listView)).performItemClick(null, 1, 1);
        LogFormActivity form = Robolectric.buildActivity(LogFormActivity.class, startedFrom(log)).setup().get();
        EditText vehicle = field(page(form, FormRequiredFragment.class).getView(), R.id.vehicle);
        // The trailing comma completes the token before it is deleted.
        vehicle.setText("TRK9,");

        // deleting back into the typed token asks first, as the vehicle has readings
        vehicle.setText("");
        // The dialog is added through the fragment manager on the main looper; idling the looper
        // lets findFragmentByTag find it.
        ShadowLooper.idleMainLooper();
        // Only the dialog's presence is checked; neither of its answers is exercised.
        assertTrue(form.getSupportFragmentManager().findFragmentByTag("delete_vehicle_dialog_fragment") != null);
    }

    /**
     * Builds a fresh row view from the adapter for the position instead of reading an on-screen
     * child, so rows scrolled out of view can still be checked.
     */
    private static String description(ListView rows, int position) {
        View row = rows.getAdapter().getView(position, null, rows);
        return ((TextView) row.findViewById(R.id.description)).getText().toString();
    }
}
