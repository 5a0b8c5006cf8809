/*
 * Hosts a three-tab pager for creating or editing a DVIR inspection report that belongs to a Log:
 * details, defects and signature fragments. `DvirAdapter` creates these lazily from the same log
 * and report objects. The report comes from intent extras or saved state, or `generateDvir` builds
 * one from the log. Any report that came in is copied to `originalInspectionReport`, which serves
 * as the baseline for diffing defects at save time. Each fragment registers through
 * `updateCurrentFragment` when it becomes visible; this saves the previous fragment and pushes the
 * shared data into the new one. Save either jumps to the failing tab or writes the report, changed
 * and deleted defects, and the log through DataManager, then finishes.
 */
package com.valdelia.android.view.logs.log.dvir;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.valdelia.android.R;
import com.valdelia.android.database.DataManager;
import com.valdelia.android.model.Defect;
import com.valdelia.android.model.DriverLocation;
import com.valdelia.android.model.InspectionReport;
import com.valdelia.android.model.Log;
import com.valdelia.android.model.Odometer;
import com.valdelia.android.model.User;
import com.valdelia.android.model.Vehicle;
import com.valdelia.android.service.LocationService;
import com.valdelia.android.singleton.GlobalData;
import com.valdelia.android.util.DebugLog;
import com.valdelia.android.util.time.TimeUtil;
import com.valdelia.android.view.BaseFragmentActivity;
import com.valdelia.android.view.custom.KTViewPager;
import com.valdelia.android.view.logs.PagerAdapter;
import com.valdelia.android.view.logs.ViewPageIndicator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

public class DvirActivity extends BaseFragmentActivity {
    private static final String TAG = "DvirActivity";
    KTViewPager viewPager;
    ViewPageIndicator viewPageIndicator;

