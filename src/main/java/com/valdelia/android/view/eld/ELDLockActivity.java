/*
 * Shows a full-screen lock view while the driver's last duty event is driving or a special driving
 * status, with vehicle, connection and motion state, an hours-of-service countdown clock, and the
 * back key blocked. onCreate wires the views, registers connection and motion listeners with
 * ELDController, binds ELDService and runs a first connection check. onResume either finishes at
 * once or starts the log data threads, the stationary prompt listener and a background update
 * thread. That thread loops once a second: it closes the screen when driving ends, rechecks the
 * connection, and on each scheduled tick regenerates logs and calls updateDataAsync, which updates
 * data on a worker thread and then redraws through setDayNightMode. The lifecycle callbacks set
 * the shared flags hasFocus, keepThreadAlive, threadID and shouldShowDisconnectScreen, and these
 * flags are what stop the background loops.
 */
package com.valdelia.android.view.eld;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.valdelia.android.R;
import com.valdelia.android.api.APIClient;
import com.valdelia.android.model.Cycle;
import com.valdelia.android.model.Event;
import com.valdelia.android.model.HOSAvailabilityTimes;
import com.valdelia.android.model.Log;
import com.valdelia.android.model.User;
import com.valdelia.android.model.Vehicle;
import com.valdelia.android.service.ELDService;
import com.valdelia.android.singleton.DebugController;
import com.valdelia.android.singleton.ELDController;
import com.valdelia.android.singleton.ELDMessageDataController;
import com.valdelia.android.singleton.GlobalData;
import com.valdelia.android.singleton.LogDataController;
import com.valdelia.android.singleton.LogsController;
import com.valdelia.android.util.AnimationUtil;
import com.valdelia.android.util.AppState;
import com.valdelia.android.util.DebugLog;
import com.valdelia.android.util.HTTPResponseObject;
import com.valdelia.android.view.BaseActivity;
import com.valdelia.android.view.eld.modal.DrivingDialogActivity;
import com.valdelia.android.view.logs.UpdateDutyStatusActivity;

import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

public class ELDLockActivity extends BaseActivity {
    private static final String TAG = "ELDLockActivity";
    /**
     * While true, onKeyDown swallows the back key instead of finishing.
     */
    boolean locked = true;
    BroadcastReceiver receiver;
    TextView violationWarningText;
    TextView vehicleStatusText, vehicleLabelText;
    ImageView eldIcon;
    View statusIcon, buttonLayout;
    ImageView buttonIcon, buttonLockIcon, dayNightToggleIcon;
    TextView buttonText, sdsText;
    ServiceConnection serviceConnection;
    ELDController.ELDDeviceConnectionListener eldDeviceConnectionListener;
    ELDController.VehicleMotionListener vehicleMotionListener;
    /**
     * Keeps the disconnect timer loop running; handleDisconnected clears it when the vehicle
     * reconnects, and onDestroy clears it on teardown.
     */
    boolean shouldShowDisconnectScreen;
    /**
     * Non-null only while a disconnect countdown thread runs; handleDisconnected checks it so no
     * second countdown starts, and the thread resets it to null when it ends.
     */
    Thread disconnectTimer;
    ELDService eldService;
    User user;
    ELDCountdownClockView clock;
    AnimationUtil animationUtil;
    Button dayNightToggleButton;
    RelativeLayout container;
    /**
     * Milliseconds counted by the disconnect timer, which only adds time while the screen has
     * focus.
     */
    long elapsedTime;
    /**
     * Set in onResume and cleared in onPause; it gates the disconnect countdown, the on-duty
     * prompt and the update loop.
     */
    boolean hasFocus;
    /**
     * Chooses the day or night palette; loaded from and saved to shared preferences so the choice
     * survives restarts.
     */
    boolean isDayMode = true;
    /**
     * The update thread loop runs only while this is true; onDestroy sets it false to end the
     * loop.
     */
    boolean keepThreadAlive;
    Thread updateThread;
    /**
     * ID of the update thread that may keep running; a loop whose captured id no longer matches
     * exits on its next check.
     */
    String threadID;

    public ELDLockActivity() {
        super();
        // The disconnect countdown starts from zero until handleDisconnected resets it for a new
        // countdown.
        elapsedTime = 0;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_eld_lock);

