package com.valdelia.android.view.logs;

import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.Window;

import com.valdelia.android.R;
import com.valdelia.android.view.BaseFragmentActivity;
import com.valdelia.android.view.custom.KTDialogFragment;

/**
 * Shows a violation alert from ViolationAlertService (its "title" and "message" extras) as a
 * dialog over a transparent, title-less window, while the app is in front. The activity finishes
 * when the dialog is dismissed.
 */
public class ViolationAlertDialogActivity extends BaseFragmentActivity {

    private static final String TAG = "ViolationAlertDialogActivity";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Window features must be requested before setContentView, or Android throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(new View(this));
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        String title = getIntent().getStringExtra("title");
        String message = getIntent().getStringExtra("message");

        KTDialogFragment fragment = (KTDialogFragment) getSupportFragmentManager()
                .findFragmentByTag("violation_alert_dialog_fragment");
        if (fragment == null) {
            fragment = KTDialogFragment.newInstance(title, message, 0, R.string.ok);
            fragment.show(getSupportFragmentManager(), "violation_alert_dialog_fragment");
        }
        fragment.setDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                finish();
            }
        });
    }
}
