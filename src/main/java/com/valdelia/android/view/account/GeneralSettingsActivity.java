/*
 * Lets the driver edit three settings: home-terminal time zone, odometer units and log increment.
 * Personal conveyance and yard move are shown as locked, read-only text. initUI builds the
 * spinners from string-array resources and selects the entries that match the current user.
 * attemptSave maps the spinner text back onto the user, sends it with APIClient.updateUser, and on
 * 200 or 201 reapplies the settings to today's log before closing. notification is created after
 * initUI and is used only by attemptSave and its callback.
 */
package com.valdelia.android.view.account;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.valdelia.android.R;
import com.valdelia.android.api.APICallback;
import com.valdelia.android.api.APIClient;
import com.valdelia.android.database.DataManager;
import com.valdelia.android.model.Log;
import com.valdelia.android.model.User;
import com.valdelia.android.singleton.GlobalData;
import com.valdelia.android.singleton.LogsController;
import com.valdelia.android.util.HTTPResponseObject;
import com.valdelia.android.view.BaseActivity;
import com.valdelia.android.view.custom.NotificationView;

import java.util.Arrays;
import java.util.List;

public class GeneralSettingsActivity extends BaseActivity {

    private static final String TAG = "GeneralSettingsActivity";

    private Spinner timeZoneView;

    private Spinner odometerView;
    private Spinner logIncrementView;
    private User user;

    /**
     * This is set before the request and cleared in the callback, so a second tap while a request
     * is pending does nothing.
     */
    private boolean connecting = false;
    
    NotificationView notification;

    @Override
    public void onCreate(final Bundle bundle) {
        super.onCreate(bundle);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_account_general_settings);

        hideSoftInput();
        user = GlobalData.getInstance().getUser(getApplicationContext());

