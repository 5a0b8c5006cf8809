/*
 * Builds the Yes/No prompt that asks whether the driver who disconnected while driving is near the
 * vehicle. newInstance stores the previous driver id and onCreateDialog copies it into
 * driverIDWas. onCreateView runs after the dialog is created and builds the red banner and the
 * question from that id and the currently selected vehicle. The hosting activity sets what each
 * button does.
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

public class UnexpectedDriverDialogFragment extends BaseDialogFragment {
    private static final String TAG = "ELDUnexpectedDriverDialogFragment";
    /**
     * Filled in onCreateDialog. A value of 0 means no known driver and keeps the generic label.
     */
    int driverIDWas;

    public UnexpectedDriverDialogFragment() {
        // Empty constructor is required for DialogFragment
        // Make sure not to add arguments to the constructor
        // Use `newInstance` instead as shown below
    }

    public static UnexpectedDriverDialogFragment newInstance(int driver_id_was) {
        UnexpectedDriverDialogFragment fragment = new UnexpectedDriverDialogFragment();
        Bundle args = new Bundle();
        args.putSerializable("driver_id_was", driver_id_was);
        fragment.setArguments(args);
        // Retained so the host activity can find this instance by tag and reuse it after
        // re-creation.
        fragment.setRetainInstance(true);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);

        icon.setImageResource(R.drawable.alert_icon_red);

        iconText.setVisibility(View.VISIBLE);
        iconText.setAllCaps(true);
        iconText.setTextColor(resources.getColor(R.color.primary_red));

        User user = GlobalData.getInstance().getDriver(parentActivity, driverIDWas);
        // Uses the selected vehicle, not an id passed in. With no vehicle selected, the number
        // part of the banner is empty.
        Vehicle vehicle = GlobalData.getInstance().getQvsSelectedVehicle(parentActivity);
        DebugLog.d(TAG, "selected vehicle_id: " + GlobalData.getInstance().getQvsSelectedVehicle(parentActivity));

        String displayText = "";
        String userText = resources.getString(R.string.another_driver);
        if (driverIDWas != 0) {
            if (user != null && !TextUtils.isEmpty(user.full_name())) {
                userText = user.full_name();
            }
        }

        // Example: a driver with a full name on record gives the name, then the disconnected-from
        // text, the vehicle word, a space, the number and the while-driving text.
        displayText += userText +
                resources.getString(R.string.disconnected_from) +
                resources.getString(R.string.vehicle) + " " + (vehicle != null ? vehicle.number : "") +
                resources.getString(R.string.while_driving);
        iconText.setText(displayText);

        titleText.setVisibility(View.GONE);

        // The same userText fills the question, so the banner and the question name the same
        // person.
        String sectionTextString = resources.getString(R.string.is) + userText + resources.getString(R.string.near_this_vehicle);
        sectionLayout.setVisibility(View.VISIBLE);
        sectionText.setText(sectionTextString);

        buttonLayout.setVisibility(View.VISIBLE);
        button.setText(R.string.yes);
        cancelButton.setText(R.string.no);

        return view;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);

        Bundle bundle = getArguments();
        if (bundle != null) {
            DebugLog.i(TAG, "onCreateDialog bundle: " + bundle.toString());
            // Saved state is read only when there are no arguments, and absent keys read as 0.
            driverIDWas = bundle.getInt("driver_id_was");
        } else if (savedInstanceState != null) {
            DebugLog.i(TAG, "onCreateDialog savedInstanceState: " + savedInstanceState.toString());
            driverIDWas = savedInstanceState.getInt("driver_id_was");
        }

        return dialog;
    }
}
