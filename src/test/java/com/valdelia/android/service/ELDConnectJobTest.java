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
import com.valdelia.android.view.eld.modal.ConnectingDialogActivity;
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
 * The app finds the picked vehicle's ELD by its Bluetooth address, connects, logs in to it and
 * shows the connection; the device going out of range drops the link, which the app records, and
 * it reconnects when the device is back; a device held by another driver's phone answers busy,
 * which the app shows.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowELDBluetoothDevice.class)
public class ELDConnectJobTest extends ELDTestSupport {

    @Test
    public void connectsToThePickedVehiclesELDAndReconnectsAfterALostLink() throws Exception {
        ActivityController<ConnectingDialogActivity> connecting = Robolectric.buildActivity(ConnectingDialogActivity.class).setup();
        assertEquals("CONNECTING TO VEHICLE 101", dialogText(connecting.get(), "eld_connecting_dialog_fragment"));

        startELDService();
        waitFor("the connection", () -> ELDController.getInstance().isSocketConnectedToSelectedVehicle(context));
        assertEquals(Integer.valueOf(driverID), eld.getDriverId());
        waitFor("vehicle 101 to become the driver's", () -> Integer.valueOf(vehicleID).equals(GlobalData.getInstance().getUser(context).current_vehicle_id));
        assertEquals(context.getString(R.string.eld_connected), notificationText());
        connecting.destroy();

        eld.outOfRange();
        waitFor("the lost link", () -> ELDController.getInstance().getMobileDisconnectedMessage() != null);
        ELDMessage lost = ELDController.getInstance().getMobileDisconnectedMessage();
        assertEquals("mobile_disconnected", lost.type);
        assertEquals(4, lost.reason);
        assertEquals(eld.getIdentifier(), lost.identifier);
        assertFalse(ELDController.getInstance().isSocketConnectedToSelectedVehicle(context));
        assertEquals(context.getString(R.string.eld_not_connected), notificationText());

        eld.backInRange();
        waitFor("the reconnection", () -> ELDController.getInstance().isSocketConnectedToSelectedVehicle(context));
        assertTrue(eld.isLoggedIn());
    }

    @Test
    public void aDeviceHeldByAnotherDriverAnswersBusy() throws Exception {
        int otherDriverID = backend.addUser("sam@example.com", "secret2", "Sam", "Second", "driver", companyID).get("id").asInt();
        await(cb -> api().getCompanyDrivers(context, companyID, null, cb));
        eld.setOtherPhoneDriver(otherDriverID);

        startELDService();
        waitFor("the busy screen", () -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        Intent busy = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(SocketBusyDialogActivity.class.getName(), busy.getComponent().getClassName());
        assertEquals(otherDriverID, busy.getIntExtra("driver_id_was", 0));
        assertEquals(vehicleID, busy.getIntExtra("vehicle_id", 0));
        assertNull(GlobalData.getInstance().getQvsSelectedVehicleID(context));
        assertFalse(eld.isLoggedIn());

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
