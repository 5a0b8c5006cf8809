/*
 * Configures the shared dialog layout from BaseDialogFragment as a connecting screen: the selected
 * vehicle's number in upper case, a prompt to be inside the vehicle, a hide button and an animated
 * icon. newInstance marks the fragment retained so the same instance survives activity
 * re-creation, which the host activity relies on when it reuses it by tag.
 */
package com.valdelia.android.view.eld.modal;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.valdelia.android.R;
import com.valdelia.android.model.Vehicle;
import com.valdelia.android.singleton.GlobalData;
import com.valdelia.android.util.AnimationUtil;
import com.valdelia.android.view.BaseDialogFragment;

import java.util.Locale;

public class ConnectingDialogFragment extends BaseDialogFragment {

    private static final String TAG = "ConnectingDialogFragment";

    public static ConnectingDialogFragment newInstance() {
        ConnectingDialogFragment frag = new ConnectingDialogFragment();
        Bundle args = new Bundle();
        frag.setArguments(args);
        frag.setRetainInstance(true);
        return frag;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The base class must inflate the view first; the fields set below come from it.
        View view = super.onCreateView(inflater, container, savedInstanceState);

        Vehicle v = GlobalData.getInstance().getQvsSelectedVehicle(parentActivity);
        // With no selected vehicle the text is just the connecting string.
        String vID = v != null ? v.number : "";
        String iconStr = getString(R.string.connecting_to_vehicle) + vID;

        iconText.setVisibility(View.VISIBLE);
        // Locale.US keeps the upper-casing independent of the device language; for example, a
        // number "ab12" shows as "AB12".
        iconText.setText(iconStr.toUpperCase(Locale.US));
        titleText.setText(R.string.please_make_sure_you_are_inside_the_vehicle_to_connect);
        sectionLayout.setVisibility(View.GONE);
        cancelButton.setText(R.string.hide);

        icon.setVisibility(View.VISIBLE);
        AnimationUtil autorenew = new AnimationUtil(null, icon, false);
        autorenew.animate(0, true);

        return view;
    }
}
