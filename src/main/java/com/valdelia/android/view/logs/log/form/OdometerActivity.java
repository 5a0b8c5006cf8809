package com.valdelia.android.view.logs.log.form;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.valdelia.android.R;
import com.valdelia.android.database.DataManager;
import com.valdelia.android.model.Log;
import com.valdelia.android.model.Odometer;
import com.valdelia.android.model.OdometerError;
import com.valdelia.android.model.Vehicle;
import com.valdelia.android.util.DebugLog;
import com.valdelia.android.util.DistanceUtil;
import com.valdelia.android.view.BaseFragmentActivity;
import com.valdelia.android.view.custom.KTEditText;
import com.valdelia.android.view.custom.NotificationView;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * Edits start and end odometer readings per vehicle of a log, keeps a running total in the log's
 * units, and returns or saves the updated log.
 */
public class OdometerActivity extends BaseFragmentActivity {

    private static final String TAG = "LogOdometerActivity";

    // Views
    ScrollView scrollView;
    TextView totalDistanceView;
    NotificationView notification;
    View divider;
    View totalDistanceLayout;

    // Odometer Values
    Log log; // The log being edited
    /**
     * Null until at least one row yields a total; summed in the log's units.
     */
    Double totalDistance = null;
    boolean saveOnExit;
    boolean hasInvalidOdometer;
    boolean noVehicles;
    /**
     * Maps each vehicle number to its row table, in vehicle order.
     */
    LinkedHashMap<String, LinearLayout> tractorNumToTableMap = new LinkedHashMap<>();

    // Map of odometer entries for saving into the Log
    // This is calculated every time the total distance is
    // recalculated.
    LinkedHashMap<String, List<Odometer>> odometers = new LinkedHashMap<>();

