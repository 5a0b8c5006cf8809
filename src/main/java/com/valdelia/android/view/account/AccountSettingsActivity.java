/*
 * Lets the signed-in user edit their profile: name, company driver ID, email, username and mobile
 * number, with the licence fields shown read-only. onCreate reads the user from GlobalData, and
 * initUI fills the rows from it and wires text watchers so that checkForPassword reveals the
 * current-password row whenever the email or username differs from the stored value. Save runs
 * attemptSave, which normalises the phone number, validates the fields in a fixed order, copies
 * the accepted values onto the user and, if the email changed, asks for confirmation before
 * updateUser sends them. A connecting flag, set by updateUser and cleared in its callback, blocks
 * a second save while a request is in flight.
 */
package com.valdelia.android.view.account;

import android.graphics.Typeface;
import android.os.Bundle;
import android.telephony.PhoneNumberFormattingTextWatcher;
import android.telephony.PhoneNumberUtils;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.valdelia.android.R;
import com.valdelia.android.api.APICallback;
import com.valdelia.android.api.APIClient;
import com.valdelia.android.database.DataManager;
import com.valdelia.android.model.Log;
import com.valdelia.android.model.User;
import com.valdelia.android.singleton.GlobalData;
import com.valdelia.android.singleton.LogsController;
import com.valdelia.android.util.DebugLog;
import com.valdelia.android.util.HTTPResponseObject;
import com.valdelia.android.view.BaseFragmentActivity;
import com.valdelia.android.view.custom.KTDialogFragment;
import com.valdelia.android.view.custom.NotificationView;

public class AccountSettingsActivity extends BaseFragmentActivity {

    private static final String TAG = "DriverProfileActivity";

    private EditText firstNameView, lastNameView, driverIdView, usernameView, emailView, mobileView, currentPasswordView;
    private View currentPasswordRow;

