/*
 * Drives a vehicle inspection report through DvirActivity, started by expanding the floating menu
 * on the log screen's fourth tab. Each child screen (defect list, signature pad) is built from the
 * intent its parent started, and returnResult hands its result back, so screens are finished in
 * order, child before parent. The DVIR pager's pages are used as details (0), defects (1) and sign
 * (2). One test checks the full report on the log and on the server; one checks the order in which
 * save holds a report back; one checks that a defect survives the screen being recreated.
 */
package com.valdelia.android.view.logs.log;

import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.fasterxml.jackson.databind.node.ObjectNode;
import com.getbase.floatingactionbutton.FloatingActionsMenu;
import com.valdelia.android.R;
import com.valdelia.android.database.DataManager;
import com.valdelia.android.singleton.GlobalData;
import com.valdelia.android.view.custom.KTTokenView;
import com.valdelia.android.view.custom.KTViewPager;
import com.valdelia.android.view.logs.log.dvir.DvirActivity;
import com.valdelia.android.view.logs.log.dvir.DvirDefectsActivity;
import com.valdelia.android.view.logs.log.dvir.DvirDefectsFragment;
import com.valdelia.android.view.logs.log.dvir.DvirDetailsFragment;
import com.valdelia.android.view.logs.log.dvir.DvirSignFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * A vehicle inspection report from today's log's DVIR tab: location (a city the server suggests),
 * odometer, vehicle 101 with a defect and its note, corrected, signed by the driver and the
 * mechanic; shown as a card on the log and synced.
 */
@RunWith(RobolectricTestRunner.class)
public class DvirJobTest extends LogJobSupport {

