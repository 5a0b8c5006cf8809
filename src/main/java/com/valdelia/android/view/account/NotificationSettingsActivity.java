/*
 * Lets the driver pick how far ahead of an hours-of-service violation an alert is raised. initUI
 * fills one spinner from a string array and selects the user's current choice as text from
 * get_violation_alert_string. attemptSave turns the selected text back into an id with
 * get_violation_alert_id and sends the user with APIClient.updateUser. A 200 or 201 reply closes
 * the screen; any other status shows the response in notification.
 */
package com.valdelia.android.view.account;

import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;

import com.valdelia.android.R;
import com.valdelia.android.api.APICallback;
import com.valdelia.android.api.APIClient;
import com.valdelia.android.model.User;
import com.valdelia.android.singleton.GlobalData;
import com.valdelia.android.util.HTTPResponseObject;
import com.valdelia.android.view.BaseActivity;
import com.valdelia.android.view.custom.NotificationView;

import java.util.Arrays;
import java.util.List;

public class NotificationSettingsActivity extends BaseActivity {

    private Spinner hosAlertsView;
    private User user;

    private boolean connecting = false;
    NotificationView notification;

    @Override
    public void onCreate(final Bundle bundle) {
        super.onCreate(bundle);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_account_notifications);
        // The keyboard is kept hidden because the screen has only a spinner.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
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
        View v = findViewById(R.id.navigationBar);
        ((TextView)v.findViewById(R.id.title)).setText(getResources().getString(R.string.notifications));
        v.findViewById(R.id.backButtonContainer).setVisibility(View.GONE);
        ((Button)v.findViewById(R.id.buttonNegative)).setText(R.string.cancel);
        v.findViewById(R.id.buttonNegative).setVisibility(View.VISIBLE);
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

        v = findViewById(R.id.hosAlerts);
        {
            ((TextView)v.findViewById(R.id.param)).setText(R.string.hos_alerts);
            hosAlertsView = (Spinner) v.findViewById(R.id.spinner);

            // Spinner initialize for violation alert
            final List<String> alertTimes = Arrays.asList(getResources().getStringArray(R.array.violation_alerts_array_selection));
            ArrayAdapter<String> adapterList = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, alertTimes);
            adapterList.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            hosAlertsView.setAdapter(adapterList);

            hosAlertsView.setPrompt(getResources().getString(R.string.alert_before_hos_violation));
            // Selection relies on the user's alert string appearing in this array. Otherwise
            // indexOf yields -1.
            hosAlertsView.setSelection(alertTimes.indexOf(user.get_violation_alert_string(this)));
        }
    }

    /**
     * Sends the selected violation alert setting to the server
     */
    private void attemptSave () {
        // connecting blocks a second request until the callback runs.
        if (!connecting) {
            // The stored value is an id derived from the visible text, so the text must be one
            // that get_violation_alert_id recognizes.
            user.violation_alerts = User.get_violation_alert_id(NotificationSettingsActivity.this, hosAlertsView.getSelectedItem().toString());
            connecting = true;
            APIClient.getInstance(this).updateUser(getApplicationContext(), user, new APICallback() {
                @Override
                public void callback(HTTPResponseObject response) {
                    connecting = false;
                    switch (response.statusCode) {
                    case 200:
                    case 201:
                        // On success the screen only closes; no local log is updated here.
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
