/*
 * Edits three print and export options for the user's logs as checkboxes: include recap, put logs
 * and DVIR on the same page, and include odometer entries. initUI binds each labelled row's
 * checkbox and then copies export_recap, export_combined and export_odometers into them.
 * attemptSave copies the checkbox states back onto the user and sends it with
 * APIClient.updateUser. A 200 or 201 reply closes the screen, and any other status keeps it open
 * and shows the response.
 */
package com.valdelia.android.view.account;

import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import com.valdelia.android.R;
import com.valdelia.android.api.APICallback;
import com.valdelia.android.api.APIClient;
import com.valdelia.android.model.User;
import com.valdelia.android.singleton.GlobalData;
import com.valdelia.android.util.HTTPResponseObject;
import com.valdelia.android.view.BaseActivity;
import com.valdelia.android.view.custom.NotificationView;

public class PrintSettingsActivity extends BaseActivity {

    private CheckBox recapView;
    private CheckBox dvirSamePageView;
    private CheckBox odometerView;
    private User user;

    private boolean connecting = false;
    
    NotificationView notification;

    @Override
    public void onCreate(final Bundle bundle) {
        super.onCreate(bundle);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_account_print_settings);
        hideSoftInput();
        user = GlobalData.getInstance().getUser(getApplicationContext());

        initUI();
        notification = new NotificationView(this, getLayoutInflater());
    }

    /**
     * 
     * Initialize UI components
     */
    private void initUI() {

        // setup navigation bar
        View v = null;
        // Each row is found by its container id, and the label and checkbox are then found inside
        // it, so all rows share the same child ids.
        v = findViewById(R.id.navigationBar);
        ((TextView)v.findViewById(R.id.title)).setText(getResources().getString(R.string.print_settings));
        v.findViewById(R.id.backButtonContainer).setVisibility(View.GONE);
        v.findViewById(R.id.buttonNegative).setVisibility(View.VISIBLE);
        ((Button)v.findViewById(R.id.buttonNegative)).setText(R.string.cancel);
        v.findViewById(R.id.buttonNegative).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
            }
        });
        ((Button)v.findViewById(R.id.button)).setText(getResources().getString(R.string.save));
        v.findViewById(R.id.button).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                attemptSave();
            }
        });

        v = findViewById(R.id.includeRecap);
        {
            ((TextView)v.findViewById(R.id.label)).setText(R.string.include_recap_with_logs);
            recapView = (CheckBox) v.findViewById(R.id.checkBox);
        }

        v = findViewById(R.id.dvirSamePage);
        {
            ((TextView)v.findViewById(R.id.label)).setText(R.string.logs_and_dvir_on_same_page);
            dvirSamePageView = (CheckBox) v.findViewById(R.id.checkBox);
        }

        v = findViewById(R.id.includeOdometer);
        {
            ((TextView)v.findViewById(R.id.label)).setText(R.string.include_odometer_entries_on_logs);
            odometerView = (CheckBox) v.findViewById(R.id.checkBox);
        }

        // set values
        recapView.setChecked(user.export_recap);
        dvirSamePageView.setChecked(user.export_combined);
        odometerView.setChecked(user.export_odometers);
    }


    /**
     * Sends the selected print settings to the server
     */
    private void attemptSave () {
        // connecting prevents overlapping requests. It is set just before the call and cleared
        // first in the callback, whatever the status.
        if (!connecting) {
            user.export_recap = recapView.isChecked();
            user.export_combined = dvirSamePageView.isChecked();
            // The user fields change before the server replies, and they keep the new values if
            // the request fails.
            user.export_odometers = odometerView.isChecked();

            // Any earlier error message is cleared before a new attempt.
            notification.hide();
            connecting = true;
            APIClient.getInstance(PrintSettingsActivity.this).updateUser(getApplicationContext(), user, new APICallback() {
                @Override
                public void callback(HTTPResponseObject response) {
                    connecting = false;
                    switch (response.statusCode) {
                    case 200:
                    case 201:
                        finish();
                        break;
                    default:
                        notification.show(response);
                        break;
                    }
                }
            });
        }
    }


}
