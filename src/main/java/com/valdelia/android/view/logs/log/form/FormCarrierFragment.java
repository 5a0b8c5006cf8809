/*
 * Lets the user edit a Log's carrier section: the carrier name, a main office address and a home
 * terminal address, each address with street, city, zip and a state spinner. onCreateView restores
 * state with loadDataFromBundle, inflates a themed layout and calls initUI. initUI binds every
 * field, gives each one an id from a running counter and wires the city autocomplete. It then
 * calls updateViews, which fills the fields from the log and marks errors. Edits flow back into
 * the same log through updateLogFromFields, which save and onSaveInstanceState call. The focus and
 * editor-action listeners call saveOnUIThread. The initialized flag makes updateViews do nothing
 * until initUI has bound the views.
 */
package com.valdelia.android.view.logs.log.form;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.ContextThemeWrapper;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.TextView;

import com.valdelia.android.R;
import com.valdelia.android.model.Event;
import com.valdelia.android.model.Log;
import com.valdelia.android.model.User;
import com.valdelia.android.singleton.GlobalData;
import com.valdelia.android.singleton.LogsController;
import com.valdelia.android.util.DebugLog;
import com.valdelia.android.util.USStatesUtil;
import com.valdelia.android.util.Util;
import com.valdelia.android.view.custom.KTAutoCompleteTextView;
import com.valdelia.android.view.custom.KTEditText;
import com.valdelia.android.view.custom.KTTextView;
import com.valdelia.android.view.custom.MultiAdapterSpinner;
import com.valdelia.android.view.custom.NotificationView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@SuppressWarnings("WeakerAccess")
public class FormCarrierFragment extends LogFormBaseFragment {
    private static final String TAG = "FormCarrierFragment";
    NotificationView notification;
    boolean initialized = false;
    /**
     * Incremented once per field in initUI. The nine fields therefore get the ids 8000 to 8008, so
     * the street, city, zip and state rows in the two address blocks no longer share their layout
     * ids.
     */
    int baseID = 8000;

    private KTTextView mainOfficeLabel;
    private KTEditText mainOfficeStreetView;
    private KTAutoCompleteTextView mainOfficeCityView;
    private KTEditText mainOfficeZipView;
    private MultiAdapterSpinner mainOfficeStateView;
    private AutoCompleteTextView homeTerminalCityView;

    private KTTextView carrierLabel;
    private KTEditText carrierView;
    private KTEditText homeTerminalStreetView;
    private KTEditText homeTerminalZipView;
    private MultiAdapterSpinner homeTerminalStateView;

    /**
     * The log and focus field are passed as fragment arguments under the keys "log" and
     * "focus_field". focusField is later compared with the string resource ids of the section
     * labels, such as R.string.carrier_name.
     */
    static FormCarrierFragment newInstance(Log log, int focusField) {
        FormCarrierFragment f = new FormCarrierFragment();

        Bundle args = new Bundle();
        args.putSerializable("log", log);
        args.putInt("focus_field", focusField);
        f.setArguments(args);

        return f;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        // Runs before any view is built, so whatever it restores is in place when initUI calls
        // updateViews, which reads log.
        loadDataFromBundle(savedInstanceState);

        // Inflates through a MainTheme wrapper, so the form's views get that theme whatever the
        // hosting activity's theme is.
        Context contextThemeWrapper = new ContextThemeWrapper(getActivity(), R.style.MainTheme);
        LayoutInflater localInflater = inflater.cloneInContext(contextThemeWrapper);
        View rootView = localInflater.inflate(R.layout.fragment_log_form_carrier, container, false);

        // View elements
        notification = new NotificationView(parentActivity,inflater, rootView);

        initUI(rootView);
        DebugLog.d(TAG, "onCreateView");
        return rootView;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        DebugLog.i(TAG, "onSaveInstanceState: "+outState);
        // Copies the current field contents into log before it is stored. Edits not yet saved
        // therefore come back with the log when the fragment is recreated.
        updateLogFromFields(log);
        outState.putSerializable("log",log);
    }

