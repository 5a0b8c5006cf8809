/*
 * Shows a transparent, title-less activity holding a dialog that says the device cannot connect to
 * the selected vehicle at this time, with the bad clock subtext, and finishes when the dialog is
 * dismissed. The vehicle number is read from GlobalData and placed into the headline text. The
 * fragment is reused by tag after re-creation, and id 5 is reported as showing to ELDController
 * from resume until destroy.
 */
package com.valdelia.android.view.eld.modal;

import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.Window;

import com.valdelia.android.R;
import com.valdelia.android.model.Vehicle;
import com.valdelia.android.singleton.ELDController;
import com.valdelia.android.singleton.GlobalData;
import com.valdelia.android.view.BaseFragmentActivity;
import com.valdelia.android.view.custom.KTDialogFragment;

public class BadClockDialogActivity extends BaseFragmentActivity {

    private static final String TAG = "BadClockDialogActivity";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(new View(this));
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        // With no selected vehicle the number stays empty, and the headline is just the two
        // strings joined.
        Vehicle v = GlobalData.getInstance().getQvsSelectedVehicle(BadClockDialogActivity.this);
        String vehicleNum = "";
        if(v != null){
            vehicleNum = v.number;
        }

        // The strings are concatenated as they are, with no separator added here, so any spacing
        // must come from the resources.
        String iconText = getResources().getString(R.string.your_device_cannot_connect_to_vehicle) + vehicleNum + getResources().getString(R.string.at_this_time);
        KTDialogFragment fragment = (KTDialogFragment) getSupportFragmentManager()
                .findFragmentByTag("bad_clock_dialog_fragment");
        if (fragment == null) {
            fragment = KTDialogFragment.newInstance(0, getResources().getString(R.string.bad_clock_subtext), 0, R.string.ok);
            fragment.setIconText(iconText);
            fragment.setIconTextColor(R.color.primary_red);
            fragment.setIconID(R.drawable.bad_time_modal);
            fragment.show(getSupportFragmentManager(), "bad_clock_dialog_fragment");
        }
        // Attached whether or not the fragment was reused, so the activity always finishes along
        // with its dialog.
        fragment.setDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                finish();
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Cleared again only when the activity is destroyed.
        ELDController.getInstance().setScreenShowing(5, true);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        ELDController.getInstance().setScreenShowing(5, false);
    }
}
