/*
 * Runs the sign-in screen: it prefills and wires an email-or-username field and a password field,
 * validates them, and sends the credentials to APIClient.authenticate. The response code decides
 * what happens next. On success, the returned user's fields pick the next registration or main
 * screen and LayerManager is started. A 409 opens SignInForceActivity, and when that returns
 * RESULT_OK the login is retried with forceLogin set. A 412 opens DeviceTimeActivity, and other
 * codes show the response in the notification view. The connecting flag blocks a second request
 * while one is pending, and onResume closes the screen whenever an authentication token is already
 * stored.
 */
package com.valdelia.android.view.register;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.RequiresPermission;
import android.text.InputType;
import android.text.TextUtils;
import android.util.Patterns;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.TextView;

import com.valdelia.android.R;
import com.valdelia.android.api.APICallback;
import com.valdelia.android.api.APIClient;
import com.valdelia.android.api.APIDataParser;
import com.valdelia.android.layer.LayerManager;
import com.valdelia.android.model.User;
import com.valdelia.android.permission.AccountPermissionUtil;
import com.valdelia.android.util.DebugLog;
import com.valdelia.android.util.HTTPResponseObject;
import com.valdelia.android.view.BaseFragmentActivity;
import com.valdelia.android.view.MainActivity;
import com.valdelia.android.view.custom.KTAutoCompleteTextView;
import com.valdelia.android.view.custom.KTEditText;
import com.valdelia.android.view.custom.NotificationView;

import java.util.ArrayList;
import java.util.regex.Pattern;

