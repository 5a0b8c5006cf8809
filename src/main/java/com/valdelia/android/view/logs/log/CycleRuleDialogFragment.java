/*
 * Shows a dialog that cannot be cancelled by the back key or an outside touch, in which the user
 * picks one cycle setting for a log: the user's `cycle`, the user's `cycle2`, or the log's own
 * cycle. `onAttach` stores the activity, which `onCreateView` and `setLayout` both need.
 * `onCreateView` tags three toggles with candidate `CycleSetting` objects, preselects the one that
 * matches the log, fills each row's option lines up to a limit set by screen size, and wires a
 * shared listener that makes the toggles act as a radio group. The host supplies click listeners
 * for the two bottom buttons, either before or after the view exists, and reads the result through
 * `getSelectedCycleSetting`.
 */
package com.valdelia.android.view.logs.log;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ToggleButton;

import com.valdelia.android.R;
import com.valdelia.android.model.Cycle;
import com.valdelia.android.model.CycleSetting;
import com.valdelia.android.model.Log;
import com.valdelia.android.model.User;
import com.valdelia.android.singleton.GlobalData;
import com.valdelia.android.util.DebugLog;
import com.valdelia.android.util.DeviceUtil;
import com.valdelia.android.view.custom.KTTextView;

import java.util.ArrayList;
import java.util.List;

public class CycleRuleDialogFragment extends DialogFragment {

    private static final String TAG = "CycleRuleDialogFragment";
    /**
     * Read again from saved state or arguments every time the view is built. It supplies the first
     * row's cycle and options, and it decides whether the edit-cycles button is shown.
     */
    protected Log log;
    /**
     * The value returned by `getSelectedCycleSetting`. The checked-change listener replaces it
     * with the tag of whichever toggle becomes checked. It is set to null in the three-choice case
     * until a toggle fires the listener.
     */
    CycleSetting cycleSetting;
    ToggleButton logCycleButton, primaryCycleButton, secondaryCycleButton;
    /**
     * The toggles that the listener unchecks when another one is checked. The log toggle is added
     * only in the three-choice case.
     */
    List<ToggleButton> buttons;
    protected Button button, editCyclesButton;
    protected View.OnClickListener buttonListener, cancelButtonListener;
    protected Activity parentActivity;
    /**
     * View id of the toggle that is currently checked. The listener compares against it so that
     * unchecking the current choice is refused.
     */
    int selectedID = 0;
    View logLayoutView, logDividerView;

