/*
 * Lets the driver pick a duty status, enter a location and notes, and save the change, closing
 * with finishOK on success or finishCancel when aborted. onCreate wires the navigation bar,
 * location and notes rows and the status toggle buttons, then binds LocationService so the GPS
 * icon can fill the location field. The toggles act as one radio group that writes statusIndex,
 * and the special driving checkbox row appears only for some statuses. Save runs statusChanged,
 * which validates input and device time, then either records the status through LogsController or,
 * when opened with "from_eld", builds and persists an ELDEvent from the last stored ELD message.
 * Vehicle motion and the ELD screen check can also close the screen without saving.
 */
package com.valdelia.android.view.logs;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.valdelia.android.R;
import com.valdelia.android.database.DataManager;
import com.valdelia.android.model.BaseModel;
import com.valdelia.android.model.DriverLocation;
import com.valdelia.android.model.ELDEvent;
import com.valdelia.android.model.ELDMessage;
import com.valdelia.android.model.Event;
import com.valdelia.android.model.Log;
import com.valdelia.android.model.User;
import com.valdelia.android.model.Vehicle;
import com.valdelia.android.permission.LocationPermissionUtil;
import com.valdelia.android.service.LocationService;
import com.valdelia.android.singleton.ELDController;
import com.valdelia.android.singleton.ELDSDSController;
import com.valdelia.android.singleton.GlobalData;
import com.valdelia.android.singleton.LogsController;
import com.valdelia.android.util.DebugLog;
import com.valdelia.android.util.DeviceUtil;
import com.valdelia.android.util.ELDMessageUtil;
import com.valdelia.android.util.RemoteLogUtil;
import com.valdelia.android.util.Util;
import com.valdelia.android.util.time.TimeUtil;
import com.valdelia.android.view.BaseFragmentActivity;
import com.valdelia.android.view.OnFragmentVisibleListener;
import com.valdelia.android.view.custom.KTAutoCompleteTextView;
import com.valdelia.android.view.custom.KTDialogFragment;
import com.valdelia.android.view.custom.KTTextView;
import com.valdelia.android.view.custom.NotificationView;
import com.valdelia.android.view.eld.ELDStationaryTimer;
import com.valdelia.android.view.register.DeviceTimeActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * statusIndex, fromELD, user, today and checkBox are shared between the UI callbacks and
 * statusChanged, so the save path reads whatever the listeners last wrote.
 */
public class UpdateDutyStatusActivity extends BaseFragmentActivity implements OnFragmentVisibleListener {
    private static final String TAG = "LogsUpdateDutyStatusActivity";
    //update duty status buttons
    List<ToggleButton> buttons;
    ToggleButton buttonOffDuty;
    ToggleButton buttonSleeper;
    ToggleButton buttonDriving;
    ToggleButton buttonOnDuty;
    ToggleButton buttonWaiting;
    View specialDrivingLayout;

    View buttonOffDutyLayout;
    View buttonSleeperLayout;
    View buttonDrivingLayout;
    View buttonOnDutyLayout;
    View buttonWaitingLayout;
    View buttonPCLayout;
    View buttonYMLayout;

    AutoCompleteTextView notesView;
    KTTextView locationLabel;
    KTAutoCompleteTextView locationView;
    ImageView locationIcon;
    NotificationView notification;

    KTTextView specialDrivingText;
    KTTextView specialDrivingSubText;
    CheckBox checkBox;

    // data
    int statusIndex = -1;
    /**
     * Incremented once per edit text in onCreate, so the location field gets id 8888 and the notes
     * field 8889; both are found by the same R.id.editText inside their rows, so these ids are
     * what tell them apart.
     */
    int baseID = 8888;
    /**
     * Bound in onCreate and unbound in onDestroy; locationService is non-null only between
     * onServiceConnected and onServiceDisconnected.
     */
    ServiceConnection serviceConnection;
    LocationService locationService;
    /**
     * Records whether location permission was already held at creation, so onPostResume can spot a
     * later grant, such as after a return from the settings screen, and then look up the location
     * once.
     */
    boolean baseHadPermission;
    /**
     * Created once with the activity and reused for every showing; dismissPermissionDialog checks
     * isAdded before dismissing it.
     */
    final KTDialogFragment dialog = KTDialogFragment.newInstance(R.string.need_location_permission, R.string.allow_location_access, R.string.change_settings, R.string.cancel);
    final LocationPermissionUtil permissionUtil = new LocationPermissionUtil();
    /**
     * True only when the launching intent carries "from_eld" as true; it switches statusChanged to
     * the ELD event path and turns on the motion listener in onResume.
     */
    boolean fromELD = false;
    User user;
    /**
     * Read at creation for the city search date and the waiting button's visibility; statusChanged
     * loads its own fresh copy rather than using this one.
     */
    Log today;
    /**
     * Guards against a second save tap starting statusChanged while one is still running.
     */
    AtomicBoolean saving = new AtomicBoolean(false);
    /**
     * Set by the location dialog's cancel button so a GPS fix that arrives later does not
     * overwrite the location field.
     */
    boolean locationCancelled = false;
    /**
     * Set in onRequestPermissionsResult and consumed in onPostResume, so the permission dialog is
     * shown only once the activity has fully resumed.
     */
    boolean showPermissionDialog = false;