public class SignInActivity extends BaseFragmentActivity
{
    private static final String TAG = "SignInActivity";
    private KTAutoCompleteTextView emailView;
    private KTEditText passwordView;
    private View loginFormView;
    private View loadingScreenView;
    /**
     * Starting id handed out to the two input fields; it is incremented after each use so the
     * fields get distinct ids.
     */
    private int baseID = 4444;
    /**
     * True from the moment a request is sent until its callback runs; attemptLogin returns early
     * while it is set.
     */
    private boolean connecting = false;
    /**
     * Passed to authenticate. It is set only after SignInForceActivity returns RESULT_OK for
     * request 1401, and it stays set for later attempts in this activity.
     */
    private boolean forceLogin = false;
    NotificationView notification;
    private AccountPermissionUtil permissionUtil;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_sign_in);

        permissionUtil = new AccountPermissionUtil();
        // Keeps the soft keyboard hidden when the screen opens.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        String notificationMsg = "";
        final Bundle extras = getIntent().getExtras();
        if (extras != null) {
            // Optional message passed by the caller; when it is non-empty it is shown at the end
            // of onCreate in place of the login header.
            notificationMsg = extras.getString("extra_notification_message");
        }
        SharedPreferences prefs = getSharedPreferences("keep_truckin_prefs", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        // Both flags are written as true each time this screen is created, and commit writes them
        // synchronously.
        editor.putBoolean("first_open", true);
        editor.putBoolean("app_start", true);
        editor.commit();

        //Refresh the advertiser ID
        APIClient.getInstance(getApplicationContext()).refreshAdvertiserID(getApplicationContext());

        View emailFrame = findViewById(R.id.email);
        ((TextView)emailFrame.findViewById(R.id.param)).setText(R.string.email_slash_username);

        emailView = (KTAutoCompleteTextView)emailFrame.findViewById(R.id.editText);
        emailView.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        emailView.setImeOptions(EditorInfo.IME_ACTION_NEXT);
        emailView.setId(baseID++);
        emailView.setOnEditorActionListener(new TextView.OnEditorActionListener()
        {
            @SuppressWarnings("SameReturnValue")
            @Override
            public boolean onEditorAction(TextView textView, int id, KeyEvent keyEvent)
            {
                // Moves focus to the password field on the keyboard's Next action; returning false
                // leaves the event unconsumed.
                if(id == EditorInfo.IME_ACTION_NEXT) {
                    passwordView.requestFocus();
                }

                return false;
            }
        });
        // Picking a suggested account also jumps to the password field.
        emailView.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                passwordView.requestFocus();
            }
        });
        initEmailSuggestions();

        String email = "";
        // The prefill prefers the last stored username over the last stored email; if neither is
        // stored, the field stays empty.
        if (TextUtils.isEmpty(email)) {
            SharedPreferences preferences = getSharedPreferences("app_prefs", Context.MODE_PRIVATE);
            String lastUserEmail = preferences.getString("last_user_email", null);
            String lastUsername = preferences.getString("last_username", null);
            if (!TextUtils.isEmpty(lastUsername)) {
                email = lastUsername;
            } else if (!TextUtils.isEmpty(lastUserEmail)) {
                email = lastUserEmail;
            }
        }
        emailView.setText(email);

        View passwordFrame = findViewById(R.id.password);
        ((TextView)passwordFrame.findViewById(R.id.param)).setText(R.string.password);

        passwordView = (KTEditText)passwordFrame.findViewById(R.id.editText);
        passwordView.setId(baseID++);
        passwordView.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        passwordView.setPrivateImeOptions("nm");
        passwordView.setTypeface(Typeface.create("sans-serif", Typeface.NORMAL));
        // 999 is a custom action id: the keyboard's action key is labelled Next, and the listener
        // below treats 999 as submit.
        passwordView.setImeActionLabel(getResources().getString(R.string.next), 999);
        passwordView.setOnEditorActionListener(new TextView.OnEditorActionListener()
        {
            @SuppressWarnings("SameReturnValue")
            @Override
            public boolean onEditorAction(TextView textView, int id, KeyEvent keyEvent)
            {
                // IME_NULL is what the Enter key on a hardware keyboard sends, so both it and the
                // custom action submit the form; returning true consumes the event.
                if(id == 999 || id == EditorInfo.IME_NULL) {
                    attemptLogin();
                    return true;
                }

                return false;
            }
        });

        final Button showButton = (Button)passwordFrame.findViewById(R.id.linkButton);
        showButton.setVisibility(View.VISIBLE);
        showButton.setText(R.string.show);
        showButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The cursor position is saved so it can be put back at the same spot after the
                // input type changes.
                int cursorPosition = passwordView.getSelectionEnd();
                // XORing with both variation flags swaps one for the other: PASSWORD is 0x80 and
                // VISIBLE_PASSWORD is 0x90, so 0x81 becomes 0x91 and then back to 0x81.
                passwordView.setInputType(
                        passwordView.getInputType() ^
                        InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD ^
                        InputType.TYPE_TEXT_VARIATION_PASSWORD);
                passwordView.setSelection(cursorPosition);
                // Keep the same typeface after changing the input type
                passwordView.setTypeface(Typeface.create("sans-serif", Typeface.NORMAL));

                int flags = passwordView.getInputType();
                // Masks with the visible variation: 0x91 & 0x90 equals 0x90 and shows Hide, while
                // 0x81 & 0x90 gives 0x80 and shows Show.
                showButton.setText((flags & InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD) == InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD ? R.string.hide : R.string.show);
            }
        });

        loginFormView = findViewById(R.id.loginForm);
        loadingScreenView = findViewById(R.id.loadingScreen);

        View navigationBar = findViewById(R.id.navigationBar);
        ((TextView)navigationBar.findViewById(R.id.title)).setText(getResources().getString(R.string.log_in));
        navigationBar.findViewById(R.id.backButtonContainer).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                finish();
            }
        });
        ((Button)navigationBar.findViewById(R.id.button)).setText(getResources().getString(R.string.submit));
        navigationBar.findViewById(R.id.button).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                attemptLogin();
            }
        });
        findViewById(R.id.forgotPassword).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                Intent nextIntent = new Intent(SignInActivity.this, ForgotPasswordActivity.class);
                startActivity(nextIntent);
            }
        });

        notification = new NotificationView(this, getLayoutInflater());
        // A message from the caller replaces the header: it is shown without the fade animation,
        // and the header is made invisible so it still keeps its space.
        if (!TextUtils.isEmpty(notificationMsg))
        {
            notification.enableFadeAnimation(false);
            notification.show(notificationMsg, false);
            findViewById(R.id.loginHeader).setVisibility(View.INVISIBLE);
        }
    }

    @Override
    protected void onResume()
    {
        super.onResume();

        SharedPreferences settings = SignInActivity.this.getSharedPreferences("keep_truckin_prefs", Context.MODE_PRIVATE);
        String token = settings.getString("authentication_token", null);

        DebugLog.d(TAG, "onResume token present: " + (token != null));
        // A stored token means a session already exists, so sign-in is skipped by closing this
        // screen; this check also runs when returning here from other screens.
        if (token != null) {
            finish();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        // 1401 matches the request code used when a 409 response opens SignInForceActivity; only a
        // RESULT_OK retries the login, with forceLogin set.
        if (requestCode == 1401 && resultCode == Activity.RESULT_OK) {
            forceLogin = true;
            attemptLogin();
        }
    }

    @RequiresPermission(android.Manifest.permission.GET_ACCOUNTS)
    private void initEmailSuggestions()
    {

        // Suggestions are built only when the account permission is granted; otherwise the field
        // has no dropdown.
        boolean hasAccountsPermission = permissionUtil.hasPermission(this);

        if (hasAccountsPermission) {
            Pattern emailPattern = Patterns.EMAIL_ADDRESS;

            AccountManager accountManager = AccountManager.get(this);
            if (accountManager != null)
            {
                final ArrayList<String> suggestions = new ArrayList<>();
                // Get all the accounts on the device
                Account[] accounts = accountManager.getAccounts();
                // Check email validity and if not yet a suggestion, store the account name
                for (Account account : accounts)
                {
                    // Keeps only account names that look like email addresses and skips
                    // duplicates, so two accounts under the same address give one entry.
                    if (emailPattern.matcher(account.name).matches() && !suggestions.contains(account.name))
                        suggestions.add(account.name);
                }

                if (suggestions.size() > 0)
                {
                    ArrayAdapter<String> arrayAdapter = new ArrayAdapter<>(this, R.layout.dropdown_item, suggestions);
                    // A threshold of 1 opens the dropdown after the first typed character.
                    emailView.setThreshold(1);
                    emailView.setAdapter(arrayAdapter);
                }
            }
        }
    }

    public void attemptLogin()
    {
        if (connecting) return;

        boolean cancel = false;
        // Clears both error states before validating, so an earlier error does not linger.
        emailView.setError(false);
        passwordView.setError(false);

        InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(emailView.getWindowToken(), 0);
        imm.hideSoftInputFromWindow(passwordView.getWindowToken(), 0);

        String email = emailView.getText().toString();
        String password = passwordView.getText().toString();

        // Checks the email first and the password only when the email is present, so at most one
        // error is shown per attempt.
        if (TextUtils.isEmpty(email)) {
            notification.show(R.string.error_username_email, true);
            emailView.setError(true);
            cancel = true;
        } else if (TextUtils.isEmpty(password)) {
            notification.show(R.string.error_password, true);
            passwordView.setError(true);
            cancel = true;
        }

        // Refreshes the drawables so the cleared or newly set error state shows at once.
        emailView.refreshDrawableState();
        passwordView.refreshDrawableState();

        if (!cancel) {
            showProgress(true);
            connecting = true;
            APIClient.getInstance(this).authenticate(getApplicationContext(), email, password, forceLogin, new APICallback() {
                @Override
                public void callback(HTTPResponseObject response) {
                    // Hides the loading screen and clears the guard before branching, so every
                    // status code returns the form to an editable state.
                    showProgress(false);
                    connecting = false;
                    switch (response.statusCode) {
                        case 200:
                        case 201: {
                            User user = APIDataParser.getUser(response.response);
                            Intent nextIntent;

                            // A user with a carrier name, or with both a cycle and a time zone,
                            // goes to MainActivity only when first name, last name, cycle and time
                            // zone are all present, and otherwise to RegisterNextActivity. Any
                            // other user goes to RegisterCarrierSearchActivity. For example, a
                            // user with a carrier but no cycle goes to RegisterNextActivity.
                            if (!TextUtils.isEmpty(user.carrier_name)
                                    || (!TextUtils.isEmpty(user.cycle) && !TextUtils.isEmpty(user.time_zone))) {
                                if (TextUtils.isEmpty(user.first_name)
                                    || TextUtils.isEmpty(user.last_name)
                                    || TextUtils.isEmpty(user.cycle)
                                    || TextUtils.isEmpty(user.time_zone)) {
                                    nextIntent = new Intent(SignInActivity.this, RegisterNextActivity.class);
                                } else nextIntent = new Intent(SignInActivity.this, MainActivity.class);
                            } else nextIntent = new Intent(SignInActivity.this, RegisterCarrierSearchActivity.class);

                            // Starts the LayerManager connection before the next screen opens and
                            // this one closes.
                            LayerManager.getInstance(getApplicationContext()).connectAndAuthenticate();

                            startActivity(nextIntent);
                            finish();
                        }
                        break;
                        case 409: {
                            Intent nextIntent = new Intent(SignInActivity.this, SignInForceActivity.class);
                            // The result comes back in onActivityResult under request code 1401.
                            startActivityForResult(nextIntent, 1401);
                            break;
                        }
                        case 400: {
                            // Clears and focuses the password field, then falls through to default
                            // so the response is also shown in the notification.
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    passwordView.setText("");
                                    passwordView.requestFocus();
                                }
                            });
                        }
                        default: {
                            notification.show(response);
                            break;
                        }
                        // A 412 opens DeviceTimeActivity while this screen stays open; the case
                        // still matches even though it comes after default.
                        case 412: {
                            Intent nextIntent = new Intent(SignInActivity.this, DeviceTimeActivity.class);
                            startActivity(nextIntent);
                            break;
                        }
                    }
                }
            });
        }
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB_MR2)
    private void showProgress(final boolean show)
    {
        // Posted to the UI thread because it is also called from the API callback; the form and
        // the loading screen are swapped together on each call.
        runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                loginFormView.setVisibility(show ? View.GONE : View.VISIBLE);
                loadingScreenView.setVisibility(show ? View.VISIBLE : View.GONE);
            }
        });
    }
}