    /**
     * The log is passed as a Serializable under "log", which `onCreateView` reads back. Because
     * the instance is retained, fields such as the stored click listeners survive a configuration
     * change.
     */
    public static CycleRuleDialogFragment newInstance(Log log) {

        CycleRuleDialogFragment dialogFragment = new CycleRuleDialogFragment();

        Bundle bundle = new Bundle();
        bundle.putSerializable("log", log);
        dialogFragment.setArguments(bundle);
        dialogFragment.setRetainInstance(true);

        return dialogFragment;
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // `onCreateView` prefers this bundle over the arguments, so a recreated view gets this
        // saved log.
        savedInstanceState.putSerializable("log", log);
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup parent, Bundle savedInstanceState) {
        // Runs before the view is inflated. It relies on `parentActivity` having been set in
        // `onAttach`, and on `getDialog()` returning the dialog that `DialogFragment` builds
        // before it asks for the view.
        setLayout();

        Bundle bundle = (savedInstanceState != null ? savedInstanceState : getArguments());
        log = (Log) bundle.getSerializable("log");

        // Get the LayoutInflater of the activity that is showing the dialog
        LayoutInflater hostLayoutInflater = parentActivity.getLayoutInflater();

        // Inflate and set the layout for the dialog
        View view = hostLayoutInflater.inflate(R.layout.fragment_log_cycle_rule_dialog, parent);

        // With `setCanceledOnTouchOutside(false)` in `onCreateDialog`, neither the back key nor a
        // touch outside closes the dialog.
        setCancelable(false);
        User user = GlobalData.getInstance().getUser(parentActivity);
        // When no user is found, none of the toggles, option lines or group are set up. `buttons`
        // stays unset and only the two bottom buttons get listeners.
        if (user != null) {
            ((KTTextView) view.findViewById(R.id.logCycleText)).setText(Cycle.CYCLE_TYPES.get(log.cycle).name(parentActivity));
            ((KTTextView) view.findViewById(R.id.primaryCycleText)).setText(Cycle.CYCLE_TYPES.get(user.cycle).name(parentActivity));
            ((KTTextView) view.findViewById(R.id.secondaryCycleText)).setText(Cycle.CYCLE_TYPES.get(user.cycle2).name(parentActivity));

            // True only when the log's setting matches neither user setting and the user has a
            // `cycle2`. It adds the log toggle to the group and lowers the option-line limit.
            boolean is3CheckBoxDialog = false;
            logLayoutView = view.findViewById(R.id.logCycleLayout);
            logDividerView = view.findViewById(R.id.logCycleDivider);
            logCycleButton = (ToggleButton) view.findViewById(R.id.buttonLogCycle);
            primaryCycleButton = (ToggleButton) view.findViewById(R.id.buttonPrimaryCycle);
            secondaryCycleButton = (ToggleButton) view.findViewById(R.id.buttonSecondaryCycle);

            // Each candidate is stored as a toggle's tag, so the listener can read the chosen
            // setting straight off the button that was checked.
            CycleSetting logCycleSetting = new CycleSetting(log);
            CycleSetting primaryCycleSetting = new CycleSetting(user, true);
            CycleSetting secondaryCycleSetting = new CycleSetting(user, false);

            logCycleButton.setTag(logCycleSetting);
            primaryCycleButton.setTag(primaryCycleSetting);
            secondaryCycleButton.setTag(secondaryCycleSetting);

            // Default result. If none of the three branches below runs (the log matches neither
            // user setting and the user has no `cycle2`), it stays the log's own setting and the
            // toggles keep their layout defaults.
            cycleSetting = new CycleSetting(log);

            boolean isNormalPhone = DeviceUtil.isNormalScreenPhone(parentActivity);
            boolean isNormalPhoneLandscape = (DeviceUtil.isNormalScreenPhone(parentActivity) && DeviceUtil.getDeviceOrientation(parentActivity) == Configuration.ORIENTATION_LANDSCAPE);

            // The primary setting is compared first, so if the log equals both user settings the
            // primary toggle is the one selected and the log row is hidden.
            if (logCycleSetting.equals(primaryCycleSetting)) {
                primaryCycleButton.setChecked(true);
                selectedID = primaryCycleButton.getId();

                secondaryCycleButton.setChecked(false);
                logCycleButton.setChecked(false);
                logLayoutView.setVisibility(View.GONE);
                logDividerView.setVisibility(View.GONE);
            } else if (logCycleSetting.equals(secondaryCycleSetting)) {
                primaryCycleButton.setChecked(false);
                secondaryCycleButton.setChecked(true);
                selectedID = secondaryCycleButton.getId();

                logCycleButton.setChecked(false);
                logLayoutView.setVisibility(View.GONE);
                logDividerView.setVisibility(View.GONE);
            } else if (user.secondary_cycle()) {
                logCycleButton.setChecked(true);
                selectedID = logCycleButton.getId();

                primaryCycleButton.setChecked(false);
                secondaryCycleButton.setChecked(false);
                is3CheckBoxDialog = true;
                logLayoutView.setVisibility(View.VISIBLE);
                logDividerView.setVisibility(View.VISIBLE);
                // Show 3 radio buttons for log, primary, secondary.
                // Clear cycle setting for now.
                cycleSetting = null;

                // Landscape on a normal-size phone has little height, so each cycle name is held
                // to one line.
                if (isNormalPhoneLandscape) {
                    ((KTTextView) view.findViewById(R.id.logCycleText)).setMaxLines(1);
                    ((KTTextView) view.findViewById(R.id.primaryCycleText)).setMaxLines(1);
                    ((KTTextView) view.findViewById(R.id.secondaryCycleText)).setMaxLines(1);
                }
            }

            // Worked values of the limit below: a landscape normal phone gives 1 with three
            // choices and 2 with two. A portrait normal phone with three choices gives 2. Every
            // other case gives 5, which equals the number of option lines per row, so nothing is
            // cut.
            int logSubCount = 0, primarySubCount = 0, secondarySubCount = 0;
            // Limit the number of sub texts shown per cycle on small screens
            final int MAX_SUB_COUNT = (isNormalPhoneLandscape ? (is3CheckBoxDialog ? 1 : 2) :
                                       (isNormalPhone && is3CheckBoxDialog) ? 2 : 5);

            if (Cycle.reset_options(log.cycle)) {
                ((KTTextView) view.findViewById(R.id.logCycleSubText1)).setText(log.exception_24_hour_restart ? getString(R.string.restart_24_hour) : getString(R.string.restart_34_hour));
                logSubCount++;
            } else {
                view.findViewById(R.id.logCycleSubText1).setVisibility(View.GONE);
            }
            // A true `exception_8_hour_break` flag shows the no-rest-break text; false shows the
            // 30-minute text.
            if (Cycle.rest_break_options(log.cycle) && logSubCount < MAX_SUB_COUNT) {
                ((KTTextView) view.findViewById(R.id.logCycleSubText2)).setText(log.exception_8_hour_break ? getString(R.string.rest_break_none) : getString(R.string.rest_break_30_minutes));
                logSubCount++;
            } else {
                view.findViewById(R.id.logCycleSubText2).setVisibility(View.GONE);
            }
            if (Cycle.well_site_options(log.cycle)&& logSubCount < MAX_SUB_COUNT) {
                ((KTTextView) view.findViewById(R.id.logCycleSubText3)).setText(log.exception_wait_time ? getString(R.string.well_site_waiting_time) : getString(R.string.well_site_no_waiting_time));
                logSubCount++;
            } else {
                view.findViewById(R.id.logCycleSubText3).setVisibility(View.GONE);
            }
            if (Cycle.short_haul_options(log.cycle)&& logSubCount < MAX_SUB_COUNT) {
                ((KTTextView) view.findViewById(R.id.logCycleSubText4)).setText(log.exception_short_haul ? getString(R.string.short_haul_enabled) : getString(R.string.short_haul_disabled));
                logSubCount++;
            } else {
                view.findViewById(R.id.logCycleSubText4).setVisibility(View.GONE);
            }
            if (Cycle.farm_school_bus_options(log.cycle)&& logSubCount < MAX_SUB_COUNT) {
                ((KTTextView) view.findViewById(R.id.logCycleSubText5)).setText(log.exception_ca_farm_school_bus ? getString(R.string.farm_school_bus_enabled) : getString(R.string.farm_school_bus_disabled));
                logSubCount++;
            } else {
                view.findViewById(R.id.logCycleSubText5).setVisibility(View.GONE);
            }

            // Populate cycle options using global settings
            if (Cycle.reset_options(user.cycle)) {
                ((KTTextView) view.findViewById(R.id.primaryCycleSubText1)).setText(user.exception_24_hour_restart ? getString(R.string.restart_24_hour) : getString(R.string.restart_34_hour));
                // Primary row values come from the user's unsuffixed exception flags, and its
                // option support comes from `user.cycle`.
                primarySubCount++;
            } else {
                view.findViewById(R.id.primaryCycleSubText1).setVisibility(View.GONE);
            }
            if (Cycle.rest_break_options(user.cycle) && primarySubCount < MAX_SUB_COUNT) {
                ((KTTextView) view.findViewById(R.id.primaryCycleSubText2)).setText(user.exception_8_hour_break ? getString(R.string.rest_break_none) : getString(R.string.rest_break_30_minutes));
                primarySubCount++;
            } else {
                view.findViewById(R.id.primaryCycleSubText2).setVisibility(View.GONE);
            }
            if (Cycle.well_site_options(user.cycle) && primarySubCount < MAX_SUB_COUNT) {
                ((KTTextView) view.findViewById(R.id.primaryCycleSubText3)).setText(user.exception_wait_time ? getString(R.string.well_site_waiting_time) : getString(R.string.well_site_no_waiting_time));
                primarySubCount++;
            } else {
                view.findViewById(R.id.primaryCycleSubText3).setVisibility(View.GONE);
            }
            if (Cycle.short_haul_options(user.cycle)&& primarySubCount < MAX_SUB_COUNT) {
                ((KTTextView) view.findViewById(R.id.primaryCycleSubText4)).setText(user.exception_short_haul ? getString(R.string.short_haul_enabled) : getString(R.string.short_haul_disabled));
                primarySubCount++;
            } else {
                view.findViewById(R.id.primaryCycleSubText4).setVisibility(View.GONE);
            }
            if (Cycle.farm_school_bus_options(user.cycle)&& primarySubCount < MAX_SUB_COUNT) {
                ((KTTextView) view.findViewById(R.id.primaryCycleSubText5)).setText(user.exception_ca_farm_school_bus ? getString(R.string.farm_school_bus_enabled) : getString(R.string.farm_school_bus_disabled));
                primarySubCount++;
            } else {
                view.findViewById(R.id.primaryCycleSubText5).setVisibility(View.GONE);
            }

            // The secondary row uses `user.cycle2` and the user's flags that end in 2, with the
            // same limit and order as the other rows.
            if (Cycle.reset_options(user.cycle2)) {
                ((KTTextView) view.findViewById(R.id.secondaryCycleSubText1)).setText(user.exception_24_hour_restart2 ? getString(R.string.restart_24_hour) : getString(R.string.restart_34_hour));
                secondarySubCount++;
            } else {
                view.findViewById(R.id.secondaryCycleSubText1).setVisibility(View.GONE);
            }
            if (Cycle.rest_break_options(user.cycle2) && secondarySubCount < MAX_SUB_COUNT) {
                ((KTTextView) view.findViewById(R.id.secondaryCycleSubText2)).setText(user.exception_8_hour_break2 ? getString(R.string.rest_break_none) : getString(R.string.rest_break_30_minutes));
                secondarySubCount++;
            } else {
                view.findViewById(R.id.secondaryCycleSubText2).setVisibility(View.GONE);
            }
            if (Cycle.well_site_options(user.cycle2) && secondarySubCount < MAX_SUB_COUNT) {
                ((KTTextView) view.findViewById(R.id.secondaryCycleSubText3)).setText(user.exception_wait_time2 ? getString(R.string.well_site_waiting_time) : getString(R.string.well_site_no_waiting_time));
                secondarySubCount++;
            } else {
                view.findViewById(R.id.secondaryCycleSubText3).setVisibility(View.GONE);
            }
            if (Cycle.short_haul_options(user.cycle2)&& secondarySubCount < MAX_SUB_COUNT) {
                ((KTTextView) view.findViewById(R.id.secondaryCycleSubText4)).setText(user.exception_short_haul2 ? getString(R.string.short_haul_enabled) : getString(R.string.short_haul_disabled));
                secondarySubCount++;
            } else {
                view.findViewById(R.id.secondaryCycleSubText4).setVisibility(View.GONE);
            }
            if (Cycle.farm_school_bus_options(user.cycle2)&& secondarySubCount < MAX_SUB_COUNT) {
                ((KTTextView) view.findViewById(R.id.secondaryCycleSubText5)).setText(user.exception_ca_farm_school_bus2 ? getString(R.string.farm_school_bus_enabled) : getString(R.string.farm_school_bus_disabled));
                secondarySubCount++;
            } else {
                view.findViewById(R.id.secondaryCycleSubText5).setVisibility(View.GONE);
            }

            // In the two-choice case the log toggle is not in the group, so checking a user toggle
            // never unchecks it. Its row is hidden in that case.
            buttons = new ArrayList<>();
            buttons.add(primaryCycleButton);
            buttons.add(secondaryCycleButton);
            if (is3CheckBoxDialog) {
                // 3 checkbox dialog
                buttons.add(logCycleButton);
            }

            // Checking any toggle makes it the selection and unchecks the others. The toggles'
            // initial states are set above before this listener is attached, so that setup does
            // not fire it.
            CompoundButton.OnCheckedChangeListener checkedChangeListener = new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                    DebugLog.i(TAG, buttonView.getText() + "  checked: " + buttonView.isChecked() + "  tag: [" + buttonView.getTag() + "]  id: " + buttonView.getId() + "  *checked* : " + isChecked);

                    // `selectedID` is updated before the others are unchecked. Each
                    // `setChecked(false)` re-enters this listener with `isChecked` false, and
                    // because the ids no longer match, the previous selection does not re-check
                    // itself.
                    if (isChecked) {
                        cycleSetting = (CycleSetting) buttonView.getTag();
                        selectedID = buttonView.getId();

                        for (ToggleButton btn : buttons) {
                            if (btn.getId() != buttonView.getId()) {
                                btn.setChecked(false);
                            }
                        }
                    } else {
                        // Tapping the checked toggle turns it off; this turns it back on. That
                        // re-enters the listener with `isChecked` true, so its tag becomes
                        // `cycleSetting` even if it was null before.
                        if (selectedID == buttonView.getId()) {
                            buttonView.setChecked(true);
                        }
                    }
                }
            };

