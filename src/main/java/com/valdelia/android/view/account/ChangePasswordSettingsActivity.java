/*
 * Lets the user change their password by entering the current one and a new one. The nav bar's
 * Save calls attemptSave, which checks that both fields are non-empty and then sends them with
 * updateUserEmailPassword. The other value arguments of that call are null. On 200 or 201 the
 * screen closes; otherwise the response is shown, and a connecting flag stops a second request
 * while one is in flight.
 */
package com.valdelia.android.view.account;

import android.graphics.Typeface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.valdelia.android.R;
import com.valdelia.android.api.APICallback;
import com.valdelia.android.api.APIClient;
import com.valdelia.android.util.HTTPResponseObject;
import com.valdelia.android.view.BaseActivity;
import com.valdelia.android.view.custom.NotificationView;

public class ChangePasswordSettingsActivity extends BaseActivity {

    NotificationView notification;

    private EditText passwordCurrentView;
    private EditText passwordNewView;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_account_security);
        hideSoftInput();

        initUI();
        notification = new NotificationView(this, getLayoutInflater());
    }

    private void initUI() {

        View navBar = findViewById(R.id.navigationBar);
        ((TextView)navBar.findViewById(R.id.title)).setText(getResources().getString(R.string.change_password));
        // The back arrow is hidden; Cancel is the only way out besides a successful save.
        navBar.findViewById(R.id.backButtonContainer).setVisibility(View.GONE);
        ((Button)navBar.findViewById(R.id.buttonNegative)).setText(R.string.cancel);
        navBar.findViewById(R.id.buttonNegative).setVisibility(View.VISIBLE);
        navBar.findViewById(R.id.buttonNegative).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                hideSoftInput();
                finish();
            }
        });
        ((Button)navBar.findViewById(R.id.button)).setText(getResources().getString(R.string.save));
        navBar.findViewById(R.id.button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                attemptSave();
            }
        });

        // Enter Old Password
        View passwordCurrentView = findViewById(R.id.passwordCurrent);
        ((TextView)passwordCurrentView.findViewById(R.id.param)).setText(R.string.current_password);
        this.passwordCurrentView = (EditText)passwordCurrentView.findViewById(R.id.editText);
        this.passwordCurrentView.setHint(R.string.current_password);
        // Masks the typed characters and turns off keyboard suggestions for the current password.
        this.passwordCurrentView.setInputType(
                android.text.InputType.TYPE_CLASS_TEXT |
                android.text.InputType.TYPE_TEXT_VARIATION_PASSWORD |
                android.text.InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        this.passwordCurrentView.setPrivateImeOptions("nm");
        // With a password variation, setInputType switches an EditText to a monospace typeface.
        // Resetting it afterwards keeps the field in the default font, so this order must stay.
        this.passwordCurrentView.setTypeface(Typeface.DEFAULT);

        // Enter New Password
        View passwordNewView = findViewById(R.id.passwordNew);
        ((TextView)passwordNewView.findViewById(R.id.param)).setText(R.string.password_new_hint);
        this.passwordNewView = (EditText)passwordNewView.findViewById(R.id.editText);
        this.passwordNewView.setHint(R.string.password_new_hint);
        this.passwordNewView.setInputType(
                android.text.InputType.TYPE_CLASS_TEXT |
                android.text.InputType.TYPE_TEXT_VARIATION_PASSWORD |
                android.text.InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        this.passwordNewView.setPrivateImeOptions("nm");
        // Same reset for the new password field; moving it before setInputType would lose it.
        this.passwordNewView.setTypeface(Typeface.DEFAULT);
    }

    private boolean connecting = false;
    private void attemptSave() {
        hideSoftInput();

        if (!connecting) {

            String oldPassword = this.passwordCurrentView.getText().toString();
            String newPassword = this.passwordNewView.getText().toString();
            // The checks run in order and show one message per tap. Empty current and new
            // passwords report only the current-password error.
            if (TextUtils.isEmpty(oldPassword)) {
                notification.show(R.string.error_password, true);

            } else if (TextUtils.isEmpty(newPassword)) {
                notification.show(R.string.please_enter_a_new_password, true);

            } else {
                // Set only once validation passes, so a rejected input never leaves the screen
                // locked.
                connecting = true;

                // The new password comes before the old one in this argument list; swapping the
                // variables would send them in the wrong slots.
                APIClient.getInstance(this).updateUserEmailPassword(
                        getApplicationContext(), null, null, null, newPassword, oldPassword, new APICallback() {
                    @Override
                    public void callback(HTTPResponseObject response) {
                        connecting = false;
                        switch (response.statusCode) {

                            case 200:
                            case 201:

                                // On success the screen just closes; no local user data is changed
                                // here.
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
}
