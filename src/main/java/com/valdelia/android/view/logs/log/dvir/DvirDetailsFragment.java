/*
 * Shows and edits the header fields of an inspection report tied to a log: time, carrier, location
 * and odometer. onCreateView loads the log and report, inflates a themed layout and calls initUI,
 * which wires the inputs and ends by calling updateViews to copy the report into them.
 * updateInspectionReportFromFields copies the inputs back into the report on save and when
 * instance state is saved. The location icon either shows a waiting dialog and fills the location
 * from a location callback, or asks for permission. If the permission is denied for good, a
 * settings dialog is deferred to onResume. The odometerTooBig flag is shared with the parent
 * activity.
 */
package com.valdelia.android.view.logs.log.dvir;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.valdelia.android.R;
import com.valdelia.android.model.DriverLocation;
import com.valdelia.android.model.InspectionReport;
import com.valdelia.android.model.Log;
import com.valdelia.android.permission.LocationPermissionUtil;
import com.valdelia.android.service.LocationService;
import com.valdelia.android.util.DebugLog;
import com.valdelia.android.util.Util;
import com.valdelia.android.util.time.TimeUtil;
import com.valdelia.android.view.custom.KTDialogFragment;
import com.valdelia.android.view.custom.NotificationView;
import com.valdelia.android.view.custom.TimePickerFragment;
import com.valdelia.android.view.logs.LocationDialogFragment;

public class DvirDetailsFragment extends DvirBaseFragment {
    private final static String tag = "DvirDetailsFragment";

    //UI fields
    EditText timeView;
    ImageView timeIcon;
    EditText carrierView;
    AutoCompleteTextView locationView;
    ImageView locationIcon;
    EditText odometerView;

    NotificationView notification;

    /**
     * Built once with the fragment and reused; showPermissionDialog shows it, and it is dismissed
     * after the settings button or when onResume sees the permission granted.
     */
    final KTDialogFragment dialog = KTDialogFragment.newInstance(
                R.string.need_location_permission, R.string.allow_location_access, R.string.change_settings, R.string.cancel);
    final LocationPermissionUtil permissionUtil = new LocationPermissionUtil();
    /**
     * Set in onRequestPermissionsResult and consumed in onResume, so the settings dialog is shown
     * only once the fragment has resumed.
     */
    boolean showPermissionDialog = false;
    /**
     * Permission state taken in onCreateView; onResume compares against it to notice a grant made
     * in system settings while the app was away.
     */
    boolean baseHadPermission;
    /**
     * Stays false until initUI has assigned every view, so earlier updateViews calls do nothing.
     */
    boolean initialized = false;
    /**
     * Counter for the ids given to the inputs: 8000 to 8003 on the first initUI. It is never
     * reset, so a second initUI on the same instance continues at 8004.
     */
    int baseID = 8000;

    /**
     * Stores both objects under the keys "log" and "inspection_report"; onSaveInstanceState writes
     * the edited report under the same "inspection_report" key.
     */
    static DvirDetailsFragment newInstance(Log log, InspectionReport inspectionReport) {
        DvirDetailsFragment fragment = new DvirDetailsFragment();
        Bundle inspectionReportBundle = new Bundle();
        inspectionReportBundle.putSerializable("log", log);
        inspectionReportBundle.putSerializable("inspection_report", inspectionReport);
        fragment.setArguments(inspectionReportBundle);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        // Must run before initUI, because updateViews and the listeners read inspectionReport and
        // log.
        loadDataFromBundle(savedInstanceState);
        baseHadPermission = permissionUtil.hasPermission(parentActivity);
        // The inflater is cloned with MainTheme so the layout is styled by that theme whatever the
        // activity's theme is.
        Context contextThemeWrapper = new ContextThemeWrapper(getActivity(), R.style.MainTheme);
        LayoutInflater themedLayoutInflater = inflater.cloneInContext(contextThemeWrapper);
        View view = themedLayoutInflater.inflate(R.layout.fragment_dvir_details, container, false);
        notification = new NotificationView(parentActivity, inflater, view);

        initUI(view);

        // While the location waiting dialog is still attached, focus is left alone instead of
        // being moved back to the view remembered from before the orientation change.
        Fragment f = parentActivity.getSupportFragmentManager().findFragmentByTag("location_dialog_fragment");
        DebugLog.d(tag, "fragment: " + (f == null ? null : f.toString() + " " + f.isAdded()));
        if(f == null || !f.isAdded()){
            parentActivity.focusOn(view, preOrientationChangeFocusId);
        }
        DebugLog.d(tag, "onCreateView");
        return view;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        DebugLog.i(tag, "onSaveInstanceState: " + outState);
        // Pending edits are copied into the report before it is serialized, so they survive
        // recreation. A bad odometer value also raises odometerTooBig here.
        updateInspectionReportFromFields(inspectionReport);
        outState.putSerializable("inspection_report", inspectionReport);
    }