    // listener
    ELDController.VehicleMotionListener vehicleMotionListener;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The paired warning lines at the start and end of onCreate bracket its log output.
        DebugLog.w(TAG, "@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@");
        super.onCreate(savedInstanceState);

        // no title in qss
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.activity_log_update_duty_status);

        // Sampled before anything can request permission, so it reflects the state at entry.
        baseHadPermission = permissionUtil.hasPermission(this);

        user = GlobalData.getInstance().getUser(this);

        //Setup Navigation Bar
        {
            final View navigationBar = findViewById(R.id.navigationBar);
            ((TextView) navigationBar.findViewById(R.id.title)).setText(getResources().getString(R.string.change_duty_status));

            //hide back button
            View backButton = navigationBar.findViewById(R.id.backButtonContainer);
            backButton.setVisibility(View.GONE);

            Button cancelButton = (Button) navigationBar.findViewById(R.id.buttonNegative);
            cancelButton.setText(R.string.cancel);
            cancelButton.setVisibility(View.VISIBLE);
            cancelButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onBackPressed();
                }
            });

            // The save handler reads statusIndex and the current text of both fields at tap time
            // and passes them to statusChanged.
            Button saveButton = (Button) navigationBar.findViewById(R.id.button);
            saveButton.setText(R.string.save);
            saveButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // ignore taps while a save is already running
                    if (saving.compareAndSet(false, true)) {
                        // statusChanged runs to completion on the UI thread, so the flag is
                        // cleared as soon as it returns, even when it only showed a validation
                        // message.
                        statusChanged(statusIndex, locationView.getText().toString(), notesView.getText().toString());
                        saving.set(false);
                    }
                }
            });
        }

        // get bundle
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            // Defaults to false when the key is absent.
            fromELD = bundle.getBoolean("from_eld");
        }
        DebugLog.d(TAG, "fromELD: " + fromELD);

        // get today's log.
        today = LogsController.getInstance().getLogForToday(this);

        //Setup location and notes rows
        {
            View locationLayout = findViewById(R.id.location);
            locationLabel = (KTTextView) locationLayout.findViewById(R.id.param);
            locationLabel.setText(R.string.location);
            locationView = (KTAutoCompleteTextView) locationLayout.findViewById(R.id.editText);
            DriverLocation location = GlobalData.getInstance().getLastAccurateLocation(this);
            // Prefills only when the last accurate location exists and is not stale; otherwise the
            // field starts empty and the driver must type or fetch one.
            locationView.setText((location != null && !location.is_stale(this)) ? location.default_location(user.metric_units) : "");
            locationView.setHint(R.string.location);
            // Reassigning the id must happen before any state is saved, because the focused field
            // is recorded by id.
            locationView.setId(baseID++);
            // Capitalises words; the visible-password variation is combined in as a flag.
            locationView.setInputType(InputType.TYPE_TEXT_FLAG_CAP_WORDS | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
            locationView.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence cs, int start, int before, int count) {
                    // count is the number of characters just inserted, so this fires for single
                    // typed characters; deletions (count 0) and multi-character pastes or setText
                    // calls of longer text do not start a city search.
                    if (count == 1) {
                        // A typed character means the field is no longer empty, so any "please
                        // enter a location" error styling is cleared.
                        if (cs.length() > 0) {
                            clearLocationErrorState();
                        }
                        Util.searchCity(UpdateDutyStatusActivity.this, cs.toString(), today.date, locationView);
                    }
                }

                @Override
                public void afterTextChanged(Editable editable) {

                }
            });
            locationIcon = (ImageView) locationLayout.findViewById(R.id.icon);
            locationIcon.setImageResource(R.drawable.gps_icon);
            // Tapping the GPS icon requests permission if needed and then runs findLocation.
            wireLocationImageView(locationIcon);

            int compoundDrawablePadding = (int) getResources().getDimension(R.dimen.margin_18);
            int paddingRight = (int) getResources().getDimension(R.dimen.card_margin_side);
            // The transparent drawable draws nothing; together with the compound padding it only
            // changes how much room the text leaves at the right of the field.
            Drawable rightIcon = new ColorDrawable(ContextCompat.getColor(this, android.R.color.transparent));
            rightIcon.setBounds(locationView.getPaddingRight() - paddingRight, 0, 1, 1);
            locationView.setCompoundDrawablePadding(compoundDrawablePadding);
            locationView.setCompoundDrawables(null, null, rightIcon, null);

            // notes suggestions
            ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, R.layout.dropdown_item, getResources().getStringArray(R.array.note_suggestions_array));

            View notesLayout = findViewById(R.id.notes);
            ((TextView) notesLayout.findViewById(R.id.param)).setText(R.string.notes);
            notesView = (AutoCompleteTextView) notesLayout.findViewById(R.id.editText);
            // With a threshold of 1, note suggestions drop down after the first typed character.
            notesView.setThreshold(1);
            notesView.setAdapter(adapter);
            notesView.setHint(R.string.notes);
            notesView.setId(baseID++);

            // A single notification view is reused for every validation message in statusChanged.
            notification = new NotificationView(this, getLayoutInflater());

            //update offduty, sb, driving, onduty
            updateDutyStatusButtons();
        }

        //setup service connection
        serviceConnection = new ServiceConnection() {
            @Override
            public void onServiceDisconnected(ComponentName name) {
                DebugLog.i(TAG, "onServiceDisconnected: " + name.toString());
                locationService = null;
            }

            // Binder callbacks may not arrive on the UI thread, so the icon is made visible
            // through runOnUiThread.
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                DebugLog.i(TAG, "onServiceConnected: " + name.toString());
                LocationService.LocalBinder mLocalBinder = (LocationService.LocalBinder) service;
                locationService = mLocalBinder.getInstance();
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        locationIcon.setVisibility(View.VISIBLE);
                    }
                });
            }
        };

        // Restores focus and keyboard to the field whose id saveFocusedEditText stored in
        // onSaveInstanceState.
        if (savedInstanceState != null && savedInstanceState.containsKey("show_keyboard_and_focus_on")) {
            focusOn(findViewById(android.R.id.content), savedInstanceState.getInt("show_keyboard_and_focus_on"));
        }

        // BIND_AUTO_CREATE starts the service if needed; the matching unbind is in onDestroy.
        Intent intent = new Intent(this, LocationService.class);
        bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);

        DebugLog.w(TAG, "@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@");
    }

    /**
     * Two deferred jobs: a permission dialog flagged during onRequestPermissionsResult, and a
     * one-time location lookup when permission has been granted since creation; baseHadPermission
     * is set first so the lookup does not repeat on later resumes.
     */
    @Override
    protected void onPostResume() {
        super.onPostResume();
        if (showPermissionDialog) {
            showPermissionDialog = false;
            showPermissionDialog();
        }

        // make sure if we need permission and have been granted it at some point then go ahead and findLocation
        if (!baseHadPermission && permissionUtil.hasPermission(this)) {
            baseHadPermission = true;
            dismissPermissionDialog();
            findLocation();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String permissions[], @NonNull int[] grantResults) {
        // An empty result, as when the request is interrupted, goes straight to the superclass.
        if (grantResults == null || grantResults.length == 0) {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            return;
        }
        switch (requestCode) {
            case 102: {
                // A denial on Marshmallow or later where shouldShowRequestPermissionRationale is
                // false means the system will not ask again, so the only route left is the
                // settings screen offered by the dialog; it is flagged here and shown in
                // onPostResume rather than immediately.
                if (grantResults[0] != PackageManager.PERMISSION_GRANTED && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    if (!shouldShowRequestPermissionRationale(permissions[0])) {
                        showPermissionDialog = true;
                    }
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                return;
        }
    }

    /**
     * Rebuilding the buttons on each resume picks up changes to the ELD setting and the screen
     * layout, since both decide which buttons show and how they look.
     */
    @Override
    protected void onResume() {
        super.onResume();

        //call update duty status buttons
        updateDutyStatusButtons();

        // Registered at most once per activity, since the null check stops a second listener on
        // later resumes; event 1 closes the screen without saving.
        if (LogsController.getInstance().eldEnabled(this) && fromELD && vehicleMotionListener == null) {
            vehicleMotionListener = new ELDController.VehicleMotionListener() {
                @Override
                public void update(int event, boolean initDriving) {
                    // vehicle started moving
                    if (event == 1) {
                        finishCancel();
                    }
                }
            };
            ELDController.getInstance().setVehicleMotionListener(vehicleMotionListener);
        }
    }

    @Override
    public void onFragmentVisible() {

    }

    /**
     * Hides the keyboard whenever the activity leaves the foreground.
     */
    @Override
    protected void onPause() {
        super.onPause();
        hideSoftInput();
        DebugLog.i(TAG, "onPause");
        // Only applies when not opened from ELD; when ELD screen 0 is showing, this screen is
        // closed without saving.
        if (!fromELD && ELDController.getInstance().isScreenShowing(0)) {
            DebugLog.i(TAG, "ELD lock screen appeared -- closing QSS");
            finishCancel();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with bindService in onCreate.
        unbindService(serviceConnection);
        // Clears the exact listener instance registered in onResume.
        if (LogsController.getInstance().eldEnabled(this) && vehicleMotionListener != null) {
            ELDController.getInstance().clearVehicleMotionListener(vehicleMotionListener);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stores the id of the focused edit text so onCreate can restore focus after recreation.
        saveFocusedEditText(outState, findViewById(android.R.id.content));
    }

    /**
     * Looks up the views, tags each toggle with its status index from Event.get_status_index, and
     * installs one shared listener; it runs on every call to updateDutyStatusButtons, so the list
     * and listener are rebuilt each time while check states stay on the views.
     */
    private void initDutyStatusButtons() {
        //UI
        specialDrivingLayout = findViewById(R.id.specialDrivingLayout);
        checkBox = (CheckBox) findViewById(R.id.checkBox);
        specialDrivingText = (KTTextView) findViewById(R.id.specialDrivingText);
        specialDrivingSubText = (KTTextView) findViewById(R.id.specialDrivingSubText);

        buttonOffDutyLayout = findViewById(R.id.buttonOffDutyLayout);
        buttonSleeperLayout = findViewById(R.id.buttonSleeperLayout);
        buttonDrivingLayout = findViewById(R.id.buttonDrivingLayout);
        buttonOnDutyLayout = findViewById(R.id.buttonOnDutyLayout);
        buttonWaitingLayout = findViewById(R.id.buttonWaitingLayout);
        buttonPCLayout = findViewById(R.id.buttonPCLayout);
        buttonYMLayout = findViewById(R.id.buttonYMLayout);

        buttonOffDuty = (ToggleButton) findViewById(R.id.buttonOffDuty);
        buttonSleeper = (ToggleButton) findViewById(R.id.buttonSleeper);
        buttonDriving = (ToggleButton) findViewById(R.id.buttonDriving);
        buttonOnDuty = (ToggleButton) findViewById(R.id.buttonOnDuty);
        buttonWaiting = (ToggleButton) findViewById(R.id.buttonWaiting);

        buttonOffDuty.setTag(Event.get_status_index("off_duty"));
        buttonSleeper.setTag(Event.get_status_index("sleeper"));
        buttonDriving.setTag(Event.get_status_index("driving"));
        buttonOnDuty.setTag(Event.get_status_index("on_duty"));
        buttonWaiting.setTag(Event.get_status_index("waiting"));

        // List order must match the row order of the labels table in updateDutyStatusButtons: off
        // duty, sleeper, driving, on duty, waiting.
        buttons = new ArrayList<ToggleButton>();
        buttons.add(buttonOffDuty);
        buttons.add(buttonSleeper);
        buttons.add(buttonDriving);
        buttons.add(buttonOnDuty);
        buttons.add(buttonWaiting);

        CompoundButton.OnCheckedChangeListener checkedChangeListener = new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton button, boolean checked) {
                DebugLog.i(TAG, button.getText() + "  checked: " + button.isChecked() + "  tag: " + button.getTag() + "  *checked* : " + checked + "  statusIndex: " + statusIndex);
                // Checking a button makes it the only selected one, and unchecking the others
                // calls back here with checked false, where their tags differ from statusIndex, so
                // nothing further happens.
                if (checked) {
                    //set statusIndex; the buttons are mutually exclusive
                    statusIndex = (int) button.getTag();

                    for (ToggleButton tempButton : buttons) {
                        if (!tempButton.equals(button)) {
                            tempButton.setChecked(false);
                        }
                    }

                    //Uncheck CheckBox if it's previous value
                    checkBox.setChecked(false);

                    //Update UI
                    updateSpecialDrivingUI(statusIndex);

                } else {
                    // A tap on the already selected button would toggle it off; re-checking it
                    // keeps exactly one status selected once any has been chosen.
                    if ((int) button.getTag() == statusIndex) {
                        button.setChecked(true);
                    }
                }
            }
        };

        buttonOffDuty.setOnCheckedChangeListener(checkedChangeListener);
        buttonSleeper.setOnCheckedChangeListener(checkedChangeListener);
        buttonDriving.setOnCheckedChangeListener(checkedChangeListener);
        buttonOnDuty.setOnCheckedChangeListener(checkedChangeListener);
        buttonWaiting.setOnCheckedChangeListener(checkedChangeListener);
    }

    /**
     * Focus is cleared first so no text field keeps the keyboard up behind the dialog.
     */
    private void showPermissionDialog() {
        clearTextViewFocus();

        // The positive button sends the driver to the app's settings and dismisses the dialog; the
        // grant is then noticed in onPostResume.
        dialog.setButtonClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                permissionUtil.goToSettings(UpdateDutyStatusActivity.this);
                dismissPermissionDialog();
            }
        });
        dialog.show(getSupportFragmentManager(), "LogsUpdateDutyStatusActivityPermissionDialog");
    }

    private void dismissPermissionDialog() {
        if (dialog != null && dialog.isAdded()) {
            dialog.dismiss();
        }
    }

    // refresh button view contents
    private void updateDutyStatusButtons() {
        // Re-reads the views and re-installs the listener before restyling them.
        initDutyStatusButtons();

        //Get labels
        boolean bTelke = DeviceUtil.isNormalScreenPhone(this) && DeviceUtil.getDeviceOrientation(this) == 1;

        // Row i pairs with buttons.get(i); column 0 is the short label, column 1 the long one, so
        // with the flag false the third button shows R.string.driving; the last two rows are never
        // reached, since the list holds five buttons.
        int[][] labels = {
                {R.string.off, R.string.off_duty},
                {R.string.sb, R.string.sleeper},
                {R.string.d, R.string.driving},
                {R.string.on, R.string.on_duty},
                {R.string.wt, R.string.waiting},
                {R.string.pc, R.string.off_duty_pc},
                {R.string.ym, R.string.on_duty_ym}
        };

        // set background resources

        int version = android.os.Build.VERSION.SDK_INT;

        // setBackground exists only from Jelly Bean on, so older devices use
        // setBackgroundDrawable.
        if (version < Build.VERSION_CODES.JELLY_BEAN) {

            buttonOffDuty.setBackgroundDrawable(getResources().getDrawable(bTelke ? R.drawable.circle_button_off_duty : R.drawable.pill_button_off_duty));
            buttonSleeper.setBackgroundDrawable(getResources().getDrawable(bTelke ? R.drawable.circle_button_sleeper : R.drawable.pill_button_sleeper));
            buttonDriving.setBackgroundDrawable(getResources().getDrawable(bTelke ? R.drawable.circle_button_driving : R.drawable.pill_button_driving));
            buttonOnDuty.setBackgroundDrawable(getResources().getDrawable(bTelke ? R.drawable.circle_button_on_duty : R.drawable.pill_button_on_duty));
            buttonWaiting.setBackgroundDrawable(getResources().getDrawable(bTelke ? R.drawable.circle_button_waiting : R.drawable.pill_button_waiting));

        } else {

            buttonOffDuty.setBackground(getResources().getDrawable(bTelke ? R.drawable.circle_button_off_duty : R.drawable.pill_button_off_duty));
            buttonSleeper.setBackground(getResources().getDrawable(bTelke ? R.drawable.circle_button_sleeper : R.drawable.pill_button_sleeper));
            buttonDriving.setBackground(getResources().getDrawable(bTelke ? R.drawable.circle_button_driving : R.drawable.pill_button_driving));
            buttonOnDuty.setBackground(getResources().getDrawable(bTelke ? R.drawable.circle_button_on_duty : R.drawable.pill_button_on_duty));
            buttonWaiting.setBackground(getResources().getDrawable(bTelke ? R.drawable.circle_button_waiting : R.drawable.pill_button_waiting));

        }

        //Set Button labels
        for (int i = 0; i < buttons.size(); i++) {
            ToggleButton button = buttons.get(i);
            String label = getResources().getString(labels[i][(bTelke ? 0 : 1)]);

            button.setTextOn(label);
            button.setTextOff(label);

            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) button.getLayoutParams();
            // Width is set in pixels from the button_height dimension in the short style,
            // otherwise the button fills its row.
            layoutParams.width = bTelke ? getResources().getDimensionPixelOffset(R.dimen.button_height) : RelativeLayout.LayoutParams.MATCH_PARENT;
            button.setLayoutParams(layoutParams);
            button.postInvalidate();
            button.requestLayout();
            button.refreshDrawableState();

            if (!button.isChecked()) {
                button.setChecked(false);
            }
        }

        //update visibility
        buttonDrivingLayout.setVisibility(LogsController.getInstance().eldEnabled(this) ? View.GONE : View.VISIBLE);

        // The waiting status is offered only when today's log has exception_wait_time set.
        buttonWaitingLayout.setVisibility(today.exception_wait_time ? View.VISIBLE : View.GONE);

        //PC and YM buttons are always hidden
        buttonPCLayout.setVisibility(View.GONE);
        buttonYMLayout.setVisibility(View.GONE);
    }

    /**
     * Shows the special driving checkbox row only with ELD enabled: for off_duty when personal
     * conveyance is enabled for the user, and for on_duty when yard moves are; any other status
     * hides the row and unchecks the box, so statusChanged never sees a stale tick.
     */
    private void updateSpecialDrivingUI(int status_idx) {

        String status = Event.get_status(status_idx);

        DebugLog.v(TAG, "updateSpecialDrivingUI: " + status_idx + " " + status);

        if (!LogsController.getInstance().eldEnabled(this)) {
            //nothing to do here
            return;
        }

        // An index that maps to an empty status leaves the row as it was.
        if (!TextUtils.isEmpty(status)) {
            switch (status) {
                case "off_duty": {
                    if (user.personal_conveyance_enabled) {
                        specialDrivingLayout.setVisibility(View.VISIBLE);
                        specialDrivingText.setText(R.string.enable_personal_conveyance);
                        specialDrivingSubText.setText(getString(R.string.driving_will_be_recorded_as, getString(R.string.off_duty)));
                    } else {
                        specialDrivingLayout.setVisibility(View.GONE);
                        checkBox.setChecked(false);
                    }
                    break;
                }
                case "on_duty": {
                    if (user.yard_moves_enabled) {
                        specialDrivingLayout.setVisibility(View.VISIBLE);
                        specialDrivingText.setText(R.string.enable_yard_move);
                        specialDrivingSubText.setText(getString(R.string.driving_will_be_recorded_as, getString(R.string.on_duty)));
                    } else {
                        specialDrivingLayout.setVisibility(View.GONE);
                        checkBox.setChecked(false);
                    }
                    break;
                }
                default: {
                    specialDrivingLayout.setVisibility(View.GONE);
                    checkBox.setChecked(false);
                    break;
                }
            }
        }
    }

    /**
     * Consumes the hardware back key and closes through finishCancel, so nothing is saved.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finishCancel();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    private void wireLocationImageView(ImageView locationIcon) {
        locationIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // clear text view focus
                clearTextViewFocus();

                // When permission is missing, permissionCheck's result is false and the lookup
                // waits for onPostResume to see the grant.
                boolean hasPermission = permissionUtil.permissionCheck(UpdateDutyStatusActivity.this);
                if (hasPermission) {
                    findLocation();
                }
            }
        });
    }

    /**
     * Removes focus from whichever view holds it, if any.
     */
    private void clearTextViewFocus() {
        View v = getCurrentFocus();
        if (v != null) {
            v.clearFocus();
        }
    }

    private void clearLocationErrorState() {
        // Posted to the UI thread so it can be called from any thread; it undoes the error styling
        // that statusChanged applies when the location is missing.
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                locationLabel.setError(false);
                locationLabel.refreshDrawableState();
                locationView.setError(false);
                locationView.refreshDrawableState();
            }
        });
    }

    private void findLocation() {
        clearLocationErrorState();
        // Each lookup resets the flag so only a cancel of this dialog suppresses the result.
        locationCancelled = false;

        final LocationDialogFragment fragment = LocationDialogFragment.newInstance();
        fragment.show(getSupportFragmentManager(), "location_dialog_fragment");
        fragment.setCancelButtonClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                locationCancelled = true;
            }
        });
        // The callback delivers on an unknown thread, so dialog dismissal and field update are
        // posted to the UI thread.
        locationService.requestGPSLocation(new LocationService.LocationCallback() {
            @Override
            public void locationUpdated(final DriverLocation driverLocation) {
                UpdateDutyStatusActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // dismissAllowingStateLoss avoids a crash if the fix arrives after the
                        // activity saved its state.
                        if (fragment.isAdded()) {
                            fragment.dismissAllowingStateLoss();
                        }

                        // The result is dropped when the screen is closing or the driver cancelled
                        // the dialog.
                        if (!isFinishing() && !locationCancelled) {
                            locationView.setText(driverLocation.default_location(user.metric_units));
                        }
                    }
                });
            }
        });
    }

    /**
     * Checks run in this order and the first that applies wins: no status chosen, required
     * location blank, ELD mode change past today's end, last event more than 900 seconds ahead,
     * and with ELD enabled any last event at or after now; only after those does it reach the
     * vehicle moving check and then the save path.
     */
    private synchronized void statusChanged(final int status_idx, final String location, final String notes) {

        Event event = LogsController.getInstance().getLastEvent(this);
        // Fetched fresh here; it shadows the field loaded in onCreate.
        Log today = LogsController.getInstance().getLogForToday(this);
        final String status = Event.get_status(status_idx);
        // Seconds since the epoch, the same unit as event.time_long() and created_epoch in the
        // comparisons below.
        long now = System.currentTimeMillis() / 1000;

        DebugLog.v(TAG, "lastEvent: " + event.time_long() + " vs " + now + " diff: " + (event.time_long() - now));

        if (statusIndex == -1) {
            notification.show(R.string.please_select_a_duty_status, true);
        } else if (user.require_location_on_log_events() && TextUtils.isEmpty(location.trim())) {
            notification.show(R.string.please_enter_a_location, true);
            locationLabel.setError(true);
            locationLabel.refreshDrawableState();
            locationView.setError(true);
            locationView.refreshDrawableState();
        } else {
            // roundedTime is the rounded current time in epoch seconds; it is reused by the
            // vehicle moving check below.
            String roundedDate = LogsController.getInstance().roundDate(today, user);
            long roundedTime = TimeUtil.convertTimeToSeconds(roundedDate);
            // Saving is refused only when both hold: the user's ELD mode differs from the mode
            // stored on today's log, and the rounded time is at or after the log's end time.
            if (!TextUtils.equals(user.eld_mode, today.eld_mode) && roundedTime >= today.utc_end_time_long()) {
                String detail = getString(R.string.eld_mode_has_changed);
                final KTDialogFragment errorFragment = KTDialogFragment.newInstance(R.string.could_not_save_duty_status, null, 0, R.string.ok);
                errorFragment.setIconID(R.drawable.alert_icon);
                errorFragment.setIconText(detail);
                errorFragment.setCancelButtonClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (errorFragment.isAdded()) {
                            errorFragment.dismissAllowingStateLoss();
                        }

                        // Dismissing the error closes the whole screen without saving.
                        finishCancel();
                    }
                });
                errorFragment.show(getSupportFragmentManager(), "LogsUpdateDutyStatusActivityErrorDialog");
            } else if (event.time_long() - now > 900) {
                // last event is more than 15 minutes ahead of the device time
                Intent intent = new Intent(this, DeviceTimeActivity.class);
                // Lets the driver leave the device time screen; this screen stays open underneath
                // and nothing is saved.
                intent.putExtra("allow_cancel", true);
                startActivity(intent);
            } else if (LogsController.getInstance().eldEnabled(this) && event.time_long() >= now) {
                // event in future... abort saveEvent
                DebugLog.e(TAG, "event in future... abort saveEvent");

                String msg = getResources().getString(R.string.unable_to_change_your_duty_status);
                // Example: last event 61 seconds ahead gives 61 / 60f = 1.017, rounded up to 2, so
                // the message ends in "2 minutes"; an event exactly at now gives 0; gaps over 900
                // seconds never get here.
                int mins = (int) Math.ceil(Math.abs((event.time_long() - now) / 60f));
                msg += mins;
                msg += " " + getResources().getString(R.string.minutes);
                notification.show(msg, true);
            } else {
                // load the last ELD message
                ELDMessage previousMessage = ELDMessageUtil.loadPreviousMessage(this);

                ELDController eldController = ELDController.getInstance();
                Vehicle currentVehicle = eldController.getBluetoothConnectedVehicle();

                // vehicle reported moving within the last 5 minutes
                if (LogsController.getInstance().eldEnabled(this) && currentVehicle != null && previousMessage != null && TextUtils.equals(previousMessage.type, "vehicle_moving") && TextUtils.equals(previousMessage.identifier, currentVehicle.eld_device_identifier())
                        && Math.abs(roundedTime - previousMessage.created_epoch) < 300) {
                    DebugLog.e(TAG, "previous eldMessage is not vehicle_stopped: " + previousMessage.toString());
                    finishCancel();
                } else {
                    // The ELD path turns the last stored vehicle_stopped message into a duty event
                    // instead of calling setCurrentDutyStatus.
                    if (fromELD) {
                        DebugLog.i(TAG, "QSS from ELD previousMessage: " + previousMessage, true);
                        String errorMsg = null;
                        boolean shouldExitEarly = false;
                        // A missing message or one of any other type is sent to remote logging
                        // with the last 100 debug log entries and the screen closes unsaved.
                        if (previousMessage == null) {
                            errorMsg = "previousMessage is null";
                            shouldExitEarly = true;
                        } else if (!TextUtils.equals(previousMessage.type, "vehicle_stopped")) {
                            errorMsg = "previous eldMessage is not vehicle_stopped: " + previousMessage.toString();
                            shouldExitEarly = true;
                        } else if (TextUtils.equals(previousMessage.type, "vehicle_stopped")) {
                            // check for duplicate message
                            boolean isDup = ELDController.getInstance().doesDuplicateELDEventExist(this, previousMessage);
                            // A duplicate closes the screen silently, since errorMsg stays null
                            // and no remote log is sent.
                            if (isDup) {
                                // do not create duplicate event
                                shouldExitEarly = true;
                            } else {
                                Vehicle eldVehicle = eldController.getVehicleForELDEvent(this, previousMessage);
                                // The event's code type comes from the chosen status string; the
                                // device id argument is null when the vehicle has no eld_device.
                                ELDEvent eldEvent = ELDEvent.createELDEventWithTypeCode(previousMessage, ELDEvent.get_code_type(status), 2, 1, user, eldVehicle.id, eldVehicle.eld_device != null ? Integer.valueOf(eldVehicle.eld_device.id) : null);
                                List<BaseModel> modelsList = eldController.createEventFromELDEvent(this, eldEvent, location, notes, user);
                                eldController.updateELDEventLocation(this, eldEvent, location, null);
                                // The ELDEvent joins the list of models built from it, so the duty
                                // event and its ELDEvent are written together in one upsert.
                                modelsList.add(eldEvent);
                                DebugLog.i(TAG, "QSS fromELD: " + modelsList.toString(), true);
                                DataManager.getInstance(this).upsertEventAndELDEventList(modelsList); // persist ELDEvent
                                // Motion is set to 0 after persisting.
                                eldController.setVehicleMotion(0);
                                // stop the stationary timer
                                ELDStationaryTimer.getInstance().stopTimer("qss");
                            }
                        }

                        // Every early exit closes the screen before the special driving cache and
                        // finishOK are reached.
                        if (shouldExitEarly) {
                            if (!TextUtils.isEmpty(errorMsg)) {
                                RemoteLogUtil.sendRemoteLog(this, errorMsg, DebugLog.getHistory(this, 100), false);
                            }

                            finishCancel();
                            return;
                        }
                    } else {
                        // Without ELD input the status, location and notes go straight to
                        // LogsController.
                        LogsController.getInstance().setCurrentDutyStatus(this, status, location, notes);
                    }

                    // Runs for both paths: a ticked box caches change type 1 with the notes for
                    // off_duty and 2 for on_duty, while an unticked box caches 0 with no notes; a
                    // ticked box with any other status caches nothing, though
                    // updateSpecialDrivingUI unticks the box for those.
                    if (LogsController.getInstance().eldEnabled(this)) {
                        if (checkBox.isChecked() && !TextUtils.isEmpty(status)) {
                            switch (status) {
                                case "off_duty": {
                                    ELDSDSController.getInstance().cacheSDSChange(this, 1, notes);
                                    break;
                                }
                                case "on_duty": {
                                    ELDSDSController.getInstance().cacheSDSChange(this, 2, notes);
                                    break;
                                }
                                default: {
                                }
                            }
                        } else {
                            ELDSDSController.getInstance().cacheSDSChange(this, 0, null);
                        }
                    }

                    // Reached only after a successful save on either path.
                    finishOK();
                }
            }
        }
    }
}
