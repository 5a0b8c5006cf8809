/*
 * Shows the continue-driving dialog in a translucent activity, passing it the time and total_time
 * values from the launching intent. The fragment is created only when none exists under its tag.
 * The back key is swallowed, so the driver has to answer the dialog. On destroy the activity
 * clears id 9 in ELDController.
 */
package com.valdelia.android.view.eld.modal;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;

import com.valdelia.android.R;
import com.valdelia.android.singleton.ELDController;
import com.valdelia.android.util.DebugLog;
import com.valdelia.android.view.BaseFragmentActivity;

public class DrivingDialogActivity extends BaseFragmentActivity {

    private static final String TAG = "ELDDrivingDialogActivity";
    private long time;
    private long totalTime;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The theme has to be set before super.onCreate so it applies to the window.
        setTheme(R.style.Theme_AppCompat_Translucent);
        super.onCreate(savedInstanceState);
        setContentView(new View(this));

        Intent intent = getIntent();
        Bundle extras = intent.getExtras();
        if (extras != null) {
            // Missing extras leave both values at 0.
            time = extras.getLong("time", 0);
            totalTime = extras.getLong("total_time", 0);
        }
        DebugLog.i(TAG, "onCreate time: " + time + "  totalTime: " + totalTime);

        // A re-created activity gets the retained fragment back from the manager; no second one.
        if (getSupportFragmentManager().findFragmentByTag("eld_driving_dialog_fragment") == null) {
            final DrivingDialogFragment fragment = DrivingDialogFragment.newInstance(time, totalTime);
            fragment.show(getSupportFragmentManager(), "eld_driving_dialog_fragment");
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        ELDController.getInstance().setScreenShowing(9, false);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Consuming back means the activity can only end when the dialog dismisses it.
        if(keyCode == KeyEvent.KEYCODE_BACK){
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}
