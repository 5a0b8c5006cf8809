/*
 * Opens today's log form with vehicle 101 typed in, taps the distance row's button to start
 * OdometerActivity, and drives its rows of start and end readings. The first test enters two
 * readings and saves. It then passes the result back through the form to the log screen and checks
 * the totals on each screen and the synced record. The other tests enter readings the screen
 * refuses and check that it stays open with the matching banner; two blank fields instead save an
 * empty list. openFormWithVehicle101 is called first by every test and sets the log and toForm
 * fields.
 */
package com.valdelia.android.view.logs.log;

import android.content.Intent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.fasterxml.jackson.databind.node.ObjectNode;
import com.valdelia.android.R;
import com.valdelia.android.singleton.GlobalData;
import com.valdelia.android.view.custom.KTViewPager;
import com.valdelia.android.view.logs.log.form.FormRequiredFragment;
import com.valdelia.android.view.logs.log.form.LogFormActivity;
import com.valdelia.android.view.logs.log.form.OdometerActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static com.valdelia.android.view.StartJobTest.notificationText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

/**
 * Odometer readings from the log's form: the vehicle entered on the form gets start and end
 * readings, the total becomes the day's distance, and the log keeps and syncs them; readings the
 * code refuses (OdometerError) keep the screen open with its message.
 */
@RunWith(RobolectricTestRunner.class)
public class OdometerJobTest extends LogJobSupport {

    @Test
    public void readingsPerVehicleBecomeTheDaysDistanceAndSync() throws Exception {
        LogFormActivity form = openFormWithVehicle101();
        View required = page(form, FormRequiredFragment.class).getView();
        // The first Button in the distance row starts the odometer screen for a result.
        views(required.findViewById(R.id.distance), Button.class).get(0).performClick();
        Intent toOdometers = startedFrom(form);
        OdometerActivity odometers = Robolectric.buildActivity(OdometerActivity.class, toOdometers).setup().get();

        LinearLayout readings = (LinearLayout) odometers.findViewById(R.id.tableLayout);
        // Row 0 exists from the start; 120000 to 120250 is a 250 mi reading.
        enter(readings, 0, "120000", "120250");
        // The add button appends row 1 to the table layout, and enter finds it there by index.
        odometers.findViewById(R.id.addOdometerButton).performClick();
        enter(readings, 1, "120300", "120420");
        // A row's total is end minus start: 120420 − 120300 = 120 mi.
        assertEquals("120 mi", ((TextView) readings.getChildAt(1).findViewById(R.id.total)).getText().toString());
        // The screen total sums the rows: 250 + 120 = 370 mi.
        assertEquals("370 mi", ((TextView) odometers.findViewById(R.id.totalDistanceValue)).getText().toString());
        odometers.findViewById(R.id.navigationBar).findViewById(R.id.button).performClick();
        returnResult(form, toOdometers, odometers);
        // Once the result is back, the form's distance field holds just the number, without the
        // unit.
        waitUntil("the form shows the distance", () -> "370".equals(field(required, R.id.distance).getText().toString()));

        form.findViewById(R.id.navigationBar).findViewById(R.id.button).performClick();
        // The form's result goes to the same log screen, under the intent saved when that screen
        // started the form.
        returnResult(log, toForm, form);
        ListView rows = (ListView) page(log, LogFormFragment.class).getView().findViewById(R.id.listView);
        // Row 3 of the form tab is the distance row: its split text counts the readings, and its
        // description shows the total followed by the miles string.
        waitUntil("the form tab shows two readings", () -> "2 readings".equals(((TextView) rows.getAdapter().getView(3, null, rows).findViewById(R.id.descriptionSplit)).getText().toString()));
        assertEquals("370 " + context.getString(R.string.miles), ((TextView) rows.getAdapter().getView(3, null, rows).findViewById(R.id.description)).getText().toString());

        backHomeAndLeave(log);
        // The synced record is found by total_miles "370". Its odometers are keyed by the vehicle
        // number "101" and keep entry order, so index 1 is the second reading.
        waitUntil("the server has the readings", () -> onServer("logs", "total_miles", "370") != null);
        ObjectNode synced = onServer("logs", "total_miles", "370");
        assertEquals(2, synced.get("odometers").get("101").size());
        assertEquals(120300, synced.get("odometers").get("101").get(1).get("start").asInt());
        assertEquals(120420, synced.get("odometers").get("101").get(1).get("end").asInt());
    }

