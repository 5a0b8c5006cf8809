/*
 * Collects the driver's log settings after registration and saves them to the user's account.
 * onCreate builds one labelled spinner row per setting and pre-selects values from the user's
 * company, if there is one. It attaches the cycle and cargo listeners only after a delay.
 * handleCycleSelection and handleOptions then decide which cargo and exception rows are visible
 * and reset their defaults whenever the effective cycle type changes, tracked in lastCycle. The
 * Done button runs updateUserCycleAndTimeZone, which checks the required choices, copies them onto
 * the shared User and sends it through APIClient, moving to MainActivity on a 200 or 201 response.
 */
package com.valdelia.android.view.register;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;

import com.valdelia.android.R;
import com.valdelia.android.api.APICallback;
import com.valdelia.android.api.APIClient;
import com.valdelia.android.model.Company;
import com.valdelia.android.model.Cycle;
import com.valdelia.android.model.User;
import com.valdelia.android.singleton.GlobalData;
import com.valdelia.android.util.DebugLog;
import com.valdelia.android.util.HTTPResponseObject;
import com.valdelia.android.view.BaseActivity;
import com.valdelia.android.view.MainActivity;
import com.valdelia.android.view.custom.NoDefaultSpinner;
import com.valdelia.android.view.custom.NotificationView;

import java.util.Arrays;
import java.util.List;

public class RegisterNextActivity extends BaseActivity {

    // UI references
    private NoDefaultSpinner timeZoneView;
    /**
     * Cycle and cargo must start with no choice; the later null checks on getSelectedItem treat
     * that as "not chosen yet".
     */
    private NoDefaultSpinner cycleView;
    private NoDefaultSpinner cargoView;
    private Spinner restartView;
    private Spinner restBreakView;
    private Spinner odometerView;
    private Spinner shortHaulView;
    private Spinner farmSchoolBusExceptionView;
    private Spinner wellSiteView;
    /**
     * Swapped against loginFormView by showProgress while the update request is in flight.
     */
    private View loadingScreenView;
    private View loginFormView;

    /**
     * Container for all exception rows and the odometer row; handleOptions hides it until a cycle
     * is chosen and, where required, a cargo type too.
     */
    View optionsView;
    View restartRowView;
    View restBreakRowView;
    View odometerRowView;
    View farmSchoolBusExceptionRowView;
    View shortHaulRowView;
    View wellSiteRowView;

    NotificationView notification;

    private static final String TAG = "RegisterNextActivity";

    /**
     * Set when the update request starts and cleared in its callback, so repeated Done taps send
     * only one request at a time.
     */
    private boolean connecting = false;
    /**
     * Cycle type computed on the previous handleOptions run; when the new type differs, the option
     * defaults are applied again. It starts null, so the first run with a chosen cycle normally
     * resets defaults.
     */
    private String lastCycle;
    /**
     * Shared User from GlobalData; this screen mutates its fields in place before sending it to
     * the API.
     */
    private User user;

