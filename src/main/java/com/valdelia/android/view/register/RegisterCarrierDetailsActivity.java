/*
 * Collects the carrier name and main office address after registration and saves them onto the
 * current user through the API. onCreate wires the fields into a Next-action focus chain, fills
 * the state spinner with full and abbreviated state names and hooks city typing to a lookup
 * helper. attemptRegister hides the keyboard, copies the fields onto the user from GlobalData and
 * sends an update; no field is checked for emptiness first. On success it opens the main screen if
 * the user already has a cycle and time zone, otherwise the next registration step, and returns
 * RESULT_OK to its caller.
 */
package com.valdelia.android.view.register;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.valdelia.android.R;
import com.valdelia.android.api.APICallback;
import com.valdelia.android.api.APIClient;
import com.valdelia.android.model.User;
import com.valdelia.android.singleton.GlobalData;
import com.valdelia.android.util.HTTPResponseObject;
import com.valdelia.android.util.USStatesUtil;
import com.valdelia.android.util.Util;
import com.valdelia.android.view.BaseActivity;
import com.valdelia.android.view.MainActivity;
import com.valdelia.android.view.custom.MultiAdapterSpinner;
import com.valdelia.android.view.custom.NotificationView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class RegisterCarrierDetailsActivity extends BaseActivity {

    NotificationView notification;

    private EditText carrierView;
    private EditText mainOfficeStreetView;
    private AutoCompleteTextView mainOfficeCityView;
    private MultiAdapterSpinner mainOfficeStateView;
    private EditText mainOfficeZipView;
    /**
     * Built in onCreate in the same order as the state names resource, one abbreviation per full
     * name, and given to the spinner together with that list.
     */
    ArrayList<String> abbreviatedStates;

    /**
     * Guards attemptRegister against a second update while one is pending; set before the request
     * and cleared at the start of its callback.
     */
    private boolean connecting = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_register_carrier_details);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        // Set up view
        View nameRow = findViewById(R.id.name);
        ((TextView)nameRow.findViewById(R.id.param)).setText(R.string.carrier_name);
        carrierView = (EditText)nameRow.findViewById(R.id.editText);
        carrierView.setHint(R.string.carrier_name);
        carrierView.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES | InputType.TYPE_TEXT_VARIATION_POSTAL_ADDRESS);
        carrierView.setImeOptions(EditorInfo.IME_ACTION_NEXT);
        // Next on each field moves focus carrier name, street, city, then the state spinner; the
        // zip field has no handler here.
        carrierView.setOnEditorActionListener(new EditText.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int id, KeyEvent event) {
                if (id == EditorInfo.IME_ACTION_NEXT) {
                    mainOfficeStreetView.requestFocus();
                }
                return false;
            }
        });

        View mainOfficeView = findViewById(R.id.mainOffice);
        ((TextView)mainOfficeView.findViewById(R.id.param)).setText(R.string.main_office_address);
        mainOfficeStreetView = (EditText)mainOfficeView.findViewById(R.id.street);
        mainOfficeStreetView.setHint(R.string.main_office_street_hint);
        mainOfficeStreetView.setImeOptions(EditorInfo.IME_ACTION_NEXT);
        mainOfficeStreetView.setOnEditorActionListener(new EditText.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int id, KeyEvent event) {
                if (id == EditorInfo.IME_ACTION_NEXT) {
                    mainOfficeCityView.requestFocus();
                }
                return false;
            }
        });
        mainOfficeCityView = (AutoCompleteTextView)mainOfficeView.findViewById(R.id.city);
        mainOfficeCityView.setHint(R.string.main_office_city_hint);
        mainOfficeCityView.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // count of 1 means a single character was just inserted, as when typing; pastes
                // and deletions trigger no lookup.
                if (count == 1) {
                    // Falls back to null when the spinner is not yet assigned or nothing is
                    // selected, so the city lookup runs without a state filter.
                    String state = mainOfficeStateView != null && mainOfficeStateView.getSelectedItem() != null ? (String)mainOfficeStateView.getSelectedItem() : null;
                    Util.searchCity(RegisterCarrierDetailsActivity.this, s.toString(), state, null, mainOfficeCityView, mainOfficeStateView);
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });
        mainOfficeCityView.setImeOptions(EditorInfo.IME_ACTION_NEXT);
        mainOfficeCityView.setOnEditorActionListener(new EditText.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int id, KeyEvent event) {
                if (id == EditorInfo.IME_ACTION_NEXT) {
                    mainOfficeStateView.requestFocus();
                }
                return false;
            }
        });
        mainOfficeZipView = (EditText)mainOfficeView.findViewById(R.id.zip);
        mainOfficeZipView.setHint(R.string.main_office_zip_hint);
        List<String> states = Arrays.asList(getResources().getStringArray(R.array.us_states));
        abbreviatedStates = new ArrayList<String>();
        for (String state : states) {
            abbreviatedStates.add(USStatesUtil.getStateAbbreviation(state));
        }
        mainOfficeStateView = (MultiAdapterSpinner)mainOfficeView.findViewById(R.id.state);
        // Receives the hint text, -1 and both lists; whatever item it reports as selected is later
        // cast to String and stored as the carrier state.
        mainOfficeStateView.init(getResources().getString(R.string.main_office_state_hint), -1, abbreviatedStates, states);

        // Set up title
        View navigationBar = findViewById(R.id.navigationBar);
        ((TextView)navigationBar.findViewById(R.id.title)).setText(getResources().getString(R.string.enter_carrier_details));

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

        // UI elements
        notification = new NotificationView(this, getLayoutInflater());
    }

    /**
     * Unlike the first registration screen there is no blank-field check and no progress screen;
     * the update is sent straight away.
     */
    public void attemptRegister() {
        if (connecting) {
            return;
        }

        // Hides the keyboard by each field's window token, so whichever field had focus loses it.
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(carrierView.getWindowToken(),0);
        imm.hideSoftInputFromWindow(mainOfficeStreetView.getWindowToken(),0);
        imm.hideSoftInputFromWindow(mainOfficeCityView.getWindowToken(),0);
        imm.hideSoftInputFromWindow(mainOfficeStateView.getWindowToken(),0);
        imm.hideSoftInputFromWindow(mainOfficeZipView.getWindowToken(), 0);

        // Reset errors.
        notification.hide();

        // update user
        User user = GlobalData.getInstance().getUser(getApplicationContext());
        // These assignments change the shared user object itself before the server confirms, so a
        // failed update still leaves the new values in memory.
        user.carrier_name = carrierView.getText().toString();
        user.carrier_street = mainOfficeStreetView.getText().toString();
        user.carrier_city = mainOfficeCityView.getText().toString();
        user.carrier_state = (String)mainOfficeStateView.getSelectedItem();
        user.carrier_zip = mainOfficeZipView.getText().toString();

        // Set just before the request; repeated taps return early until the callback runs.
        connecting = true;
        APIClient.getInstance(this).updateUser(getApplicationContext(), user, new APICallback() {

            @Override
            public void callback(HTTPResponseObject response) {
                connecting = false;
                switch (response.statusCode) {
                    case 200: // OK
                    case 201: // created
                        Intent intent;
                        // Both cycle and time zone must be non-empty on the user to skip ahead to
                        // the main screen; if either is missing the remaining registration step
                        // opens instead.
                        if (!TextUtils.isEmpty(user.cycle) && !TextUtils.isEmpty(user.time_zone))
                            intent = new Intent(RegisterCarrierDetailsActivity.this, MainActivity.class);
                        else
                            intent = new Intent(RegisterCarrierDetailsActivity.this, RegisterNextActivity.class);
                        startActivity(intent);

                        // RESULT_OK tells the activity that started this one that the carrier
                        // details were saved, and finish removes this screen from the back stack.
                        Intent returnIntent = new Intent();
                        setResult(Activity.RESULT_OK, returnIntent);
                        finish();

                        break;
                    // Any non-2xx status keeps the user here with the response shown; the fields
                    // stay filled for another try.
                    default:
                        notification.show(response);
                }
            }
        });

    }
}