    @Test
    public void refusedReadingsKeepTheScreenOpenWithTheirMessage() throws Exception {
        LogFormActivity form = openFormWithVehicle101();
        views(page(form, FormRequiredFragment.class).getView().findViewById(R.id.distance), Button.class).get(0).performClick();
        OdometerActivity odometers = Robolectric.buildActivity(OdometerActivity.class, startedFrom(form)).setup().get();
        LinearLayout readings = (LinearLayout) odometers.findViewById(R.id.tableLayout);
        View save = odometers.findViewById(R.id.navigationBar).findViewById(R.id.button);

        // A blank start with an end given is refused once Done is pressed, so the banner shows
        // before any save.
        enter(readings, 0, "", "120250");
        assertEquals(context.getString(R.string.no_start_odometer_entered), notificationText(odometers));
        save.performClick();
        assertFalse(odometers.isFinishing());

        // An end below its start (120000 < 120250) is the second refusal.
        enter(readings, 0, "120250", "120000");
        assertEquals(context.getString(R.string.end_odometer_must_be_greater_than_start), notificationText(odometers));
        save.performClick();
        assertFalse(odometers.isFinishing());

        // two blank fields are no reading at all
        enter(readings, 0, "", "");
        // With both fields blank the save goes through. shadowResult asserts that the screen is
        // finishing, and the returned log, serialized under extra_log, holds no odometer entries.
        save.performClick();
        assertEquals(0, ((com.valdelia.android.model.Log) shadowResult(odometers).getSerializableExtra("extra_log")).odometers.size());
    }

    @Test
    public void aReadingTooBigForTheCodeIsCalledTooBig() throws Exception {
        LogFormActivity form = openFormWithVehicle101();
        views(page(form, FormRequiredFragment.class).getView().findViewById(R.id.distance), Button.class).get(0).performClick();
        OdometerActivity odometers = Robolectric.buildActivity(OdometerActivity.class, startedFrom(form)).setup().get();
        LinearLayout readings = (LinearLayout) odometers.findViewById(R.id.tableLayout);

        // ten digits, past what the code keeps in an int
        enter(readings, 0, "3000000000", "3000000250");
        // 3000000000 is above Integer.MAX_VALUE (2147483647); the banner is read after the save
        // attempt.
        odometers.findViewById(R.id.navigationBar).findViewById(R.id.button).performClick();
        assertFalse("the reading was dropped and the screen saved", odometers.isFinishing());
        assertEquals(context.getString(R.string.start_odometer_too_big), notificationText(odometers));
    }

    /**
     * Set by openFormWithVehicle101; the first test uses them to hand the form's result back to
     * the log screen.
     */
    private LogActivity log;
    private Intent toForm;

    /** Today's log form, opened from the log's Vehicles row, with vehicle 101 entered. */
    private LogFormActivity openFormWithVehicle101() throws Exception {
        signInToHome();
        // The form matches the typed "101" against company vehicles, so the vehicle list is loaded
        // before the log opens.
        waitUntil("the company's vehicles", () -> GlobalData.getInstance().getVehicles(context).size() == 1);
        log = openTodaysLog();
        ((KTViewPager) log.findViewById(R.id.pager)).setCurrentItem(1);
        ListView rows = (ListView) page(log, LogFormFragment.class).getView().findViewById(R.id.listView);
        // Row 1 of the form tab is the vehicles row, which starts the form.
        rows.performItemClick(null, 1, 1);
        toForm = startedFrom(log);
        LogFormActivity form = Robolectric.buildActivity(LogFormActivity.class, toForm).setup().get();
        // The trailing comma completes the vehicle entry, so the odometer screen has vehicle 101
        // to file readings under, as the synced key "101" shows.
        field(page(form, FormRequiredFragment.class).getView(), R.id.vehicle).setText("101,");
        return form;
    }

    /** Types a reading's start and end, then Done on the keyboard. */
    private static void enter(LinearLayout readings, int row, String start, String end) {
        // The fields are looked up inside the given row, since every reading row uses the same
        // ids.
        EditText startView = (EditText) readings.getChildAt(row).findViewById(R.id.start);
        EditText endView = (EditText) readings.getChildAt(row).findViewById(R.id.end);
        startView.setText(start);
        endView.setText(end);
        // The Done editor action is when the screen checks a row, as shown by the banners the
        // refusal test reads before saving.
        endView.onEditorAction(EditorInfo.IME_ACTION_DONE);
    }

    private static Intent shadowResult(OdometerActivity screen) {
        // A result intent only counts once the screen is finishing, so the test fails here rather
        // than reading an unset result.
        assertEquals(true, screen.isFinishing());
        return org.robolectric.Shadows.shadowOf(screen).getResultIntent();
    }
}
