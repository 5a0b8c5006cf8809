/*
 * Drives the home's settings section end to end. Each test opens one settings page by tapping the
 * row whose label matches, edits its fields, and submits through StartJobTest. It then waits for
 * the page to finish itself, checks the user record on the backend, and reopens the page to see
 * the saved values. Every test starts from the same signed-in driver, placed at the settings
 * section by the @Before method. The static open and tap helpers and SETTINGS_ROW are public, so
 * WebViewJobTest and CompanyConnectionJobTest reach settings pages the same way with their own
 * fragment.
 */
package com.valdelia.android.view.account;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import com.fasterxml.jackson.databind.node.ObjectNode;
import com.valdelia.android.R;
import com.valdelia.android.api.BackendTestSupport;
import com.valdelia.android.singleton.LogsController;
import com.valdelia.android.view.BaseDialogFragment;
import com.valdelia.android.view.MainActivity;
import com.valdelia.android.view.SignedInHome;
import com.valdelia.android.view.StartJobTest;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The settings section of the home and each of its pages, from the app's start: a change is sent
 * to the server (updateUser), and the page shows it when opened again.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountSettingsJobTest extends BackendTestSupport {

    /**
     * Section position passed to SignedInHome.openSection to reach the settings. Other job tests
     * reuse it, so it must follow the home's section order.
     */
    public static final int SETTINGS_ROW = 6;

    private MainActivity main;
    private AccountSettingsFragment settings;

    /**
     * Runs before each test. The driver record gets the cycle, time zone and carrier name the
     * pages read when they open, so the preselected "Central Time (US & Canada)", the 70_8 cycle
     * and "Hart Hauling" asserted later come from here.
     */
    @Before
    public void signedInAtSettings() throws Exception {
        ObjectNode driver = backend.addUser("sam@example.com", "secret1", "Sam", "Hart", "driver", 0);
        driver.put("cycle", "70_8");
        driver.put("time_zone", "Central Time (US & Canada)");
        driver.put("carrier_name", "Hart Hauling");
        main = SignedInHome.signIn("sam@example.com", "secret1");
        settings = (AccountSettingsFragment) SignedInHome.openSection(main, SETTINGS_ROW);
    }

    /**
     * Shorthand for the static open, using this test's settings fragment.
     */
    private <T extends Activity> T open(int labelResID, Class<T> page) throws Exception {
        return open(settings, labelResID, page);
    }

    /** Taps the settings row with this label and builds the page it opens. */
    public static <T extends Activity> T open(Fragment settings, int labelResID, Class<T> page) throws Exception {
        // The row is found by its label rather than its position, so a reordered settings list
        // still opens the right page.
        Intent intent = tap(settings, labelResID);
        // Checking the target class first turns a wrong row into a plain class-name mismatch,
        // instead of a failure later in the build.
        assertEquals(page.getName(), intent.getComponent().getClassName());
        // setup() takes the activity through its creation and resume steps, so its views can be
        // read and edited as soon as it is returned.
        return Robolectric.buildActivity(page, intent).setup().get();
    }

    /** Taps the settings row with this label; the page's intent. */
    public static Intent tap(Fragment settings, int labelResID) throws Exception {
        ListView list = (ListView) settings.getView().findViewById(R.id.listView);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Each adapter item is a ListItemHolder. The first item whose label resource id
            // matches is clicked and the loop stops; when none matches, nothing is clicked.
            if (((AccountSettingsListViewAdapter.ListItemHolder) list.getAdapter().getItem(i)).labelResID == labelResID) {
                // The index serves as both the position and the row id, and getChildAt(i) expects
                // the wanted row to be laid out as child i.
                list.performItemClick(list.getChildAt(i), i, i);
                break;
            }
        }
        // The click starts the page's activity; its intent is read back through
        // StartJobTest.nextStarted rather than built here.
        return StartJobTest.nextStarted();
    }

    /**
     * Reads the user as the backend holds it at this moment; each call after a save sees the
     * latest write.
     */
    private ObjectNode onServer() {
        return backend.findUserByEmail("sam@example.com");
    }

    /** Waits until the page closes itself (its save came back). */
    static void awaitFinish(Activity page) throws InterruptedException {
        // A page closes itself only after its save comes back, so this polls for up to 20 seconds
        // before failing.
        long until = System.currentTimeMillis() + 20000;
        while (!page.isFinishing()) {
            assertTrue("the page never closed", System.currentTimeMillis() < until);
            // Idling the main looper runs work posted to the main thread, so a finish posted there
            // gets to run; the sleep spaces out the checks.
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
    }

    /**
     * Each row is its own view with shared child ids, so the row is found first and then the
     * spinner inside it.
     */
    private static Spinner spinner(Activity page, int rowID) {
        return (Spinner) page.findViewById(rowID).findViewById(R.id.spinner);
    }

    @Test
    public void theProfileIsSavedAndShownOnReturn() throws Exception {
        AccountSettingsActivity profile = open(R.string.account, AccountSettingsActivity.class);
        ((EditText) profile.findViewById(R.id.name).findViewById(R.id.editText)).setText("Samuel");
        StartJobTest.type(profile, R.id.driverID, "D-77");
        // Saved on the server as "5550100199": the spaces, brackets and dash are dropped, and so
        // is the leading 1.
        StartJobTest.type(profile, R.id.mobile, "1 (555) 010-0199");
        StartJobTest.submit(profile);
        awaitFinish(profile);
        assertEquals("Samuel", onServer().get("first_name").asText());
        assertEquals("D-77", onServer().get("driver_company_id").asText());
        assertEquals("5550100199", onServer().get("phone").asText());

        // Reopening builds a fresh page, so its field shows the saved name rather than text left
        // over from the first page.
        AccountSettingsActivity again = open(R.string.account, AccountSettingsActivity.class);
        assertEquals("Samuel", ((EditText) again.findViewById(R.id.name).findViewById(R.id.editText)).getText().toString());
    }

    @Test
    public void generalSettingsAreSavedAndShownOnReturn() throws Exception {
        GeneralSettingsActivity general = open(R.string.general, GeneralSettingsActivity.class);
        assertEquals("Central Time (US & Canada)", spinner(general, R.id.timezone).getSelectedItem().toString());
        // Entry 4 is saved as "Mountain Time (US & Canada)". Entry 1 of the odometer and
        // log-increment spinners comes back as metric_units and minute_logs set to true.
        spinner(general, R.id.timezone).setSelection(4);
        spinner(general, R.id.odometer).setSelection(1);
        spinner(general, R.id.logIncrement).setSelection(1);
        StartJobTest.submit(general);
        awaitFinish(general);
        assertEquals("Mountain Time (US & Canada)", onServer().get("time_zone").asText());
        assertTrue(onServer().get("metric_units").asBoolean());
        assertTrue(onServer().get("minute_logs").asBoolean());

        GeneralSettingsActivity again = open(R.string.general, GeneralSettingsActivity.class);
        assertEquals("Mountain Time (US & Canada)", spinner(again, R.id.timezone).getSelectedItem().toString());
        // On return the spinners show the kilometers and log_increment_1 labels, matching the two
        // saved flags.
        assertEquals(again.getString(R.string.kilometers), spinner(again, R.id.odometer).getSelectedItem().toString());
        assertEquals(again.getString(R.string.log_increment_1), spinner(again, R.id.logIncrement).getSelectedItem().toString());
    }

    @Test
    public void theCarrierIsSavedAndShownOnReturn() throws Exception {
        CarrierSettingsActivity carrier = open(R.string.carrier, CarrierSettingsActivity.class);
        assertEquals("Hart Hauling", text(carrier, R.id.carrier, R.id.editText));
        StartJobTest.type(carrier, R.id.carrier, "Hart & Sons");
        ((EditText) carrier.findViewById(R.id.mainOffice).findViewById(R.id.street)).setText("9 Pine Rd");
        ((EditText) carrier.findViewById(R.id.mainOffice).findViewById(R.id.city)).setText("Boulder");
        ((Spinner) carrier.findViewById(R.id.mainOffice).findViewById(R.id.state)).setSelection(6);
        ((EditText) carrier.findViewById(R.id.mainOffice).findViewById(R.id.zip)).setText("80301");
        ((EditText) carrier.findViewById(R.id.homeTerminal).findViewById(R.id.city)).setText("Denver");
        // State entry 6 is saved as "CO". The home terminal is given only a city, saved as
        // terminal_city.
        StartJobTest.submit(carrier);
        awaitFinish(carrier);
        assertEquals("Hart & Sons", onServer().get("carrier_name").asText());
        assertEquals("9 Pine Rd", onServer().get("carrier_street").asText());
        assertEquals("Boulder", onServer().get("carrier_city").asText());
        assertEquals("CO", onServer().get("carrier_state").asText());
        assertEquals("80301", onServer().get("carrier_zip").asText());
        assertEquals("Denver", onServer().get("terminal_city").asText());

        CarrierSettingsActivity again = open(R.string.carrier, CarrierSettingsActivity.class);
        assertEquals("Hart & Sons", text(again, R.id.carrier, R.id.editText));
        // The state spinner's items are the state codes themselves, so the selected item equals
        // "CO".
        assertEquals("CO", ((Spinner) again.findViewById(R.id.mainOffice).findViewById(R.id.state)).getSelectedItem());
    }

    @Test
    public void theCycleRuleIsSavedAndShownOnReturn() throws Exception {
        CycleSettingsActivity cycles = open(R.string.cycle_rules, CycleSettingsActivity.class);
        // The cycle page keeps its fragments in an adapter array. Index 0 is the primary cycle;
        // index 1 is the secondary one used in aSecondCycleNeedsItsCargoType.
        CycleFragment primary = (CycleFragment) cycles.adapter.fragments[0];
        Spinner cycle = (Spinner) primary.getView().findViewById(R.id.cycle).findViewById(R.id.spinner);
        // The primary starts on the 70_8 rule from the @Before record; entry 0 is saved as "60_7".
        assertEquals(cycles.getString(R.string.cycle_70_8_name_list), cycle.getSelectedItem());
        cycle.setSelection(0);
        // Runs pending main-thread work so the fragment has taken the new selection before submit
        // reads it.
        ShadowLooper.idleMainLooper();
        StartJobTest.submit(cycles);
        awaitFinish(cycles);
        assertEquals("60_7", onServer().get("cycle").asText());
        // The save also changes today's log held by LogsController, not only the server record.
        assertEquals("60_7", LogsController.getInstance().getLogForToday(context).cycle);

        CycleSettingsActivity again = open(R.string.cycle_rules, CycleSettingsActivity.class);
        Spinner shown = (Spinner) ((CycleFragment) again.adapter.fragments[0]).getView().findViewById(R.id.cycle).findViewById(R.id.spinner);
        assertEquals(again.getString(R.string.cycle_60_7_name_list), shown.getSelectedItem());
    }

    @Test
    public void thePasswordChangesOnlyWithTheRightOldPassword() throws Exception {
        ChangePasswordSettingsActivity security = open(R.string.change_password, ChangePasswordSettingsActivity.class);
        StartJobTest.type(security, R.id.passwordCurrent, "wrong1");
        StartJobTest.type(security, R.id.passwordNew, "newpass2");
        StartJobTest.submit(security);
        // The message comes back from the failed save, and the page stays open.
        assertEquals("Your current password is incorrect.", StartJobTest.notificationText(security));
        assertTrue(!security.isFinishing());

        // Only the current password is retyped; the new-password field still holds "newpass2" from
        // the first try.
        StartJobTest.type(security, R.id.passwordCurrent, "secret1");
        StartJobTest.submit(security);
        awaitFinish(security);
        // After the change, the old password is refused with status 400 and the new one is
        // accepted with 200.
        assertEquals(400, await(cb -> api().authenticate(context, "sam@example.com", "secret1", true, cb)).statusCode);
        assertEquals(200, await(cb -> api().authenticate(context, "sam@example.com", "newpass2", true, cb)).statusCode);
    }

    @Test
    public void theAlertTimeIsSavedAndShownOnReturn() throws Exception {
        NotificationSettingsActivity notifications = open(R.string.notifications, NotificationSettingsActivity.class);
        // Entry 2 is stored as "30" and shown as "30 minutes" when the page opens again.
        spinner(notifications, R.id.hosAlerts).setSelection(2);
        StartJobTest.submit(notifications);
        awaitFinish(notifications);
        assertEquals("30", onServer().get("violation_alerts").asText());

        NotificationSettingsActivity again = open(R.string.notifications, NotificationSettingsActivity.class);
        assertEquals("30 minutes", spinner(again, R.id.hosAlerts).getSelectedItem());
    }

    @Test
    public void printSettingsAreSavedAndShownOnReturn() throws Exception {
        PrintSettingsActivity print = open(R.string.printing, PrintSettingsActivity.class);
        // Only recap and odometer are ticked, so export_combined stays false on the server and
        // dvirSamePage is unchecked on return.
        checkBox(print, R.id.includeRecap).setChecked(true);
        checkBox(print, R.id.includeOdometer).setChecked(true);
        StartJobTest.submit(print);
        awaitFinish(print);
        assertTrue(onServer().get("export_recap").asBoolean());
        assertTrue(onServer().get("export_odometers").asBoolean());
        assertFalse(onServer().get("export_combined").asBoolean());

        PrintSettingsActivity again = open(R.string.printing, PrintSettingsActivity.class);
        assertTrue(checkBox(again, R.id.includeRecap).isChecked());
        assertFalse(checkBox(again, R.id.dvirSamePage).isChecked());
    }

    @Test
    public void aNewEmailNeedsTheCurrentPasswordAndAConfirmation() throws Exception {
        AccountSettingsActivity profile = open(R.string.account, AccountSettingsActivity.class);
        View passwordRow = profile.findViewById(R.id.passwordCurrent);
        // The current-password row stays hidden until the email field changes.
        assertEquals(View.GONE, passwordRow.getVisibility());
        StartJobTest.type(profile, R.id.email, "sam.hart@example.com");
        assertEquals(View.VISIBLE, passwordRow.getVisibility());
        StartJobTest.submit(profile);
        // Without the current password the save is refused before any confirmation shows.
        assertEquals(profile.getString(R.string.error_password), StartJobTest.notificationText(profile));

        StartJobTest.type(profile, R.id.passwordCurrent, "secret1");
        StartJobTest.submit(profile);
        // The confirmation dialog is shown through the fragment manager, so pending main-thread
        // work runs before it is looked up by its "confirm_email" tag.
        ShadowLooper.idleMainLooper();
        ((BaseDialogFragment) profile.getSupportFragmentManager().findFragmentByTag("confirm_email")).getView().findViewById(R.id.button).performClick();
        awaitFinish(profile);
        // The record is now found under the new address with the old first name, so the same
        // user's email changed.
        assertEquals("Sam", backend.findUserByEmail("sam.hart@example.com").get("first_name").asText());
    }

    @Test
    public void emptyPasswordFieldsAreCaught() throws Exception {
        ChangePasswordSettingsActivity security = open(R.string.change_password, ChangePasswordSettingsActivity.class);
        // The current password is checked first: an empty form reports error_password, and the
        // new-password message shows only once the current one is filled.
        StartJobTest.submit(security);
        assertEquals(security.getString(R.string.error_password), StartJobTest.notificationText(security));
        StartJobTest.type(security, R.id.passwordCurrent, "secret1");
        StartJobTest.submit(security);
        assertEquals(security.getString(R.string.please_enter_a_new_password), StartJobTest.notificationText(security));
        assertFalse(security.isFinishing());
    }

    @Test
    public void aSecondCycleNeedsItsCargoType() throws Exception {
        CycleSettingsActivity cycles = open(R.string.cycle_rules, CycleSettingsActivity.class);
        View secondary = cycles.adapter.fragments[1].getView();
        // With no second cycle chosen, the secondary page shows its zero-state layout.
        assertEquals(View.VISIBLE, secondary.findViewById(R.id.secondaryCycleZeroStateLayout).getVisibility());
        ((Spinner) secondary.findViewById(R.id.cycle).findViewById(R.id.spinner)).setSelection(2);
        ShadowLooper.idleMainLooper();
        // Choosing entry 2 brings up the cargo row, and the save is blocked until a cargo is
        // chosen.
        assertEquals(View.VISIBLE, secondary.findViewById(R.id.cargo).getVisibility());
        StartJobTest.submit(cycles);
        // The failed submit switches the pager to the secondary page (index 1) and puts
        // cargo_error in that page's text view.
        assertEquals(1, cycles.viewPager.getCurrentItem());
        assertEquals(cycles.getString(R.string.cargo_error), ((android.widget.TextView) secondary.findViewById(R.id.textView)).getText().toString());
        assertFalse(cycles.isFinishing());

        ((Spinner) secondary.findViewById(R.id.cargo).findViewById(R.id.spinner)).setSelection(0);
        ShadowLooper.idleMainLooper();
        StartJobTest.submit(cycles);
        awaitFinish(cycles);
        // Secondary entry 2 is saved as cycle2 "80_8", while the primary cycle keeps "70_8".
        assertEquals("80_8", onServer().get("cycle2").asText());
        assertEquals("70_8", onServer().get("cycle").asText());
    }

    /**
     * Reads the text of the field with fieldID inside the row with rowID.
     */
    private static String text(Activity page, int rowID, int fieldID) {
        return ((EditText) page.findViewById(rowID).findViewById(fieldID)).getText().toString();
    }

    /**
     * Finds the check box inside a row, the same way spinner finds a spinner.
     */
    private static CheckBox checkBox(Activity page, int rowID) {
        return (CheckBox) page.findViewById(rowID).findViewById(R.id.checkBox);
    }
}
