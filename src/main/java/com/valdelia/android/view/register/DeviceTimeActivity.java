package com.valdelia.android.view.register;

import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.view.Window;

import com.valdelia.android.R;
import com.valdelia.android.view.BaseFragmentActivity;

/**
 * Shown where the device's clock is found to be wrong: the server refused a sign-in or sign-up
 * with 412, ELD messages arrive more than 5 minutes off the device time (ELDService), or the last
 * duty status lies ahead of the device time (UpdateDutyStatusActivity). It asks the driver to set
 * the date and time and opens the device's date and time settings; on return from there it
 * closes, so the driver can try again. Only with the "allow_cancel" extra can it be left without
 * going to the settings.
 */
public class DeviceTimeActivity extends BaseFragmentActivity {

    private static final String TAG = "DeviceTimeActivity";

    private static final int REQUEST_DATE_SETTINGS = 7001;

    private boolean allowCancel = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_device_time);

        allowCancel = getIntent().getBooleanExtra("allow_cancel", false);

        findViewById(R.id.dateSettingsButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivityForResult(new Intent(Settings.ACTION_DATE_SETTINGS), REQUEST_DATE_SETTINGS);
            }
        });

        View cancelButton = findViewById(R.id.cancelButton);
        cancelButton.setVisibility(allowCancel ? View.VISIBLE : View.GONE);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finishCancel();
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_DATE_SETTINGS) {
            finishOK();
        }
    }

    @Override
    public void onBackPressed() {
        if (allowCancel) {
            finishCancel();
        }
    }
}
