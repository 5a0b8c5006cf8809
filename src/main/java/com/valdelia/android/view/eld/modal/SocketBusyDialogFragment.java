/*
 * Builds the dialog that tells a driver that a vehicle's connection is held by someone else.
 * newInstance packs the previous driver id, an unexpected-driver flag and a vehicle id into the
 * arguments, onCreateDialog copies them into fields, and onCreateView turns those fields into the
 * red banner text and the title. DialogFragment creates its dialog before its view, so the fields
 * are filled by the time onCreateView reads them. Layout pieces such as icon, iconText and
 * cancelButton come from BaseDialogFragment.
 */
package com.valdelia.android.view.eld.modal;

import android.app.Dialog;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.valdelia.android.R;
import com.valdelia.android.model.User;
import com.valdelia.android.model.Vehicle;
import com.valdelia.android.singleton.GlobalData;
import com.valdelia.android.util.DebugLog;
import com.valdelia.android.view.BaseDialogFragment;

public class SocketBusyDialogFragment extends BaseDialogFragment {
    private static final String TAG = "ELDSocketBusyDialogFragment";
    /**
     * Set from the arguments in onCreateDialog. It picks both the fallback driver label and which
     * of the two message and title variants is shown.
     */
    boolean unexpectedDriver;
    int driverIDWas;
    int vehicleID;

    public SocketBusyDialogFragment() {
        // Empty constructor is required for DialogFragment
        // Make sure not to add arguments to the constructor
        // Use `newInstance` instead as shown below
    }

    public static SocketBusyDialogFragment newInstance(int driver_id_was, boolean unexpected, int vehicle_id) {
        SocketBusyDialogFragment fragment = new SocketBusyDialogFragment();
        Bundle args = new Bundle();
        args.putInt("driver_id_was", driver_id_was);
        args.putBoolean("unexpected_driver", unexpected);
        args.putInt("vehicle_id", vehicle_id);
        fragment.setArguments(args);
        // The retained instance keeps its fields when the activity is re-created, so they are not
        // rebuilt from scratch.
        fragment.setRetainInstance(true);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);

        icon.setImageResource(R.drawable.socket_busy);

        iconText.setVisibility(View.VISIBLE);
        iconText.setAllCaps(true);
        iconText.setTextColor(resources.getColor(R.color.primary_red));

        User user = GlobalData.getInstance().getDriver(parentActivity, driverIDWas);
        Vehicle vehicle = GlobalData.getInstance().getVehicle(parentActivity, vehicleID);
        DebugLog.d(TAG, "selected vehicle_id: " + GlobalData.getInstance().getQvsSelectedVehicle(parentActivity));

        String displayText = "";
        // The generic label is replaced by a real name only when the id is non-zero and the
        // looked-up driver has a non-empty full name. A missing id reads as 0 and keeps the label.
        String userText = resources.getString(unexpectedDriver ? R.string.previous_driver : R.string.another_driver);
        if (driverIDWas != 0) {
            if (user != null && !TextUtils.isEmpty(user.full_name())) {
                userText = user.full_name();
            }
        }

        displayText += userText;
        // Example: with unexpected=true and a known driver and vehicle, the text is the name, then
        // the disconnected text, then the vehicle word, a space, the number, a space and the
        // while-driving text. Without a vehicle record the number is empty, but both spaces stay.
        if (unexpectedDriver) {
            displayText += resources.getString(R.string.has_disconnected_from) +
                    resources.getString(R.string.vehicle) + " " + (vehicle != null ? vehicle.number : "") + " " +
                    resources.getString(R.string.while_driving);
            titleText.setText(R.string.they_must_stop_driving_this_vehicle_before_you_can_connect);
        } else {
            displayText += resources.getString(R.string.has_selected) +
                    resources.getString(R.string.vehicle) + " " + (vehicle != null ? vehicle.number : "") + " " +
                    resources.getString(R.string.as_their_current_vehicle);
            titleText.setText(R.string.they_must_stop_using_this_vehicle_before_you_can_connect);
        }
        iconText.setText(displayText);

        sectionLayout.setVisibility(View.GONE);

        cancelButton.setText(R.string.ok);

        return view;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);

        // Arguments win, and saved state is read only when no arguments exist. getInt and
        // getBoolean return 0 and false for absent keys.
        Bundle bundle = getArguments() != null ? getArguments() : savedInstanceState;
        if (bundle != null) {
            DebugLog.i(TAG, "onCreateDialog bundle: " + bundle.toString());
            driverIDWas = bundle.getInt("driver_id_was");
            unexpectedDriver = bundle.getBoolean("unexpected_driver");
            vehicleID = bundle.getInt("vehicle_id");
        }

        return dialog;
    }
}