    @SuppressLint("WrongViewCast")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_register_next);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        // Loaded before the rows are built because the company settings near the end of onCreate
        // are read from it.
        this.user = GlobalData.getInstance().getUser(this);

        // cycle
        View cycle = this.findViewById(R.id.cycle);
        ((TextView)(cycle.findViewById(R.id.param))).setText(R.string.cycle_rule);
        this.cycleView = (NoDefaultSpinner)(cycle.findViewById(R.id.spinner));
        // Display names of the cycles; kept as a list so a company cycle can be mapped back to a
        // position with indexOf.
        List<String> cycle_rule_options = Arrays.asList(getResources().getStringArray(R.array.cycle_array_name_list));
        ArrayAdapter<String> cycle_adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, cycle_rule_options);
        cycle_adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        this.cycleView.setAdapter(cycle_adapter);
        this.cycleView.setPrompt(this.getResources().getString(R.string.select_cycle_rule));
        // Nothing is pre-selected, so the user must pick a cycle unless company settings choose
        // one below.
        this.cycleView.setSelection(-1);

        // time zone
        View timezone = this.findViewById(R.id.timezone);
        ((TextView)(timezone.findViewById(R.id.param))).setText(R.string.home_terminal_time_zone);
        this.timeZoneView = (NoDefaultSpinner)(timezone.findViewById(R.id.spinner));
        this.timeZoneView.setPrompt(this.getResources().getString(R.string.select_time_zone));
        ArrayAdapter<CharSequence> time_zone_adapter = ArrayAdapter.createFromResource(this, R.array.timezone_array, android.R.layout.simple_spinner_item);
        time_zone_adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        this.timeZoneView.setAdapter(time_zone_adapter);

        // cargo
        View cargo = this.findViewById(R.id.cargo);
        ((TextView)(cargo.findViewById(R.id.param))).setText(R.string.cargo_type);
        this.cargoView = (NoDefaultSpinner)(cargo.findViewById(R.id.spinner));
        ArrayAdapter<CharSequence> cargo_adapter = ArrayAdapter.createFromResource(this, R.array.cargo_array, android.R.layout.simple_spinner_item);
        cargo_adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        this.cargoView.setAdapter(cargo_adapter);
        this.cargoView.setPrompt(this.getResources().getString(R.string.select_cargo));
        // Same as the cycle spinner: no cargo type is selected until the user or the company
        // settings choose one.
        this.cargoView.setSelection(-1);

        // options
        this.optionsView = this.findViewById(R.id.options);

        // restart
        this.restartRowView = this.findViewById(R.id.restart);
        ((TextView)(restartRowView.findViewById(R.id.param))).setText(R.string.restart);
        this.restartView = (Spinner)(restartRowView.findViewById(R.id.spinner));
        this.restartView.setPrompt(this.getResources().getString(R.string.select_restart_rule));
        ArrayAdapter<CharSequence> restart_adapter = ArrayAdapter.createFromResource(this, R.array.restart_array, android.R.layout.simple_spinner_item);
        restart_adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        this.restartView.setAdapter(restart_adapter);

        // break
        this.restBreakRowView = this.findViewById(R.id.restBreak);
        ((TextView)(restBreakRowView.findViewById(R.id.param))).setText(R.string.rest_break);
        this.restBreakView = (Spinner)(restBreakRowView.findViewById(R.id.spinner));
        this.restBreakView.setPrompt(this.getResources().getString(R.string.select_rest_break_rule));
        ArrayAdapter<CharSequence> rest_break_adapter = ArrayAdapter.createFromResource(this, R.array.rest_break_array, android.R.layout.simple_spinner_item);
        rest_break_adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        this.restBreakView.setAdapter(rest_break_adapter);

        // odometer
        this.odometerRowView = this.findViewById(R.id.odometer);
        // The odometer row stays hidden until handleOptions has a cycle, and a cargo type where
        // one is needed.
        this.odometerRowView.setVisibility(View.GONE);
        ((TextView)(odometerRowView.findViewById(R.id.param))).setText(R.string.odometer);
        this.odometerView = (Spinner)(odometerRowView.findViewById(R.id.spinner));
        this.odometerView.setPrompt(this.getResources().getString(R.string.select_odometer_units));
        ArrayAdapter<CharSequence> odometer_adapter = ArrayAdapter.createFromResource(this, R.array.odometer_array, android.R.layout.simple_spinner_item);
        odometer_adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        this.odometerView.setAdapter(odometer_adapter);

        // short_haul
        this.shortHaulRowView = this.findViewById(R.id.shortHaulException);
        ((TextView)(shortHaulRowView.findViewById(R.id.param))).setText(R.string.short_haul);
        this.shortHaulView = (Spinner)(shortHaulRowView.findViewById(R.id.spinner));
        this.shortHaulView.setPrompt(this.getResources().getString(R.string.select_exception_rule));
        ArrayAdapter<CharSequence> short_haul_adapter = ArrayAdapter.createFromResource(this, R.array.short_haul_array, android.R.layout.simple_spinner_item);
        short_haul_adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        this.shortHaulView.setAdapter(short_haul_adapter);

        // well site
        this.wellSiteRowView = this.findViewById(R.id.wellSite);
        ((TextView)(wellSiteRowView.findViewById(R.id.param))).setText(R.string.well_site);
        this.wellSiteView = (Spinner)(wellSiteRowView.findViewById(R.id.spinner));
        this.wellSiteView.setPrompt(this.getResources().getString(R.string.select_well_site_rule));
        ArrayAdapter<CharSequence> well_site_adapter = ArrayAdapter.createFromResource(this, R.array.well_site_array, android.R.layout.simple_spinner_item);
        well_site_adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        this.wellSiteView.setAdapter(well_site_adapter);

        // farm school bus
        this.farmSchoolBusExceptionRowView = this.findViewById(R.id.farmSchoolBusException);
        ((TextView)(farmSchoolBusExceptionRowView.findViewById(R.id.param))).setText(R.string.farm_school_bus_exception);
        this.farmSchoolBusExceptionView = (Spinner)(farmSchoolBusExceptionRowView.findViewById(R.id.spinner));
        this.farmSchoolBusExceptionView.setPrompt(this.getResources().getString(R.string.select_exception_rule));
        ArrayAdapter<CharSequence> farmSchoolBusExceptionAdapter = ArrayAdapter.createFromResource(this, R.array.farm_school_bus_array, android.R.layout.simple_spinner_item);
        farmSchoolBusExceptionAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        this.farmSchoolBusExceptionView.setAdapter(farmSchoolBusExceptionAdapter);

        // Sets the first visibility state; with no cycle selected yet it only hides the options
        // and cargo rows.
        this.handleCycleSelection("init");

        this.loginFormView = findViewById(R.id.loginForm);
        this.loadingScreenView = findViewById(R.id.loadingScreen);

        // setup navigation bar
        View navigationBar = this.findViewById(R.id.navigationBar);
        ((TextView)(navigationBar.findViewById(R.id.title))).setText(this.getResources().getString(R.string.log_settings));
        // Hidden because this step has no back navigation, even though the listener below would
        // close the screen.
        navigationBar.findViewById(R.id.backButtonContainer).setVisibility(View.INVISIBLE);
        navigationBar.findViewById(R.id.backButtonContainer).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        // button
        ((Button)(navigationBar.findViewById(R.id.button))).setText(this.getResources().getString(R.string.done));
        navigationBar.findViewById(R.id.button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Validates and submits the settings; nothing is saved until this succeeds.
                updateUserCycleAndTimeZone();
            }
        });

        // set user options
        if (this.user.company_connection != null && this.user.company_connection.company != null) {
            Company company = this.user.company_connection.company;
            DebugLog.i(TAG, "company time_zone: " + company.time_zone + "    cycle: " + company.cycle + "    exception_24_hour_restart: " + company.exception_24_hour_restart + "    exception_8_hour_break: " + company.exception_8_hour_break + "    exception_wait_time: " + company.exception_wait_time + "    metric_units: " + company.metric_units + "    minute_logs: " + company.minute_logs);

            // The time zone is located by its exact text in the timezone array. A name missing
            // from the array gives indexOf -1.
            if (company.time_zone != null && !TextUtils.isEmpty(company.time_zone)) {
                List<String> timezones = Arrays.asList(this.getResources().getStringArray(R.array.timezone_array));
                this.timeZoneView.setSelection(timezones.indexOf(company.time_zone), true);
            }

            if (company.cycle != null && !TextUtils.isEmpty(company.cycle)) {
                // The company's stored cycle code is mapped through Cycle.CYCLE_TYPES to its
                // display name, whose position in cycle_rule_options becomes the selection.
                this.cycleView.setSelection(cycle_rule_options.indexOf(Cycle.CYCLE_TYPES.get(company.cycle).name_list(this)));
                // Show the cargo row only for cycles that offer several cargo types. The cycle's
                // cargo_type is then used directly as the cargo spinner position.
                this.findViewById(R.id.cargo).setVisibility(Cycle.CYCLE_TYPES.get(company.cycle).multiple_cargo_options() ? View.VISIBLE : View.GONE);
                if (Cycle.CYCLE_TYPES.get(company.cycle).multiple_cargo_options()) {
                    this.cargoView.setSelection(Cycle.CYCLE_TYPES.get(company.cycle).cargo_type);
                }
                // Runs before the company exception flags below. Because lastCycle is still null
                // here, handleOptions applies the cycle defaults first. Each enabled company flag
                // then overrides its default. Reversing the order would let the defaults win.
                handleOptions();

                // Only true flags are applied; a false flag leaves whatever default handleOptions
                // chose for the row.
                if (company.exception_24_hour_restart) {
                    List<String> restart_options = Arrays.asList(this.getResources().getStringArray(R.array.restart_array));
                    this.restartView.setSelection(restart_options.indexOf(this.getResources().getString(R.string.restart_24_hour)), true);
                }

                if (company.exception_8_hour_break) {
                    List<String> rest_break_options = Arrays.asList(this.getResources().getStringArray(R.array.rest_break_array));
                    // The 8-hour-break exception is represented by the "none" rest break entry,
                    // which is the label that is matched when saving.
                    this.restBreakView.setSelection(rest_break_options.indexOf(this.getResources().getString(R.string.rest_break_none)), true);
                }

                if (company.exception_wait_time) {
                    List<String> well_site_options = Arrays.asList(this.getResources().getStringArray(R.array.well_site_array));
                    // The wait-time exception maps to the well-site waiting-time entry.
                    this.wellSiteView.setSelection(well_site_options.indexOf(this.getResources().getString(R.string.well_site_waiting_time)), true);
                }

                if (company.exception_short_haul) {
                    List<String> short_haul_options = Arrays.asList(this.getResources().getStringArray(R.array.short_haul_array));
                    this.shortHaulView.setSelection(short_haul_options.indexOf(this.getResources().getString(R.string.short_haul_enabled)), true);
                }

                if (company.exception_ca_farm_school_bus) {
                    List<String> farm_bus_options = Arrays.asList(this.getResources().getStringArray(R.array.farm_school_bus_array));
                    this.farmSchoolBusExceptionView.setSelection(farm_bus_options.indexOf(this.getResources().getString(R.string.farm_school_bus_enabled)), true);
                }
            }

            if (company.minute_logs != null) {
                // Copied straight onto the user so it is sent with the update; there is no spinner
                // for it on this screen.
                this.user.minute_logs = company.minute_logs;
            }

            // metric_units is a Boolean that may be null, so null counts as not metric and the
            // odometer keeps its current choice.
            if (company.metric_units != null && company.metric_units) {
                List<String> odometer_options = Arrays.asList(this.getResources().getStringArray(R.array.odometer_array));
                this.odometerView.setSelection(odometer_options.indexOf(this.getResources().getString(R.string.kilometers)), true);
            }
        }

        // Listeners are attached only after 500 ms, so the programmatic selections above are not
        // routed through handleCycleSelection. That method would reset the odometer to the cycle
        // default and overwrite the company's metric choice.
        this.cycleView.postDelayed(new Runnable() {
            @Override
            public void run() {
                cycleView.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
                        // The string is only a log tag showing which event triggered the update.
                        handleCycleSelection("cycle item selected");
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> adapterView) {
                        handleCycleSelection("cycle nothing selected");
                    }
                });
            }
        }, 500);

        // Delayed for the same reason as the cycle listener; a cargo change only re-evaluates the
        // options and leaves the odometer choice alone.
        this.cargoView.postDelayed(new Runnable() {
            @Override
            public void run() {
                cargoView.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
                        handleOptions();
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> adapterView) {
                        handleOptions();
                    }
                });
            }
        }, 500);

        // Created last; it is only used by updateUserCycleAndTimeZone after the user taps Done.
        this.notification = new NotificationView(this, this.getLayoutInflater());
    }

    /**
     * Called on init and on every cycle change. It shows the cargo row only for multi-cargo
     * cycles, refreshes the option rows and resets the odometer to the cycle's default unit. A
     * user's manual unit choice is therefore replaced each time the cycle changes.
     */
    private void handleCycleSelection(String id) {
        DebugLog.d(TAG, "handleCycleSelection: "+ id);

        // With no cycle chosen, nothing can be derived, so both dependent sections are hidden and
        // the odometer is left untouched.
        if (this.cycleView.getSelectedItem() == null) {
            this.optionsView.setVisibility(View.GONE);
            this.findViewById(R.id.cargo).setVisibility(View.GONE);
            return;
        }
        
        String cycle = (String)this.cycleView.getSelectedItem();
        // Read before handleOptions runs. Cycle.metric and Cycle.type both take the cargo position
        // together with the cycle name.
        int cargo_type = this.cargoView.getSelectedItemPosition();
        if (Cycle.multiple_cargo_options(this, cycle)) {
            this.findViewById(R.id.cargo).setVisibility(View.VISIBLE);
        } else {
            this.findViewById(R.id.cargo).setVisibility(View.GONE);
        }

        handleOptions();

        List<String> odometer_options = Arrays.asList(this.getResources().getStringArray(R.array.odometer_array));
        // Example: if Cycle.metric returns true for the chosen cycle and cargo, the "kilometers"
        // label is looked up in odometer_array and selected; otherwise "miles" is selected.
        this.odometerView.setSelection(odometer_options.indexOf(Cycle.metric(this, cycle, cargo_type) ? this.getResources().getString(R.string.kilometers) : this.getResources().getString(R.string.miles)), true);
    }

    /**
     * Recomputes which exception rows apply to the selected cycle and cargo type. It resets their
     * spinners to the cycle defaults only when the effective cycle type differs from lastCycle. A
     * cargo change that maps to the same type keeps the user's choices.
     */
    private void handleOptions() {
        if (this.cycleView.getSelectedItem() == null) {
            return;
        }

        // determine if we should update our options
        boolean update = false;
        // Each visibility and default check below is keyed on this pair of display name and cargo
        // position, resolved through Cycle.
        String cycle = (String) this.cycleView.getSelectedItem();
        int cargo_type = this.cargoView.getSelectedItemPosition();
        String current_cycle = Cycle.type(this, cycle, cargo_type);
        // TextUtils.equals treats two nulls as equal, so a null type seen twice does not count as
        // a change.
        if (!TextUtils.equals(current_cycle, this.lastCycle)) {
            update = true;
        }

        DebugLog.i(TAG, "handleOptions: " + cycle + "    " + current_cycle + "    lastCycle: " + this.lastCycle + "    update: " + update);

        // hide all options
        this.optionsView.setVisibility(View.GONE);
        this.restBreakRowView.setVisibility(View.GONE);
        this.restartRowView.setVisibility(View.GONE);
        this.shortHaulRowView.setVisibility(View.GONE);
        this.farmSchoolBusExceptionRowView.setVisibility(View.GONE);
        this.wellSiteRowView.setVisibility(View.GONE);
        this.odometerRowView.setVisibility(View.GONE);

        // show based on current cycle and cargo_type
        if (Cycle.reset_options(this, cycle, cargo_type)) {
            this.restartRowView.setVisibility(View.VISIBLE);

            // set defaults
            if (update) {
                List<String> restart_options = Arrays.asList(this.getResources().getStringArray(R.array.restart_array));
                // Example: if Cycle.exception_default for "reset" is true, the 24-hour restart
                // label is selected, else the 34-hour one. The other rows follow the same
                // true/false pattern with their own labels.
                this.restartView.setSelection(restart_options.indexOf(Cycle.exception_default(this, cycle, cargo_type, "reset") ? this.getResources().getString(R.string.restart_24_hour) : this.getResources().getString(R.string.restart_34_hour)), true);
            }
        }
        if (Cycle.rest_break_options(this, cycle, cargo_type)) {
            this.restBreakRowView.setVisibility(View.VISIBLE);

            // set defaults
            if (update) {
                List<String> rest_break_options = Arrays.asList(this.getResources().getStringArray(R.array.rest_break_array));
                this.restBreakView.setSelection(rest_break_options.indexOf(Cycle.exception_default(this, cycle, cargo_type, "rest_break") ? this.getResources().getString(R.string.rest_break_none) : this.getResources().getString(R.string.rest_break_30_minutes)), true);
            }
        }
        // The last three rules ask Cycle with the resolved cycle type rather than the display name
        // and cargo position.
        if (Cycle.short_haul_options(Cycle.type(this, cycle, cargo_type))) {
            this.shortHaulRowView.setVisibility(View.VISIBLE);

            // set defaults
            if (update) {
                List<String> short_haul_options = Arrays.asList(this.getResources().getStringArray(R.array.short_haul_array));
                this.shortHaulView.setSelection(short_haul_options.indexOf(Cycle.exception_default(this, cycle, cargo_type, "short_haul") ? this.getResources().getString(R.string.short_haul_enabled) : this.getResources().getString(R.string.short_haul_disabled)), true);
            }
        }
        if (Cycle.farm_school_bus_options(Cycle.type(this, cycle, cargo_type))) {
            this.farmSchoolBusExceptionRowView.setVisibility(View.VISIBLE);

            // set defaults
            if (update) {
                List<String> farm_school_bus_exception_options = Arrays.asList(this.getResources().getStringArray(R.array.farm_school_bus_array));
                this.farmSchoolBusExceptionView.setSelection(farm_school_bus_exception_options.indexOf(Cycle.exception_default(this, cycle, cargo_type, "farm_school_bus") ? this.getResources().getString(R.string.farm_school_bus_enabled) : this.getResources().getString(R.string.farm_school_bus_disabled)), true);
            }
        }
        if (Cycle.well_site_options(Cycle.type(this, cycle, cargo_type))) {
            this.wellSiteRowView.setVisibility(View.VISIBLE);

            // set defaults
            if (update) {
                List<String> well_site_options = Arrays.asList(this.getResources().getStringArray(R.array.well_site_array));
                this.wellSiteView.setSelection(well_site_options.indexOf(Cycle.exception_default(this, cycle, cargo_type, "wait_time") ? this.getResources().getString(R.string.well_site_waiting_time) : this.getResources().getString(R.string.well_site_no_waiting_time)), true);
            }
        }

        // The odometer row needs a chosen cycle and, while the cargo row is visible, a chosen
        // cargo type.
        if (this.cycleView.getSelectedItemPosition() >= 0 && this.cycleView.getSelectedItem() != null) {
            if (this.findViewById(R.id.cargo).getVisibility() == View.VISIBLE) {
                if (this.cargoView.getSelectedItemPosition() >= 0 && this.cargoView.getSelectedItem() != null) {
                    this.odometerRowView.setVisibility(View.VISIBLE);
                }
            } else {
                this.odometerRowView.setVisibility(View.VISIBLE);
            }
        }

        // The whole options block becomes visible under the same rule, but it asks Cycle about
        // multiple cargo options directly instead of reading the cargo row's visibility.
        if (!Cycle.multiple_cargo_options(this, cycle) || (this.cargoView.getSelectedItemPosition() >= 0 && this.cargoView.getSelectedItem() != null)) {
            this.optionsView.setVisibility(View.VISIBLE);
        }

        // Stored last so the next call compares against the type these defaults were just applied
        // for.
        this.lastCycle = Cycle.type(this, cycle, cargo_type);
    }

    /**
     * Public entry point for the Done button. Validation stops at the first missing choice,
     * checked in the order time zone, cycle, then cargo if its row is shown, and reports it
     * through the notification bar without sending anything.
     */
    public void updateUserCycleAndTimeZone() {
        if (this.connecting) {
            return;
        }

        if (this.timeZoneView.getSelectedItemPosition() < 0 || this.timeZoneView.getSelectedItem() == null) {
            this.notification.show(R.string.timezone_error, true);
            return;
        }

        if (this.cycleView.getSelectedItemPosition() < 0 || this.cycleView.getSelectedItem() == null) {
            this.notification.show(R.string.cycle_error, true);
            return;
        }

        // Cargo is only required while its row is visible; for single-cargo cycles it is skipped.
        if (this.findViewById(R.id.cargo).getVisibility() == View.VISIBLE) {
            if (this.cargoView.getSelectedItemPosition() < 0 || this.cargoView.getSelectedItem() == null) {
                this.notification.show(R.string.cargo_error, true);
                return;
            }
        }

        this.user.time_zone = this.timeZoneView.getSelectedItem().toString();
        // The stored cycle is the type resolved from the displayed cycle name and the cargo
        // position, not the display name itself.
        this.user.cycle = Cycle.type(this, this.cycleView.getSelectedItem().toString(), this.cargoView.getSelectedItemPosition());
        // Each exception flag is true only if its row is visible and its spinner shows the
        // matching label. For example, a hidden restart row gives false even if the spinner still
        // holds the 24-hour entry.
        this.user.exception_24_hour_restart = (this.restartRowView.getVisibility() == View.VISIBLE && TextUtils.equals(this.getResources().getString(R.string.restart_24_hour), this.restartView.getSelectedItem().toString()));
        this.user.exception_8_hour_break = (this.restBreakRowView.getVisibility() == View.VISIBLE && TextUtils.equals(this.getResources().getString(R.string.rest_break_none), this.restBreakView.getSelectedItem().toString()));
        this.user.exception_short_haul = (this.shortHaulRowView.getVisibility() == View.VISIBLE && TextUtils.equals(this.getResources().getString(R.string.short_haul_enabled), this.shortHaulView.getSelectedItem().toString()));
        this.user.exception_ca_farm_school_bus = (this.farmSchoolBusExceptionRowView.getVisibility() == View.VISIBLE && TextUtils.equals(this.getResources().getString(R.string.farm_school_bus_enabled), this.farmSchoolBusExceptionView.getSelectedItem().toString()));
        this.user.exception_wait_time = (this.wellSiteRowView.getVisibility() == View.VISIBLE && TextUtils.equals(this.getResources().getString(R.string.well_site_waiting_time), this.wellSiteView.getSelectedItem().toString()));
        // Unlike the exception flags, this does not check whether the odometer row is visible; it
        // always reads the spinner's current label.
        this.user.metric_units = TextUtils.equals(this.getResources().getString(R.string.kilometers), this.odometerView.getSelectedItem().toString());
        this.notification.hide();
        this.showProgress(true);
        // Set only after validation passes, so a rejected tap does not block the next one.
        this.connecting = true;

        DebugLog.i(TAG, "time_zone: " + this.user.time_zone + "    cycle: " + this.user.cycle + "    24_hour_restart: " + this.user.exception_24_hour_restart + "    no_break: " + this.user.exception_8_hour_break);

        APIClient.getInstance(this).updateUser(getApplicationContext(), this.user, new APICallback() {
            @Override
            public void callback(HTTPResponseObject response) {
                showProgress(false);
                // Cleared before the status is checked, so the user can retry after an error
                // response.
                connecting = false;

                switch (response.statusCode) {
                    case 200:
                    case 201:
                        // Writes three boolean flags to the app's preference file before switching
                        // screens. commit() writes them synchronously, so they are stored before
                        // MainActivity starts.
                        SharedPreferences settings = getSharedPreferences("keep_truckin_prefs", 0);
                        SharedPreferences.Editor editor = settings.edit();
                        editor.putBoolean("first_open", true);
                        editor.putBoolean("register_new_user", true);
                        editor.putBoolean("skip_mixpanel", false);
                        editor.commit();

                        Intent intent = new Intent(RegisterNextActivity.this, MainActivity.class);
                        startActivity(intent);
                        // This screen is closed, so going back from MainActivity does not return
                        // to it.
                        finish();
                        break;
                    default:
                        // show error
                        notification.show(response);
                        break;
                }
            }
        });
    }

    /**
     * Toggles between the progress UI and the login form.
     */
    private void showProgress(final boolean show) {
        // Posted with runOnUiThread so it can be called from the API callback whatever thread that
        // callback runs on.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                loginFormView.setVisibility(show ? View.GONE : View.VISIBLE);
                loadingScreenView.setVisibility(show ? View.VISIBLE : View.GONE);
            }
        });
    }
}
