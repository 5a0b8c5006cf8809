/*
 * Collects a new user's name, optional mobile number, email and password, confirms the email in a
 * dialog and then sends the registration to the API. onCreate wires the form and focus chain,
 * seeds email suggestions from device accounts and starts the password hidden. attemptRegister
 * resets error marks, snapshots the fields into instance variables, checks for blanks and, on
 * success, shows the confirmation dialog whose positive button calls registerUser. registerUser
 * builds a User from those snapshots and campaign values in preferences, and its callback routes
 * to the next step by HTTP status. The connecting flag blocks a second attempt while a request is
 * outstanding.
 */
package com.valdelia.android.view.register;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.annotation.RequiresPermission;
import android.telephony.PhoneNumberFormattingTextWatcher;
import android.telephony.PhoneNumberUtils;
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
import android.widget.EditText;
import android.widget.TextView;

import com.valdelia.android.R;
import com.valdelia.android.api.APICallback;
import com.valdelia.android.api.APIClient;
import com.valdelia.android.layer.LayerManager;
import com.valdelia.android.model.User;
import com.valdelia.android.permission.AccountPermissionUtil;
import com.valdelia.android.util.DebugLog;
import com.valdelia.android.util.HTTPResponseObject;
import com.valdelia.android.view.BaseFragmentActivity;
import com.valdelia.android.view.WebViewActivity;
import com.valdelia.android.view.custom.KTAutoCompleteTextView;
import com.valdelia.android.view.custom.KTDialogFragment;
import com.valdelia.android.view.custom.KTEditText;
import com.valdelia.android.view.custom.KTTextView;
import com.valdelia.android.view.custom.NotificationView;

import java.util.ArrayList;
import java.util.regex.Pattern;

public class RegisterActivity extends BaseFragmentActivity {

    private static final String TAG = "RegisterActivity";

    // UI references.
    private KTAutoCompleteTextView emailView;
    private KTEditText passwordView;
    private View loginFormView;
    private View loadingScreenView;

    NotificationView notification;

    private KTEditText firstNameView;
    private KTEditText lastNameView;
    private EditText mobileView;
    private KTTextView nameLabel;
    private KTTextView emailLabel;
    private KTTextView passwordLabel;
    /**
     * Snapshots of the form taken by attemptRegister; registerUser reads these rather than the
     * views, so it sends what was checked, including the cleaned mobile number.
     */
    private String firstName;
    private String lastName;
    private String mobile;
    private String email;
    private String password;
    private Button showButton;

    /**
     * Set when registerUser sends the request and cleared in its callback; while true,
     * attemptRegister returns at once, so repeated taps cannot send a second registration.
     */
    private boolean connecting = false;