        // Initialize UI elements
        container = (RelativeLayout) findViewById(R.id.container);
        // The mode is read before any redraw so the first setDayNightMode call at the end of
        // onCreate uses the saved choice.
        isDayMode = loadIsDayMode();
        violationWarningText = (TextView) findViewById(R.id.violationWarningLabel);
        clock = (ELDCountdownClockView) findViewById(R.id.clock);
        vehicleStatusText = (TextView) findViewById(R.id.vehicleStatus);
        vehicleLabelText = (TextView) findViewById(R.id.vehicleLabel);
        eldIcon = (ImageView) findViewById(R.id.eldIcon);
        statusIcon = findViewById(R.id.statusIcon);
        // animationUtil must exist before handleDisconnected runs below, because that method
        // updates the ELD icon through it.
        animationUtil = new AnimationUtil(this, eldIcon, true);

        buttonLayout = findViewById(R.id.buttonLayout);
        buttonIcon = (ImageView) findViewById(R.id.buttonIcon);
        buttonText = (TextView) findViewById(R.id.buttonText);
        sdsText = (TextView) findViewById(R.id.sdsText);
        buttonLockIcon = (ImageView) findViewById(R.id.buttonLockIcon);

        user = GlobalData.getInstance().getUser(this);

        eldDeviceConnectionListener = wireDeviceConnectionListener();
        ELDController.getInstance().addConnectionListener(eldDeviceConnectionListener);

        serviceConnection = wireServiceConnection();
        View odometerDebugView = findViewById(R.id.debugOdometersLabel);
        // The debug odometer label is visible only when the debug controller's odometer
        // auto-increment is on.
        odometerDebugView.setVisibility(DebugController.getInstance().autoIncrementOdometersEnabled() ? View.VISIBLE : View.GONE);

