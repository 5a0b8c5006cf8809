/*
 * Covers picking the current vehicle from the home's vehicle bar, running over ELDTestSupport with
 * a shadowed Bluetooth ELD, where the company's vehicle 101 (vehicleID) has an ELD. The home only
 * requests VehicleSelectionActivity, so the test builds it from the captured intent and feeds its
 * result back to the home. rows reads the labels of the list adapter's items, section titles
 * included. The pick is stored at once in GlobalData and the recent vehicles, while the ELD link
 * and the server's current_vehicle_id follow asynchronously and are polled with waitFor.
 */
package com.valdelia.android.view.logs.vehicle;

import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.valdelia.android.R;
import com.valdelia.android.api.APIHelper;
import com.valdelia.android.service.ELDTestSupport;
import com.valdelia.android.singleton.ELDController;
import com.valdelia.android.singleton.GlobalData;
import com.valdelia.android.view.MainActivity;
import com.valdelia.eld.device.ShadowELDBluetoothDevice;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Picking the current vehicle from the home's vehicle button: the company's vehicles with an ELD
 * are listed and searched by number; the pick is remembered among the recent vehicles, the app
 * connects to that vehicle's ELD and the server is told the driver's current vehicle.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowELDBluetoothDevice.class)
public class VehicleSelectionJobTest extends ELDTestSupport {

