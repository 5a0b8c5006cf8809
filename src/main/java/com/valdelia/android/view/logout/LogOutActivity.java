/*
 * Runs the log-out flow as an untitled, transparent activity whose only visible parts are dialogs.
 * When offline it shows a notice that only cancels. When online it asks the driver to go off duty,
 * unless the last event already is off duty, and then hands over to checkDirtyData. checkDirtyData
 * either logs out at once or shows a sync dialog and waits for controller callbacks, which go
 * through handleCallback and canLogOut. The flags approved, cancelled and didLogOut are shared by
 * these methods and decide whether logout may still run, and every exit path clears the controller
 * callbacks.
 */
package com.valdelia.android.view.logout;

import android.app.NotificationManager;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;

import com.valdelia.android.R;
import com.valdelia.android.api.APIClient;
import com.valdelia.android.api.APIHelper;
import com.valdelia.android.model.Event;
import com.valdelia.android.service.ELDService;
import com.valdelia.android.singleton.ELDController;
import com.valdelia.android.singleton.ELDMessageDataController;
import com.valdelia.android.singleton.LogDataController;
import com.valdelia.android.singleton.LogsController;
import com.valdelia.android.util.DeviceUtil;
import com.valdelia.android.util.HTTPResponseObject;
import com.valdelia.android.view.BaseDialogFragment;
import com.valdelia.android.view.BaseFragmentActivity;
import com.valdelia.android.view.MainActivity;
import com.valdelia.android.view.custom.KTDialogFragment;
import com.mixpanel.android.mpmetrics.MixpanelAPI;

import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

public class LogOutActivity extends BaseFragmentActivity {

    private final static String TAG = "LogOutActivity";
    /**
     * Set only when the driver presses cancel on the sync dialog; once true, handleCallback
     * ignores every later sync result.
     */
    boolean cancelled = false;
    /**
     * Set by checkDirtyData after the driver has chosen how to log out; canLogOut returns false
     * until then.
     */
    boolean approved = false;
    /**
     * Atomic so that the compareAndSet in logout lets only the first caller through, whether that
     * caller is the direct check in checkDirtyData or a sync callback.
     */
    AtomicBoolean didLogOut = new AtomicBoolean(false);

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // An empty content view and a fully transparent background leave only the dialogs visible
        // over the previous screen.
        setContentView(new View(this));
        getWindow().setBackgroundDrawable(new ColorDrawable(0x00000000));

