/*
 * Builds a yes/no alert dialog that asks whether to remove a vehicle that has odometer readings on
 * a log's date, reusing the icon, title, section and button views set up by `BaseDialogFragment`.
 * `newInstance` puts the log and vehicle into the arguments. `onCreateDialog` reads them back into
 * fields, and `onCreateView` then uses them to compose the title. This order holds because
 * `DialogFragment` creates the dialog before it asks for the view.
 */
package com.valdelia.android.view.logs.log;

import android.app.Dialog;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.valdelia.android.R;
import com.valdelia.android.model.Log;
import com.valdelia.android.model.Vehicle;
import com.valdelia.android.util.DebugLog;
import com.valdelia.android.util.time.DateUtil;
import com.valdelia.android.view.BaseDialogFragment;

public class DeleteVehicleDialogFragment extends BaseDialogFragment {

    /**
     * The instance is retained so the log and vehicle fields survive a configuration change.
     */
    public static DeleteVehicleDialogFragment newInstance(final Log log, Vehicle vehicle) {

        DeleteVehicleDialogFragment dialogFragment = new DeleteVehicleDialogFragment();

        //Add log and vehicle to arguments.
        Bundle arguments = new Bundle();
        arguments.putSerializable("log", log);
        arguments.putSerializable("vehicle", vehicle);

        dialogFragment.setArguments(arguments);

        dialogFragment.setRetainInstance(true);

        return dialogFragment;
    }

    private static final String TAG = "DeleteVehicleDialogFragment";

    Log log;
    Vehicle vehicle;

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        Dialog dialog = super.onCreateDialog(savedInstanceState);

        // Arguments take precedence. The saved-state branch is reached only when the fragment has
        // no arguments.
        Bundle bundle = getArguments();
        if (bundle != null) {
            DebugLog.i(TAG, "onCreateDialog bundle: " + bundle.toString());
            log = (Log) bundle.getSerializable("log");
            vehicle = (Vehicle) bundle.getSerializable("vehicle");

        } else if (savedInstanceState != null) {
            DebugLog.i(TAG, "onCreateDialog savedInstanceState: " + savedInstanceState.toString());
            log = (Log) savedInstanceState.getSerializable("log");
            vehicle = (Vehicle) savedInstanceState.getSerializable("vehicle");
        }

        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {

        View view = super.onCreateView(layoutInflater, viewGroup, bundle);

        icon.setImageResource(R.drawable.alert_icon);

        // The title is the vehicle label, a space, the vehicle number, then the odometer string
        // followed directly by the log's month, a space, and its day of the month. No space is
        // added between the number and the odometer string.
        String text = resources.getString(R.string.vehicle) + " " + vehicle.number + resources.getString(R.string.has_odometer_readings_for) + DateUtil.displayMonth(log.date) + " " + DateUtil.displayDayOfMonth(log.date);

        titleText.setAllCaps(true);
        titleText.setText(text);

        sectionLayout.setVisibility(View.VISIBLE);
        sectionText.setText(R.string.are_you_sure_you_want_to_remove_this_vehicle);

        // The cancel button is relabelled "No" and the main button "Yes", and the main button's
        // layout is made visible.
        cancelButton.setText(R.string.no);
        buttonLayout.setVisibility(View.VISIBLE);
        button.setText(R.string.yes);

        return view;
    }
}
