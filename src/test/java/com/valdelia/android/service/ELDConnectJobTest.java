package com.valdelia.android.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.FragmentActivity;
import android.widget.TextView;

import com.valdelia.android.R;
import com.valdelia.android.model.ELDMessage;
import com.valdelia.android.singleton.ELDController;
import com.valdelia.android.singleton.GlobalData;
import com.valdelia.android.view.MainActivity;
import com.valdelia.android.view.eld.modal.SocketBusyDialogActivity;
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
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Signed in from the app's start, the driver picks vehicle 101 on the home's vehicle bar: the app
 * looks for its ELD (a Bluetooth discovery), connects to it by its address, logs in to it and
 * shows the connection; the device going out of range drops the link, which the app records and
 * shows (reconnecting: ELDDrivingJobTest); a device held by another driver's phone answers busy,
 * which the app shows.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowELDBluetoothDevice.class)
public class ELDConnectJobTest extends ELDTestSupport {

    @Test
    public void connectsToThePickedVehiclesELDAndRecordsALostLink() throws Exception {
        MainActivity main = signIn();
        pickVehicle();

        // back on the home, the app shows that it is connecting, and then that it is connected
        assertEquals("CONNECTING TO VEHICLE 101", dialogText(main, "eld_connecting_dialog_fragment"));
        waitFor("the connection", () -> ELDController.getInstance().isSocketConnectedToSelectedVehicle(context));
        assertEquals(Integer.valueOf(driverID), eld.getDriverId());
        waitFor("the connecting dialog to close", () -> main.getSupportFragmentManager().findFragmentByTag("eld_connecting_dialog_fragment") == null);
        assertEquals("101", ((TextView) main.findViewById(R.id.qssVehicleText)).getText().toString());
        waitFor("vehicle 101 to become the driver's", () -> Integer.valueOf(vehicleID).equals(GlobalData.getInstance().getUser(context).current_vehicle_id));
        assertEquals(context.getString(R.string.eld_connected), notificationText());

        eld.outOfRange();
        waitFor("the lost link", () -> ELDController.getInstance().getMobileDisconnectedMessage() != null);
        ELDMessage lost = ELDController.getInstance().getMobileDisconnectedMessage();
        assertEquals("mobile_disconnected", lost.type);
        assertEquals(4, lost.reason);
        assertEquals(eld.getIdentifier(), lost.identifier);
        assertFalse(ELDController.getInstance().isSocketConnectedToSelectedVehicle(context));
        assertEquals(context.getString(R.string.eld_not_connected), notificationText());
    }

    @Test
    public void aDeviceHeldByAnotherDriverAnswersBusy() throws Exception {
        int otherDriverID = backend.addUser("sam@example.com", "secret2", "Sam", "Second", "driver", companyID).get("id").asInt();
        eld.setOtherPhoneDriver(otherDriverID);
        MainActivity main = signIn();
        // the company's drivers, by which the busy screen names the other driver
        await(cb -> api().getCompanyDrivers(context, companyID, null, cb));
        pickVehicle();

        Intent busy = started(SocketBusyDialogActivity.class);
        assertEquals(otherDriverID, busy.getIntExtra("driver_id_was", 0));
        assertEquals(vehicleID, busy.getIntExtra("vehicle_id", 0));
        assertNull(GlobalData.getInstance().getQvsSelectedVehicleID(context));
        assertFalse(eld.isLoggedIn());

        // the home's connecting dialog closes without an error of its own
        waitFor("the connecting dialog to close", () -> main.getSupportFragmentManager().findFragmentByTag("eld_connecting_dialog_fragment") == null);
        assertNull(main.getSupportFragmentManager().findFragmentByTag("eld_connect_error_dialog_fragment"));
        ActivityController<SocketBusyDialogActivity> screen = Robolectric.buildActivity(SocketBusyDialogActivity.class, busy).setup();
        assertEquals("Sam Second has selected Vehicle 101 as their current vehicle.", dialogText(screen.get(), "eld_socket_busy_dialog_fragment"));
        screen.destroy();
    }

    private static String dialogText(FragmentActivity activity, String tag) {
        return ((TextView) activity.getSupportFragmentManager().findFragmentByTag(tag).getView().findViewById(R.id.iconText)).getText().toString();
    }

    private String notificationText() {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = shadowOf(manager).getNotification(ELDController.NOTIFICATION_ID);
        return String.valueOf(notification.extras.getCharSequence(Notification.EXTRA_TEXT));
    }
}
