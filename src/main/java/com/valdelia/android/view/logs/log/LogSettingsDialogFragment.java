/*
 * Shows a read-only summary of a log's hours-of-service settings in a titleless dialog with two
 * buttons whose click handlers come from the caller. newInstance stores the log in the arguments,
 * and onCreateView reads it back from saved state or arguments. onCreateView then inflates the
 * layout through the activity captured in onAttach and fills each settings row through initView,
 * hiding rows that do not apply to the log's cycle. Listeners may be supplied before or after the
 * view exists: the setters keep them in fields and also attach them to any button already
 * inflated.
 */
package com.valdelia.android.view.logs.log;

import android.app.Activity;
import android.app.Dialog;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.valdelia.android.R;
import com.valdelia.android.model.Cycle;
import com.valdelia.android.model.Log;
import com.valdelia.android.model.User;
import com.valdelia.android.singleton.GlobalData;

public class LogSettingsDialogFragment extends DialogFragment {

    protected Button button;
    protected Button editCyclesButton;
    protected Activity parentActivity;
    protected View.OnClickListener cancelButtonListener;
    protected View.OnClickListener buttonListener;
    protected Log log;

    /**
     * The retain-instance flag keeps this fragment object alive across activity recreation, so
     * listeners held in its fields stay with it.
     */
    public static LogSettingsDialogFragment newInstance(Log log) {
        LogSettingsDialogFragment fragment = new LogSettingsDialogFragment();

        Bundle bundle = new Bundle();
        bundle.putSerializable("log", log);

        fragment.setArguments(bundle);
        fragment.setRetainInstance(true);
        return fragment;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saving the current log lets onCreateView prefer it over the original arguments when the
        // fragment is rebuilt.
        outState.putSerializable("log", log);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Saved state wins over arguments; the fragment must have been built through newInstance,
        // or with no saved state the bundle is null and reading the log fails.
        Bundle bundle = savedInstanceState != null ? savedInstanceState : getArguments();
        log = (Log) bundle.getSerializable("log");

        // parentActivity is set in onAttach, which the lifecycle runs before onCreateView, so it
        // is available here.
        View layout = parentActivity.getLayoutInflater().inflate(R.layout.fragment_log_settings_dialog, container);

        User user = GlobalData.getInstance().getUser(parentActivity);
        Resources resources = parentActivity.getResources();

        // Rows are filled only when a user is available, otherwise they keep their layout
        // defaults. The cycle row is always shown and the cargo row only when Cycle.cargo_type
        // returns non-null; the others follow the matching Cycle options check for log.cycle. Each
        // exception flag picks one of two texts, e.g. exception_24_hour_restart true shows the
        // 24-hour restart string, false the 34-hour one.
        if (user != null) {
            // cycle
            initView(layout.findViewById(R.id.cycle), R.string.cycle_rule, Cycle.CYCLE_TYPES.get(log.cycle).name_list(parentActivity), true);

            // cargo type
            initView(layout.findViewById(R.id.cargo), R.string.cargo_type, Cycle.cargo_type(parentActivity, log.cycle), Cycle.cargo_type(parentActivity, log.cycle) != null);

            // restart
            initView(layout.findViewById(R.id.restart), R.string.restart, resources.getString(log.exception_24_hour_restart ? R.string.restart_24_hour : R.string.restart_34_hour), Cycle.reset_options(log.cycle));

            // rest break
            initView(layout.findViewById(R.id.restBreak), R.string.rest_break, resources.getString(log.exception_8_hour_break ? R.string.rest_break_none : R.string.rest_break_30_minutes), Cycle.rest_break_options(log.cycle));

            // short haul
            initView(layout.findViewById(R.id.shortHaulException), R.string.short_haul, resources.getString(log.exception_short_haul ? R.string.short_haul_enabled : R.string.short_haul_disabled), Cycle.short_haul_options(log.cycle));

            // farm/school bus exception
            initView(layout.findViewById(R.id.farmSchoolBusException), R.string.farm_school_bus_exception, resources.getString(log.exception_ca_farm_school_bus ? R.string.farm_school_bus_enabled : R.string.farm_school_bus_disabled), Cycle.farm_school_bus_options(log.cycle));

            // well-sites
            initView(layout.findViewById(R.id.wellSite), R.string.well_site, resources.getString(log.exception_wait_time ? R.string.well_site_waiting_time : R.string.well_site_no_waiting_time), Cycle.well_site_options(log.cycle));

        }

        // A listener is attached here only if it was set before the view existed;
        // setButtonClickListener handles the later case.
        button = (Button) layout.findViewById(R.id.button);
        if (buttonListener != null) {
            button.setOnClickListener(buttonListener);
        }

        // editCyclesButton is the view with id cancelButton and is driven by cancelButtonListener.
        editCyclesButton = (Button) layout.findViewById(R.id.cancelButton);
        if (cancelButtonListener != null) {
            editCyclesButton.setOnClickListener(cancelButtonListener);
        }

        // The button is shown only when log.is_today() returns true; GONE removes it from the
        // layout entirely.
        editCyclesButton.setVisibility(log.is_today() ? View.VISIBLE : View.GONE);

        return layout;
    }

    /**
     * view is one settings row holding label and description TextViews; when displayed is false
     * the whole row is set GONE, so it takes no space.
     */
    private void initView(View view, int labelStringId, String description, boolean displayed) {
        TextView label = (TextView) view.findViewById(R.id.label);
        TextView descriptionView = (TextView) view.findViewById(R.id.description);
        label.setText(labelStringId);
        descriptionView.setText(description);
        view.setVisibility(displayed ? View.VISIBLE : View.GONE);
    }

    /**
     * A null listener is ignored, so an earlier one stays in place; if the button is not inflated
     * yet, onCreateView attaches the stored listener later.
     */
    public void setButtonClickListener(View.OnClickListener onClickListener) {
        if (onClickListener != null) {
            this.buttonListener = onClickListener;
            if (button != null) {
                button.setOnClickListener(buttonListener);
            }
        }
    }

    /**
     * Same store-then-attach rule as setButtonClickListener, for the cancel button.
     */
    public void setCancelButtonClickListener(View.OnClickListener onClickListener) {
        if (onClickListener != null) {
            this.cancelButtonListener = onClickListener;
            if (editCyclesButton != null) {
                editCyclesButton.setOnClickListener(cancelButtonListener);
            }
        }
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // Window features must be requested before content is added, so the title is removed here
        // on the freshly built dialog. FLAG_FORCE_NOT_FULLSCREEN keeps the status bar visible.
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN, WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
        // Touches outside do not close the dialog; it closes only through its buttons or the back
        // key.
        dialog.setCanceledOnTouchOutside(false);
        return dialog;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this.parentActivity = activity;
    }

    @Override
    public void onDestroyView() {
        // For a retained instance the dismiss message is cleared, so the dialog going away with
        // the view on a configuration change does not dismiss and remove this fragment.
        if (getDialog() != null && getRetainInstance())
            getDialog().setDismissMessage(null);
        super.onDestroyView();
    }

}