    @Test
    public void theDriverFindsAndPicksVehicle101WhichBecomesCurrentOnTheServer() throws Exception {
        // signed in from the app's start, no vehicle picked yet
        MainActivity main = signIn();
        TextView homeVehicle = (TextView) main.findViewById(R.id.qssVehicleText);
        // The bar only becomes visible once sign-in has completed.
        waitFor("the vehicle bar", () -> main.findViewById(R.id.qssVehicleLayout).getVisibility() == View.VISIBLE);

        home.get().findViewById(R.id.qssVehicleLayout).performClick();
        ShadowActivity.IntentForResult toPicker = shadowOf(home.get()).getNextStartedActivityForResult();
        assertEquals(VehicleSelectionActivity.class.getName(), toPicker.intent.getComponent().getClassName());
        // The home is paused, as when the picker covers it.
        home.pause();
        VehicleSelectionActivity picker = Robolectric.buildActivity(VehicleSelectionActivity.class, toPicker.intent).setup().get();
        ListView list = (ListView) picker.findViewById(R.id.vehicleList);
        // With no current vehicle there is no Current Vehicle section, and the Recent Vehicles
        // section has no rows yet.
        assertEquals("[Recent Vehicles, All Vehicles, 101]", rows(list).toString());

        EditText search = (EditText) picker.findViewById(R.id.searchView);
        // "9" appears nowhere in 101, so nothing is listed; "10" does, so 101 is.
        search.setText("9");
        assertEquals("[]", rows(list).toString());
        search.setText("10");
        assertEquals("[101]", rows(list).toString());
        // While a search is active the section titles are gone, so position 0 is vehicle 101.
        list.performItemClick(null, 0, 0);
        assertTrue(picker.isFinishing());
        assertEquals(Integer.valueOf(vehicleID), GlobalData.getInstance().getQvsSelectedVehicleID(context));
        // The pick becomes the only recent vehicle.
        assertEquals("[" + vehicleID + "]", APIHelper.getRecentVehicleIDs(context).toString());

        // back home, the app connects to the truck's ELD and tells the server
        shadowOf(home.get()).receiveResult(toPicker.intent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        home.resume();
        waitFor("the ELD connection", () -> ELDController.getInstance().isSocketConnectedToSelectedVehicle(context));
        // path gives a missing node for an absent field, whose asInt is 0, so the wait continues
        // until the server sets the id.
        waitFor("the server to hold the current vehicle", () -> backend.findUserByEmail("drew@example.com").path("current_vehicle_id").asInt() == vehicleID);
        waitFor("the home to show vehicle 101", () -> {
            // Runs posted main-thread work inside the poll, so the home's label can update between
            // checks.
            ShadowLooper.idleMainLooper();
            return "101".contentEquals(homeVehicle.getText());
        });

        // the picker now starts with the current vehicle, and remembers it among the recent ones
        VehicleSelectionActivity again = Robolectric.buildActivity(VehicleSelectionActivity.class).setup().get();
        // Vehicle 101 now appears in all three sections.
        assertEquals("[Current Vehicle, 101, Recent Vehicles, 101, All Vehicles, 101]", rows((ListView) again.findViewById(R.id.vehicleList)).toString());
    }

    @Test
    public void onlyVehiclesWithAnELDAreListedAndLeavingTheCurrentOneClearsItOnTheServer() throws Exception {
        // vehicle 102 has no ELD; the driver is in vehicle 101, connected
        backend.addVehicle(companyID, "102");
        signIn();
        // The phone stores both vehicles, yet the picker below lists only the one with an ELD.
        assertEquals(2, GlobalData.getInstance().getVehicles(context).size());
        pickVehicle();
        waitFor("the ELD connection", () -> ELDController.getInstance().isSocketConnectedToSelectedVehicle(context));
        waitFor("the server to hold the current vehicle", () -> backend.findUserByEmail("drew@example.com").path("current_vehicle_id").asInt() == vehicleID);

        VehicleSelectionActivity picker = Robolectric.buildActivity(VehicleSelectionActivity.class).setup().get();
        ListView list = (ListView) picker.findViewById(R.id.vehicleList);
        assertEquals("[Current Vehicle, 101, Recent Vehicles, 101, All Vehicles, 101]", rows(list).toString());
        ((EditText) picker.findViewById(R.id.searchView)).setText("102");
        // Vehicle 102 stays out of the list even when searched for by number.
        assertEquals("[]", rows(list).toString());
        ((EditText) picker.findViewById(R.id.searchView)).setText("");

        // Row 1 is the current vehicle's row; the button in the view the adapter builds for it
        // leaves the vehicle.
        list.getAdapter().getView(1, null, list).findViewById(R.id.button).performClick();
        assertTrue(picker.isFinishing());
        assertEquals(null, GlobalData.getInstance().getQvsSelectedVehicleID(context));
        // The server stores JSON null, which isNull matches, rather than removing the field.
        waitFor("the server to clear the current vehicle", () -> backend.findUserByEmail("drew@example.com").path("current_vehicle_id").isNull());
        waitFor("the ELD link to close", () -> !ELDController.getInstance().isSocketConnectedToSelectedVehicle(context));
    }

    @Test
    public void aCurrentVehicleThePhoneHasNoRecordOfIsLeftOutOfTheList() throws Exception {
        // the stored current vehicle is one added on the server since the phone fetched the fleet
        signIn();
        // Added on the server after sign-in, so the fleet stored on the phone lacks it.
        int newVehicleID = backend.addVehicle(companyID, "102");
        GlobalData.getInstance().setQvsSelectedVehicleID(context, newVehicleID);
        assertEquals(null, GlobalData.getInstance().getVehicle(context, newVehicleID));

        VehicleSelectionActivity picker = Robolectric.buildActivity(VehicleSelectionActivity.class).setup().get();
        // Without a stored record for it there is no Current Vehicle section; the rest of the list
        // is as before.
        assertEquals("[Recent Vehicles, All Vehicles, 101]", rows((ListView) picker.findViewById(R.id.vehicleList)).toString());
    }

    /** What each row of the vehicle list says (section titles and vehicle numbers). */
    private static List<String> rows(ListView list) {
        // Runs posted work, such as the filter results after a search change, so the adapter is up
        // to date before it is read.
        ShadowLooper.idleMainLooper();
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            rows.add(((VehicleListViewAdapter.VehicleListItemHolder) list.getAdapter().getItem(i)).label);
        }
        return rows;
    }
}
