/*
 * Asks the driver whether to keep driving or update their duty status, and shows a clock built
 * from time and totalTime. Continue driving tells ELDStationaryTimer to stop prompting. Update
 * status opens UpdateDutyStatusActivity flagged as coming from the ELD. The dialog also closes
 * itself when a countdown of time seconds ends or when vehicle motion updates report a matching
 * status. Every route goes through attemptDismiss, and onDismiss finishes the host activity,
 * unregisters the motion listener and ends any pending on-duty prompt countdown.
 */
package com.valdelia.android.view.eld.modal;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.valdelia.android.R;
import com.valdelia.android.singleton.ELDController;
import com.valdelia.android.util.DebugLog;
import com.valdelia.android.view.BaseDialogFragment;
import com.valdelia.android.view.eld.ELDStationaryTimer;
import com.valdelia.android.view.logs.UpdateDutyStatusActivity;
import com.mixpanel.android.mpmetrics.MixpanelAPI;

import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

public class DrivingDialogFragment extends BaseDialogFragment {

    private static final String TAG = "ELDDrivingDialogFragment";

    long time;
    long totalTime;
    /**
     * Guards attemptDismiss so the several dismiss triggers close the dialog only once.
     */
    boolean dismissed = false;
    /**
     * Set by either button, so the countdown's finish only logs instead of dismissing.
     */
    boolean cancelTimer = false;

    ELDController.VehicleMotionListener vehicleMotionListener;

    public static DrivingDialogFragment newInstance(long time, long totalTime) {
        DrivingDialogFragment frag = new DrivingDialogFragment();
        Bundle bdl = new Bundle();
        bdl.putSerializable("time", time);
        bdl.putSerializable("total_time", totalTime);
        frag.setArguments(bdl);
        // Retained so the activity's tag lookup finds this instance after re-creation.
        frag.setRetainInstance(true);
        return frag;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        Bundle args;
        // Saved state is used only if it holds "time"; otherwise the creation arguments are used.
        if ( savedInstanceState != null && savedInstanceState.containsKey("time") ) {
            args = savedInstanceState;
        } else {
            args = getArguments();
        }

        time = args.getLong("time");
        totalTime = args.getLong("total_time");

        // Back presses and outside taps do not close this dialog.
        setCancelable(false);

        View view = super.onCreateView(inflater, container, savedInstanceState);

        icon.setVisibility(View.GONE);
        titleText.setVisibility(View.GONE);

        sectionLayout.setVisibility(View.VISIBLE);
        sectionText.setText(R.string.do_you_want_to_continue_driving_or_update_your_duty_status);

        cancelButton.setText(R.string.continue_driving);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // From here on the stationary timer stops asking for the prompt until it is
                // stopped or re-initialized.
                ELDStationaryTimer.getInstance().setContinueDriving();
                cancelTimer = true;
                trackMixpanelEvent("Yes");
                attemptDismiss();
            }
        });

        buttonLayout.setVisibility(View.VISIBLE);

        button.setText(R.string.update_status);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cancelTimer = true;
                trackMixpanelEvent("No");
                Intent updateDutyIntent = new Intent(parentActivity, UpdateDutyStatusActivity.class);
                updateDutyIntent.putExtra("from_eld", true);
                startActivity(updateDutyIntent);
                attemptDismiss();
            }
        });

        clock.setVisibility(View.VISIBLE);
        int startAngle = -90;
        int countingAngle = 360;
        int lineThickness = 32;

        int color1 = ContextCompat.getColor(parentActivity, R.color.primary_red);
        int color2 = ContextCompat.getColor(parentActivity, R.color.light_grey_3);
        int color3 = ContextCompat.getColor(parentActivity, R.color.primary_grey);
        clock.initAsClock(time, totalTime, 60L, TimeUnit.SECONDS, startAngle, countingAngle, color1, lineThickness, color2, color3);

        // Runs for time seconds; for example, time 45 finishes after 45000 ms. Ticks are ignored.
        new CountDownTimer(time * 1000, 1000) {

            @Override
            public void onTick(long millisUntilFinished) {
            }

            @Override
            public void onFinish() {
                DebugLog.d(TAG, "still driving timer expired");
                if (cancelTimer) {
                    DebugLog.i(TAG, "callback timer cancelled");
                } else {
                    attemptDismiss();
                }
            }
        }.start();

        // vehicle motion listener
        vehicleMotionListener = new ELDController.VehicleMotionListener() {
            @Override
            public void update(int status, boolean hasInit) {
                // Dismiss the driving dialog on status 1 before driving was initialized, or on status 0
                if ((!hasInit && status == 1) || status == 0) {
                    attemptDismiss();
                }
            }
        };
        // Stays registered until onDismiss removes it.
        ELDController.getInstance().setVehicleMotionListener(vehicleMotionListener);

        return view;
    }

    /**
     * Sends the answer as the Response property, "Yes" for continue driving and "No" for update
     * status. If the put fails, the event is still sent without it.
     */
    private void trackMixpanelEvent(String actionLabel) {
        MixpanelAPI mixpanel = MixpanelAPI.getInstance(parentActivity, "YOUR_MIXPANEL_TOKEN");
        JSONObject props = new JSONObject();
        try {
            props.put("Response", actionLabel);
        } catch (Exception e) {}
        mixpanel.track("Continue Driving Modal Displayed", props);
    }

    /**
     * dismissAllowingStateLoss lets the timer or the motion listener close the dialog even after
     * state was saved. A thrown exception is ignored, and the flag is still set, so the dismiss is
     * not retried.
     */
    private void attemptDismiss() {
        if(!dismissed){
            try{
                dismissAllowingStateLoss();
            }catch(Exception e){}
            dismissed = true;
        }
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        // Finishing the host also triggers its onDestroy, which clears its id in ELDController.
        parentActivity.finish();
        ELDController.getInstance().clearVehicleMotionListener(vehicleMotionListener);

        //--- dismiss pending on duty prompt
        ELDStationaryTimer.getInstance().dismissOnDutyPrompt();
    }
}