        // Bind to the ELD Service
        Intent intent = new Intent(this, ELDService.class);
        // BIND_AUTO_CREATE creates the service if needed; onServiceConnected later stores the
        // instance in eldService, and onDestroy unbinds it.
        bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);

        // Runs the connection check once at startup, so the ELD icon is set and a disconnect
        // countdown or screen starts right away if there is no connection.
        handleDisconnected();

        vehicleMotionListener = wireVehicleMotionListener();
        // Status updates from this listener can close the screen (status 0) or redraw it;
        // onDestroy clears it again.
        ELDController.getInstance().setVehicleMotionListener(vehicleMotionListener);

        dayNightToggleButton = (Button) findViewById(R.id.dayNightToggleButton);
        wireDayNightToggle(dayNightToggleButton);
        dayNightToggleIcon = (ImageView) findViewById(R.id.dayNightToggleImage);
        // Runs last because setDayMode and setNightMode touch container, dayNightToggleIcon and
        // the text views, which must all be assigned first.
        setDayNightMode();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        DebugLog.d(TAG, "eld-onActivityResult: " + requestCode + " result: " + resultCode);
        // Only request code 5002 with RESULT_OK closes the lock screen; other codes and results
        // are ignored.
        switch(requestCode) {
            case 5002:
                switch(resultCode) {
                    case RESULT_OK:
                        // Stop the ELDStationaryTimer and tell the ELD Lock screen to finish()
                        ELDStationaryTimer.getInstance().stopTimer("eld-lock-force-exit");
                        finish();
                        break;
                    default:
                        break;
                }
            default:
                break;
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Local log data is synced with the server each time the screen loses the foreground.
        LogDataController.getInstance().syncLocalDataWithServer(this, false, "eld-on_pause");
        // Set boolean telling update thread to keep running or not
        DebugLog.v(TAG, "----------------------------------------");
        DebugLog.v(TAG, "*");
        // Clearing focus pauses the disconnect countdown's elapsed time, blocks the on-duty
        // prompt, and stops the update loop unless AppState still reports this activity as
        // current.
        hasFocus = false;

        // unregisterReceiver throws if the receiver was never registered, so the call is wrapped
        // to keep onPause from failing.
        try {
            if(receiver != null) {
                unregisterReceiver(receiver);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Detaching the prompt listener keeps the stationary timer from opening the on-duty dialog
        // while this screen is in the background.
        ELDStationaryTimer.getInstance().setPromptListener(null);
        if(eldDeviceConnectionListener != null) {
            ELDController.getInstance().removeConnectionListener(eldDeviceConnectionListener);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        Event lastEvent = LogsController.getInstance().getLastEvent(this);
        // getLastEvent's result is dereferenced here and again below without a null check, so it
        // must return an event.
        DebugLog.d(TAG, "onResume: " + lastEvent.toString());

        hasFocus = true;
        keepThreadAlive = true;
        // Marks screen slot 0 as showing in ELDController; onDestroy resets it.
        ELDController.getInstance().setScreenShowing(0, true);

        // Draw initial ELDLock screen
        updateView(ELDController.getInstance().getVehicleMotion());

        // If the last driver event isn't DRIVING or a special driving status, exit the lock screen
        if (!LogsController.getInstance().isLastEventDrivingOrSDS(this)) {
            // Exit the ELD Lock screen and return to the previous activity
            finish();
        } else {
            // Refresh the user object
            APIClient.getInstance(this).refreshUser(this, true, null);
            // The data threads and listeners below start only when the screen stays open.
            ELDController.getInstance().processPendingELDEvents(this);
            ELDMessageDataController.getInstance().startELDMessageDataThread(this);
            LogDataController.getInstance().startLogDataThread(this);
            // After a successful log data POST (HTTP 200 or 201), logs and events are refreshed
            // without a server sync, so the callback doesn't start another upload.
            LogDataController.getInstance().setLogDataCallbackListener(
                    new LogDataController.LogDataCallback() {
                        @Override
                        public void logDataCallback(String type, boolean updateData, HTTPResponseObject apiResponse) {
                            switch (type) {
                                case "post_log_data":
                                    switch (apiResponse.statusCode) {
                                        case 200:
                                        case 201:
                                            updateDataAsync("eld-bulk_post_sync", true, true, false, false, false);
                                            break;
                                        default:
                                            break;
                                    }
                                    break;
                                default:
                                    break;
                            }
                        }
                    }
            );
            // The random UUID makes each resume's id distinct, but startUpdateThread ignores the
            // call while an earlier thread is still alive, so that thread keeps its own id.
            startUpdateThread("eld-on_resume: " + UUID.randomUUID().toString(), true, true, true);

            // If the vehicle is already in motion state 2 (drawn as stationary) on resume, the
            // on-duty prompt is checked right away instead of waiting for the timer.
            if(ELDController.getInstance().getVehicleMotion() == 2) {
                showOnDutyPrompt();
            }

            // From now on the stationary timer asks for the prompt through this listener;
            // showOnDutyPrompt still checks focus and whether the dialog is already showing.
            ELDStationaryTimer.getInstance().setPromptListener(new ELDStationaryTimer.PromptListener() {
                @Override
                public void shouldShowPrompt() {
                    showOnDutyPrompt();
                }
            });

            if(eldDeviceConnectionListener != null) {
                ELDController.getInstance().addConnectionListener(eldDeviceConnectionListener);
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        DebugLog.d(TAG, "onDestroy");
        // Clears the flag set in onResume so ELDController no longer treats this screen as
        // showing.
        ELDController.getInstance().setScreenShowing(0, false);
        ELDController.getInstance().clearVehicleMotionListener(vehicleMotionListener);
        // Kill the threads in case they haven't stopped already
        keepThreadAlive = false;
        shouldShowDisconnectScreen = false;
        updateThread = null;
        LogDataController.getInstance().stopLogDataThread();

        if(serviceConnection != null) {
            // Releases the binding made in onCreate; eldService is only reset by
            // onServiceDisconnected.
            unbindService(serviceConnection);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Screen height changes with orientation, so the violation label's bottom margin is
        // computed again.
        updateViolationAlertMargin();
    }

    /**
     * Reads the saved day/night choice and defaults to day mode when nothing is stored.
     */
    private boolean loadIsDayMode() {
        SharedPreferences sharedPreferences = getSharedPreferences("keep_truckin_prefs", Context.MODE_PRIVATE);
        return sharedPreferences.getBoolean("eld_lock_is_day_mode", true);
    }

    /**
     * apply() writes the preference in the background, so the click handler does not block on
     * disk.
     */
    private void saveIsDayMode(boolean isDayMode) {
        SharedPreferences sharedPreferences = getSharedPreferences("keep_truckin_prefs", Context.MODE_PRIVATE);
        SharedPreferences.Editor e = sharedPreferences.edit();
        e.putBoolean("eld_lock_is_day_mode", isDayMode);
        e.apply();
    }

    /**
     * Synchronized because both onResume and the stationary timer's listener call it, and the
     * screen-9 check and the flag set below must not interleave.
     */
    private synchronized void showOnDutyPrompt() {
        final ELDStationaryTimer stationaryTimer = ELDStationaryTimer.getInstance();
        DebugLog.i(TAG, "showOnDuty hasFocus: " + hasFocus + "  shouldShow: " + stationaryTimer.shouldShowPrompt() + "  isShowing: " + ELDController.getInstance().isScreenShowing(9));
        // Check to see if we need to show the on duty prompt
        if (hasFocus && stationaryTimer.shouldShowPrompt() && !ELDController.getInstance().isScreenShowing(9)) {
            stationaryTimer.showOnDutyPrompt(this);
            // Set ELD controller state
            ELDController.getInstance().setScreenShowing(9, true);

            // Get intent, set class, and start activity
            Intent dialogIntent = new Intent();
            dialogIntent.setClass(this, DrivingDialogActivity.class);
            // The same value, 61, is passed as both the time and total_time extras of the dialog.
            long timerMS = 61;
            dialogIntent.putExtra("time", timerMS);
            dialogIntent.putExtra("total_time", timerMS);
            startActivity(dialogIntent);
        }
    }

    /**
     * A connect event only triggers a fresh connection check in handleDisconnected; errors are
     * ignored.
     */
    private ELDController.ELDDeviceConnectionListener wireDeviceConnectionListener() {
        return new ELDController.ELDDeviceConnectionListener() {
            @Override
            public void connect(String mac) {
                handleDisconnected();
            }

            @Override
            public void error(int error) {
            }
        };
    }

    /**
     * Holds the bound ELDService instance in eldService while the binding lasts and clears it when
     * the service disconnects.
     */
    private ServiceConnection wireServiceConnection() {
        return new ServiceConnection()
        {
            @Override
            public void onServiceDisconnected(ComponentName name)
            {
                eldService = null;
            }

            @Override
            public void onServiceConnected(ComponentName name, IBinder service)
            {
                // The cast assumes the service returns ELDService.LocalBinder from onBind.
                ELDService.LocalBinder mLocalBinder = (ELDService.LocalBinder)service;
                eldService = mLocalBinder.getInstance();
            }
        };
    }

    /**
     * Status 0 closes the lock screen; statuses 1 and 2 redraw with the new status; any other
     * value is ignored.
     */
    private ELDController.VehicleMotionListener wireVehicleMotionListener() {
        return new ELDController.VehicleMotionListener() {
            @Override
            public void update(int status, boolean isDriving) {
                DebugLog.d(TAG, "vehicle status update: " + status);
                switch(status) {
                    case 0:
                        // make it close
                        finish();
                        break;

                    case 1:
                        setDayNightMode(status);
                        break;

                    case 2:
                        setDayNightMode(status);
                        break;

                    default:
                        break;
                }
            }
        };
    }

    /**
     * Each click flips the mode, saves it, and redraws using the current vehicle motion.
     */
    private void wireDayNightToggle(Button dayNightToggle) {
        dayNightToggle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                isDayMode = !isDayMode;
                saveIsDayMode(isDayMode);
                setDayNightMode();
            }
        });
    }

    /**
     * Redraws using the controller's current vehicle motion instead of a passed-in status.
     */
    private void setDayNightMode() {
        setDayNightMode(ELDController.getInstance().getVehicleMotion());
    }

    private void setDayNightMode(int status) {
        if (this.isDayMode) {
            setDayMode(status);
        } else {
            setNightMode(status);
        }
    }

    /**
     * Posted with runOnUiThread because updateDataAsync and other callers run on background
     * threads; on the UI thread the runnable runs at once.
     */
    private void setNightMode(final int status) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                container.setBackgroundColor(ContextCompat.getColor(ELDLockActivity.this, R.color.blue_grey_2));
                dayNightToggleIcon.setImageDrawable(ContextCompat.getDrawable(ELDLockActivity.this, R.drawable.day_mode));
                buttonText.setTextColor(ContextCompat.getColor(ELDLockActivity.this, R.color.white));
                vehicleStatusText.setTextColor(ContextCompat.getColor(ELDLockActivity.this, R.color.white));
                vehicleLabelText.setTextColor(ContextCompat.getColor(ELDLockActivity.this, R.color.white));
                // The clock and the rest of the view are redrawn after the base colors, since
                // updateClock and updateView pick their own colors from isDayMode.
                updateClock();
                updateView(status);
            }
        });
    }

    /**
     * Mirrors setNightMode with the light palette; the toggle icon shows the night option so a tap
     * switches to night.
     */
    private void setDayMode(final int status) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                container.setBackgroundColor(ContextCompat.getColor(ELDLockActivity.this, R.color.white));
                dayNightToggleIcon.setImageDrawable(ContextCompat.getDrawable(ELDLockActivity.this, R.drawable.night_mode));
                buttonText.setTextColor(ContextCompat.getColor(ELDLockActivity.this, R.color.primary_green));
                vehicleStatusText.setTextColor(ContextCompat.getColor(ELDLockActivity.this, R.color.primary_grey));
                vehicleLabelText.setTextColor(ContextCompat.getColor(ELDLockActivity.this, R.color.primary_grey));
                updateClock();
                updateView(status);
            }
        });
    }

    /**
     * Picks which limit the countdown clock shows and its full length, then sets the duty status
     * button and either the clock or a text label for the last event.
     */
    private void updateClock() {
        Log today = LogsController.getInstance().getLogForToday(getApplicationContext());

        HOSAvailabilityTimes hosAvailabilityTimes = LogsController.getInstance().getAvailabilityTimesForActiveCycle();
        // Without availability times the clock and button are left unchanged.
        if(hosAvailabilityTimes == null) return;

        int nearestViolationTime = hosAvailabilityTimes.get_nearest_violation_time(user.cycle);
        int totalTimeHours = 0;

        // For canada_oil, or when the nearest violation is not the cycle limit, the total comes
        // from whichever limit matches the nearest time, checked as shift, then drive, then break;
        // otherwise it is the full cycle hours. If none match, the total stays 0.
        if (TextUtils.equals(user.cycle, "canada_oil") || nearestViolationTime != hosAvailabilityTimes.cycle_time_remaining) {
            if (nearestViolationTime == hosAvailabilityTimes.shift_time_remaining) {
                // Shift hours depend on today's log, so the cycle type's method is given the log
                // rather than a fixed value.
                totalTimeHours = Cycle.CYCLE_TYPES.get(today.cycle).shift_hours(today);
            } else if (nearestViolationTime == hosAvailabilityTimes.drive_time_remaining) {
                totalTimeHours = Cycle.CYCLE_TYPES.get(today.cycle).drive_hours;
            } else if (nearestViolationTime == hosAvailabilityTimes.break_time_remaining) {
                totalTimeHours = 8;
            }
        } else {
            totalTimeHours = Cycle.CYCLE_TYPES.get(today.cycle).hours;
        }

        // Hours become seconds for the clock; for example, a 14-hour limit gives 14 * 3600 =
        // 50400.
        int totalTimeSeconds = totalTimeHours * 3600;
        Event lastEvent = LogsController.getInstance().getLastEvent(this);

        buttonIcon.setImageResource(Event.get_drawable_round(lastEvent));
        buttonText.setText(Event.get_status_name(this, lastEvent));
        // The parenthesized suffix appears only for special driving statuses: an off_duty type
        // shows the pc string and any other type shows ym.
        if (lastEvent.is_special_driving_status()) {
            sdsText.setVisibility(View.VISIBLE);
        } else {
            sdsText.setVisibility(View.GONE);
        }
        if (lastEvent.is_special_driving_status()) {
            sdsText.setText(getString(R.string.parenthesis, getString(TextUtils.equals(lastEvent.type, "off_duty") ? R.string.pc : R.string.ym)));
        }

        // In day mode the button text takes the event type's color; in night mode it is always
        // white.
        int buttonTextColor = isDayMode ? Event.get_color(lastEvent.type) : R.color.white;
        buttonText.setTextColor(ContextCompat.getColor(this, buttonTextColor));
        int bgArcColor = ContextCompat.getColor(this, isDayMode ? R.color.light_grey_3 : R.color.blue_grey_3);
        // Driving shows a countdown clock. Personal conveyance and yard move show text labels. Any
        // other status leaves the clock as it was.
        switch (lastEvent.get_unique_status()) {
            case "driving":
                int textColor = ContextCompat.getColor(this, isDayMode ? R.color.primary_grey : R.color.white);
                clock.initAsClock(nearestViolationTime, totalTimeSeconds, 900L, TimeUnit.HOURS, 135, 270, ContextCompat.getColor(this, R.color.driving), getResources().getInteger(R.integer.eld_clock_time_text_size), bgArcColor, textColor);
                break;
            case "personal_conveyance":
                clock.init(getString(R.string.personal), getString(R.string.conveyance), getResources().getInteger(R.integer.eld_clock_text_size),
                        ContextCompat.getColor(this, R.color.light_grey_1), bgArcColor);
                break;
            case "yard_move":
                clock.init(getString(R.string.yard_move), null, getResources().getInteger(R.integer.eld_clock_text_size),
                        ContextCompat.getColor(this, R.color.light_grey_1), bgArcColor);
                break;
            default:
                break;
        }
    }

    /**
     * Draws the vehicle label, motion state, duty button and violation warning; status 2 is drawn
     * as stationary with a tappable button, and every other value as in motion with the button
     * disabled.
     */
    private void updateView(int status) {
        int cardSectionBackground = R.drawable.card_section_bg;

        Vehicle vehicle = GlobalData.getInstance().getQvsSelectedVehicle(this);
        boolean connected = ELDController.getInstance().isSocketConnectedToSelectedVehicle(getApplicationContext());

        // Without a selected vehicle the label shows three dashes.
        vehicleLabelText.setText(vehicle != null ? vehicle.number : "---");
        // The icon is only switched to connected here; the disconnected look is left to
        // animationUtil in handleDisconnected.
        if (connected) {
            eldIcon.setImageResource(R.drawable.eld_connected);
        }

        // Save buttonLayout padding values
        int buttonBottomPadding = buttonLayout.getPaddingBottom();
        int buttonLeftPadding = buttonLayout.getPaddingLeft();
        int buttonRightPadding = buttonLayout.getPaddingRight();
        int buttonTopPadding = buttonLayout.getPaddingTop();

        switch(status) {
            case 2:
                // Set vehicle status text
                vehicleStatusText.setText(getResources().getString(R.string.stationary).toUpperCase(Locale.US));

                // Set status icon
                statusIcon.setBackground(ContextCompat.getDrawable(this, R.drawable.circle_stationary));

                // Set lock icon to a right arrowhead (day) or a white tick (night)
                buttonLockIcon.setImageResource(isDayMode ? R.drawable.right_arrowhead_grey : R.drawable.right_tick_white);

                // Set button layout background for the current mode
                buttonLayout.setBackgroundResource(!isDayMode ? R.drawable.card_section_bg_night_mode : cardSectionBackground);

                // Enable the button icons and text
                buttonLayout.setEnabled(true);
                // Tapping opens the duty status screen with request code 5001 and cancels the
                // automatic on-duty change, so the stationary prompt does not fire as well.
                buttonLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Intent intent = new Intent(ELDLockActivity.this, UpdateDutyStatusActivity.class);
                        intent.putExtra("from_eld", true);
                        startActivityForResult(intent, 5001);
                        // cancel ELDStationaryTimer, remove prompt
                        ELDStationaryTimer.getInstance().cancelAutomaticOnDuty("qss");
                    }
                });
                break;

            default:
                // Set vehicle status text
                vehicleStatusText.setText(getResources().getString(R.string.in_motion).toUpperCase(Locale.US));

                // Set status icon
                statusIcon.setBackground(ContextCompat.getDrawable(this, R.drawable.circle_in_motion));

                // Set lock icon to a grey lock
                buttonLockIcon.setImageResource(R.drawable.lock_icon);

                // Disable the button icons and text
                buttonLayout.setEnabled(false);

                // The listener set in the stationary case is not removed, but setEnabled(false)
                // keeps the button from handling taps while moving.
                buttonLayout.setBackgroundResource(isDayMode ? cardSectionBackground : R.drawable.card_section_bg_night_mode);
                break;
        }

        // Restore buttonLayout padding values
        buttonLayout.setPadding(buttonLeftPadding, buttonTopPadding, buttonRightPadding, buttonBottomPadding);

        // Set the violation warning label text and visibility
        Event lastEvent = LogsController.getInstance().getLastEvent(this);
        // The margin is recomputed before the label text changes, so it uses the label's current
        // height.
        updateViolationAlertMargin();
        // Warnings are skipped for the Other cycle and for special driving statuses; a violation
        // takes precedence over an approaching one, and INVISIBLE keeps the label's space so the
        // layout does not shift.
        if (!TextUtils.equals(user.cycle, "Other") && clock.isInViolation() && !lastEvent.is_special_driving_status()) {
            // Set violation text
            violationWarningText.setText(R.string.violation);
            violationWarningText.setVisibility(View.VISIBLE);
        } else if (!TextUtils.equals(user.cycle, "Other") && clock.isViolationApproaching() && !lastEvent.is_special_driving_status()) {
            // Set violation approaching text
            violationWarningText.setText(R.string.violation_approaching);
            violationWarningText.setVisibility(View.VISIBLE);
        } else {
            // Set violation text to be invisible
            violationWarningText.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Halves the violation label's 24dp bottom margin when the space below the centered clock and
     * label would be 24dp or less.
     */
    private void updateViolationAlertMargin() {
        int defaultBottomMarginInDpValue = 24;
        int defaultBottomMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, defaultBottomMarginInDpValue, getResources().getDisplayMetrics());
        int bottomMargin = defaultBottomMargin;
        // If the space left below the clock and the violation alert is <= 24dp, halve the bottom margin.
        container.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        violationWarningText.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        clock.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);

        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        int height = metrics.heightPixels;

        // Estimates the free space as half the screen height minus half the margin, half the clock
        // height, the label height and one margin. For example, with a 1920px screen, a 72px
        // margin (24dp at density 3), a 900px clock and a 60px label: 960 - 36 - 450 - 60 - 72 =
        // 342, which is above 72, so the full margin stays.
        int calculateMargin = height / 2 - defaultBottomMargin / 2 - clock.getHeight() / 2 - violationWarningText.getHeight() - defaultBottomMargin;
        if (calculateMargin <= defaultBottomMargin) {
            bottomMargin = defaultBottomMargin / 2;
        }
        final RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) violationWarningText.getLayoutParams();
        layoutParams.setMargins(layoutParams.leftMargin, layoutParams.topMargin, layoutParams.rightMargin, bottomMargin);
        violationWarningText.setLayoutParams(layoutParams);

    }

    /**
     * Synchronized because onCreate, the connection listener and the update thread (every second)
     * all call it, and the null check and assignment of disconnectTimer must not interleave.
     */
    private synchronized void handleDisconnected () {
        boolean isConnected = ELDController.getInstance().isSocketConnectedToSelectedVehicle(getApplicationContext());
        animationUtil.updateELDIcon(isConnected);

        if(isConnected) {
            // Vehicle is connected, do not show the lock disconnected screen
            shouldShowDisconnectScreen = false;
        } else {
            // Vehicle is not connected. If the vehicleID is set, start a timer
            // to show the lock disconnect screen.
            if (GlobalData.getInstance().getQvsSelectedVehicleID(this) == null) {
                // No vehicle ID is selected, immediately show disconnect screen.
                ELDController.getInstance().showLockDisconnectedScreen(this);
            } else if (disconnectTimer == null) {
                // Vehicle ID is set, start a timer
                shouldShowDisconnectScreen = true;
                elapsedTime = 0;
                disconnectTimer = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        DebugLog.d(TAG, "start disconnected timer");
                        // The loop ends when a reconnect clears shouldShowDisconnectScreen, when
                        // screen slot 1 is already showing, or after one minute of foreground
                        // time.
                        while (shouldShowDisconnectScreen && elapsedTime < 1 * DateUtils.MINUTE_IN_MILLIS && !ELDController.getInstance().isScreenShowing(1)) {
                            try {
                                Thread.sleep(DateUtils.SECOND_IN_MILLIS);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            // Time only counts while the screen has focus, so 60 one-second steps
                            // in the foreground are needed; time in the background does not count.
                            if(hasFocus) {
                                elapsedTime += DateUtils.SECOND_IN_MILLIS;
                                DebugLog.v(TAG, "disconnected foreground elapsedTime: " + elapsedTime);
                            }

                            if (elapsedTime >= 1 * DateUtils.MINUTE_IN_MILLIS ) {
                                // show disconnect screen
                                ELDController.getInstance().showLockDisconnectedScreen(ELDLockActivity.this);
                                break;
                            }
                        }
                        // Resetting both fields on every exit path lets a later disconnect start a
                        // new countdown.
                        shouldShowDisconnectScreen = false;
                        disconnectTimer = null;
                    }
                });
                disconnectTimer.start();
            }
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key is always consumed; it finishes the screen only when locked is false.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (!locked) {
                // Exit the ELD Lock screen and return to the previous activity
                finish();
            }
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    /**
     * Synchronized, and a new thread starts only when none exists or the previous one has died, so
     * at most one update loop runs per activity.
     */
    private synchronized void startUpdateThread(final String id, final boolean updateLogs, final boolean updateEvents, final boolean updateViolations) {
        if (updateThread == null || !updateThread.isAlive()) {
            threadID = id;
            DebugLog.i(TAG, "startUpdateThread thread_id: " + this.threadID);

            updateThread = new Thread(new Runnable() {
                // Time of the next scheduled tick; 0 makes the first loop pass tick at once.
                long nextTime = 0;
                // The force flags start from the arguments and are set again during ticks when
                // logs or violations need a refresh; they are cleared after each dispatch.
                boolean firstRun = true,
                        forceUpdateEvents = updateEvents,
                        forceUpdateLogs = updateLogs,
                        forceUpdateViolations = updateViolations;
                @Override
                public void run() {
                    DebugLog.i(TAG, "-");
                    DebugLog.i(TAG, "updateThread hasFocus: " + hasFocus + "  id: " + id + "  keepThreadAlive: " + keepThreadAlive + "  currentActivity: " + AppState.getCurrentActivity(ELDLockActivity.this) + "  threadID: " + threadID);
                    while (keepThreadAlive
                            &&
                            TextUtils.equals(id, threadID)
                            &&
                            (hasFocus || TextUtils.equals(AppState.getCurrentActivity(ELDLockActivity.this), TAG))) {

                        // If driving has ended or ELD is disabled, the screen finishes and the
                        // loop stops.
                        if (!LogsController.getInstance().isLastEventDrivingOrSDS(ELDLockActivity.this) || !LogsController.getInstance().eldEnabled(ELDLockActivity.this)) {
                            Event lastEvent = LogsController.getInstance().getLastEvent(ELDLockActivity.this);
                            DebugLog.w(TAG, "lastEvent: " + lastEvent.toString());

                            // Exit the ELD Lock screen and return to the previous activity
                            finish();
                            break;
                        }

                        // Called every second; while disconnected it only keeps or starts the
                        // single countdown, and once connected it clears the countdown flag.
                        handleDisconnected();
                        if (System.currentTimeMillis() >= nextTime) {
                            // First tick lands 2s after the next 30s boundary (skipping one if it is under 10s away)
                            long interval = 30L * DateUtils.SECOND_IN_MILLIS;
                            long time = interval - (System.currentTimeMillis() % interval);
                            // Example: if 25s have passed since the last 30s boundary, time is 5s,
                            // which is under 10s, so sleepTime = 5 + 2 + 30 = 37s; if 5s have
                            // passed, time is 25s and sleepTime = 27s.
                            long sleepTime = time + 2L * DateUtils.SECOND_IN_MILLIS + (time < 10L * DateUtils.SECOND_IN_MILLIS ? interval : 0);
                            if (!firstRun) {
                                // After the first dispatched tick, ticks are a flat 30s apart;
                                // firstRun is only cleared inside the UI runnable when a user
                                // exists, so until then each tick aligns to the boundary again.
                                sleepTime = interval;
                            }
                            nextTime = System.currentTimeMillis() + sleepTime;

                            if (keepThreadAlive) {
                                DebugLog.i(TAG, "====");
                                DebugLog.i(TAG, "================================================================================");
                                DebugLog.i(TAG, "updateThread tick: " + id + (firstRun ? "    firstRun: " + firstRun : "") + "    sleepTime: " + sleepTime);

                                // The tick's work is posted to the UI thread, so log generation
                                // and the availability check run there, while updateDataAsync
                                // moves the heavier update to its own thread.
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (GlobalData.getInstance().getUser(ELDLockActivity.this) != null) {
                                            // If new logs were generated, the logs are forced to
                                            // update on this tick.
                                            if (LogsController.getInstance().generateLogs(ELDLockActivity.this, true)) {
                                                forceUpdateLogs = true;
                                            }
                                            HOSAvailabilityTimes hosAvailabilityTimes = LogsController.getInstance().getAvailabilityTimesForActiveCycle();
                                            // Violations are refreshed when there are no
                                            // availability times or once the current epoch second
                                            // reaches next_hos_availability_check_at.
                                            if (hosAvailabilityTimes == null || (System.currentTimeMillis() / 1000L) >= hosAvailabilityTimes.next_hos_availability_check_at) {
                                                forceUpdateViolations = true;
                                            }
                                            // Ticks sync with the server but do not ask for log
                                            // data.
                                            updateDataAsync(id + " update_thread", forceUpdateLogs, forceUpdateEvents, forceUpdateViolations, true, false);
                                            // Set this boolean to false so updateData gets called using the interval time.
                                            firstRun = false;
                                            forceUpdateLogs = false;
                                            forceUpdateEvents = false;
                                            forceUpdateViolations = false;
                                        }
                                    }
                                });
                            }
                        }

                        try {
                            // The one-second sleep sets how fast the loop notices lifecycle flags,
                            // a changed threadID or the end of driving; interruptions are ignored.
                            Thread.sleep(DateUtils.SECOND_IN_MILLIS);
                        } catch (Exception e) {
                        }
                    }
                }
            });
            updateThread.start();
        }
    }

    /**
     * Runs the data update on a new thread each call; nothing runs when the API client reports an
     * invalid authentication token.
     */
    private void updateDataAsync(final String id, final boolean updateLogs, final boolean updateEvents, final boolean updateViolations, final boolean syncWithServer, final boolean getLogData) {
        DebugLog.v(TAG, "updateDataAsync: " + id + "    updateLogs: " + updateLogs + "    updateEvents: " + updateEvents + "    updateViolations: " + updateViolations + (syncWithServer ? "    syncWithServer: true" + "    getLogData: " + getLogData : ""));
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (!APIClient.getInstance(ELDLockActivity.this).invalidAuthenticationToken(ELDLockActivity.this)) {
                    LogsController.getInstance().updateData(ELDLockActivity.this, id, user, updateLogs, updateEvents, updateViolations);
                    // The redraw is posted to the UI thread by setDayMode or setNightMode, so it
                    // is safe to trigger from this worker thread.
                    setDayNightMode();
                    // Server sync runs last, so it sends the data just updated; getLogData is
                    // passed through to say whether log data is requested.
                    if (syncWithServer) {
                        LogDataController.getInstance().syncLocalDataWithServer(ELDLockActivity.this, getLogData, id + " eld-update_data");
                    }
                }
            }
        }).start();
    }
}