    private void initUI(View view) {
        View carrier = view.findViewById(R.id.carrier);
        carrierLabel = carrier.findViewById(R.id.param);
        carrierLabel.setText(R.string.carrier_name);
        carrierView = carrier.findViewById(R.id.editText);
        carrierView.setHint(R.string.carrier_hint);
        // Each id is assigned right after its findViewById lookup, because both address blocks are
        // looked up by the same layout ids.
        carrierView.setId(baseID++);

        View mainOffice = view.findViewById(R.id.mainOffice);
        mainOfficeLabel = mainOffice.findViewById(R.id.param);
        mainOfficeLabel.setText(R.string.main_office_address);
        mainOfficeStreetView = mainOffice.findViewById(R.id.street);
        mainOfficeStreetView.setHint(R.string.main_office_street_hint);
        mainOfficeStreetView.setId(baseID++);
        mainOfficeCityView = mainOffice.findViewById(R.id.city);
        mainOfficeCityView.setHint(R.string.main_office_city_hint);
        mainOfficeCityView.setId(baseID++);
        mainOfficeCityView.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // count is the number of characters just inserted. A search runs only for a single
                // typed character. Deletions (count 0) and most pastes do not trigger it. The
                // setText calls in updateCarrierFields do not trigger it either: filling "Boston"
                // gives a count of 6. A one-character value is the exception.
                if(count == 1){
                    String state = null;
                    // The selected state, when there is one, goes to searchCity together with the
                    // spinner. With no selection, state stays null.
                    if(mainOfficeStateView != null && mainOfficeStateView.getSelectedItem() != null)
                        state = (String) mainOfficeStateView.getSelectedItem();
                    Util.searchCity(parentActivity, s.toString(), state,log.date, mainOfficeCityView,mainOfficeStateView);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        mainOfficeZipView = mainOffice.findViewById(R.id.zip);
        mainOfficeZipView.setHint(R.string.main_office_zip_hint);
        mainOfficeZipView.setId(baseID++);
        mainOfficeStateView = mainOffice.findViewById(R.id.state);
        mainOfficeStateView.setId(baseID++);

        View homeTerminal = view.findViewById(R.id.homeTerminal);
        KTTextView homeTerminalLabel = homeTerminal.findViewById(R.id.param);
        homeTerminalLabel.setText(R.string.home_terminal_address);
        homeTerminalStreetView = homeTerminal.findViewById(R.id.street);
        homeTerminalStreetView.setHint(R.string.home_terminal_street_hint);
        homeTerminalStreetView.setId(baseID++);
        homeTerminalCityView = homeTerminal.findViewById(R.id.city);
        homeTerminalCityView.setHint(R.string.home_terminal_city_hint);
        homeTerminalCityView.setId(baseID++);
        homeTerminalCityView.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if(count == 1){
                    String state = null;
                    if(homeTerminalStateView != null && homeTerminalStateView.getSelectedItem() != null)
                        state = (String) homeTerminalStateView.getSelectedItem() ;
                    Util.searchCity(parentActivity, s.toString(),state ,log.date, homeTerminalCityView,homeTerminalStateView);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        homeTerminalZipView = homeTerminal.findViewById(R.id.zip);
        homeTerminalZipView.setHint(R.string.home_terminal_zip_hint);
        homeTerminalZipView.setId(baseID++);
        homeTerminalStateView = homeTerminal.findViewById(R.id.state);
        homeTerminalStateView.setId(baseID++);

        // Set before updateViews, which returns without doing anything while this is false.
        initialized = true;

        updateViews();
        setFocusListener();
        // Restores focus to the view that held it before the orientation change. The id is then
        // cleared to -1 so a later initUI does not reapply it.
        parentActivity.focusOn(view, preOrientationChangeFocusId);
        preOrientationChangeFocusId = -1;
    }

    @Override
    protected void updateViews() {
        if (initialized) {
            DebugLog.i(TAG, "updateViews");
            // The update is posted through runOnUiThread, so updateViews may be called from any
            // thread. On the UI thread it runs at once.
            parentActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Log l = log;
                    updateCarrierFields(l);
                    updateErrors(l);
                }
            });
        }
    }

    private void updateCarrierFields(Log l) {
        // key_list holds the abbreviation for each full state name at the same index as stateList.
        // The log stores abbreviations, so the selected index is found in key_list. For example,
        // "TX" resolves to its position in the list, while an empty or unknown value gives -1.
        List<String> stateList = Arrays.asList(resources.getStringArray(R.array.us_states));
        ArrayList<String> key_list = new ArrayList<>();
        for(String state:stateList)
            key_list.add(USStatesUtil.getStateAbbreviation(state));

        carrierView.setText(Util.safeGetString(l.carrier_name));
        mainOfficeStreetView.setText(Util.safeGetString(l.carrier_street));
        mainOfficeCityView.setText(Util.safeGetString(l.carrier_city));
        mainOfficeZipView.setText(Util.safeGetString(l.carrier_zip));
        homeTerminalStreetView.setText(Util.safeGetString(l.terminal_street));
        homeTerminalCityView.setText(Util.safeGetString(l.terminal_city));
        homeTerminalZipView.setText(Util.safeGetString(l.terminal_zip));
        mainOfficeStateView.init(resources.getString(R.string.main_office_state_hint),
                (TextUtils.isEmpty(log.carrier_state)?-1: key_list.indexOf(l.carrier_state)),
                key_list,
                stateList);
        homeTerminalStateView.init(resources.getString(R.string.home_terminal_state_hint),
                !TextUtils.isEmpty(log.terminal_state)?key_list.indexOf(l.terminal_state): -1,
                key_list,
                stateList);
        // Maps the requested section label to its first field: the carrier name goes to
        // carrierView, and each address label goes to its street field. Any other value leaves
        // target null and moves no focus.
        View target = null;
        switch (focusField) {
            case R.string.carrier_name:
                target = carrierView;
                break;
            case R.string.home_terminal_address:
                target = homeTerminalStreetView;
                break;
            case R.string.main_office_address:
                target = mainOfficeStreetView;
                break;
        }

        if (target != null) {
            final View view = target;
            // Requests focus 500 ms later on the view's own queue, then puts the caret after the
            // existing text. For example, "ACME" gets its caret at 4. The soft keyboard is shown
            // only for EditText targets.
            view.postDelayed(new Runnable() {
                @Override
                public void run() {
                    view.requestFocus();

                    if (view instanceof EditText) {
                        int length = ((EditText) view).getText().length();
                        ((EditText) view).setSelection(length, length);
                        parentActivity.showSoftInput();
                    }
                }
            }, 500);
        }
        // Reset so that only the first update after creation moves focus. Later calls to
        // updateViews leave focus where it is.
        focusField = 0;
    }

    private void setFocusListener(){
        final EditText.OnFocusChangeListener focusChangeListener = new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                 // Only losing focus triggers a save. The state spinners get neither listener, so
                 // their selection reaches the log only when updateLogFromFields next runs.
                 if(!hasFocus)
                    saveOnUIThread();
            }
        };

        final TextView.OnEditorActionListener onEditorActionListener = new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // && binds tighter than ||, so the Enter-key branch needs a non-null ACTION_DOWN
                // event. Search, Done and Enter all hide the keyboard, save, and return true to
                // consume the action. Other actions return false and keep their default behaviour.
                if (actionId == EditorInfo.IME_ACTION_SEARCH ||
                        actionId == EditorInfo.IME_ACTION_DONE ||
                        event != null &&
                                event.getAction() == KeyEvent.ACTION_DOWN &&
                                event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
                    parentActivity.hideSoftInput();
                    saveOnUIThread();
                    return true;
                }
                return false;
            }
        };
        carrierView.setOnFocusChangeListener(focusChangeListener);
        mainOfficeStreetView.setOnFocusChangeListener(focusChangeListener);
        mainOfficeCityView.setOnFocusChangeListener(focusChangeListener);
        mainOfficeZipView.setOnFocusChangeListener(focusChangeListener);
        homeTerminalStreetView.setOnFocusChangeListener(focusChangeListener);
        homeTerminalCityView.setOnFocusChangeListener(focusChangeListener);
        homeTerminalZipView.setOnFocusChangeListener(focusChangeListener);
        carrierView.setOnEditorActionListener(onEditorActionListener);
        mainOfficeStreetView.setOnEditorActionListener(onEditorActionListener);
        mainOfficeCityView.setOnEditorActionListener(onEditorActionListener);
        mainOfficeZipView.setOnEditorActionListener(onEditorActionListener);
        homeTerminalStreetView.setOnEditorActionListener(onEditorActionListener);
        homeTerminalCityView.setOnEditorActionListener(onEditorActionListener);
        homeTerminalZipView.setOnEditorActionListener(onEditorActionListener);
    }

    /**
     * Error marks are changed only when the log is eligible for form-and-manner violations, judged
     * from the user and the log's same-day events. Only the carrier name and main office street
     * are checked. Each is flagged when it is null or empty. When the log is not eligible,
     * existing marks are left untouched.
     */
    private void updateErrors(Log l) {
        User user = GlobalData.getInstance().getUser(parentActivity);
        List<Event> sameDayEvents = LogsController.getInstance().getEventsForLog(parentActivity, log);

        if (log.is_eligible_for_form_and_manner_violations(user, sameDayEvents)) {
            carrierLabel.setError(TextUtils.isEmpty(l.carrier_name));
            // Makes the view re-evaluate its drawable state after the error flag changes.
            carrierLabel.refreshDrawableState();
            carrierView.setError(TextUtils.isEmpty(l.carrier_name));
            carrierView.refreshDrawableState();
            mainOfficeLabel.setError(TextUtils.isEmpty(l.carrier_street));
            mainOfficeLabel.refreshDrawableState();
            mainOfficeStreetView.setError(TextUtils.isEmpty(l.carrier_street));
            mainOfficeStreetView.refreshDrawableState();
        }
    }

    /**
     * Text fields are copied as strings, so an empty field stores "" rather than null. The state
     * fields take the spinner's selected item as it is, which can be null when nothing is
     * selected.
     */
    private void updateLogFromFields(Log l) {
        l.carrier_name = carrierView.getText().toString();
        l.carrier_street = mainOfficeStreetView.getText().toString();
        l.carrier_city = mainOfficeCityView.getText().toString();
        l.carrier_state = (String) mainOfficeStateView.getSelectedItem();
        l.carrier_zip = mainOfficeZipView.getText().toString();
        l.terminal_street = homeTerminalStreetView.getText().toString();
        l.terminal_city = homeTerminalCityView.getText().toString();
        l.terminal_state = (String) homeTerminalStateView.getSelectedItem();
        l.terminal_zip = homeTerminalZipView.getText().toString();
    }

    /**
     * Order matters: the fields are copied into log first, so both the error check and saveData
     * see the current input.
     */
    @Override
    public void save() {
        updateLogFromFields(log);
        updateErrors(log);

        // Save the data
        DebugLog.i(TAG, "save: " + log.toString());
        parentActivity.saveData(log);

    }
}