    private void initUI(@NonNull View view){
        // Each row has a param label and an input. The carrier, location and odometer rows all
        // look up their input by the same R.id.editText, which is why each input gets its own id
        // from baseID below.
        View time = view.findViewById(R.id.time);
        ((TextView) time.findViewById(R.id.param)).setText(R.string.time);
        timeView = (EditText) time.findViewById(R.id.picker);
        timeView.setHint(R.string.date_hint);
        timeView.setId(baseID++);
        timeView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //time picker
                Bundle bundle = new Bundle();
                // The picker starts at the report time as seconds since midnight in the log's time
                // zone; for example, 14:30 gives 14*3600 + 30*60 = 52200.
                bundle.putInt("total_seconds", TimeUtil.getHour(inspectionReport.time_long(), log.time_zone) * 3600 +
                        TimeUtil.getMinute(inspectionReport.time_long(), log.time_zone) * 60);
                bundle.putInt("seconds_interval", 60);

                TimePickerFragment timePickerFragment = new TimePickerFragment();
                timePickerFragment.setArguments(bundle);
                timePickerFragment.show(parentActivity.getSupportFragmentManager(), "time_picker_fragment");
                // The picked hour and minute come back in the message data of this handler.
                timePickerFragment.setHandler(new Handler() {
                    @Override
                    public void handleMessage(Message msg) {
                        DebugLog.i(tag, "handleMessage: " + msg.getData().toString());
                        int hour = msg.getData().getInt("hour");
                        int minute = msg.getData().getInt("minute");
                        // adjust the picked hour on days with a daylight savings transition
                        if (log.is_daylight_savings_23() && hour > 2) {
                            hour--;
                        } else if (log.is_daylight_savings_25() && hour >= 2) {
                            hour++;
                        }
                        int total_minute = hour * 60 + minute;

                        // The minutes are turned into a server time on the log date with the log's
                        // offset. The field is then re-rendered from the stored value, so it shows
                        // what was actually saved.
                        inspectionReport.set_time(TimeUtil.createServerFormattedTime(log.date, total_minute, log.time_zone_offset));
                        timeView.setText(TimeUtil.displayTimeOfDay(inspectionReport.time_long(), false, log.time_zone) + " " + log.time_zone_abbreviation);
                    }
                });
            }
        });
        timeIcon = (ImageView) time.findViewById(R.id.icon);
        timeIcon.setImageResource(R.drawable.clock);
        timeIcon.setVisibility(View.VISIBLE);
        // The clock icon is only decoration; tapping the time field itself opens the picker.
        timeIcon.setClickable(false);

        View carrier = view.findViewById(R.id.carrier);
        ((TextView) carrier.findViewById(R.id.param)).setText(R.string.carrier);
        carrierView = (EditText) carrier.findViewById(R.id.editText);
        carrierView.setHint(R.string.carrier_hint);
        carrierView.setId(baseID++);

        View location = view.findViewById(R.id.location);
        ((TextView) location.findViewById(R.id.param)).setText(R.string.location);
        locationView = (AutoCompleteTextView) location.findViewById(R.id.editText);
        locationView.setHint(R.string.location);
        locationView.setId(baseID++);
        locationView.setInputType(InputType.TYPE_TEXT_FLAG_CAP_WORDS | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
        locationView.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // count is 1 when a single character replaced the changed span, as in normal
                // typing; deletions (count 0) and multi-character pastes do not start a city
                // search.
                if (count == 1) {
                    Util.searchCity(parentActivity, s.toString(), log.date, locationView);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {}
        });
        // A transparent 1x1 drawable at the end, plus margin_18 padding, reserves space on the
        // right edge of the text.
        int padding = (int) getResources().getDimension(R.dimen.margin_18);
        Drawable d = new ColorDrawable(ContextCompat.getColor(parentActivity, android.R.color.transparent));
        d.setBounds(0, 0, 1, 1);
        locationView.setCompoundDrawablePadding(padding);
        locationView.setCompoundDrawables(null, null, d, null);

        locationIcon = (ImageView) location.findViewById(R.id.icon);
        locationIcon.setImageResource(R.drawable.gps_icon);
        locationIcon.setVisibility(View.VISIBLE);
        locationIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                requestLocation();
            }
        });

        View odometer = view.findViewById(R.id.odometer);
        ((TextView) odometer.findViewById(R.id.param)).setText(R.string.odometer);
        odometerView = (EditText) odometer.findViewById(R.id.editText);
        odometerView.setHint(R.string.odometer);
        // Digits only; the text is parsed with Integer.valueOf when saved.
        odometerView.setInputType(InputType.TYPE_CLASS_NUMBER);
        odometerView.setId(baseID++);

        initialized = true;
        updateViews();
    }

    @Override
    protected void updateViews(){
        if (initialized) {
            DebugLog.i(tag, "updateViews");
            // Work runs on the UI thread, so callers on other threads can use this method.
            parentActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    timeView.setText(TimeUtil.displayTimeOfDay(inspectionReport.time_long(), false, log.time_zone) + " " + log.time_zone_abbreviation);
                    carrierView.setText(Util.safeGetString(inspectionReport.carrier_name));
                    locationView.setText(Util.safeGetString(inspectionReport.location));
                    // After a failed parse has set the flag, the field is not overwritten from the
                    // report; the too-big warning is shown instead.
                    if(!parentActivity.odometerTooBig.get()){
                        odometerView.setText(inspectionReport.odometer == null ? "" : String.valueOf(inspectionReport.odometer));
                    }else{
                        notification.show(R.string.odometer_too_big, true);
                    }
                }
            });
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        if (showPermissionDialog) {
            showPermissionDialog = false;
            showPermissionDialog();
        }

        // The permission was granted after the view was created, for example from the settings
        // dialog, so the dialog is closed and the location request goes ahead.
        if (!baseHadPermission && permissionUtil.hasPermission(parentActivity)) {
            baseHadPermission = true;
            dismissPermissionDialog();
            requestLocation();
        }
    }

    @Override
    public void onRequestPermissionsResult(final int requestCode, @NonNull final String[] permissions, @NonNull final int[] grantResults) {
        // An empty result array, as when the request is interrupted, is passed straight to the
        // superclass.
        boolean verifyPermission = grantResults != null && grantResults.length != 0;
        if (verifyPermission) {
            switch (requestCode) {
                case 102: // location permission request
                    // A grant does nothing here; onResume then sees the new permission and
                    // requests the location. A denial on M or later where no rationale may be
                    // shown marks the settings dialog for the next onResume.
                    if (grantResults[0] != PackageManager.PERMISSION_GRANTED &&
                            Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        if (!shouldShowRequestPermissionRationale(permissions[0])) {
                            showPermissionDialog = true;
                        }
                    }
                    break;
                default:
                    super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    private void updateInspectionReportFromFields(InspectionReport inspectionReport){
        inspectionReport.carrier_name = carrierView.getText().toString();
        inspectionReport.location = locationView.getText().toString();
        // The flag is cleared first and set again only if parsing fails. Empty text gives a null
        // odometer. Text past Integer.MAX_VALUE, such as 3000000000, throws NumberFormatException
        // and leaves the previous odometer in the report.
        parentActivity.odometerTooBig.set(false);
        try {
            inspectionReport.odometer = TextUtils.isEmpty(odometerView.getText().toString()) ?
                    null : Integer.valueOf(odometerView.getText().toString());
        } catch (NumberFormatException e) {
            e.printStackTrace();
            notification.show(R.string.odometer_too_big, true);
            parentActivity.odometerTooBig.set(true);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void save(boolean showNotificationError) {
        // The inputs are copied into the report first, so the activity saves what is on screen.
        updateInspectionReportFromFields(inspectionReport);
        DebugLog.i(tag, "save: " + inspectionReport.toStringVerbose());
        parentActivity.saveData(inspectionReport);
    }

    private void requestLocation() {
        if (permissionUtil.hasPermission(parentActivity)) {
            final LocationDialogFragment fragment = LocationDialogFragment.newInstance();
            // The tag here is the one onCreateView looks up to decide whether to restore focus.
            fragment.show(parentActivity.getSupportFragmentManager(), "location_dialog_fragment");
            parentActivity.requestLocation(new LocationService.LocationCallback() {
                @Override
                public void locationUpdated(final DriverLocation location) {
                    // The result may arrive off the UI thread. dismissAllowingStateLoss lets the
                    // dialog close even if state was already saved, and the text is set only while
                    // the activity is not finishing.
                    parentActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (fragment.isAdded()) {
                                fragment.dismissAllowingStateLoss();
                            }
                            if (!parentActivity.isFinishing()) {
                                locationView.setText(location.default_location(log.metric_units));
                            }
                        }
                    });
                }
            });
        } else {
            // Without permission the request is handed to the permission helper; the answer
            // arrives in onRequestPermissionsResult.
            permissionUtil.permissionCheck(this, parentActivity);
        }
    }

    private void showPermissionDialog() {
        // Focus is cleared from whatever view has it before the dialog appears.
        View view = parentActivity.getCurrentFocus();
        if (view != null) {
            view.clearFocus();
        }
        dialog.setButtonClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens settings and closes the dialog; on return, onResume checks whether the
                // permission is now held.
                permissionUtil.goToSettings(parentActivity);
                dismissPermissionDialog();
            }
        });
        dialog.show(parentActivity.getSupportFragmentManager(), "DvirDetailsFragmentPermissionDialog");
    }

    private void dismissPermissionDialog() {
        // Dismissing only when added makes the call a no-op if the dialog was never shown.
        if (dialog != null && dialog.isAdded()) {
            dialog.dismiss();
        }
    }
}