        // Without a network nothing can be synced, so only a notice is shown. Its single OK button
        // is wired through the cancel listener, so pressing it finishes the activity as cancelled.
        if (!DeviceUtil.isNetworkAvailable(this)) {
            KTDialogFragment dialogFragment = KTDialogFragment.newInstance(
                R.string.log_out_offline,
                R.string.no_connection_log_out,
                0,
                R.string.ok);
            dialogFragment.show(getSupportFragmentManager(), "log_out_offline");
            dialogFragment.setCancelButtonClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    cancelLogOut();
                }
            });
        } else {
            final Event lastEvent = LogsController.getInstance().getLastEvent(this);
            // A driver whose last event is already off_duty skips the prompt; a null last event
            // falls through to the prompt.
            if (lastEvent != null && TextUtils.equals(lastEvent.type, "off_duty")) {
                checkDirtyData();
            } else {
                final KTDialogFragment fragment = KTDialogFragment.newInstance(
                        R.string.log_out_warning,
                        R.string.off_duty_warning,
                        R.string.go_off_duty,
                        R.string.just_log_out);
                fragment.show(getSupportFragmentManager(), "off_duty_prompt");
                // Not cancelable, so the driver must press one of the two buttons, and both
                // buttons lead to checkDirtyData.
                fragment.setCancelable(false);
                fragment.setButtonClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        // Close dialog
                        if (fragment.isAdded()) fragment.dismissAllowingStateLoss();

                        // Publish offduty event
                        LogsController.getInstance().setCurrentDutyStatus(LogOutActivity.this, "off_duty", "", "");
                        // Runs after the duty status change, so the dirty-data check below already
                        // sees that change.
                        checkDirtyData();

                        // Track the prompt response
                        try {
                            MixpanelAPI mixpanel = MixpanelAPI
                                    .getInstance(getApplicationContext(), "YOUR_MIXPANEL_TOKEN");
                            JSONObject props = new JSONObject();
                            props.put("Response", true);
                            props.put("Current Status", lastEvent != null ? lastEvent.type : JSONObject.NULL);
                            mixpanel.track("Switch to Off Duty Prompt Displayed", props);
                        } catch (Exception e) {}
                    }
                });
                fragment.setCancelButtonClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Close dialog
                        if (fragment.isAdded()) fragment.dismissAllowingStateLoss();

                        // Choosing to just log out keeps the current status but still syncs
                        // pending data first.
                        checkDirtyData();

                        // Track claim dialog
                        try {
                            MixpanelAPI mixpanel = MixpanelAPI
                                    .getInstance(getApplicationContext(), "YOUR_MIXPANEL_TOKEN");
                            JSONObject props = new JSONObject();
                            props.put("Response", false);
                            props.put("Current Status", lastEvent != null ? lastEvent.type : JSONObject.NULL);
                            mixpanel.track("Claim Driving Event Displayed", props);
                        } catch (Exception e) {}

                    }
                });
            }
        }

    }

    /**
     * Decides whether pending local data must be uploaded before logging out. If nothing is dirty
     * it logs out at once; otherwise it shows the sync dialog, starts uploads for each dirty kind
     * of data, and registers callbacks that funnel into handleCallback.
     */
    private void checkDirtyData() {
        ELDService eldService = MainActivity.getELDService();
        if (eldService != null) {
            eldService.closeSocket("log-out-activity", 8);
        }

        boolean isLocalEditLogsUpdatesNeeded = APIHelper.isLocalDataDirty(this, false);
        boolean isDirtyELDData = APIHelper.isELDMessageDataSyncNeeded(this);
        // Marks the driver's consent; from here on canLogOut depends only on sync state and
        // didLogOut.
        approved = true;

        if (!isLocalEditLogsUpdatesNeeded && !isDirtyELDData) {
            logout();
        } else {
            final LogOutSyncDialogFragment fragment = LogOutSyncDialogFragment.newInstance();
            fragment.show(getSupportFragmentManager(), "log_out_sync_dialog_fragment");
            // The driver can leave this dialog only through its cancel button.
            fragment.setCancelable(false);
            fragment.setCancelButtonClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    cancelled = true;
                    cancelLogOut();
                }
            });

            ELDController.getInstance().prepareELDEventsForLogOut(this);

            // Sync ELD Messages if local ELDEventData is there.
            if (isDirtyELDData) {
                // A callback is registered only for the kind of data that is dirty, so the wait
                // covers just the pending uploads.
                ELDMessageDataController.getInstance()
                        .setELDMessageDataDataCallbackListener(new ELDMessageDataController.ELDMessageDataCallback() {
                            @Override
                            public void callback(HTTPResponseObject response) {
                                handleCallback(response, fragment);
                            }
                        });
            }

            // Sync local log data if it is dirty
            if (isLocalEditLogsUpdatesNeeded) {
                // The log data thread is started before the post_log_data job is queued; the job
                // gets a unique logout_ tag on each attempt.
                LogDataController.getInstance().startLogDataThread(this);
                LogDataController.getInstance()
                        .addLogDataQueue("post_log_data",
                                "logout_" + UUID.randomUUID().toString());
                LogDataController.getInstance()
                        .setLogDataCallbackListener(new LogDataController.LogDataCallback() {
                            @Override
                            public void logDataCallback(String url, boolean succesful, HTTPResponseObject response) {
                                handleCallback(response, fragment);
                            }
                        });
            }

            // Rechecks once right away, in case the data became clean while the uploads were being
            // set up, so the activity does not wait for a callback that brings nothing new.
            if (canLogOut()) logout();
        }
    }

    /**
     * Reacts to each sync response unless the driver cancelled or log-out already ran. If all data
     * is now clean it closes the sync dialog and logs out. Otherwise only a response with
     * statusCode 0 closes the dialog and shows an error whose OK button cancels; any other status
     * keeps the dialog open and waits for the next callback.
     */
    private void handleCallback(HTTPResponseObject response, final BaseDialogFragment fragment) {
        if (!cancelled && !didLogOut.get()) {
            if (canLogOut()) {
                if (fragment.isAdded()) fragment.dismissAllowingStateLoss();
                logout();
            } else {
                // If data sync fails, warn the user
                if (response.statusCode == 0) {
                    if (fragment.isAdded()) fragment.dismissAllowingStateLoss();
                    final KTDialogFragment errorFragment = KTDialogFragment.newInstance(
                            0,
                            R.string.log_out_error,
                            0,
                            R.string.ok);
                    errorFragment.show(getSupportFragmentManager(), "logout_error");
                    errorFragment.setCancelButtonClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (errorFragment.isAdded()) errorFragment.dismissAllowingStateLoss();
                            cancelLogOut();
                        }
                    });

                }
            }
        }
    }

    /**
     * Reads both dirty flags fresh on each call. As a side effect it forces another ELD message
     * post while that data is still dirty, so each check also pushes the next upload.
     */
    private boolean canLogOut() {
        boolean isLocalEditLogsUpdatesNeeded = APIHelper.isLocalDataDirty(this, false);
        boolean isDirtyELDData = APIHelper.isELDMessageDataSyncNeeded(this);
        if (isDirtyELDData) {
            ELDMessageDataController.getInstance().forcePost();
        }
        // Only allow logout once the user has approved it and all data is synced
        return !didLogOut.get() && approved && !isLocalEditLogsUpdatesNeeded && !isDirtyELDData;
    }

    private void logout() {
        // Listeners are cleared before the once-only gate, so no further callbacks arrive even
        // when this is a second, ignored call.
        clearListeners();
        // Ensure logout runs only once
        if (didLogOut.compareAndSet(false, true)) {
            APIClient.getInstance(this).logOut(this, true,true);
            NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            // Removes all notifications this app is showing, so none remain visible after log-out.
            nm.cancelAll();
            finishOK();
        }
    }

    private void cancelLogOut() {
        clearListeners();
        finishCancel();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Detaches both controller callbacks, so the controllers no longer call back into this
        // destroyed activity.
        clearListeners();
    }

    private void clearListeners() {
        LogDataController.getInstance().setLogDataCallbackListener(null);
        ELDMessageDataController.getInstance().setELDMessageDataDataCallbackListener(null);
    }
}
