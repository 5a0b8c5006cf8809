/*
 * Edits a log's required fields (driver name and ID, distance, vehicles, trailers and shipping
 * documents) and writes them back into the shared `log` object. onCreateView reads saved state,
 * inflates a themed layout and calls initUI, which binds each row, gives its widgets fresh ids and
 * then calls updateViews. updateViews copies the log into the widgets on the UI thread, moves
 * focus to the requested field and refreshes the error marks through updateErrors. Focus loss,
 * editor actions, token changes and the odometers button all lead to saving, where
 * updateLogFromFields copies the widgets back before the activity's saveData receives the log.
 */
package com.valdelia.android.view.logs.log.form;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.view.ContextThemeWrapper;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.valdelia.android.R;
import com.valdelia.android.model.Cycle;
import com.valdelia.android.model.Event;
import com.valdelia.android.model.Log;
import com.valdelia.android.model.User;
import com.valdelia.android.model.Vehicle;
import com.valdelia.android.singleton.GlobalData;
import com.valdelia.android.singleton.LogsController;
import com.valdelia.android.util.DebugLog;
import com.valdelia.android.util.Util;
import com.valdelia.android.view.custom.KTButton;
import com.valdelia.android.view.custom.KTEditText;
import com.valdelia.android.view.custom.KTTextView;
import com.valdelia.android.view.custom.KTTokenAutoCompleteView;
import com.valdelia.android.view.custom.NotificationView;
import com.valdelia.android.view.logs.log.DeleteVehicleDialogFragment;

import java.util.ArrayList;
import java.util.List;

public class FormRequiredFragment extends LogFormBaseFragment {
    private static final String TAG = "FormRequiredFragment";

    /**
     * Bound in initUI, so these are null until onCreateView has run.
     */
    private KTEditText distanceView, driverFirstNameView, driverLastNameView,
            driverIDView, shipDocsView;
    private KTTextView distanceLabel, driverLabel, vehicleLabel, shipDocsLabel;
    private KTButton odometersButton;
    private KTTokenAutoCompleteView vehicleView;
    private KTTokenAutoCompleteView trailerView;

    /**
     * Created in onCreateView and used by updateErrors to show one error message at a time.
     */
    NotificationView notification;

    /**
     * Lets updateViews return early if it is reached before initUI has bound the widgets.
     */
    boolean initialized = false;
    /**
     * Start of the ids handed out in initUI, in order: first name 8000, last name 8001, driver ID
     * 8002, distance 8003, odometers 8004, vehicle view 8005 and its edit text 8006, trailer view
     * 8007 and its edit text 8008, shipping documents 8009.
     */
    int baseID = 8000;

    /**
     * focusField is a string resource id that updateViews matches against the row labels, such as
     * R.string.distance; 0 means no field is focused.
     */
    static FormRequiredFragment newInstance(Log log, int focusField) {
        FormRequiredFragment f = new FormRequiredFragment();

        Bundle args = new Bundle();
        args.putSerializable("log", log);
        args.putInt("focus_field", focusField);
        f.setArguments(args);

        return f;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        // Must run before initUI, which reads the log's metric_units and cycle to pick hints.
        loadDataFromBundle(savedInstanceState);

        View view = null;
        // The layout is inflated with MainTheme whatever theme the hosting activity uses.
        Context contextThemeWrapper = new ContextThemeWrapper(getActivity(), R.style.MainTheme);
        LayoutInflater localInflater = inflater.cloneInContext(contextThemeWrapper);
        view = localInflater.inflate(R.layout.fragment_log_form_required, container, false);

        // Created before initUI because initUI ends in updateViews, and its errors pass can show a
        // notification straight away.
        notification = new NotificationView(parentActivity, inflater, view);
        initUI(view);

        DebugLog.d(TAG, "onCreateView");
        return view;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        DebugLog.i(TAG, "onSaveInstanceState: " + outState);
        // Copies the widget text into the log first, so unsaved typing is part of the serialized
        // state.
        updateLogFromFields(log);
        outState.putSerializable("log", log);
    }