    // OdometerError Handles Checking of Odometer Values
    OdometerError odometerError;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features must be requested before setContentView, or the platform throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_log_odometer);

        // Created before initUI because initUI ends with calculateTotalDistance, which validates
        // through this instance.
        odometerError = new OdometerError();

        DebugLog.v(TAG, "onCreate"
                + " savedInstanceState: " + (savedInstanceState == null ? null : savedInstanceState.toString())
                + " extras:" + (getIntent().getExtras() == null ? null : getIntent().getExtras().toString()));

        // Retrieve the extras
        Bundle extras = savedInstanceState != null
                ? savedInstanceState
                : getIntent().getExtras();

        if (extras != null) {
            log = (Log) extras.getSerializable("extra_log");
            saveOnExit = extras.getBoolean("extra_from_log_form");
        }

        // log is dereferenced without a check, so the intent or saved state must carry
        // "extra_log".
        noVehicles = log.get_vehicles(this).size() == 0;

        // Hide/Show relevant views based on vehicle state
        findViewById(R.id.noVehiclesLayout).setVisibility(noVehicles ? View.VISIBLE : View.GONE);
        findViewById(R.id.odometersView).setVisibility(noVehicles ? View.GONE : View.VISIBLE);

        DebugLog.d(TAG, "log: " + log.toString() + "  vehicles: " + log.get_vehicles(this).toString());

        initUI();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Update the log and put it in the bundle
        updateLogFromFields(log);
        // These keys must match the ones read in onCreate, which prefers the saved state over the
        // intent extras after recreation.
        outState.putSerializable("extra_log", log);
        outState.putBoolean("extra_from_log_form", saveOnExit);

        DebugLog.v(TAG, "onSaveInstanceState: " + outState.toString());
    }

    @Override
    protected void finishOK() {
        Intent result = new Intent();
        // Carries the log as updated by save.
        result.putExtra("extra_log", log);
        setResult(RESULT_OK, result);
        finish();
    }

    /**
     * Initializes the UI components
     */
    private void initUI() {
        View navView = findViewById(R.id.navigationBar);

        // Set Navigation Title
        TextView title = (TextView) navView.findViewById(R.id.title);
        title.setText(R.string.odometers);

        // Set Navigation Save Button
        Button button1 = (Button) navView.findViewById(R.id.button);
        button1.setText(getResources().getString(saveOnExit ? R.string.save : R.string.done));
        // With no vehicles only the back button is shown; otherwise save and cancel are.
        button1.setVisibility(noVehicles ? View.GONE : View.VISIBLE);
        button1.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                save();
            }
        });

        // Set Navigation Back Button
        View container = navView.findViewById(R.id.backButtonContainer);
        container.setVisibility(noVehicles ? View.VISIBLE : View.GONE);
        container.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                finishCancel();
            }
        });

        // Set Navigation Negative Button
        Button button2 = (Button) navView.findViewById(R.id.buttonNegative);
        button2.setText(R.string.cancel);
        button2.setVisibility(noVehicles ? View.GONE : View.VISIBLE);
        button2.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                finishCancel();
            }
        });

        LinearLayout containerLayout = (LinearLayout) findViewById(R.id.cardContainer);

        // Populated Views
        TextView totalDistanceLabel = (TextView) findViewById(R.id.totalDistanceLabel);
        totalDistanceLabel.setText(R.string.total_distance);
        totalDistanceLayout = findViewById(R.id.totalDistanceLayout);
        totalDistanceView = (TextView) findViewById(R.id.totalDistanceValue);
        divider = findViewById(R.id.divider);
        scrollView = (ScrollView) findViewById(R.id.scrollView);

        // Rebuilt before sections are generated; its insertion order is the vehicle order used
        // when summing.
        tractorNumToTableMap = new LinkedHashMap<>();

        notification = new NotificationView(this, getLayoutInflater());

        // Create a set of vehicle entries, one for each vehicle
        for (Vehicle vehicle : log.get_vehicles(this)) {
            generateSection(containerLayout, vehicle);
        }

        // Calculate the total distance
        calculateTotalDistance();
    }

    /**
     * Generate a section for a given vehicle
     * @param container Parent view to contain all entries
     * @param vehicle Vehicle for which we are creating these entries
     */
    private void generateSection(final LinearLayout container, final Vehicle vehicle) {
        // Inflate a section for current vehicle
        final View sectionView = getLayoutInflater().inflate(R.layout.odometer_section_layout, container, false);

        // Set Tractor Number
        TextView tv = (TextView) sectionView.findViewById(R.id.text);
        tv.setText(R.string.vehicle);
        tv = (TextView) sectionView.findViewById(R.id.description);
        tv.setText(vehicle.number);

        // A single vehicle can have multiple odometer entries
        final LinearLayout tableLayout = (LinearLayout) sectionView.findViewById(R.id.tableLayout);
        tableLayout.setTag(vehicle);

        // If two vehicles share a number, the later table replaces the earlier one, and only its
        // rows are counted.
        tractorNumToTableMap.put(vehicle.number, tableLayout);

        // Create an entry row for each odometer entry for this vehicle
        if (log.odometers != null && log.odometers.size() > 0 && log.odometers.containsKey(vehicle.number)) {
            for (Odometer odometer : log.odometers.get(vehicle.number)) {
                generateSectionRow(tableLayout, vehicle, odometer, false);
            }
        } else {
            generateSectionRow(tableLayout, vehicle, null, false);
        }

        // Add Button Listener (Add Another Reading)
        Button addOdometerButton = (Button) sectionView.findViewById(R.id.addOdometerButton);
        addOdometerButton.setText(R.string.add_another_odometer_reading);
        addOdometerButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Only rows added by the button take focus; rows built at start do not.
                generateSectionRow(tableLayout, vehicle, null, true);
            }
        });

        container.addView(sectionView);
    }

    /**
     * Generate a Section Row
     * @param vehicle Vehicle for which we are creating these entries
     * @param odometer Odometer for this entry instance
     * @param requestFocus Whether to request focus on the new entry
     */
    private void generateSectionRow(final LinearLayout section, final Vehicle vehicle, final Odometer odometer, boolean requestFocus) {
        DebugLog.v(TAG, "generateSectionRow: " + vehicle.toString() + " odometer: " + (odometer == null ? null : odometer.toString()));
        View odometerView = getLayoutInflater().inflate(R.layout.odometer_section_row, section, false);
        odometerView.setTag(vehicle.number);

        // Retrieve subviews: start input, end input, total
        final KTEditText start = (KTEditText) odometerView.findViewById(R.id.start);
        final KTEditText end = (KTEditText) odometerView.findViewById(R.id.end);
        final TextView total = (TextView) odometerView.findViewById(R.id.total);

        // Set the metric units flag from the vehicle or log, depending on whether the vehicle is in "free_form" mode
        final boolean metricUnits = vehicle.free_form() ? log.metric_units : vehicle.metric_units;

        // Close keyboard when return is hit
        TextView.OnEditorActionListener inputEditorActionListener = new TextView.OnEditorActionListener() {
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_SEARCH
                        || actionId == EditorInfo.IME_ACTION_DONE
                        || (event != null && event.getAction() == KeyEvent.ACTION_DOWN && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
                    // A null total, such as from a blank field, is shown as 0.
                    Integer totalDistance = DistanceUtil.total(integerFromEditText(start), integerFromEditText(end));
                    total.setText("" + (totalDistance == null ? 0 : totalDistance)
                            + " " + getResources().getString(metricUnits ? R.string.km : R.string.mi));
                    calculateTotalDistance();
                    v.clearFocus();
                    hideSoftInput();
                    updateViewForSoftKeyboard(false);
                    return true;
                }
                return false;
            }
        };

        // Fires on both gaining and losing focus, so the totals refresh whenever the driver leaves
        // a field; only gaining focus switches to the keyboard layout.
        View.OnFocusChangeListener inputFocusChangeListener = new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                Integer totalDistance = DistanceUtil.total(integerFromEditText(start), integerFromEditText(end));
                total.setText("" + (totalDistance == null ? 0 : totalDistance)
                        + " " + getResources().getString(metricUnits ? R.string.km : R.string.mi));
                calculateTotalDistance();
                if (hasFocus) {
                    updateViewForSoftKeyboard(true);
                }
            }
        };

        KTEditText.ImeBackListener backButtonListener = new KTEditText.ImeBackListener() {
            @Override
            public void onImeBack(View prevView) {
                updateViewForSoftKeyboard(false);
            }
        };

        start.setOnFocusChangeListener(inputFocusChangeListener);
        start.setOnEditorActionListener(inputEditorActionListener);
        start.setImeBackListener(backButtonListener);
        start.setLongClickable(false);

        end.setOnFocusChangeListener(inputFocusChangeListener);
        end.setOnEditorActionListener(inputEditorActionListener);
        end.setImeBackListener(backButtonListener);
        end.setLongClickable(false);

        // Focus on new entry fields
        if (requestFocus) {
            start.requestFocus();
        }

        // Populate fields if we were passed an odometer
        if (odometer != null) {
            // Populate the view fields for an odometer entry
            start.setText((odometer.start == null ? "" : String.valueOf(odometer.start.intValue())));
            end.setText((odometer.end == null ? "" : String.valueOf(odometer.end.intValue())));
        }

        // Update the total
        Integer totalDistance = DistanceUtil.total(integerFromEditText(start), integerFromEditText(end));
        total.setText("" + (totalDistance == null ? 0 : totalDistance)
                + " " + getResources().getString(metricUnits ? R.string.km : R.string.mi));

        section.addView(odometerView);
    }

    /**
     * Updates the view dependent on the soft keyboard.
     * @param keyboardShowing If keyboard is currently displayed
     */
    private void updateViewForSoftKeyboard (final boolean keyboardShowing) {
        Handler handler = new Handler();
        // Showing the keyboard layout runs at once; restoring it waits 250 ms.
        handler.postDelayed(new Runnable() {
            public void run() {
                // Toggle visibility for total distance & divider
                totalDistanceLayout.setVisibility(keyboardShowing ? View.GONE : View.VISIBLE);
                divider.setVisibility(keyboardShowing ? View.GONE : View.VISIBLE);

                // Update bottom scroll view
                RelativeLayout.LayoutParams scrollLayoutParams = (RelativeLayout.LayoutParams) scrollView.getLayoutParams();
                if (keyboardShowing) {
                    // removeRule exists only from API 17; on older devices the scroll view stays
                    // pinned above the divider while the keyboard is up.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                        scrollLayoutParams.removeRule(RelativeLayout.ABOVE);
                    }
                } else {
                    scrollLayoutParams.addRule(RelativeLayout.ABOVE, R.id.divider);
                }

                if (!keyboardShowing) {
                    // Moves focus off the inputs once the keyboard layout is undone.
                    totalDistanceLayout.requestFocus();
                }
            }
        }, keyboardShowing ? 0 : 250);
    }

    /**
     * Recalculate the total odometer distance
     */
    private void calculateTotalDistance() {
        // Reset odometer values
        odometers.clear();
        totalDistance = null;
        // Reset each pass, so save() sees only the state of the latest recalculation.
        hasInvalidOdometer = false;

        // Calculate total distance of each vehicle
        for (String tractorNum : tractorNumToTableMap.keySet()) {
            LinearLayout tableLayout = tractorNumToTableMap.get(tractorNum);
            List<Odometer> odometerEntries = calculateTotalDistance(tableLayout, tractorNum);
            // Vehicles whose rows all are blank are left out of the map instead of holding an
            // empty list.
            if (odometerEntries.size() > 0) {
                odometers.put(tractorNum, odometerEntries);
            } else {
                odometers.remove(tractorNum);
            }
        }

        DebugLog.d(TAG, "totalDistance: " + totalDistance + "  odometers: " + odometers.toString());

        runOnUiThread(new Runnable() {
            public void run() {
                // Update the total distance view
                totalDistanceView.setText(String.valueOf(totalDistance == null ? 0 : totalDistance.intValue()) + " " + getResources().getString(log.metric_units ? R.string.km : R.string.mi));
            }
        });
    }

    /**
     * Calculate the total distance traveled for a given table.
     * @return List of odometer entries for the table
     */
    private List<Odometer> calculateTotalDistance(LinearLayout tableLayout, String tractorNum) {
        List<Odometer> odometerEntries = new ArrayList<>();

        // Set in generateSection; every child of this layout is an inflated odometer row.
        Vehicle vehicle = (Vehicle) tableLayout.getTag();
        for (int i = 0; i < tableLayout.getChildCount(); i++) {
            // Retrieve EditText Views
            View odometerView = tableLayout.getChildAt(i);
            KTEditText startText = (KTEditText) odometerView.findViewById(R.id.start);
            KTEditText endText = (KTEditText) odometerView.findViewById(R.id.end);
            LinearLayout totalBG = (LinearLayout) odometerView.findViewById(R.id.totalBG);
            TextView totalText = (TextView) odometerView.findViewById(R.id.total);

            Integer start = integerFromEditText(startText);
            Integer end = integerFromEditText(endText);

            DebugLog.d(TAG, "start: " + start + " end: " + end);

            // Determine whether or not these are valid odometer values
            odometerError.validate(start, end, log, tractorNum);

            // Two blank fields are not an error; the row is skipped and adds no entry.
            if (odometerError.missingStart && odometerError.missingEnd) {
                // Both empty
                clearErrorState(startText, endText, totalText, totalBG);
            } else if (!odometerError.isValid() && !(odometerError.missingEnd && odometerError.missingStart)) {
                // Invalid entry with at least one field filled in
                hasInvalidOdometer = true;
                setErrorState(startText, endText, totalText, totalBG);
                // Runs once per invalid row, using the flags of the row just validated.
                showErrorMessage();
            } else {
                // Remove error state
                clearErrorState(startText, endText, totalText, totalBG);

                // Calculate the total
                boolean metricUnits = vehicle.free_form() ? log.metric_units : vehicle.metric_units;
                // The row is converted into the log's units, whereas the row total shown while
                // typing stays in the vehicle's units.
                Double total = DistanceUtil.doubleTotal(start, end, metricUnits, log.metric_units);

                // Create an Odometer entry for the Log
                Odometer odometer = new Odometer(start, end, metricUnits);
                // The entry is kept even when the computed total is null; only the sum skips it.
                odometerEntries.add(odometer);

                // Update total distance
                if (total != null) {
                    // totalDistance stays null until some row produces a total, so "no readings"
                    // becomes a null total_miles instead of 0.
                    if (totalDistance == null) totalDistance = 0d;
                    totalDistance += total;
                }
            }
            startText.refreshDrawableState();
            endText.refreshDrawableState();
        }

        return odometerEntries;
    }

    /**
     * Determines the error message to display to the driver
     */
    private void showErrorMessage() {
        // Order sets priority: only the first matching problem is shown, and the total checks run
        // only when no field flag is set.
        if (odometerError.missingStart && !odometerError.missingEnd) {
            notification.show(R.string.no_start_odometer_entered, true);
        } else if (odometerError.negativeTotal) {
            notification.show(R.string.end_odometer_must_be_greater_than_start, true);
        } else if (odometerError.startNegative) {
            notification.show(R.string.start_odometer_cannot_be_negative, true);
        } else if (odometerError.endNegative) {
            notification.show(R.string.end_odometer_cannot_be_negative, true);
        } else if (odometerError.startTooBig) {
            notification.show(R.string.start_odometer_too_big, true);
        } else if (odometerError.endTooBig) {
            notification.show(R.string.end_odometer_too_big, true);
        } else if (log.total_miles != null) {
            if (log.total_miles < 0) {
                notification.show(R.string.distance_cannot_be_negative, true);
            }
            // A total_miles above the int range arrives here already clamped to Integer.MAX_VALUE,
            // so the equality case is the only one this test can catch.
            if (log.total_miles >= Integer.MAX_VALUE) {
                notification.show(R.string.distance_is_too_big, true);
            }
        }
    }

    /**
     * Sets the Error State
     * @param startText EditText for start input
     * @param endText EditText for end input
     * @param totalText TextView for total output
     * @param totalBG Layout that contains the totalText
     */
    private void setErrorState(KTEditText startText, KTEditText endText, TextView totalText, LinearLayout totalBG) {
        startText.setError(true);
        endText.setError(true);
        totalText.setTextColor(ContextCompat.getColor(this, R.color.primary_red));
        totalBG.setBackground(ContextCompat.getDrawable(this, R.drawable.card_section_bg_error));
    }

    /**
     * Clears the Error State
     * @param startText EditText for start input
     * @param endText EditText for end input
     * @param totalText TextView for total output
     * @param totalBG Layout that contains the totalText
     */
    private void clearErrorState(KTEditText startText, KTEditText endText, TextView totalText, LinearLayout totalBG) {
        startText.setError(false);
        endText.setError(false);
        totalText.setTextColor(ContextCompat.getColor(this, R.color.text));
        totalBG.setBackground(ContextCompat.getDrawable(this, R.drawable.card_section_bg));
    }

    /**
     * Gets text from EditText view and converts to Integer.
     * @return Integer or null if an Exception occurs
     */
    private Integer integerFromEditText(EditText editText) {
        Integer value = null;
        try {
            value = Integer.valueOf(editText.getText().toString());
        } catch (Exception e) {
            // A well-formed number outside the int range is clamped so validation flags it.
            try {
                value = new BigInteger(editText.getText().toString()).signum() < 0
                        ? Integer.MIN_VALUE : Integer.MAX_VALUE;
            } catch (Exception ignored) {}
        }
        return value;
    }

    /**
     * Updates the Log from the values of the form
     */
    private void updateLogFromFields(Log log) {
        calculateTotalDistance();
        // This hands the activity's own map to the log, so the clear() at the start of every later
        // recalculation also empties and refills log.odometers.
        log.odometers = odometers;
        // Double.intValue truncates toward zero and clamps to the int range, e.g. 12.9 becomes 12
        // and 3.0e9 becomes 2147483647.
        log.total_miles = totalDistance == null ? null : totalDistance.intValue();
        DebugLog.d(TAG, "updateLogFromFields: " + log.odometers.toString() + " " + log.total_miles);
    }

    /**
     * Validates the form, saves the Log to the database if requested and finishes
     */
    private void save() {
        updateLogFromFields(log);

        // With any invalid row nothing is saved and the activity stays open; the message was
        // already shown during recalculation.
        if (!hasInvalidOdometer) {
            // Total check
            if (log.total_miles != null && (log.total_miles < 0 || log.total_miles > Integer.MAX_VALUE)) {
                showErrorMessage();
            } else {
                DebugLog.d(TAG, "save odometers: " + log.odometers.toString());

                // Save Log to database if "saveOnExit" flag was passed in
                if (saveOnExit) {
                    DebugLog.d(TAG, "saving log to database...");
                    // Only when opened from the log form; otherwise the edited log goes back only
                    // through the result intent.
                    DataManager.getInstance(this).upsert(log);
                }

                finishOK();
            }
        }
    }
}