    @Test
    public void aReportWithADefectIsSignedShownOnTheLogAndSynced() throws Exception {
        signInToHome();
        // The vehicle list must be loaded first; the synced report's vehicle_id is checked against
        // its only entry.
        waitUntil("the company's vehicles", () -> GlobalData.getInstance().getVehicles(context).size() == 1);
        LogActivity log = openTodaysLog();
        ((KTViewPager) log.findViewById(R.id.pager)).setCurrentItem(3);
        // The DVIR tab's view is kept so its card container can be checked after the DVIR screen
        // returns.
        View dvirTab = page(log, LogDvirFragment.class).getView();
        assertEquals(View.VISIBLE, dvirTab.findViewById(R.id.noDvirLayout).getVisibility());
        ((FloatingActionsMenu) log.findViewById(R.id.fabDvirMenu)).expand();
        // Expanding the menu is what starts the DVIR screen here; startedFrom gives that intent.
        Intent toDvir = startedFrom(log);
        DvirActivity dvir = Robolectric.buildActivity(DvirActivity.class, toDvir).setup().get();
        KTViewPager tabs = (KTViewPager) dvir.findViewById(R.id.pager);

        // details: location and odometer
        View details = page(dvir, DvirDetailsFragment.class).getView();
        AutoCompleteTextView location = (AutoCompleteTextView) field(details, R.id.location);
        location.setText("D");
        // Typing "D" and picking the first suggestion must yield "Dallas, TX"; reportOnServer
        // later finds the report by that same text.
        pickSuggestion(location, 0);
        assertEquals("Dallas, TX", location.getText().toString());
        // Entered as text; the server copy must hold it as the integer 120500.
        field(details, R.id.odometer).setText("120500");

        // defects: vehicle 101, its brakes
        tabs.setCurrentItem(1);
        View defects = page(dvir, DvirDefectsFragment.class).getView();
        View vehicleSection = defects.findViewById(R.id.vehicleDefectsLayout);
        // The trailing comma turns the typed number into a vehicle token; the validation test uses
        // this to make two tokens.
        field(vehicleSection, R.id.autoCompleteLayout).setText("101,");
        vehicleSection.findViewById(R.id.addDefectsButton).performClick();
        Intent toDefects = startedFrom(dvir);
        DvirDefectsActivity defectList = Robolectric.buildActivity(DvirDefectsActivity.class, toDefects).setup().get();
        ListView list = (ListView) defectList.findViewById(R.id.defectsList);
        // Row 7 is built straight from the adapter, and its title is asserted first, so a change
        // in list order fails here and not at the sync.
        View brakes = list.getAdapter().getView(7, null, list);
        assertEquals("Brakes, Service", ((TextView) brakes.findViewById(R.id.title)).getText().toString());
        ((CheckBox) brakes.findViewById(R.id.checkBox)).setChecked(true);
        ((EditText) brakes.findViewById(R.id.commentEdit)).setText("Soft pedal");
        // The navigation bar's button confirms the defect list; returnResult then delivers its
        // result to the DVIR screen.
        defectList.findViewById(R.id.navigationBar).findViewById(R.id.button).performClick();
        returnResult(dvir, toDefects, defectList);
        // Polled, because the defect row shows once the returned result has been handled, not
        // necessarily at once.
        waitUntil("the defect is listed", () -> {
            TextView defect = (TextView) vehicleSection.findViewById(R.id.tableLayout).findViewById(R.id.text);
            return defect != null && "Brakes, Service".equals(defect.getText().toString());
        });

        // sign: corrected, by the driver and the mechanic
        tabs.setCurrentItem(2);
        View sign = page(dvir, DvirSignFragment.class).getView();
        sign.findViewById(R.id.defectsCorrectedLayout).performClick();
        View mechanic = sign.findViewById(R.id.mechanicSignLayout);
        // Marking the defects corrected is what reveals the mechanic's signature section.
        assertEquals(View.VISIBLE, mechanic.getVisibility());
        sign.findViewById(R.id.driverSignLayout).findViewById(R.id.signLogButton).performClick();
        signOn(dvir);
        mechanic.findViewById(R.id.signLogButton).performClick();
        signOn(dvir);
        // Each signature shows as a signed layout once its result is back, so both are awaited
        // together.
        waitUntil("both signed", () -> sign.findViewById(R.id.driverSignLayout).findViewById(R.id.signedLayout).getVisibility() == View.VISIBLE
                && mechanic.findViewById(R.id.signedLayout).getVisibility() == View.VISIBLE);

        dvir.findViewById(R.id.navigationBar).findViewById(R.id.button).performClick();
        // Save finishes the DVIR screen, and its result is delivered to the log screen that
        // started it.
        returnResult(log, toDvir, dvir);

        // the log's DVIR tab shows the report
        LinearLayout cards = (LinearLayout) dvirTab.findViewById(R.id.cardContainer);
        waitUntil("the report's card", () -> cards.getChildCount() == 1);
        View card = cards.getChildAt(0);
        assertEquals(View.GONE, dvirTab.findViewById(R.id.noDvirLayout).getVisibility());
        assertEquals("Dallas, TX", ((TextView) card.findViewById(R.id.location)).getText().toString());
        // On the card the section's description holds the vehicle number, while the description
        // inside its table holds the defect's note.
        assertEquals("101", ((TextView) card.findViewById(R.id.vehicleDefectSection).findViewById(R.id.description)).getText().toString());
        assertEquals("Soft pedal", ((TextView) card.findViewById(R.id.vehicleDefectSection).findViewById(R.id.tableLayout).findViewById(R.id.description)).getText().toString());
        assertEquals(context.getString(R.string.defects_corrected), ((TextView) card.findViewById(R.id.defectStatus)).getText().toString());
        assertEquals(View.VISIBLE, card.findViewById(R.id.mechanicSignLayout).getVisibility());

        // Leaving the log for the home screen lets the report sync; the server copy is then polled
        // until its one defect is there.
        backHomeAndLeave(log);
        waitUntil("the server has the report", () -> reportOnServer() != null && reportOnServer().path("defects").size() == 1);
        ObjectNode report = reportOnServer();
        assertEquals(120500, report.get("odometer").asInt());
        assertEquals(GlobalData.getInstance().getVehicles(context).get(0).id, report.get("vehicle_id").asInt());
        assertEquals("corrected", report.get("status").asText());
        assertEquals("Brakes, Service", report.get("defects").get(0).get("category").asText());
        assertEquals("Soft pedal", report.get("defects").get(0).get("notes").asText());
        // Both signature times must be present and non-empty on the server copy.
        assertFalse(report.path("driver_signed_at").asText().isEmpty());
        assertFalse(report.path("mechanic_signed_at").asText().isEmpty());
    }