        initUI();
        notification = new NotificationView(this, getLayoutInflater());
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        // Only forwards to the superclass.
        super.onWindowFocusChanged(hasFocus);
    }

    /**
     * 
     * Initialize UI components
     */
    private void initUI() {

        // setup navigation bar
        View v = findViewById(R.id.navigationBar);
        ((TextView)v.findViewById(R.id.title)).setText(getResources().getString(R.string.general));
        // This screen replaces the back arrow with a visible Cancel button that closes the screen
        // without saving.
        v.findViewById(R.id.backButtonContainer).setVisibility(View.GONE);
        ((Button)v.findViewById(R.id.buttonNegative)).setText(R.string.cancel);
        v.findViewById(R.id.buttonNegative).setVisibility(View.VISIBLE);
        v.findViewById(R.id.buttonNegative).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                hideSoftInput();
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

        v = findViewById(R.id.timezone);
        {
            ((TextView)v.findViewById(R.id.param)).setText(R.string.home_terminal_time_zone);
            timeZoneView = (Spinner) v.findViewById(R.id.spinner);
            timeZoneView.setPrompt(getResources().getString(R.string.select_time_zone));

            ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this, R.array.timezone_array, android.R.layout.simple_spinner_item);
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            timeZoneView.setAdapter(adapter);
        }

        v = findViewById(R.id.odometer);
        {
            ((TextView)v.findViewById(R.id.param)).setText(R.string.odometer);
            odometerView = (Spinner) v.findViewById(R.id.spinner);
            odometerView.setPrompt(getResources().getString(R.string.select_odometer_units));

            ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this, R.array.odometer_array, android.R.layout.simple_spinner_item);
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            odometerView.setAdapter(adapter);
        }

        v = findViewById(R.id.logIncrement);
        {
            ((TextView)v.findViewById(R.id.param)).setText(R.string.log_increment);
            logIncrementView = (Spinner) v.findViewById(R.id.spinner);
            logIncrementView.setPrompt(getResources().getString(R.string.select_log_increment));

            ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this, R.array.log_increment_array, android.R.layout.simple_spinner_item);
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            logIncrementView.setAdapter(adapter);
        }

        v = findViewById(R.id.pc);
        {
            ((TextView)v.findViewById(R.id.param)).setText(R.string.personal_conveyance);
            EditText textPC = (EditText) v.findViewById(R.id.editText);
            // Here's where we switch to drawables to display locks
            textPC.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.lock_icon, 0);
            textPC.setEnabled(false);
            textPC.refreshDrawableState();
        }

        v = findViewById(R.id.ym);
        {
            ((TextView)v.findViewById(R.id.param)).setText(R.string.yard_move);
            EditText textYM = (EditText) v.findViewById(R.id.editText);
            // Here's where we switch to drawables to display locks
            textYM.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.lock_icon, 0);
            textYM.setEnabled(false);
            textYM.refreshDrawableState();
        }

        // set values
        List<String> timeZones = Arrays.asList(getResources().getStringArray(R.array.timezone_array));
        // Each spinner is selected by finding the stored value's text in the same resource array.
        // indexOf gives -1 when the text is not in the array, and the time zone check in
        // attemptSave tests for a position of at least 0.
        timeZoneView.setSelection(timeZones.indexOf(user.time_zone), true);

        List<String> odometerRefs = Arrays.asList(getResources().getStringArray(R.array.odometer_array));
        // The metric_units boolean is shown as the kilometers or miles string. The entry is
        // located only if that string is also present in odometer_array.
        odometerView.setSelection(odometerRefs.indexOf((user.metric_units) ? getResources().getString(R.string.kilometers) : getResources().getString(R.string.miles)), true);

        List<String> logIncrementRefs = Arrays.asList(getResources().getStringArray(R.array.log_increment_array));
        // When minute_logs is true the 1-minute entry is chosen, and when it is false the
        // 15-minute entry is chosen.
        logIncrementView.setSelection(logIncrementRefs.indexOf((user.minute_logs) ? getResources().getString(R.string.log_increment_1) : getResources().getString(R.string.log_increment_15)), true);

        // show personal conveyance / yard move values
        ((EditText) findViewById(R.id.pc).findViewById(R.id.editText)).setText((user.personal_conveyance_enabled) ?  R.string.personal_conveyance_enabled :  R.string.personal_conveyance_disabled);
        ((EditText) findViewById(R.id.ym).findViewById(R.id.editText)).setText((user.yard_moves_enabled) ?  R.string.yard_move_enabled :  R.string.yard_move_disabled);

        Log today = LogsController.getInstance().getLogForToday(this);
        // When today's log is ELD-enabled, the log increment row is hidden and sdsLayout is shown.
        // Otherwise the reverse applies.
        findViewById(R.id.logIncrement).setVisibility((today.eld_enabled()) ? View.GONE : View.VISIBLE);
        findViewById(R.id.sdsLayout).setVisibility((today.eld_enabled()) ? View.VISIBLE : View.GONE);

    }

    /**
     * Validates the selected time zone and sends the updated user to the server
     */
    private void attemptSave () {
        hideSoftInput();
        if (!connecting) {
            // A time zone must be selected before any field is written. If none is, the user stays
            // untouched and a time zone error is shown.
            if (timeZoneView.getSelectedItemPosition() >= 0 && timeZoneView.getSelectedItem() != null) {
                user.time_zone = timeZoneView.getSelectedItem().toString();
                // metric_units is true only when the odometer spinner's text equals the kilometers
                // string. minute_logs is true only when the log increment text equals the 1-minute
                // string.
                user.metric_units = TextUtils.equals(getResources().getString(R.string.kilometers), odometerView.getSelectedItem().toString());
                // These fields change on the user object before the request, and they stay changed
                // if the server rejects the update.
                user.minute_logs = TextUtils.equals(getResources().getString(R.string.log_increment_1), logIncrementView.getSelectedItem().toString());

                notification.hide();
                connecting = true;
                APIClient.getInstance(this).updateUser(getApplicationContext(), user, new APICallback() {
                    @Override
                    public void callback(HTTPResponseObject response) {
                        connecting = false;
                        switch (response.statusCode) {
                        case 200:
                        case 201:
                            // update driver and log
                            Log today = LogsController.getInstance().getLogForToday(GeneralSettingsActivity.this.getApplicationContext());
                            // null is passed where the cycle screen passes its primary-cycle flag.
                            today.update_settings(GlobalData.getInstance().getUser(GeneralSettingsActivity.this.getApplicationContext()), null);
                            DataManager.getInstance(GeneralSettingsActivity.this.getApplicationContext()).upsert(today);

                            hideSoftInput();
                            finish();
                            break;
                        default:
                            // On a failed status the screen stays open with the edited values
                            // still selected.
                            notification.show(response);
                            break;
                        }
                    }
                });

            }
            else {
                notification.show(R.string.timezone_error, true);
            }
        }
    }
}
