/*
 * Hosts the connecting dialog in a transparent, title-less activity, reusing the fragment found by
 * tag after re-creation. The activity ends only through the dialog's cancel button, which
 * dismisses the dialog and finishes the activity. ELDController sees id 4 as showing from resume
 * until destroy.
 */
package com.valdelia.android.view.eld.modal;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.Window;

import com.valdelia.android.singleton.ELDController;
import com.valdelia.android.view.BaseFragmentActivity;

public class ConnectingDialogActivity extends BaseFragmentActivity {

    private static final String TAG = "ELDConnectingDialogActivity";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(new View(this));
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        final ConnectingDialogFragment existing = (ConnectingDialogFragment) getSupportFragmentManager().findFragmentByTag("eld_connecting_dialog_fragment");
        // A retained fragment found by tag is reused, and only a new one is shown.
        final ConnectingDialogFragment fragment = existing != null ? existing : ConnectingDialogFragment.newInstance();
        if (existing == null) {
            fragment.show(getSupportFragmentManager(), "eld_connecting_dialog_fragment");
        }
        fragment.setCancelButtonClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Dismisses only while the fragment is still attached, then always finishes the
                // activity.
                if (fragment.isAdded()) {
                    fragment.dismiss();
                }
                finish();
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        ELDController.getInstance().setScreenShowing(4, true);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        ELDController.getInstance().setScreenShowing(4, false);
    }
}
