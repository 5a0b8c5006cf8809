/*
 * The email field's Done or Enter and the navigation bar's submit button both lead to
 * attemptReset. It checks the field, swaps the form for a loading screen and posts the email
 * through APIClient. The callback swaps the screen back, clears the connecting flag and reports
 * through the NotificationView: on 200 or 201 the server's "message" or a local sentence,
 * otherwise whatever NotificationView makes of the response. The activity stays open after
 * success.
 */
package com.valdelia.android.view.register;

import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.TextView;

import com.valdelia.android.R;
import com.valdelia.android.api.APICallback;
import com.valdelia.android.api.APIClient;
import com.valdelia.android.util.HTTPResponseObject;
import com.valdelia.android.view.BaseFragmentActivity;
import com.valdelia.android.view.custom.KTEditText;
import com.valdelia.android.view.custom.NotificationView;

import org.json.JSONObject;

/**
 * Opened from SignInActivity's "forgot password" link: takes the account's email and asks the
 * server to send password reset instructions to it, then says that they were sent (or shows the
 * server's error).
 */
public class ForgotPasswordActivity extends BaseFragmentActivity {

    private static final String TAG = "ForgotPasswordActivity";

    private KTEditText emailView;
    private View formView;
    private View loadingScreenView;
    private NotificationView notification;
    /** Set while the request is in flight, so repeated submits are ignored. */
    private boolean connecting = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_forgot_password);

        // The email row is an included layout; its label and its field are found inside it, not in
        // the activity root.
        View emailFrame = findViewById(R.id.email);
        ((TextView) emailFrame.findViewById(R.id.param)).setText(R.string.email);
        emailView = (KTEditText) emailFrame.findViewById(R.id.editText);
        emailView.setHint(R.string.email_hint);
        emailView.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        emailView.setImeOptions(EditorInfo.IME_ACTION_DONE);
        emailView.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int id, KeyEvent keyEvent) {
                // IME_NULL is what the Enter key on a hardware keyboard delivers, so it submits
                // just like the Done action.
                if (id == EditorInfo.IME_ACTION_DONE || id == EditorInfo.IME_NULL) {
                    attemptReset();
                    return true;
                }
                return false;
            }
        });

        formView = findViewById(R.id.forgotPasswordForm);
        loadingScreenView = findViewById(R.id.loadingScreen);

        View navigationBar = findViewById(R.id.navigationBar);
        ((TextView) navigationBar.findViewById(R.id.title)).setText(R.string.forgot_password);
        navigationBar.findViewById(R.id.backButtonContainer).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        ((Button) navigationBar.findViewById(R.id.button)).setText(R.string.submit);
        navigationBar.findViewById(R.id.button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                attemptReset();
            }
        });

        // Used both for the empty-email error and for the server's answer.
        notification = new NotificationView(this, getLayoutInflater());
    }

    /** Checks the email and sends the reset request. */
    private void attemptReset() {
        if (connecting) return;

        // The error mark from an earlier attempt is cleared before checking again.
        emailView.setError(false);
        // Only emptiness after trimming is checked; the address format is left to the server.
        final String email = emailView.getText().toString().trim();
        if (TextUtils.isEmpty(email)) {
            notification.show(R.string.error_email, true);
            emailView.setError(true);
            emailView.refreshDrawableState();
            return;
        }
        // Refreshes the field so the cleared error mark shows.
        emailView.refreshDrawableState();
        hideSoftInput();

        // The loading screen and the flag are both set before the call, so a submit during the
        // request is blocked.
        showProgress(true);
        connecting = true;
        APIClient.getInstance(this).forgotPassword(email, new APICallback() {
            @Override
            public void callback(HTTPResponseObject response) {
                // Both are reset before the status is read, so every answer, success or error,
                // makes the form usable again.
                showProgress(false);
                connecting = false;
                // 201 is handled the same as 200.
                switch (response.statusCode) {
                    case 200:
                    case 201: {
                        // The server's own words when it gives them.
                        String message = null;
                        try {
                            // Any failure here leaves message null and falls back to the local
                            // text: a null or non-JSON body, or a body without a "message" key.
                            message = new JSONObject(response.response).getString("message");
                        } catch (Exception e) {
                            // no message in the answer
                        }
                        if (TextUtils.isEmpty(message)) {
                            // The local text has the trimmed email inserted.
                            message = getString(R.string.password_reset_sent, email);
                        }
                        notification.show(message, false);
                        break;
                    }
                    default:
                        // Any other status is passed whole to NotificationView to render.
                        notification.show(response);
                        break;
                }
            }
        });
    }

    private void showProgress(final boolean show) {
        // Posted to the UI thread so that callers on any thread, the API callback included, can
        // use it.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                formView.setVisibility(show ? View.GONE : View.VISIBLE);
                loadingScreenView.setVisibility(show ? View.VISIBLE : View.GONE);
            }
        });
    }
}
