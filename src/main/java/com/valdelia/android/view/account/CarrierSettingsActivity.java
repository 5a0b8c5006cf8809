/*
 * Lets the signed-in user edit their carrier name and two addresses, the main office and the home
 * terminal, and save them through the API. onCreate loads the user from GlobalData and then builds
 * the form in initCarrierUI. That method wires the Cancel and Save buttons, fills each field from
 * the user, and sets up both state spinners, which hold abbreviations alongside full state names.
 * Typing into either city field starts a city search, filtered by that block's selected state and
 * the date of the first log. attemptSave writes all eight fields back into the user and sends
 * them; on 200 or 201 it refreshes today's log before closing, and the connecting flag blocks
 * overlapping saves.
 */
package com.valdelia.android.view.account;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.Window;
import android.widget.AutoCompleteTextView;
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
import com.valdelia.android.util.HTTPResponseObject;
import com.valdelia.android.util.USStatesUtil;
import com.valdelia.android.util.Util;
import com.valdelia.android.view.BaseActivity;
import com.valdelia.android.view.custom.MultiAdapterSpinner;
import com.valdelia.android.view.custom.NotificationView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class CarrierSettingsActivity extends BaseActivity {

    private static final String TAG = "CarrierSettingsActivity";
    NotificationView notification;

    private EditText carrierView;

    private EditText mainOfficeStreetView;
    private AutoCompleteTextView mainOfficeCityView;
    private MultiAdapterSpinner mainOfficeStateView;
    private EditText mainOfficeZipView;

    private EditText homeTerminalStreetView;
    private AutoCompleteTextView homeTerminalCityView;
    private MultiAdapterSpinner homeTerminalStateView;
    private EditText homeTerminalZipView;

    private User user;
    /**
     * State abbreviations built from the us_states array in the same order, so index i here and
     * index i in the full-name list refer to the same state; indexOf on this list turns a stored
     * abbreviation into a spinner position.
     */
    ArrayList<String> abbreviatedStates;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // requestWindowFeature must run before setContentView, or Android throws when the feature
        // is requested after content is added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_account_carrier_settings);
        hideSoftInput();

        // The user must be loaded before initCarrierUI, which reads its carrier and terminal
        // fields to prefill the form.
        user = GlobalData.getInstance().getUser(getApplicationContext());

        initCarrierUI();
        notification = new NotificationView(this, getLayoutInflater());
    }

    /**
     * Binds the nav bar and the three field groups, attaches the city watchers, prefills text from
     * the user, and creates the state spinners last.
     */
    private void initCarrierUI() {

        View navBar = findViewById(R.id.navigationBar);
        ((TextView)navBar.findViewById(R.id.title)).setText(getResources().getString(R.string.carrier));
        // The back arrow is hidden and Cancel closes the screen instead; nothing is written to the
        // user until Save, so Cancel discards the edits.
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

        // Carrier
        View carrierView = findViewById(R.id.carrier);
        ((TextView)carrierView.findViewById(R.id.param)).setText(R.string.carrier_name);
        this.carrierView = (EditText)carrierView.findViewById(R.id.editText);
        this.carrierView.setHint(R.string.carrier_hint);

        // Main Office
        View mainOfficeView = findViewById(R.id.mainOffice);
        ((TextView)mainOfficeView.findViewById(R.id.param)).setText(R.string.main_office_address);
        this.mainOfficeStreetView = (EditText)mainOfficeView.findViewById(R.id.street);
        this.mainOfficeStreetView.setHint(R.string.main_office_street_hint);
        this.mainOfficeCityView = (AutoCompleteTextView)mainOfficeView.findViewById(R.id.city);
        this.mainOfficeCityView.setHint(R.string.main_office_city_hint);
        this.mainOfficeCityView.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Search cities when a single character was typed
                if (count == 1) {
                    // count is the number of characters just inserted, so pasting several
                    // characters or deleting never starts a search. The first entry of
                    // getLogs(..., false) supplies the date for the search.
                    List<Log> logs = LogsController.getInstance().getLogs(getApplicationContext(), false);
                    Log aLog = logs.get(0);
                    String validState = null;
                    // The null check matters because the prefill below calls setText before the
                    // state spinner is assigned, and setText notifies this watcher. For example, a
                    // stored one-character city fires a search with a null state.
                    if (mainOfficeStateView != null && mainOfficeStateView.getSelectedItem() != null) {
                        validState = (String)mainOfficeStateView.getSelectedItem();
                    }
                    // Gets both the city view and the state spinner of the main office block, so a
                    // search here never touches the home terminal fields.
                    Util.searchCity(
                            CarrierSettingsActivity.this, s.toString(), validState, aLog.date,
                            CarrierSettingsActivity.this.mainOfficeCityView,
                            CarrierSettingsActivity.this.mainOfficeStateView
                    );
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        this.mainOfficeZipView = (EditText)mainOfficeView.findViewById(R.id.zip);
        this.mainOfficeZipView.setHint(R.string.main_office_zip_hint);

        // Home Terminal Address
        View homeTerminalView = findViewById(R.id.homeTerminal);
        ((TextView)homeTerminalView.findViewById(R.id.param)).setText(R.string.home_terminal_address);
        this.homeTerminalStreetView = (EditText)homeTerminalView.findViewById(R.id.street);
        this.homeTerminalStreetView.setHint(R.string.home_terminal_street_hint);
        this.homeTerminalCityView = (AutoCompleteTextView)homeTerminalView.findViewById(R.id.city);
        this.homeTerminalCityView.setHint(R.string.home_terminal_city_hint);
        this.homeTerminalCityView.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Search cities when a single character was typed
                if (count == 1) {
                    // Mirrors the main office watcher for the home terminal block, using its own
                    // state spinner as the filter.
                    List<Log> logs = LogsController.getInstance().getLogs(getApplicationContext(), false);
                    Log aLog = logs.get(0);
                    String validState = null;
                    if (homeTerminalStateView != null && homeTerminalStateView.getSelectedItem() != null) {
                        validState = (String)homeTerminalStateView.getSelectedItem();
                    }
                    Util.searchCity(
                            CarrierSettingsActivity.this, s.toString(), validState, aLog.date,
                            CarrierSettingsActivity.this.homeTerminalCityView,
                            CarrierSettingsActivity.this.homeTerminalStateView
                    );
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        this.homeTerminalZipView = (EditText)homeTerminalView.findViewById(R.id.zip);
        this.homeTerminalZipView.setHint(R.string.home_terminal_zip_hint);

        // Runs after the watchers are attached, so each setText here also reaches onTextChanged
        // with count equal to the stored length. Only a one-character stored city triggers a
        // search.
        this.carrierView.setText(user.carrier_name);
        this.mainOfficeStreetView.setText(user.carrier_street);
        this.mainOfficeCityView.setText(user.carrier_city);
        this.mainOfficeZipView.setText(user.carrier_zip);
        this.homeTerminalStreetView.setText(user.terminal_street);
        this.homeTerminalCityView.setText(user.terminal_city);
        this.homeTerminalZipView.setText(user.terminal_zip);

        // States
        List<String> states = Arrays.asList(getResources().getStringArray(R.array.us_states));
        abbreviatedStates = new ArrayList<String>();
        for (String state : states) {
            abbreviatedStates.add(USStatesUtil.getStateAbbreviation(state));
        }
        this.mainOfficeStateView = (MultiAdapterSpinner)mainOfficeView.findViewById(R.id.state);
        // The initial index is -1 when no state is stored, and indexOf also yields -1 for a stored
        // value that is not in the list. A stored abbreviation at position 4 selects position 4,
        // whose label is states.get(4).
        this.mainOfficeStateView.init(
                getResources().getString(R.string.main_office_state_hint),
                TextUtils.isEmpty(user.carrier_state) ? -1 :  abbreviatedStates.indexOf(user.carrier_state), abbreviatedStates, states
        );
        this.homeTerminalStateView = (MultiAdapterSpinner)homeTerminalView.findViewById(R.id.state);
        this.homeTerminalStateView.init(
                getResources().getString(R.string.home_terminal_state_hint),
                TextUtils.isEmpty(user.terminal_state) ? -1 :  abbreviatedStates.indexOf(user.terminal_state), abbreviatedStates, states
        );
    }

    /**
     * Set just before the request and cleared first thing in the callback, whatever the status, so
     * a failed save can be retried.
     */
    private boolean connecting = false;
    private void attemptSave() {
        hideSoftInput();

        if (!connecting) {

            // The text fields always give non-null strings, so empty inputs are saved as empty
            // strings rather than null.
            user.carrier_name = this.carrierView.getText().toString();

            user.carrier_street = this.mainOfficeStreetView.getText().toString();
            user.carrier_city = this.mainOfficeCityView.getText().toString();
            // The state comes from the spinner's selected item, the same value the city watcher
            // uses as its filter.
            user.carrier_state = (String)this.mainOfficeStateView.getSelectedItem();
            user.carrier_zip = this.mainOfficeZipView.getText().toString();

            user.terminal_street = this.homeTerminalStreetView.getText().toString();
            user.terminal_city = this.homeTerminalCityView.getText().toString();
            user.terminal_state = (String)this.homeTerminalStateView.getSelectedItem();
            user.terminal_zip = this.homeTerminalZipView.getText().toString();

            // Clears any error left from an earlier attempt before sending.
            notification.hide();
            connecting = true;

            APIClient.getInstance(this).updateUser(getApplicationContext(), user, new APICallback() {
                @Override
                public void callback(HTTPResponseObject response) {
                    connecting = false;
                    switch (response.statusCode) {

                        case 200:
                        case 201:

                            // Update Log Data
                            Log todaysLog = LogsController.getInstance().getLogForToday(getApplicationContext());
                            // The user is read again from GlobalData, not from the local field,
                            // and its settings are applied to today's log. upsert then stores that
                            // log, so it carries the new carrier data before the screen closes.
                            todaysLog.update_settings(GlobalData.getInstance().getUser(getApplicationContext()), null);
                            DataManager.getInstance(getApplicationContext()).upsert(todaysLog);

                            hideSoftInput();
                            finish();
                            break;

                        default:
                            // Any other status keeps the screen open with the edits in place and
                            // shows the response through the notification view.
                            notification.show(response);
                            break;
                    }
                }
            });
        }
    }
}
