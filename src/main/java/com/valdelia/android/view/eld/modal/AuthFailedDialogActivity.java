/*
 * Shows a transparent, title-less activity whose only content is a dialog reporting a failed ELD
 * authentication, and finishes the activity when that dialog is dismissed. The dialog fragment is
 * looked up by tag before one is created, so a re-created activity reuses the dialog already
 * shown. While resumed the activity reports id 7 as showing to ELDController, and clears it on
 * destroy.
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

public class AuthFailedDialogActivity extends BaseFragmentActivity {

    private static final String TAG = "AuthFailedDialogActivity";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // An empty view fills the window so that only the dialog is visible over the transparent
        // background.
        setContentView(new View(this));
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        int positiveButtonID = R.string.ok;
        int messageID = R.string.please_contact_support;
        KTDialogFragment fragment = (KTDialogFragment) getSupportFragmentManager()
                .findFragmentByTag("auth_failed_dialog_fragment");
        if (fragment == null) {
            fragment = KTDialogFragment.newInstance(messageID, 0, 0, positiveButtonID);
            fragment.setIconText(this.getString(R.string.eld_authentication_failed));
            fragment.setIconTextColor(R.color.primary_red);
            fragment.setIconID(R.drawable.alert_icon_red);
            fragment.show(getSupportFragmentManager(), "auth_failed_dialog_fragment");
        }
        // Set on both new and reused fragments, so dismissing either one ends this activity.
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
        // Set on every resume and cleared only in onDestroy.
        ELDController.getInstance().setScreenShowing(7, true);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        ELDController.getInstance().setScreenShowing(7, false);
    }
}
