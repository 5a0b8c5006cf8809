/*
 * Asks the user to confirm a sign-in that SignInActivity started for result after a 409 response.
 * Continue opens a yes/no dialog: yes calls finishOK, and no only closes the dialog. Return to
 * login calls finishCancel.
 */
package com.valdelia.android.view.register;

import android.os.Bundle;
import android.view.View;
import android.view.Window;

import com.valdelia.android.R;
import com.valdelia.android.view.BaseFragmentActivity;
import com.valdelia.android.view.custom.KTDialogFragment;

public class SignInForceActivity extends BaseFragmentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_sign_in_force);
        findViewById(R.id.continueAnyway).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final KTDialogFragment fragment = KTDialogFragment.newInstance(R.string.any_unsaved_data_on_your_other_device_will_be_lost, R.string.are_you_sure_you_want_to_continue, R.string.yes, R.string.no);
                fragment.setIconID(R.drawable.alert_icon_red);
                // The dialog is shown before its listeners are set. Both listeners check isAdded,
                // so dismiss is called only while the fragment is attached, and on yes finishOK
                // runs before the dismiss.
                fragment.show(getSupportFragmentManager(), "multiple_device");
                fragment.setButtonClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        finishOK();
                        if (fragment.isAdded()) fragment.dismiss();
                    }
                });
                fragment.setCancelButtonClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (fragment.isAdded()) fragment.dismiss();
                    }
                });
            }
        });
        findViewById(R.id.returnToLogin).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finishCancel();
            }
        });
    }

}