    /**
     * Consulted by initEmailSuggestions to decide whether device accounts may be read.
     */
    private AccountPermissionUtil permissionUtil;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_register);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        permissionUtil = new AccountPermissionUtil();

        // Flag first open and app start in app preferences
        SharedPreferences sharedPref = getSharedPreferences("keep_truckin_prefs", Context.MODE_PRIVATE);
        // Both flags are set to true on every creation of this screen, overwriting any earlier
        // value in this private preferences file.
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putBoolean("first_open", true);
        editor.putBoolean("app_start", true);
        // commit writes synchronously, so the flags are on disk before the rest of setup runs.
        editor.commit();

        APIClient.getInstance(getApplicationContext()).refreshAdvertiserID(this.getApplicationContext());

        // Set up the register form.
        View nameRow = findViewById(R.id.name);
        nameLabel = (KTTextView)nameRow.findViewById(R.id.param);
        nameLabel.setText(R.string.name);
        firstNameView = (KTEditText)nameRow.findViewById(R.id.editText);
        firstNameView.setHint(R.string.first_name_hint);
        firstNameView.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES | InputType.TYPE_TEXT_VARIATION_PERSON_NAME);
        firstNameView.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI | EditorInfo.IME_ACTION_NEXT);
        // Each Next action moves focus along first name, last name, email, password; returning
        // false still lets the editor's default handling run.
        firstNameView.setOnEditorActionListener(new EditText.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int id, KeyEvent event) {
                if (id == EditorInfo.IME_ACTION_NEXT) {
                    lastNameView.requestFocus();
                }
                return false;
            }
        });
        lastNameView = (KTEditText)nameRow.findViewById(R.id.editText2);
        lastNameView.setHint(R.string.last_name_hint);
        lastNameView.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES | InputType.TYPE_TEXT_VARIATION_PERSON_NAME);
        lastNameView.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI | EditorInfo.IME_ACTION_NEXT);
        lastNameView.setOnEditorActionListener(new EditText.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int id, KeyEvent event) {
                if (id == EditorInfo.IME_ACTION_NEXT) {
                    emailView.requestFocus();
                }
                return false;
            }
        });

        View mobileRow = findViewById(R.id.mobile);
        ((TextView)mobileRow.findViewById(R.id.param)).setText(R.string.mobile);
        mobileView = (EditText) mobileRow.findViewById(R.id.editText);
        mobileView.setHint(R.string.mobile_hint);
        mobileView.setInputType(InputType.TYPE_CLASS_PHONE);
        // The watcher inserts separators as the user types; attemptRegister strips them again
        // before the number is stored.
        mobileView.addTextChangedListener(new PhoneNumberFormattingTextWatcher());
        mobileRow.setVisibility(View.VISIBLE);

        View emailRow = findViewById(R.id.email);
        emailLabel = (KTTextView)emailRow.findViewById(R.id.param);
        emailLabel.setText(R.string.email);
        emailView = (KTAutoCompleteTextView)emailRow.findViewById(R.id.editText);
        emailView.setHint(R.string.email_hint);
        emailView.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        emailView.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI | EditorInfo.IME_ACTION_NEXT);
        emailView.setOnEditorActionListener(new EditText.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int id, KeyEvent event) {
                if (id == EditorInfo.IME_ACTION_NEXT) {
                    passwordView.requestFocus();
                }
                return false;
            }
        });
        // Picking a suggested account from the dropdown jumps straight to the password, as
        // pressing Next would.
        emailView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                passwordView.requestFocus();
            }
        });
        // Must run after emailView is assigned above, because it installs the adapter on that
        // view.
        initEmailSuggestions();

        View passwordRow = findViewById(R.id.password);
        passwordLabel = (KTTextView)passwordRow.findViewById(R.id.param);
        passwordLabel.setText(R.string.password);
        passwordView = (KTEditText)passwordRow.findViewById(R.id.editText);
        // The field starts with the visible-password variation; the togglePassword call after the
        // Show button is set up flips it to hidden, so the first frame the user sees masks the
        // password.
        passwordView.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        passwordView.setPrivateImeOptions("nm");
        passwordView.setHint(R.string.enter_password);

		// Sets a sans-serif font explicitly; togglePassword sets it again after every input type
		// change.
		passwordView.setTypeface(
				Typeface.create("sans-serif", Typeface.NORMAL));

        // Registers a custom action id labelled Next; the listener below matches the same 999 to
        // submit the form.
        passwordView.setImeActionLabel(getResources().getString(R.string.next), 999);
        passwordView.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int id, KeyEvent keyEvent) {
                // Either the custom Next action or a plain Enter key (IME_NULL) submits; returning
                // true marks the event consumed so focus does not move on.
                if (id == 999 || id == EditorInfo.IME_NULL) {
                    attemptRegister();
                    return true;
                }
                return false;
            }
        });

        showButton = (Button)passwordRow.findViewById(R.id.linkButton);
        showButton.setVisibility(View.VISIBLE);
        showButton.setText(R.string.show);
        showButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                togglePassword();
            }
        });

        // Needs showButton and passwordView both assigned, since togglePassword updates the button
        // label.
        togglePassword();

        loginFormView = findViewById(R.id.loginForm);
        loadingScreenView = findViewById(R.id.loadingScreen);

        // Set up title
        View navigationBar = findViewById(R.id.navigationBar);
        ((TextView)navigationBar.findViewById(R.id.title)).setText(getResources().getString(R.string.create_account));

        // Set up back button
        navigationBar.findViewById(R.id.backButtonContainer).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });

        // Set up button
        ((Button)navigationBar.findViewById(R.id.button)).setText(getResources().getString(R.string.next));
        navigationBar.findViewById(R.id.button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                attemptRegister();
            }
        });

        // Set up terms of service link
        findViewById(R.id.termsOfService).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(RegisterActivity.this, WebViewActivity.class);
                intent.putExtra("extra_url", "https://api.vendor.example/mobile/tos");
                intent.putExtra("extra_title", getResources().getString(R.string.terms_of_service));
                startActivity(intent);
            }
        });

        // Set up privacy policy link
        findViewById(R.id.privacyPolicy).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(RegisterActivity.this, WebViewActivity.class);
                intent.putExtra("extra_url", "https://api.vendor.example/mobile/privacy");
                intent.putExtra("extra_title", getResources().getString(R.string.privacy_policy));
                startActivity(intent);
            }
        });

        // UI elements
        notification = new NotificationView(this, getLayoutInflater());

        // Display keyboard
        firstNameView.requestFocus();
        // The window asks for the keyboard to start hidden, so it is shown explicitly for the
        // first name field after a 200 ms delay.
        firstNameView.postDelayed(new Runnable() {
            @Override
            public void run() {
                InputMethodManager keyboard = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                keyboard.showSoftInput(firstNameView, 0);
            }
        }, 200);
    }

    /**
     * Swaps the password field between masked and plain text and updates the Show/Hide label to
     * match; it is used both at startup and on each button tap.
     */
    private void togglePassword() {
        int position = passwordView.getSelectionEnd();
        // XOR with both variation flags removes whichever of the two is present and adds the
        // other, so calling this twice restores the original input type.
        passwordView.setInputType(passwordView.getInputType() ^ InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD ^ InputType.TYPE_TEXT_VARIATION_PASSWORD);
        // Puts back the caret position read before the input type change, so the cursor stays
        // where the user left it.
        passwordView.setSelection(position);

                passwordView.setTypeface(
                                Typeface.create("sans-serif", Typeface.NORMAL));

        // The label reads hide only when every bit of the mask is set in the new input type, and
        // show otherwise.
        showButton.setText((passwordView.getInputType() & 0x00000090) == 0x00000090 ? R.string.hide : R.string.show);
    }

    /**
     * Initialize filter for AutoCompleteTextView.
     */
    @RequiresPermission(Manifest.permission.GET_ACCOUNTS)
    private void initEmailSuggestions() {
        // Without the accounts permission nothing is installed and the email field is a plain text
        // box.
        boolean hasPermission = permissionUtil.hasPermission(this);
        if (hasPermission) {
            Pattern emailPattern = Patterns.EMAIL_ADDRESS;
            Account[] accounts;
            AccountManager accountManager = AccountManager.get(this);
            if (accountManager != null) {
                ArrayList<String> emails = new ArrayList<String>();
                accounts = accountManager.getAccounts();
                for (Account account : accounts) {
                    // Keeps only account names that match the platform email pattern and skips
                    // repeats, so two accounts with the same address give one suggestion.
                    if (emailPattern.matcher(account.name).matches() && !emails.contains(account.name))
                        emails.add(account.name);
                }
                if (emails.size() > 0) {
                    ArrayAdapter<String> autoCompleteAdapter = new ArrayAdapter<String>(this, R.layout.dropdown_item, emails);
                    // A threshold of 1 makes suggestions appear after the first typed character;
                    // with no matching accounts no adapter is set at all.
                    emailView.setThreshold(1);
                    emailView.setAdapter(autoCompleteAdapter);
                }
            }
        }
    }


    /**
     * Attempts to register the account specified by the register form.
     * If there are form errors (missing fields), the errors are presented
     * and no actual register attempt is made.
     */
    public void attemptRegister() {
        // A request is already in flight; see the connecting field.
        if (connecting) {
            return;
        }

        // Hide keyboard
        hideSoftInput();

        // Reset errors.
        firstNameView.setError(false);
        lastNameView.setError(false);
        emailLabel.setError(false);
        emailView.setError(false);
        passwordLabel.setError(false);
        passwordView.setError(false);
        nameLabel.setError(false);
        notification.hide();

        // Store values at the time of the register attempt.
        firstName = firstNameView.getText().toString();
        lastName = lastNameView.getText().toString();
        mobile = mobileView.getText().toString();
		// stripSeparators drops spaces, dashes and parentheses added by the formatting watcher;
		// the mobile field is never required, so it may end up empty.
		mobile = PhoneNumberUtils.stripSeparators(mobile);
        DebugLog.d(TAG, "mobile/phone: " + mobile);
        // Drops a leading country code 1 only when more than ten digits remain, e.g. 12223334444
        // becomes 2223334444 while 2223334444 stays unchanged.
        if (mobile.startsWith("1") && mobile.length() > 10)
            mobile = mobile.substring(1);

		 DebugLog.d(TAG, "mobile/phone formatted: " + mobile);

        email = emailView.getText().toString();
        password = passwordView.getText().toString();

        // The checks form an else-if chain in the order first name, last name, email, password, so
        // only the first blank field is reported; only emptiness is tested.
        boolean cancel = false;

        // Check for a valid first name.
        if (TextUtils.isEmpty(firstName)) {
            notification.show(R.string.error_first_name, true);
            nameLabel.setError(true);
            firstNameView.setError(true);
            cancel = true;
        } else if (TextUtils.isEmpty(lastName)) {
            notification.show(R.string.error_last_name, true);
            nameLabel.setError(true);
            lastNameView.setError(true);
            cancel = true;
        } else if (TextUtils.isEmpty(email)) {
            notification.show(R.string.error_email, true);
            emailLabel.setError(true);
            emailView.setError(true);
            cancel = true;
        }
        else if (TextUtils.isEmpty(password)) {
            notification.show(R.string.error_password_empty, true);
            passwordLabel.setError(true);
            passwordView.setError(true);
            cancel = true;
        }

        // refresh the drawable state
        nameLabel.refreshDrawableState();
        firstNameView.refreshDrawableState();
        lastNameView.refreshDrawableState();
        emailLabel.refreshDrawableState();
        emailView.refreshDrawableState();
        passwordLabel.refreshDrawableState();
        passwordView.refreshDrawableState();

        // Passing the checks does not register yet; the user must confirm the email in a dialog
        // first.
        if (! cancel) {

            // Show YouEnteredYourEmail dialog
            final KTDialogFragment fragment = KTDialogFragment.newInstance(getResources().getString(R.string.you_entered_your_email_as) + email, getResources().getString(R.string.is_this_correct), R.string.yes, R.string.no);
            fragment.setIconID(R.drawable.email_large);
            fragment.show(getSupportFragmentManager(), "confirm_email");
            // The positive button starts registration before dismissing; isAdded avoids dismissing
            // a dialog no longer attached to the fragment manager.
            fragment.setButtonClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    registerUser();
                    if (fragment.isAdded()) {
                        fragment.dismiss();
                    }
                }
            });

        }
    }

    /**
     * Sends the registration using the snapshots stored by attemptRegister, so it must only run
     * after a passing attemptRegister.
     */
    private void registerUser() {
        // Show a progress spinner, and kick off a background task to
        // perform the user register attempt.
        showProgress(true);
        // Set before the request so attemptRegister ignores further taps until the callback clears
        // it.
        connecting = true;

        User user = new User();
        user.first_name = firstName;
        user.last_name = lastName;
        user.phone = mobile;
        user.email = email;
        user.password = password;
        // Campaign values come from a separate preferences file and are null when never stored.
        final SharedPreferences preferences = getSharedPreferences("app_prefs", MODE_PRIVATE);
        user.utm_medium = preferences.getString("utm_medium", null);
        user.utm_source = preferences.getString("utm_source", null);
        user.utm_campaign = preferences.getString("utm_campaign", null);

        APIClient.getInstance(this).registerNewUser(getApplicationContext(), user, new APICallback() {

            @Override
            public void callback(HTTPResponseObject response) {
                // The callback clears the spinner and the busy flag first, so the form is usable
                // again after any response.
                showProgress(false);
                connecting = false;
                // 200 and 201 both count as success and fall through to the same branch.
                switch (response.statusCode) {
                    case 200: // OK
                    case 201: // created
                        // Register new user
                        Intent intent = new Intent(RegisterActivity.this, RegisterCarrierSearchActivity.class);
                        startActivity(intent);
                        // Finishing removes this screen from the back stack, so Back from the next
                        // step does not return to the form.
                        finish();
                        // Clear UTM params
                        SharedPreferences.Editor e = preferences.edit();
                        e.putString("utm_medium", null);
                        e.putString("utm_source", null);
                        e.putString("utm_campaign", null);
                        e.commit();

                        // Only reached on success, after the campaign values are cleared so they
                        // are sent with one registration only.
                        LayerManager.getInstance(getApplicationContext()).connectAndAuthenticate();
                        break;
                    // A 412 opens the device time screen but keeps this activity, so the user can
                    // come back and try again.
                    case 412: // precondition failed
                        Intent invalidTimeIntent = new Intent(RegisterActivity.this, DeviceTimeActivity.class);
                        startActivity(invalidTimeIntent);
                        break;
                    // Any other status leaves the user on the form with the response shown in the
                    // notification view.
                    default:
                        notification.show(response);
                }
            }
        });
    }

    /**
     * Shows the progress UI and hides the login form.
     */
    private void showProgress(final boolean show) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                loginFormView.setVisibility(show ? View.GONE : View.VISIBLE);
                loadingScreenView.setVisibility(show ? View.VISIBLE : View.GONE);
            }
        });
    }

}