    private boolean connecting = false;
    private User user;
    NotificationView notification;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_account_driver_profile);
        hideSoftInput();
        // The user must be loaded before initUI, which reads its fields to fill the rows.
        user = GlobalData.getInstance().getUser(getApplicationContext());
        initUI();
        // Created after initUI. attemptSave and the response callback use it, and both run only
        // from later user actions.
        notification = new NotificationView(this, getLayoutInflater());
    }

    private void initUI() {
        // navigation bar
        View navigationBar = findViewById(R.id.navigationBar);
        ((TextView) navigationBar.findViewById(R.id.title)).setText(getResources().getString(R.string.account));
        // With the back arrow hidden, the only ways out are Cancel, which discards edits, and a
        // successful save.
        navigationBar.findViewById(R.id.backButtonContainer).setVisibility(View.GONE);
        ((Button) navigationBar.findViewById(R.id.buttonNegative)).setText(R.string.cancel);
        navigationBar.findViewById(R.id.buttonNegative).setVisibility(View.VISIBLE);
        navigationBar.findViewById(R.id.buttonNegative).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                hideSoftInput();
                finish();
            }
        });
        ((Button) navigationBar.findViewById(R.id.button)).setText(getResources().getString(R.string.save));
        navigationBar.findViewById(R.id.button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                attemptSave();
            }
        });

        // body
        View row = findViewById(R.id.name);
        ((TextView) row.findViewById(R.id.param)).setText(R.string.name);
        firstNameView = (EditText) row.findViewById(R.id.editText);
        firstNameView.setHint(R.string.first_name_hint);
        firstNameView.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES | InputType.TYPE_TEXT_VARIATION_PERSON_NAME);
        lastNameView = (EditText) row.findViewById(R.id.editText2);
        lastNameView.setHint(R.string.last_name_hint);
        lastNameView.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES | InputType.TYPE_TEXT_VARIATION_PERSON_NAME);

        row = findViewById(R.id.driverID);
        ((TextView) row.findViewById(R.id.param)).setText(R.string.driver_id);
        driverIdView = (EditText) row.findViewById(R.id.editText);
        driverIdView.setHint(R.string.driver_id);
        driverIdView.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);

        row = findViewById(R.id.license);
        ((TextView) row.findViewById(R.id.param)).setText(R.string.license);
        EditText issuingStateView = (EditText) row.findViewById(R.id.editText);
        issuingStateView.setHint(R.string.issuing_state_hint);
        // State and licence number are disabled and marked with a lock icon, so they show the
        // stored values but cannot be edited here.
        issuingStateView.setInputType(InputType.TYPE_TEXT_FLAG_CAP_WORDS | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        issuingStateView.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.lock_icon, 0);
        issuingStateView.setEnabled(false);
        issuingStateView.refreshDrawableState();
        EditText licenseNumberView = (EditText) row.findViewById(R.id.editText2);
        licenseNumberView.setHint(R.string.license_number_hint);
        licenseNumberView.setInputType(InputType.TYPE_NULL);
        licenseNumberView.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.lock_icon, 0);
        licenseNumberView.setEnabled(false);
        licenseNumberView.refreshDrawableState();

        row = findViewById(R.id.email);
        ((TextView) row.findViewById(R.id.param)).setText(R.string.email);
        emailView = (EditText) row.findViewById(R.id.editText);
        emailView.setHint(R.string.email_hint);
        emailView.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);

        row = findViewById(R.id.username);
        ((TextView) row.findViewById(R.id.param)).setText(R.string.username);
        usernameView = (EditText) row.findViewById(R.id.editText);
        usernameView.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);

        row = findViewById(R.id.mobile);
        ((TextView) row.findViewById(R.id.param)).setText(R.string.mobile);
        mobileView = (EditText) row.findViewById(R.id.editText);
        mobileView.setHint(R.string.mobile_hint);
        mobileView.setInputType(InputType.TYPE_CLASS_PHONE);
        // Formats digits as they are typed; attemptSave strips the separators again before
        // sending.
        mobileView.addTextChangedListener(new PhoneNumberFormattingTextWatcher());

        currentPasswordRow = findViewById(R.id.passwordCurrent);
        ((TextView) currentPasswordRow.findViewById(R.id.param)).setText(R.string.current_password);
        currentPasswordView = (EditText) currentPasswordRow.findViewById(R.id.editText);
        currentPasswordView.setHint(R.string.enter_current_password);
        currentPasswordView.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD
                | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        currentPasswordView.setPrivateImeOptions("nm");
        // A password input type switches the field to a monospace font; resetting to the default
        // keeps it matching the other rows.
        currentPasswordView.setTypeface(Typeface.DEFAULT);
        // Stays hidden until checkForPassword finds that the email or username has changed.
        currentPasswordRow.setVisibility(View.GONE);

        // The fields are filled before the text watchers below are attached, so loading the stored
        // values does not trigger checkForPassword.
        firstNameView.setText(user.first_name);
        lastNameView.setText(user.last_name);
        driverIdView.setText(user.driver_company_id);
        issuingStateView.setText(user.drivers_license_state);
        licenseNumberView.setText(user.drivers_license_number);
        usernameView.setText(user.username);
        mobileView.setText(user.phone);
        emailView.setText(user.email);
        // The licence row shows only when a non-blank licence number is stored.
        findViewById(R.id.license).setVisibility((user.drivers_license_number == null || user.drivers_license_number.trim().length() <= 0) ? View.GONE : View.VISIBLE);

        // Any edit to the username or email re-checks whether the current password is needed.
        usernameView.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {}
            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i2, int i3) {
                checkForPassword();
            }
            @Override
            public void afterTextChanged(Editable editable) {}
        });
        emailView.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {}
            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i2, int i3) {
                checkForPassword();
            }
            @Override
            public void afterTextChanged(Editable editable) {}
        });

    }

    /**
     * Shows the password row only while the email or username differs from the stored user, and a
     * null stored value counts as equal to an empty field. Example: with a null stored email, an
     * empty email field and an unchanged username, the row is hidden; typing one character into
     * the email shows it. Hiding the row also clears any typed password, so a stale value is not
     * sent after the user reverts the change.
     */
    private void checkForPassword() {
        final String email = emailView.getText().toString();
        final String username = usernameView.getText().toString();
        if ((TextUtils.equals(user.email, email) || (user.email == null && TextUtils.isEmpty(email))) &&
            (TextUtils.equals(user.username, username) || (user.username == null && TextUtils.isEmpty(username)))) {
            currentPasswordRow.setVisibility(View.GONE);
            currentPasswordView.setText("");
        } else {
            currentPasswordRow.setVisibility(View.VISIBLE);
        }
    }

    private void attemptSave() {
        hideSoftInput();
        // The keyboard is hidden even while a request is pending; the flag then stops a second
        // update from starting.
        if (connecting) return;

        // get values
        String firstName = firstNameView.getText().toString();
        String lastName = lastNameView.getText().toString();
        String phone = mobileView.getText().toString();
        // Example: "1 234-567-8900" strips to "12345678900", which has 11 characters and starts
        // with "1", so the leading digit is dropped to give "2345678900". A 10-digit number that
        // starts with 1 is kept as it is.
        phone = PhoneNumberUtils.stripSeparators(phone);
        DebugLog.d(TAG, "mobile/phone: "+ phone);
        if (phone.startsWith("1") && phone.length() > 10) {
            phone = phone.substring(1);
        }
        DebugLog.d(TAG, "mobile/phone formatted: "+ phone);
        // An empty field becomes null only when the stored value was already null. An unset value
        // left untouched stays unset, while clearing an existing value sends an empty string.
        final String email = TextUtils.isEmpty(emailView.getText().toString()) && user.email == null ? null : emailView.getText().toString();
        final String username = TextUtils.isEmpty(usernameView.getText().toString()) && user.username == null ? null : usernameView.getText().toString();
        final String currentPassword = currentPasswordView.getText().toString();
        // validate values
        if (TextUtils.isEmpty(firstName)) {
            notification.show(R.string.error_first_name, true);
        } else if (TextUtils.isEmpty(lastName)) {
            notification.show(R.string.error_last_name, true);
        } else if (TextUtils.isEmpty(email) && (user.company_connection == null || !TextUtils.equals(user.company_connection.status, "active"))) {
            notification.show(R.string.error_email, true);
        } else if (TextUtils.isEmpty(username) && TextUtils.isEmpty(email)) {
            notification.show(R.string.error_username_email, true);
        } else if (currentPasswordRow.getVisibility() == View.VISIBLE && TextUtils.isEmpty(currentPassword)) {
            notification.show(R.string.error_password, true);
        } else {
            // all values good!

            // update user
            user.first_name = firstName;
            // These fields are written onto the user object before the request is sent. Email and
            // username are not set here; they are passed to updateUser separately.
            user.last_name = lastName;
            user.phone = phone;
            user.driver_company_id = driverIdView.getText().toString();

            // check value of email address
            if (!TextUtils.equals(email, user.email) && !TextUtils.isEmpty(email)) {
                final KTDialogFragment fragment = KTDialogFragment.newInstance(
                        getResources().getString(R.string.you_entered_your_email_as) + email,
                        getResources().getString(R.string.is_this_correct),
                        R.string.yes, R.string.no);
                fragment.setIconID(R.drawable.email_large);
                fragment.show(getSupportFragmentManager(), "confirm_email");
                // The listener saves, then dismisses the dialog only if it is still added, which
                // avoids dismissing a fragment that has already been removed.
                fragment.setButtonClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        updateUser(user, email, username, currentPassword);
                        if (fragment.isAdded()) {
                            fragment.dismiss();
                        }
                    }
                });
            } else {
                // call api to save user
                updateUser(user, email, username, currentPassword);
            }
        }
    }
    /**
     * Sends the user with the given email, username and current password in one request, passing
     * an empty string in the argument after the username. On 200 or 201 it records a settings
     * update in today's log, built from the user GlobalData now holds, stores the log through
     * DataManager and closes the screen. Any other status is shown through the notification view,
     * and the form stays open for another try.
     */
    private void updateUser(User user, final String email, final String username, final String currentPassword) {
        DebugLog.i(TAG, "updateUser email: " + email + "    username: " + username + "    " + user.toString());
        connecting = true;
        APIClient.getInstance(this).updateUserEmailPassword(getApplicationContext(), user, email, username, "", currentPassword, new APICallback() {
            @Override
            public void callback(HTTPResponseObject response) {
                // Cleared before the status check so that a failed save can be retried.
                connecting = false;
                DebugLog.w(TAG, "updateUser response: " + response.statusCode);
                switch (response.statusCode) {
                    case 200: // success
                    case 201: // success
                        // update log
                        Log log = LogsController.getInstance().getLogForToday(getApplicationContext());
                        log.update_settings(GlobalData.getInstance().getUser(getApplicationContext()), null);
                        DataManager database = DataManager.getInstance(getApplicationContext());
                        database.upsert(log);
                        // done
                        finish();
                        break;
                    default: // errors
                        notification.show(response);
                        break;
                }
            }
        });
    }
}