    private void initUI(View view) {
        // Each row reuses a layout with a `param` label and up to three edit texts, found inside
        // the row view.
        View driver = view.findViewById(R.id.driver);
        driverLabel = (KTTextView) driver.findViewById(R.id.param);
        driverLabel.setText(R.string.driver);
        driverFirstNameView = (KTEditText) driver.findViewById(R.id.editText);
        driverFirstNameView.setHint(R.string.first_name);
        driverFirstNameView.setId(baseID++);
        driverLastNameView = (KTEditText) driver.findViewById(R.id.editText2);
        driverLastNameView.setHint(R.string.last_name);
        driverLastNameView.setId(baseID++);
        driverIDView = (KTEditText) driver.findViewById(R.id.editText3);
        driverIDView.setHint(R.string.id);
        driverIDView.setId(baseID++);

        View distance = view.findViewById(R.id.distance);
        distanceLabel = (KTTextView) distance.findViewById(R.id.param);
        distanceLabel.setText(R.string.distance);
        distanceView = (KTEditText) distance.findViewById(R.id.editText);
        // Only the hint changes with metric_units; the number is stored in total_miles either way.
        distanceView.setHint(log.metric_units ? R.string.total_kilometers_driving
                : R.string.total_miles_driving);
        // A plain number keyboard without the signed flag; negative values are still checked later
        // in updateErrors.
        distanceView.setInputType(InputType.TYPE_CLASS_NUMBER);
        distanceView.setId(baseID++);
        odometersButton = (KTButton) distance.findViewById(R.id.button);
        odometersButton.setText(R.string.odometers);
        odometersButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Saves first so OdometerActivity gets the current field values; the activity
                // starts it, so request code 2009 returns to the activity, not to this fragment.
                save();
                Intent intent = new Intent(parentActivity, OdometerActivity.class);
                intent.putExtra("extra_log", log);
                parentActivity.startActivityForResult(intent, 2009);
            }
        });
        odometersButton.setId(baseID++);

        initVehicleUI(view);
        initTrailerUI(view);

        View shipDocs = view.findViewById(R.id.shipDocs);
        shipDocsLabel = (KTTextView) shipDocs.findViewById(R.id.param);
        shipDocsLabel.setText(R.string.shipping_documents);
        shipDocsView = (KTEditText) shipDocs.findViewById(R.id.editText);
        shipDocsView.setHint(R.string.shipping_document_numbers);
        shipDocsView.setId(baseID++);
        // Caps the shipping document text at 1000 characters.
        shipDocsView.setFilters(new InputFilter[]{new InputFilter.LengthFilter(1000)});

        // Set before updateViews, which would otherwise return at once.
        initialized = true;
        updateViews();
        setFocusListener();
        // Restores focus to the view whose id was recorded before an orientation change; resetting
        // to -1 makes this happen only once.
        parentActivity.focusOn(view, preOrientationChangeFocusId);
        preOrientationChangeFocusId = -1;
    }

    private void initVehicleUI(View view) {
        View vehicle = view.findViewById(R.id.vehicle);
        vehicleLabel = (KTTextView) vehicle.findViewById(R.id.param);
        vehicleLabel.setText(R.string.vehicles);
        vehicleView = (KTTokenAutoCompleteView) vehicle.findViewById(R.id.editText);
        // Passenger cycles get a different vehicle hint.
        vehicleView.setHint(log.is_passenger_cycle()
                ? R.string.vehicle_passenger_hint
                : R.string.vehicle_hint);
        // confirmRemove sends token removals through onTokenConfirmRemove below rather than
        // removing them at once.
        vehicleView.allowDuplicates(false);
        vehicleView.confirmRemove(true);
        // Suggestions from the vehicle adapter appear after one typed character.
        vehicleView.setThreshold(1);
        vehicleView.setId(baseID++);
        vehicleView.setEditTextId(baseID++);
        vehicleView.setTokenListener(new KTTokenAutoCompleteView.TokenListener() {
            @Override
            public void onTokenAdded(Object o) {
                saveOnUIThread();
            }

            @Override
            public void onTokenRemoved(Object o) {
                // A token is a Vehicle when picked from the adapter and free text otherwise, so
                // the odometer key is either the vehicle's number or the token's string.
                String vehicleNumber;
                if (o instanceof Vehicle) {
                    vehicleNumber = ((Vehicle)o).number;
                } else {
                    vehicleNumber = o.toString();
                }

                DebugLog.d(TAG, "onTokenRemoved: " + o.toString()
                        + "  log.odometers: " + log.odometers.toString());
                // Drops the removed vehicle's odometer readings so the map keeps only vehicles
                // still on the log.
                if (log.odometers.containsKey(vehicleNumber)) {
                    log.odometers.remove(vehicleNumber);
                    DebugLog.d(TAG, "odometers updated: " + log.odometers.toString());
                }

                saveOnUIThread();
            }

            @Override
            public void onTokenConfirmRemove(final Object o) {
                String vehicleNumber;
                if (o instanceof Vehicle) {
                    vehicleNumber = ((Vehicle)o).number;
                } else {
                    vehicleNumber = o.toString();
                }

                DebugLog.d(TAG, "onTokenConfirmRemove: " + o.toString()
                        + "  log.odometers: " + log.odometers.toString());
                // A vehicle with odometer readings is removed only after the dialog's button is
                // pressed; one without readings is removed at once.
                if (log.odometers.containsKey(vehicleNumber)) {
                    // The dialog takes a Vehicle, so a free-text token is wrapped with its number.
                    final DeleteVehicleDialogFragment fragment =
                            DeleteVehicleDialogFragment.newInstance(log, o instanceof Vehicle
                                    ? (Vehicle)o : new Vehicle(vehicleNumber));
                    fragment.show(parentActivity.getSupportFragmentManager(),
                            "delete_vehicle_dialog_fragment");
                    fragment.setButtonClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            vehicleView.removeObject(o);
                            // The dialog may have been dismissed already, so it is dismissed only
                            // while still attached.
                            if (fragment.isAdded()) {
                                fragment.dismiss();
                            }
                        }
                    });
                } else {
                    vehicleView.removeObject(o);
                }
            }
        });
    }
    /**
     * Trailers have no token listener or remove confirmation, so trailer edits reach the log only
     * at the next save.
     */
    private void initTrailerUI(View view) {
        View vehicle = view.findViewById(R.id.trailer);
        KTTextView trailersLabel = (KTTextView) vehicle.findViewById(R.id.param);
        trailersLabel.setText(R.string.trailers);
        trailerView = (KTTokenAutoCompleteView) vehicle.findViewById(R.id.editText);
        trailerView.setHint(R.string.trailer_hint);
        trailerView.allowDuplicates(false);
        trailerView.setThreshold(1);
        trailerView.setId(baseID++);
        trailerView.setEditTextId(baseID++);
    }

    @Override
    protected void updateViews() {
        if (! initialized)
            return;

        DebugLog.i(TAG, "updateViews: " + focusField + " "
                + (focusField != 0 ? resources.getString(focusField) : null));

        // All widget changes are posted to the UI thread, so updateViews may be called from any
        // thread.
        parentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // widget initialization
                Log log = FormRequiredFragment.this.log;
                // Distance is shown as a whole number, and a null total_miles shows an empty
                // field.
                distanceView.setText(log.total_miles == null
                        ? "" : String.valueOf(log.total_miles.intValue()));
                driverFirstNameView.setText(TextUtils.isEmpty(log.driver_first_name)
                        ? "" : log.driver_first_name);
                driverLastNameView.setText(TextUtils.isEmpty(log.driver_last_name)
                        ? "" : log.driver_last_name);
                driverIDView.setText(TextUtils.isEmpty(log.driver_company_id)
                        ? "" : log.driver_company_id);
                shipDocsView.setText(Util.safeGetString(log.ref_no));
                // The suggestion list is every known vehicle, while the tokens are only the log's
                // own vehicles.
                List<Vehicle> vehicles = GlobalData.getInstance().getVehicles(parentActivity);
                vehicleView.setAdapter(vehicles);
                // Clearing before re-adding makes the tokens match the log exactly instead of
                // adding to earlier ones.
                vehicleView.clear();
                for (Vehicle vehicle : log.get_vehicles(parentActivity)) {
                    vehicleView.addObject(vehicle);
                }
                trailerView.clear();

                for (String trailerNumber : log.trailer_nums) {
                    trailerView.addObject(trailerNumber);
                }

                // focus field
                View run = null;
                // Maps the requested label resource to its widget; any other id leaves `run` null
                // and focus unchanged.
                switch (focusField) {
                    case R.string.distance:
                        run = distanceView;
                        break;
                    case R.string.driver:
                        run = driverFirstNameView;
                        break;
                    case R.string.vehicles:
                        run = vehicleView;
                        break;
                    case R.string.trailers:
                        run = trailerView;
                        break;
                    case R.string.shipping_documents:
                        run = shipDocsView;
                        break;
                }
                if (run != null) {
                    final View finalRun = run;
                    // After 500 ms the field takes focus, the caret moves to the end of any text
                    // and the keyboard is shown.
                    run.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            finalRun.requestFocus();
                            if (finalRun instanceof EditText) {
                                // The caret goes after the last character; for "120" the selection
                                // is 3 to 3.
                                int pos = ((EditText)finalRun).getText().length();
                                ((EditText)finalRun).setSelection(pos, pos);
                            }
                            parentActivity.showSoftInput();
                        }
                    }, 500);
                }
                // Cleared so the requested focus is applied only once and later refreshes leave
                // focus alone.
                focusField = 0;

                // error status update
                updateErrors(log);
            }
        });
    }

    @Override
    public void handleTouchEvent(MotionEvent ev) {
        // Token views get the touch events passed on explicitly, after the base class handling.
        super.handleTouchEvent(ev);
        vehicleView.handleTouchEvent(ev);
        trailerView.handleTouchEvent(ev);
    }

    private void setFocusListener() {
        View.OnFocusChangeListener onFocusChangeListener = new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                // Leaving any plain text field saves the log.
                if (! hasFocus)
                    saveOnUIThread();
            }
        };
        TextView.OnEditorActionListener onEditorActionListener = new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // `&&` binds tighter than `||`, so the event checks apply only to the Enter key
                // case: Done, Search, or an Enter key press all hide the keyboard and save.
                if (actionId == EditorInfo.IME_ACTION_DONE
                        || actionId == EditorInfo.IME_ACTION_SEARCH
                        || event != null
                        && event.getAction() == KeyEvent.ACTION_DOWN
                        && event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
                    parentActivity.hideSoftInput();
                    saveOnUIThread();
                    // Returning true consumes the action so the default editor handling does not
                    // run.
                    return true;
                }
                return false;
            }
        };

        distanceView.setOnFocusChangeListener(onFocusChangeListener);
        shipDocsView.setOnFocusChangeListener(onFocusChangeListener);
        driverFirstNameView.setOnFocusChangeListener(onFocusChangeListener);
        driverLastNameView.setOnFocusChangeListener(onFocusChangeListener);
        driverIDView.setOnFocusChangeListener(onFocusChangeListener);

        distanceView.setOnEditorActionListener(onEditorActionListener);
        shipDocsView.setOnEditorActionListener(onEditorActionListener);
        driverFirstNameView.setOnEditorActionListener(onEditorActionListener);
        driverLastNameView.setOnEditorActionListener(onEditorActionListener);
        driverIDView.setOnEditorActionListener(onEditorActionListener);
    }

    /**
     * Clears the activity's error flag first; it is set again only if a notification below is
     * shown. Callers pass this fragment's own log, so `log` and `this.log` are the same object
     * here.
     */
    private void updateErrors(Log log) {
        parentActivity.setError(false);
        User user = GlobalData.getInstance().getUser(parentActivity);
        List<Event> events = LogsController.getInstance().getEventsForLog(parentActivity, this.log);
        // Logs that are not eligible keep their previous field marks, and no notification is shown
        // for them.
        if (this.log.is_eligible_for_form_and_manner_violations(user, events)) {
            driverLabel.setError(TextUtils.isEmpty(log.driver_first_name)
                    || TextUtils.isEmpty(log.driver_last_name));
            driverLabel.refreshDrawableState();
            driverFirstNameView.setError(TextUtils.isEmpty(log.driver_first_name));
            driverFirstNameView.refreshDrawableState();
            driverLastNameView.setError(TextUtils.isEmpty(log.driver_last_name));
            driverLastNameView.refreshDrawableState();

            // Vehicle, shipping document and distance marks need a driving event on a log that is
            // not violation exempt.
            boolean driving = LogsController.getInstance().anyEventTypes(events, new String[]{"driving"});
            vehicleLabel.setError(! this.log.is_violation_exempt() && driving
                    && log.get_vehicles(parentActivity).size() == 0);
            vehicleLabel.refreshDrawableState();
            vehicleView.setError(! this.log.is_violation_exempt() && driving
                    && log.get_vehicles(parentActivity).size() == 0);
            vehicleView.refreshDrawableState();
            // Shipping documents are also not required on passenger cycles.
            shipDocsLabel.setError(! this.log.is_violation_exempt() && driving
                    && TextUtils.isEmpty(log.ref_no) && ! Cycle.is_passenger_cycle(this.log.cycle));
            shipDocsLabel.refreshDrawableState();
            shipDocsView.setError(! this.log.is_violation_exempt() && driving
                    && TextUtils.isEmpty(log.ref_no) && ! Cycle.is_passenger_cycle(this.log.cycle));
            shipDocsView.refreshDrawableState();
            distanceLabel.setError(! this.log.is_violation_exempt() && driving
                    && log.has_distance_violation());
            distanceLabel.refreshDrawableState();
            distanceView.setError(! this.log.is_violation_exempt() && driving
                    && log.has_distance_violation());
            distanceView.refreshDrawableState();

            DebugLog.d(TAG, "odometers: " + log.odometers.toString());
            // Canada cycle logs that include driving must have at least one odometer entry.
            if (this.log.is_canada_cycle()) {
                driving = LogsController.getInstance().anyEventTypes(events, new String[]{"driving"});
                odometersButton.setError(driving && (log.odometers == null || log.odometers.size() == 0));
                odometersButton.refreshDrawableState();
            }

            /** notification **/
            if (TextUtils.isEmpty(log.driver_first_name)) {
                notification.show(R.string.error_first_name, true);
                parentActivity.setError(true);
            } else if (TextUtils.isEmpty(log.driver_last_name)) {
                notification.show(R.string.error_last_name, true);
                parentActivity.setError(true);
            } else if (log.total_miles != null) {
                // A stored distance of -5 shows the negative-distance message; a value at or above
                // Integer.MAX_VALUE shows the too-big message.
                if (log.total_miles < 0) {
                    notification.show(R.string.distance_cannot_be_negative, true);
                    parentActivity.setError(true);
                } else if (log.total_miles >= Integer.MAX_VALUE) {
                    notification.show(R.string.distance_is_too_big, true);
                    parentActivity.setError(true);
                }
            }
        }
    }

    private void updateLogFromFields(Log log)  {
        // An empty field sets total_miles to null; text that Integer.valueOf cannot parse, such as
        // "99999999999", throws and is caught.
        try {
            log.total_miles = TextUtils.isEmpty(distanceView.getText().toString())
                    ? null : Integer.valueOf(distanceView.getText().toString());
        } catch (Exception e) {
            // unparsable distance keeps the previous value
        }
        log.driver_first_name = driverFirstNameView.getText().toString();
        log.driver_last_name = driverLastNameView.getText().toString();
        log.driver_company_id = driverIDView.getText().toString();
        log.ref_no = shipDocsView.getText().toString();
        // Turns any text still being typed into a token so it is included in getObjects.
        vehicleView.performCompletion();
        List<Vehicle> list = new ArrayList<>();
        // Free-text tokens become new Vehicle objects built from their text.
        for (Object object : vehicleView.getObjects()) {
            if (object instanceof Vehicle) {
                list.add((Vehicle)object);
            } else {
                list.add(new Vehicle(object.toString()));
            }
        }
        log.save_vehicles(list);
        trailerView.performCompletion();
        // Replaces the trailer list with the current tokens instead of adding to it.
        log.trailer_nums.clear();
        log.trailer_nums.addAll((List) trailerView.getObjects());
    }

    @Override
    public void save() {
        updateLogFromFields(log);
        updateErrors(log);
        DebugLog.i(TAG, "save: " + log.toString());
        parentActivity.saveData(log);
    }
}