    Log log;
    InspectionReport inspectionReport;
    InspectionReport originalInspectionReport;
    DvirAdapter adapter;
    DvirBaseFragment fragment;
    /**
     * Set when Save found an error on a tab other than the current one. The page listener in
     * `init` then finishes that save once the error tab is selected.
     */
    boolean savePressed;
    /**
     * Index of the tab to show for a validation error, or -1 when there is none. Values 0, 1 and 2
     * match the tab positions in `DvirAdapter.getItem`.
     */
    int error = -1;
    boolean newDvir;
    /**
     * True from `onActivityResult` until its background thread finishes. While it is set,
     * `updateCurrentFragment` skips pushing data, because that thread pushes it.
     */
    boolean onActivityResult = false;
    User user;
    /**
     * Read in `saveInspectionReport`, where a true value sends the user to tab 0.
     */
    AtomicBoolean odometerTooBig = new AtomicBoolean(false);
    LocationService locationService;
    ServiceConnection serviceConnection;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        DebugLog.d(TAG, "onCreate: " + this);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_dvir);
        user = GlobalData.getInstance().getUser(this);

        int currentTab = 0;

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            log = (Log) extras.getSerializable("extra_log");
            inspectionReport = (InspectionReport) extras.getSerializable("extra_inspection_report");
            currentTab = extras.getInt("extra_current_tab", 0);

        }

        // Saved state is read after the extras, so after recreation it overrides them.
        if (savedInstanceState != null) {
            log = (Log) savedInstanceState.getSerializable("extra_log");
            inspectionReport = (InspectionReport) savedInstanceState.getSerializable("extra_inspection_report");
            newDvir = savedInstanceState.getBoolean("new_dvir");
        }

        // On recreation the baseline comes from saved state, so the defect diff survives a
        // restart. Without a report, `generateDvir` runs and `originalInspectionReport` stays
        // null, so every defect saved counts as new. `generateDvir` needs `log` to be set.
        if (savedInstanceState != null && inspectionReport != null) originalInspectionReport = (InspectionReport) savedInstanceState.getSerializable("original_inspection_report");
        else if (inspectionReport != null) originalInspectionReport = new InspectionReport(inspectionReport);
        else generateDvir();

        // Must run after the report is settled, because `DvirAdapter` keeps the `inspectionReport`
        // reference it is given here.
        init();

        // Defines callbacks for service binding, passed to bindService()
        serviceConnection = new ServiceConnection() {

            @Override
            public void onServiceDisconnected(ComponentName name) {
                DebugLog.i(TAG, "onServiceDisconnected: " + name.toString());
                locationService = null;
            }

            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                DebugLog.i(TAG, "onServiceConnected: " + name.toString());
                LocationService.LocalBinder mLocalBinder = (LocationService.LocalBinder) service;
                locationService = mLocalBinder.getInstance();
            }
        };

        // `viewPager` is only assigned inside `init`, so this call must come after it.
        viewPager.setCurrentItem(currentTab, false);

        Intent serviceIntent = new Intent(this, LocationService.class);
        // `locationService` stays null until `onServiceConnected` runs, and `requestLocation`
        // calls it directly.
        bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with the `bindService` call at the end of `onCreate`.
        unbindService(serviceConnection);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putSerializable("extra_log", log);
        outState.putSerializable("extra_inspection_report", inspectionReport);
        outState.putBoolean("new_dvir", newDvir);
        outState.putSerializable("original_inspection_report", originalInspectionReport);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Forwards to whichever fragment last registered through `updateCurrentFragment`.
        fragment.onWindowFocusChanged(hasFocus);
    }

    @Override
    public void onActivityResult(final int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        DebugLog.d(TAG, "onActivityResult: " + requestCode);
        onActivityResult = true;

        switch (requestCode) {

            case 2002:
                // fall through
            case 2201:
            // The three request codes share one handling. On `RESULT_OK`, the returned attributes
            // are copied into the existing report object instead of replacing it, so the adapter
            // and fragments that hold this reference see the change.
            case 2203:
                if (resultCode == RESULT_OK) {
                    inspectionReport.copy_attributes((InspectionReport) data.getExtras().getSerializable("extra_inspection_report"));
                }
                break;
        }

        // `refreshViewPageIndicator` posts back to the UI thread itself, while `updateData` on the
        // fragment runs on this new thread.
        new Thread(new Runnable() {

            @Override
            public void run() {
                refreshViewPageIndicator();

                if (fragment != null) {
                    fragment.updateData(log, inspectionReport);
                }

                onActivityResult = false;
            }
        }).start();
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Every touch goes to the current fragment before normal dispatch continues.
        fragment.handleTouchEvent(ev);
        return super.dispatchTouchEvent(ev);
    }

    private void generateDvir() {
        // New reports start as "satisfactory" with no defects, and take their trailers and carrier
        // from the log.
        newDvir = true;
        inspectionReport = new InspectionReport(log.offline_id);
        inspectionReport.trailer_nums.addAll(log.trailer_nums);
        inspectionReport.carrier_name = log.carrier_name;
        inspectionReport.status = "satisfactory";
        inspectionReport.defects = new ArrayList<>();

        List<Vehicle> vehicles = log.get_vehicles(this);

        if (log.is_today()) { // if today copy options from last location update to new DVIR

            DriverLocation location = GlobalData.getInstance().getLastAccurateLocation(this);
            // A missing or stale last location leaves the report's location null.
            inspectionReport.location = (location == null || location.is_stale(this)) ? null : location.default_location(log.metric_units);
            inspectionReport.set_time(TimeUtil.createCurrentTimeUTC());
        } else { // if past date use a fixed time on the log date

            inspectionReport.set_time(TimeUtil.createServerFormattedTime(log.date, 720, log.time_zone_offset));
        }

        DebugLog.d(TAG, "log vehicles: " + vehicles.toString());
        // ELD logs prefer the QVS-selected vehicle for today, otherwise the log's only vehicle id.
        // Non-ELD logs use the single vehicle from `get_vehicles`. With zero or several
        // candidates, no vehicle is set.
        if (log.eld_enabled()) {
            if (log.is_today() && GlobalData.getInstance().getQvsSelectedVehicleID(this) != null) {
                inspectionReport.set_vehicle(GlobalData.getInstance().getQvsSelectedVehicle(this));
            } else if (log.vehicle_ids.size() == 1) {
                inspectionReport.set_vehicle(GlobalData.getInstance().getVehicle(this, log.vehicle_ids.get(0)));
            }
        } else {
            if (vehicles.size() == 1) {
                inspectionReport.set_vehicle(vehicles.get(0));
            }
        }

        // The odometer is filled only when there is one vehicle and `log.odometers` has exactly
        // one key, that vehicle's number. It takes the largest non-null start or end reading. For
        // example, entries (1000, 1200) and (1200, null) give 1200, and all-null readings give 0.
        if (vehicles.size() == 1) {
            String vehicle_number = vehicles.get(0).number;
            if (log.odometers.size() == 1 && log.odometers.containsKey(vehicle_number)) {
                Integer max = 0;
                for (Odometer odometer : log.odometers.get(vehicle_number)) {
                    if (odometer.start != null && odometer.start > max) max = odometer.start;
                    if (odometer.end != null && odometer.end > max) max = odometer.end;
                }

                inspectionReport.odometer = max;
            }
        }
    }

    public void saveData(InspectionReport i) {
        // Only the activity's reference changes. `DvirAdapter` keeps the report it received at
        // construction for `getErrorText`.
        inspectionReport = i;
        refreshViewPageIndicator();
        DebugLog.i(TAG, "saveData: " + inspectionReport.toStringVerbose());
    }

    private void init() {
        adapter = new DvirAdapter(getSupportFragmentManager(), getResources().getStringArray(R.array.dvir_activity_tabs), log, inspectionReport);

        viewPager = (KTViewPager) findViewById(R.id.pager);
        viewPager.setAdapter(adapter);
        // A limit of 3 keeps all three tabs alive, so their fragments are not destroyed when the
        // user switches tabs.
        viewPager.setOffscreenPageLimit(3);

        viewPageIndicator = (ViewPageIndicator) findViewById(R.id.viewPageIndicator);
        // Bind the viewPageIndicator to the pager
        viewPageIndicator.setViewPager(viewPager);
        viewPageIndicator.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                // Completes a Save deferred by `saveInspectionReport`. When the error tab is
                // reached, the current fragment saves with its error notification and the flag is
                // cleared.
                if (savePressed && position == error) {
                    if (fragment != null) {
                        fragment.save(true);
                    }

                    savePressed = false;
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        initNavigationBar();
    }

    public void initNavigationBar() {
        View navigationBar = findViewById(R.id.navigationBar);
        TextView titleTextView = (TextView) navigationBar.findViewById(R.id.title);
        titleTextView.setText(newDvir ? R.string.new_dvir : R.string.edit_dvir);

        Button navigationBarButton = (Button) navigationBar.findViewById(R.id.button);
        navigationBarButton.setText(R.string.save);
        navigationBarButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveInspectionReport();
            }
        });

        Button navigationBarCancelButton = (Button) navigationBar.findViewById(R.id.buttonNegative);
        navigationBarCancelButton.setText(R.string.cancel);
        navigationBarCancelButton.setVisibility(View.VISIBLE);
        navigationBarCancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finishCancel();
            }
        });

        navigationBar.findViewById(R.id.backButtonContainer).setVisibility(View.GONE);
    }

    public void requestLocation(final LocationService.LocationCallback callback){
        // hide the keyboard before requesting a location
        hideSoftInput();

        locationService.requestGPSLocation(new LocationService.LocationCallback() {
            @Override
            public void locationUpdated(DriverLocation driverLocation) {
                callback.locationUpdated(driverLocation);
            }
        });
    }

    public boolean isOnActivityResult() {
        DebugLog.d(TAG, "isOnActivityResult: " + onActivityResult);
        return onActivityResult;
    }

    public void setErrorTab(int error) {
        this.error = error;
    }

    /**
     * Saving the outgoing fragment first means its edits are in the shared report before the
     * incoming fragment reads it.
     */
    public void updateCurrentFragment(DvirBaseFragment f) {
        if (fragment != null) {
            fragment.save(false);
        }
        hideSoftInput();
        fragment = f;

        if (!onActivityResult) {
            fragment.updateData(log, inspectionReport);
        }
    }

    public void refreshViewPageIndicator() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                viewPageIndicator.notifyDataSetChanged();
            }
        });
    }

    private void saveInspectionReport() {
        hideSoftInput();
        // If the user already stands on the tab that last failed, its fragment shows errors now.
        // Otherwise `savePressed` defers that to `onPageSelected`.
        boolean sameIndex = (viewPager.getCurrentItem() == error);
        fragment.save(sameIndex);
        savePressed = !sameIndex;
        error = -1;

        // Later checks overwrite earlier ones, so a vehicle violation (1) beats a missing driver
        // signature (2), which beats the odometer check (0). For example, no signature plus a
        // too-large odometer goes to tab 2.
        if (odometerTooBig.get()) error = 0;

        if (TextUtils.isEmpty(inspectionReport.driver_signed_at)) {
            error = 2;
        }

        if (inspectionReport.has_vehicle_violation(this)) {
            error = 1;
        }


        // On an error the pager jumps to that tab and nothing is written.
        if (error != -1) {
            viewPager.setCurrentItem(error);
        } else {
            DebugLog.d(TAG, "========================================");
            DebugLog.d(TAG, "saveInspectionReport");
            // Baseline defects are keyed by `equivalency_string`, so defects are matched by that
            // key rather than by object identity.
            Map<String, Defect> originalDefects = new HashMap<>();
            if (originalInspectionReport != null) {
                DebugLog.d(TAG, "original defects: " + originalInspectionReport.defects.toString());
                for (Defect defect : originalInspectionReport.defects) {
                    originalDefects.put(defect.equivalency_string(), new Defect(defect));
                }
            }
            DebugLog.d(TAG, "current defects:  " + inspectionReport.defects.toString());

            DataManager database = DataManager.getInstance(this);


            // With no defects, the mechanic signature is cleared before the report is written.
            if (inspectionReport.defects.size() == 0) {
                inspectionReport.mechanic_signed_at = null;
            }

            database.upsert(inspectionReport);

            Map<String, Defect> defectHashes = new HashMap<>();
            for (Defect defect : inspectionReport.defects) {
                defectHashes.put(defect.equivalency_string(), defect);
                // A defect is written only if its key is new or its notes differ from the
                // baseline. Unchanged defects are skipped.
                if (!originalDefects.containsKey(defect.equivalency_string())
                        || (!TextUtils.equals(defect.notes, originalDefects.get(defect.equivalency_string()).notes))) {
                    DebugLog.d(TAG, "UPSERT " + defect.toString());
                    database.upsert(defect);
                }
            }


            // Baseline defects whose key is no longer in the report are upserted with "delete".
            for (Defect defect : originalDefects.values()) {
                if (!defectHashes.containsKey(defect.equivalency_string())) {
                    DebugLog.d(TAG, "DELETE " + defect.toString());
                    database.upsert(defect, "delete");
                }
            }
            // A non-zero vehicle id is added to the log. Otherwise a non-empty tractor number is
            // appended once.
            if (inspectionReport.vehicle_id != null && inspectionReport.vehicle_id != 0) {
                log.add_vehicle_id(inspectionReport.vehicle_id);
            } else if (!TextUtils.isEmpty(inspectionReport.tractor_num)) {
                if (!log.tractor_nums.contains(inspectionReport.tractor_num)) {
                    log.tractor_nums.add(inspectionReport.tractor_num);
                }
            }

            // The LinkedHashSet keeps the log's trailers first, then new ones in report order,
            // without duplicates. For example, log [A, B] plus report [B, C] gives [A, B, C].
            LinkedHashSet<String> trailers = new LinkedHashSet<>();
            DebugLog.d(TAG, "log.trailer_nums: " + log.trailer_nums.toString());
            trailers.addAll(log.trailer_nums);
            DebugLog.d(TAG, "trailers: " + trailers.toString());

            for (String trailer : inspectionReport.trailer_nums) {
                if (!trailers.contains(trailer)) trailers.add(trailer);
            }


            DebugLog.d(TAG, "inspectionReport.trailer_nums: " + inspectionReport.trailer_nums.toString());
            DebugLog.d(TAG, "result trailers: " + trailers.toString());
            log.trailer_nums = trailers;
            database.upsert(log);

            DebugLog.d(TAG, "========================================");
            Intent returnIntent = new Intent();
            // The caller receives only the report's `offline_id`.
            returnIntent.putExtra("extra_inspection_report_id", inspectionReport.offline_id);
            finishOK(returnIntent);
        }
    }

    /**
     * Caches one fragment per position, so repeated `getItem` calls return the same instance. Only
     * positions 0, 1 and 2 create a fragment.
     */
    public class DvirAdapter extends PagerAdapter {
        String[] titles;
        int[] errors;
        Fragment[] fragments;
        private Log log;
        private InspectionReport inspectionReport;

        public DvirAdapter(FragmentManager fm, String[] titles, Log log, InspectionReport inspectionReport) {
            super(fm);
            this.titles = titles;

            this.errors = new int[titles.length];
            this.fragments = new Fragment[titles.length];

            this.log = log;
            this.inspectionReport = inspectionReport;
        }

        @Override
        public Fragment getItem(int position) {
            if (fragments[position] != null) {
                return fragments[position];
            }
            switch (position) {
                case 0:
                    fragments[position] = DvirDetailsFragment.newInstance(log, inspectionReport);
                    break;
                case 1:
                    fragments[position] = DvirDefectsFragment.newInstance(log, inspectionReport);
                    break;
                case 2:
                    fragments[position] = DvirSignFragment.newInstance(log, inspectionReport);
                    break;
            }

            return fragments[position];
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // The modulo keeps the index inside `titles` for any non-negative position.
            return titles[position % titles.length];
        }

        @Override
        public String getErrorText(int position) {
            switch (position) {
                case 0:
                    return null;
                case 1:
                    // A "!" badge marks a tab with problems. Tab 0 never gets one.
                    return inspectionReport.has_vehicle_violation(DvirActivity.this) ? "!" : null;
                case 2:
                    // `&&` binds tighter than `||`. So tab 2 is flagged when a violation-exempt
                    // log lacks a driver signature, or whenever the report has any violation.
                    return (log.is_violation_exempt() && TextUtils.isEmpty(inspectionReport.driver_signed_at)
                            || inspectionReport.get_violation_count() > 0) ? "!" : null;
            }

            return null;
        }

        @Override
        public int getCount() {
            return titles.length;
        }
    }
}
