package com.valdelia.android.service;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.provider.Settings;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.valdelia.android.R;
import com.valdelia.android.singleton.DebugController;
import com.valdelia.android.singleton.ELDController;
import com.valdelia.android.view.MainActivity;
import com.valdelia.android.view.StartJobTest;
import com.valdelia.android.view.eld.ELDLocationPermissionActivity;
import com.valdelia.android.view.eld.ELDLocationServicesActivity;
import com.valdelia.android.view.logs.LogsFragment;
import com.valdelia.android.view.logs.vehicle.VehicleSelectionActivity;
import com.valdelia.android.view.logs.vehicle.eld.ELDBluetoothDebugActivity;
import com.valdelia.android.view.logs.vehicle.eld.ELDDiagnosticsActivity;
import com.valdelia.eld.device.ShadowELDBluetoothDevice;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Connected to vehicle 101 from the app's start, the driver opens the vehicle selection again:
 * its current vehicle row leads to the ELD's diagnostics (the device, its firmware against the
 * version the fleet published, the link, its last message and position) and to the Bluetooth debug
 * screen. Coming back to the selection, the app checks the phone's location as the ELD needs it:
 * location services off, then the app's location permission missing, each opens its prompt,
 * which closes once the driver has turned it on.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowELDBluetoothDevice.class)
public class ELDScreensJobTest extends ELDTestSupport {

    @Test
    public void diagnosticsDebugAndLocationPromptsFromTheVehicleSelection() throws Exception {
        // the fleet has published firmware 2 for the device, which still runs 1
        int published = backend.addELDVersion(2, new byte[] { 5, 6, 7, 8 }, false);
        backend.addELDDevice(vehicleID, eld.getIdentifier(), eld.getBtMac(), eld.getPublicKey(), published);
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // the truck stands in Denver
        eld.setPosition(39.7392, -104.9903);
        signIn();
        pickVehicle();
        waitFor("the connection", () -> ELDController.getInstance().isSocketConnectedToSelectedVehicle(context));
        waitFor("a message after the connection", () -> eld.getFramesReceived().size() > 1);

        ActivityController<VehicleSelectionActivity> selection = openSelection();
        ActivityController<ELDDiagnosticsActivity> diagnostics = Robolectric.buildActivity(ELDDiagnosticsActivity.class,
                currentVehicleButton(selection, R.id.eldSettingsButton)).setup();
        assertEquals("LBB2-4417", text(diagnostics.get(), R.id.serialNumberLabel));
        assertEquals("lbb-2", text(diagnostics.get(), R.id.modelLabel));
        assertEquals("1", text(diagnostics.get(), R.id.firmwareLabel));
        assertEquals(context.getString(R.string.firmware_pending_update), text(diagnostics.get(), R.id.firmwareDescriptionLabel));
        assertEquals(context.getString(R.string.connected), text(diagnostics.get(), R.id.statusLabel));
        assertEquals("1FUJGLDR7CLBP8834", text(diagnostics.get(), R.id.vinLabel));
        assertEquals("101", text(diagnostics.get(), R.id.vehicleIdLabel));
        assertTrue(text(diagnostics.get(), R.id.gpsLabel), text(diagnostics.get(), R.id.gpsLabel).contains("Denver"));
        assertFalse(context.getString(R.string.none).equals(text(diagnostics.get(), R.id.lastMessageLabel)));

        // meanwhile the phone's location was turned off: back on the selection, the app says so
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locationManager).setLocationEnabled(false);
        diagnostics.pause().stop().destroy();
        selection.resume();
        ActivityController<ELDLocationServicesActivity> services = Robolectric.buildActivity(ELDLocationServicesActivity.class,
                started(ELDLocationServicesActivity.class)).setup();
        services.get().findViewById(R.id.locationSettings).performClick();
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(services.get()).getNextStartedActivity().getAction());
        shadowOf(locationManager).setLocationEnabled(true);
        services.pause().resume();
        assertTrue(services.get().isFinishing());
        services.pause().stop().destroy();
        selection.pause().stop().destroy();

        // the Bluetooth debug screen shows the link
        selection = openSelection();
        ActivityController<ELDBluetoothDebugActivity> debug = Robolectric.buildActivity(ELDBluetoothDebugActivity.class,
                currentVehicleButton(selection, R.id.eldBluetoothDebugButton)).setup();
        assertTrue(text(debug.get(), R.id.statusLabel), text(debug.get(), R.id.statusLabel).startsWith("CONNECTED\nsocket_connected"));
        assertEquals("101", text(debug.get(), R.id.vehicleIdLabel));
        // (holding the device's messages back is for the preview build only)
        assertTrue(DebugController.getInstance().eldMessageProcessingEnabled());
        debug.pause().stop().destroy();

        // back on the selection: the app may not use the location, which it asks for
        selection.resume();
        ActivityController<ELDLocationPermissionActivity> permission = Robolectric.buildActivity(ELDLocationPermissionActivity.class,
                started(ELDLocationPermissionActivity.class)).setup();
        permission.get().findViewById(R.id.locationSettings).performClick();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(permission.get()).getNextStartedActivity().getAction());
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        permission.pause().resume();
        assertTrue(permission.get().isFinishing());
        permission.pause().stop().destroy();
        selection.pause().stop().destroy();
    }

    /** The home's vehicle bar opens the selection again; the home waits behind it. */
    private ActivityController<VehicleSelectionActivity> openSelection() throws Exception {
        MainActivity main = home.get();
        View logs = ((LogsFragment) main.getSupportFragmentManager().findFragmentById(R.id.content_frame)).getView();
        logs.findViewById(R.id.qssVehicleLayout).performClick();
        Intent toSelection = shadowOf(main).getNextStartedActivityForResult().intent;
        return Robolectric.buildActivity(VehicleSelectionActivity.class, toSelection).setup();
    }

    /** Taps a button of the current vehicle's row (the row after its header); the screen it opens. */
    private Intent currentVehicleButton(ActivityController<VehicleSelectionActivity> selection, int buttonID) throws Exception {
        ListView list = (ListView) selection.get().findViewById(R.id.vehicleList);
        View row = list.getAdapter().getView(1, null, list);
        assertEquals("101", ((TextView) row.findViewById(R.id.label)).getText().toString());
        row.findViewById(buttonID).performClick();
        Intent opened = StartJobTest.nextStarted();
        assertEquals(vehicleID, opened.getIntExtra("extra_vehicle_id", 0));
        selection.pause();
        return opened;
    }

    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }
}