    @Test
    public void aReportIsHeldBackUntilItHasOneVehicleAndTheDriversSignature() throws Exception {
        signInToHome();
        LogActivity log = openTodaysLog();
        ((KTViewPager) log.findViewById(R.id.pager)).setCurrentItem(3);
        ((FloatingActionsMenu) log.findViewById(R.id.fabDvirMenu)).expand();
        DvirActivity dvir = Robolectric.buildActivity(DvirActivity.class, startedFrom(log)).setup().get();
        KTViewPager tabs = (KTViewPager) dvir.findViewById(R.id.pager);
        View save = dvir.findViewById(R.id.navigationBar).findViewById(R.id.button);
        View defects = page(dvir, DvirDefectsFragment.class).getView();
        View sign = page(dvir, DvirSignFragment.class).getView();

        // no vehicle (and no signature): the vehicle comes first
        save.performClick();
        // With neither vehicle nor signature, the vehicle is asked for first, and save moves the
        // pager to the defects tab.
        assertBanner(defects, context.getString(R.string.vehicle_number_required_for_dvir));
        assertEquals(1, tabs.getCurrentItem());

        EditText vehicle = field(defects.findViewById(R.id.vehicleDefectsLayout), R.id.autoCompleteLayout);
        vehicle.setText("101,");
        vehicle.setText("202,");
        // A second token gives the one-vehicle banner at once, before any save.
        assertBanner(defects, context.getString(R.string.only_one_vehicle_allowed_per_dvir));
        save.performClick();
        // With two vehicles, save stays on the defects tab and the screen stays open.
        assertEquals(1, tabs.getCurrentItem());
        assertFalse(dvir.isFinishing());

        // one vehicle, no signature; with no defects the mechanic is not asked to sign
        views(defects.findViewById(R.id.vehicleDefectsLayout), KTTokenView.class).get(1).findViewById(R.id.tokenLayout).performClick();
        // Selecting the second token (202) and deleting it leaves only 101.
        defects.findViewById(R.id.deleteIcon).performClick();
        save.performClick();
        assertEquals(2, tabs.getCurrentItem());
        // Save now sends the pager to the sign tab, whose tab title is marked "!".
        assertEquals("!", ((DvirActivity.DvirAdapter) tabs.getAdapter()).getErrorText(2));
        // saving again on the tab it was sent to says why
        save.performClick();
        assertBanner(sign, context.getString(R.string.driver_signature_required_for_dvir));
        // No defects were added, so no mechanic signature is asked for.
        assertEquals(View.GONE, sign.findViewById(R.id.mechanicSignLayout).getVisibility());
        assertFalse(dvir.isFinishing());

        sign.findViewById(R.id.driverSignLayout).findViewById(R.id.signLogButton).performClick();
        signOn(dvir);
        save.performClick();
        // With one vehicle and the driver's signature, save closes the screen.
        assertTrue(dvir.isFinishing());
    }

