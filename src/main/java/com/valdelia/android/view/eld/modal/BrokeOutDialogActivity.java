/*
 * Shows a transparent, title-less activity whose dialog tells the driver it cannot connect to the
 * vehicle and asks them to stop the vehicle and try again. The activity finishes when the dialog
 * is dismissed. The dialog is looked up by tag first so a re-created activity does not stack a
 * second one. ELDController is told that id 6 is showing from resume until destroy.
 */
package com.valdelia.android.view.eld.modal;

import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.Window;

import com.valdelia.android.R;
import com.valdelia.android.singleton.ELDController;
import com.valdelia.android.view.BaseFragmentActivity;
import com.valdelia.android.view.custom.KTDialogFragment;

public class BrokeOutDialogActivity extends BaseFragmentActivity {

    private static final String TAG = "ELDBrokeOutDialogActivity";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Blank content view so that only the dialog appears over the transparent window.
        setContentView(new View(this));
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        int messageID = R.string.please_stop_the_vehicle_and_try_again;
        int positiveButtonID = R.string.ok;
        KTDialogFragment fragment = (KTDialogFragment) getSupportFragmentManager()
                .findFragmentByTag("eld_broke_out_dialog_fragment");
        if (fragment == null) {
            fragment = KTDialogFragment.newInstance(messageID, 0, 0, positiveButtonID);
            fragment.setIconText(this.getResources().getString(R.string.cannot_connect_to_vehicle));
            fragment.setIconTextColor(R.color.primary_red);
            fragment.setIconID(R.drawable.alert_icon_red);
            fragment.show(getSupportFragmentManager(), "eld_broke_out_dialog_fragment");
        }
        // Set on new and reused fragments alike, so dismissing the dialog always finishes the
        // activity.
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
        // Paired with the false call in onDestroy.
        ELDController.getInstance().setScreenShowing(6, true);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        ELDController.getInstance().setScreenShowing(6, false);
    }
}