            logCycleButton.setOnCheckedChangeListener(checkedChangeListener);
            primaryCycleButton.setOnCheckedChangeListener(checkedChangeListener);
            secondaryCycleButton.setOnCheckedChangeListener(checkedChangeListener);
        }

        // Listeners set before the view existed are attached here. Listeners set afterwards are
        // attached directly by the setters.
        button = (Button) view.findViewById(R.id.button);
        if (buttonListener != null) {
            button.setOnClickListener(buttonListener);
        }
        editCyclesButton = (Button) view.findViewById(R.id.cancelButton);
        if (cancelButtonListener != null) {
            editCyclesButton.setOnClickListener(cancelButtonListener);
        }

        // Only show cycle edit button for today's log
        editCyclesButton.setVisibility(log.is_today() ? View.VISIBLE : View.GONE);

        return view;
    }

    /**
     * A null listener is ignored, so an attached listener cannot be cleared through this method.
     * It may be called before or after `onCreateView`.
     */
    public void setButtonClickListener(View.OnClickListener listener) {
        if (listener != null) {
            buttonListener = listener;

            if (button != null) {
                button.setOnClickListener(buttonListener);
            }
        }
    }

    /**
     * Targets the button with id `cancelButton`, held in `editCyclesButton`. As with the other
     * setter, null is ignored.
     */
    public void setCancelButtonClickListener(View.OnClickListener listener) {
        if (listener != null) {
            cancelButtonListener = listener;

            if (editCyclesButton != null) {
                editCyclesButton.setOnClickListener(cancelButtonListener);
            }
        }
    }

    /**
     * May return null in the three-choice case if no toggle has fired the listener yet.
     */
    public CycleSetting getSelectedCycleSetting() {
        return cycleSetting;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        // The no-title feature has to be requested before any content is set on the window, which
        // is why it comes right after the dialog is built. `FLAG_FORCE_NOT_FULLSCREEN` keeps the
        // status bar visible behind the dialog.
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN, WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
        dialog.setCanceledOnTouchOutside(false);

        return dialog;
    }

    /**
     * The window size is applied again on resume, so the width follows the orientation and screen
     * the dialog now has.
     */
    @Override
    public void onResume() {
        super.onResume();
        setLayout();
    }

    /**
     * On a landscape normal-size phone the width is 80% of the display width, for example 0.8 ×
     * 1920 = 1536 px. Otherwise it wraps its content. Height always wraps.
     */
    private void setLayout() {
        boolean isNormalPhoneLandscape = (DeviceUtil.isNormalScreenPhone(parentActivity) && DeviceUtil.getDeviceOrientation(parentActivity) == Configuration.ORIENTATION_LANDSCAPE);
        int width = isNormalPhoneLandscape ? (int)(0.8 * getResources().getDisplayMetrics().widthPixels) : ViewGroup.LayoutParams.WRAP_CONTENT;
        int height = ViewGroup.LayoutParams.WRAP_CONTENT;
        getDialog().getWindow().setLayout(width, height);
    }

    // onAttach() is called only once per fragment association.
    // onCreateView() is called each time a fragment is added or replaces another one.
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Kept because `onCreateView` and `setLayout` use it for the inflater, device checks and
        // user lookup, and both run after this.
        parentActivity = activity;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
    }

    @Override
    public void onDestroyView() {
        // Keep the retained dialog from being dismissed when its view is destroyed
        if ((getDialog() != null) && getRetainInstance()) {
            getDialog().setDismissMessage(null);
        }
        super.onDestroyView();
    }
}