    @Test
    public void aDefectAddedBeforeTheScreenIsRecreatedIsSaved() throws Exception {
        signInToHome();
        LogActivity log = openTodaysLog();
        ((KTViewPager) log.findViewById(R.id.pager)).setCurrentItem(3);
        ((FloatingActionsMenu) log.findViewById(R.id.fabDvirMenu)).expand();
        ActivityController<DvirActivity> screen = Robolectric.buildActivity(DvirActivity.class, startedFrom(log)).setup();
        DvirActivity dvir = screen.get();
        ((KTViewPager) dvir.findViewById(R.id.pager)).setCurrentItem(1);
        View vehicleSection = page(dvir, DvirDefectsFragment.class).getView().findViewById(R.id.vehicleDefectsLayout);
        field(vehicleSection, R.id.autoCompleteLayout).setText("101,");
        vehicleSection.findViewById(R.id.addDefectsButton).performClick();
        Intent toDefects = startedFrom(dvir);
        DvirDefectsActivity defectList = Robolectric.buildActivity(DvirDefectsActivity.class, toDefects).setup().get();
        ListView list = (ListView) defectList.findViewById(R.id.defectsList);
        ((CheckBox) list.getAdapter().getView(7, null, list).findViewById(R.id.checkBox)).setChecked(true);
        defectList.findViewById(R.id.navigationBar).findViewById(R.id.button).performClick();
        returnResult(dvir, toDefects, defectList);
        waitUntil("the defect is listed", () -> vehicleSection.findViewById(R.id.tableLayout).findViewById(R.id.text) != null);

        // the phone is turned: the screen is recreated from its saved state
        screen.recreate();
        // Recreating makes a new activity; the old instance and its views are stale, so the pager
        // and pages are looked up again from here.
        dvir = screen.get();
        ((KTViewPager) dvir.findViewById(R.id.pager)).setCurrentItem(2);
        page(dvir, DvirSignFragment.class).getView().findViewById(R.id.driverSignLayout).findViewById(R.id.signLogButton).performClick();
        signOn(dvir);
        dvir.findViewById(R.id.navigationBar).findViewById(R.id.button).performClick();
        assertTrue(dvir.isFinishing());
        // The result intent names the saved report, and its single defect must be the one added
        // before the recreate.
        String report = shadowOf(dvir).getResultIntent().getStringExtra("extra_inspection_report_id");
        assertEquals(1, DataManager.getInstance(context).getAllDefects(report, "delete").size());
    }

    /** The report on today's log as the server holds it. */
    private ObjectNode reportOnServer() {
        // Scans every log the server holds for the driver and returns the first report located at
        // "Dallas, TX", or null while none has arrived.
        for (ObjectNode log : backend.getLogData(driverID(), "logs")) {
            for (com.fasterxml.jackson.databind.JsonNode report : log.path("inspection_reports")) {
                if ("Dallas, TX".equals(report.path("location").asText())) {
                    return (ObjectNode) report;
                }
            }
        }
        return null;
    }

    /** Draws a stroke on the signature screen just started from this one, and takes it. */
    private static void signOn(DvirActivity dvir) throws Exception {
        Intent toSign = startedFrom(dvir);
        SignatureActivity screen = Robolectric.buildActivity(SignatureActivity.class, toSign).setup().get();
        // Idling lets the signature screen finish its setup before touches are sent.
        ShadowLooper.idleMainLooper();
        View pad = screen.findViewById(R.id.signatureView);
        long now = SystemClock.uptimeMillis();
        // Each point is x, y and the touch action, sent as one down, move, up stroke across the
        // pad.
        for (float[] p : new float[][] {{20, 40, MotionEvent.ACTION_DOWN}, {120, 80, MotionEvent.ACTION_MOVE}, {220, 30, MotionEvent.ACTION_UP}}) {
            // All three events share the same down and event time; only position and action
            // differ.
            MotionEvent event = MotionEvent.obtain(now, now, (int) p[2], p[0], p[1], 0);
            pad.dispatchTouchEvent(event);
            // Events are recycled after dispatch so each obtain takes a fresh one from the pool.
            event.recycle();
        }
        ShadowLooper.idleMainLooper();
        screen.findViewById(R.id.navigationBar).findViewById(R.id.button).performClick();
        // The signature screen's result is handed back to the DVIR screen, which marks that signer
        // as signed.
        returnResult(dvir, toSign, screen);
    }
}
