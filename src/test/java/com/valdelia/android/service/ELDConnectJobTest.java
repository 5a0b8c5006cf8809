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
import com.valdelia.android.view.eld.modal.AuthFailedDialogActivity;
import com.valdelia.android.view.eld.modal.BadClockDialogActivity;
import com.valdelia.android.view.eld.modal.BrokeOutDialogActivity;
import com.valdelia.android.view.eld.modal.SocketBusyDialogActivity;
import com.valdelia.android.view.eld.modal.UnexpectedDriverDialogActivity;
import com.valdelia.eld.device.ShadowELDBluetoothDevice;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Signed in from the app's start, the driver picks vehicle 101 on the home's vehicle bar: the app
 * looks for its ELD (a Bluetooth discovery), connects to it by its address, logs in to it and
 * shows the connection; the device going out of range drops the link, which the app records and
 * shows (reconnecting: ELDDrivingJobTest). The device's refusals (held by another driver's phone,
 * another driver broke out, this driver broke out, its clock lost, a failed login) open their
 * screens.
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
    @Config(instrumentedPackages = { "com.valdelia.android", "com.valdelia.eld" })
    public void theDevicesRefusalsOpenTheirScreens() throws Exception {
        int otherDriverID = backend.addUser("sam@example.com", "secret2", "Sam", "Second", "driver", companyID).get("id").asInt();
        MainActivity main = signIn();
        // the company's drivers, by which the screens name the other driver
        await(cb -> api().getCompanyDrivers(context, companyID, null, cb));

        // another driver's phone holds the device: the pick is undone
        eld.setOtherPhoneDriver(otherDriverID);
        Intent busy = refusal(SocketBusyDialogActivity.class);
        assertEquals(otherDriverID, busy.getIntExtra("driver_id_was", 0));
        assertEquals(vehicleID, busy.getIntExtra("vehicle_id", 0));
        assertNull(GlobalData.getInstance().getQvsSelectedVehicleID(context));
        assertFalse(eld.isLoggedIn());
        // the home's connecting dialog closed without an error of its own
        assertNull(main.getSupportFragmentManager().findFragmentByTag("eld_connect_error_dialog_fragment"));
        assertEquals("Sam Second has selected Vehicle 101 as their current vehicle.", screenText(SocketBusyDialogActivity.class, busy, "eld_socket_busy_dialog_fragment"));
        eld.setOtherPhoneDriver(null);

        // the last driver lost the link while driving, and the truck stands: the device asks
        eld.brokeOutBy(otherDriverID);
        Intent unexpected = refusal(UnexpectedDriverDialogActivity.class);
        assertEquals("Sam Second disconnected from Vehicle 101 while driving.", screenText(UnexpectedDriverDialogActivity.class, unexpected, "eld_expected_driver_dialog_fragment"));

        // it was this driver who broke out, and the log does not say driving
        eld.brokeOutBy(driverID);
        Intent brokeOut = refusal(BrokeOutDialogActivity.class);
        assertEquals(context.getString(R.string.cannot_connect_to_vehicle), screenText(BrokeOutDialogActivity.class, brokeOut, "eld_broke_out_dialog_fragment"));

        // the device lost its clock (the app has no server time to set it by)
        eld.loseClock();
        Intent badClock = refusal(BadClockDialogActivity.class);
        // (the screen names the picked vehicle, but the app undoes the pick before it opens)
        String badClockText = screenText(BadClockDialogActivity.class, badClock, "bad_clock_dialog_fragment");
        assertTrue(badClockText, badClockText.startsWith("Your device cannot connect to vehicle") && badClockText.endsWith("at this time."));

        // the unit has other keys than the fleet recorded: the app's login fails
        eld.replaceKeys();
        Intent authFailed = refusal(AuthFailedDialogActivity.class);
        assertEquals(context.getString(R.string.eld_authentication_failed), screenText(AuthFailedDialogActivity.class, authFailed, "auth_failed_dialog_fragment"));
        assertFalse(ELDController.getInstance().isSocketConnectedToSelectedVehicle(context));
    }

    /**
     * The driver picks vehicle 101 and the device refuses: the screen the app opens for it. The
     * app, in front, tries again 15 s after its last try; the app's classes run on Robolectric's
     * clock here, which goes on a second at a time until the screen opens.
     */
    private Intent refusal(Class<?> screen) throws Exception {
        pickVehicle();
        Intent shown = started(screen, () -> ShadowSystemClock.advanceBy(Duration.ofSeconds(1)));
        waitFor("the connecting dialog to close", () -> home.get().getSupportFragmentManager().findFragmentByTag("eld_connecting_dialog_fragment") == null);
        return shown;
    }

    /** The screen's dialog headline; the screen is then closed (its dialog's button). */
    private <T extends FragmentActivity> String screenText(Class<T> screen, Intent intent, String tag) {
        ActivityController<T> controller = Robolectric.buildActivity(screen, intent).setup();
        String text = dialogText(controller.get(), tag);
        controller.pause().stop().destroy();
        return text;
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
