/*
 * Shows a checklist of defects for one area of an inspection report, tractor or trailer, chosen by
 * the "extra_defect_area" extra, and returns the edited report to the caller. onCreate reads the
 * log and report from the intent, keeps the other area's defects aside, sets up the navigation
 * bar, and then fills the list through DefectsListViewAdapter with item names picked by the user's
 * cycle. Done calls save, which rebuilds the report's defect list and finishes with RESULT_OK.
 * Cancel finishes with RESULT_CANCELED. Both paths return the report object held here under
 * "extra_inspection_report".
 */
package com.valdelia.android.view.logs.log.dvir;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.valdelia.android.R;
import com.valdelia.android.model.Cycle;
import com.valdelia.android.model.Defect;
import com.valdelia.android.model.InspectionReport;
import com.valdelia.android.model.Log;
import com.valdelia.android.model.User;
import com.valdelia.android.singleton.GlobalData;
import com.valdelia.android.util.DebugLog;
import com.valdelia.android.view.BaseActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class DvirDefectsActivity extends BaseActivity {

    private static final String TAG = "DvirDefectsActivity";

    private Log log;
    private InspectionReport inspectionReport;
    /**
     * Defects of the area not being edited, copied at start; save puts them back so that editing
     * one area keeps the other area's defects.
     */
    private List<Defect> previousOtherDefects;

    private DefectsListViewAdapter adapter;

    /**
     * True only when the extra equals "tractor"; any other value, or a missing extra, shows the
     * trailer list.
     */
    private boolean vehicleDefects = false;


    private User user;

    private AbsListView.OnScrollListener scrollListener;
    /**
     * Set by the first save, so a second tap on Done before the activity closes neither rebuilds
     * the list nor sets the result again.
     */
    private boolean saving = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_dvir_defects);

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            log = (Log) extras.getSerializable("extra_log");
            inspectionReport = (InspectionReport) extras.getSerializable("extra_inspection_report");

            // Example: "tractor" makes vehicleDefects true, so the trailer defects are the ones
            // kept aside below.
            vehicleDefects = TextUtils.equals(extras.getString("extra_defect_area"), "tractor");
            previousOtherDefects = new ArrayList<Defect>();
            if (vehicleDefects) {
                previousOtherDefects.addAll(inspectionReport.trailer_defects());
            } else {
                previousOtherDefects.addAll(inspectionReport.vehicle_defects());
            }
        }

        user = GlobalData.getInstance().getUser(this);

        View navigationBar = findViewById(R.id.navigationBar);
        TextView title = (TextView) navigationBar.findViewById(R.id.title);
        title.setText(vehicleDefects ? R.string.vehicle_defects : R.string.trailer_defects);
        ((Button) navigationBar.findViewById(R.id.button)).setText(getResources().getString(R.string.done));
        navigationBar.findViewById(R.id.button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                save();
            }
        });

        // remove the back button since we have 'Done' and 'Cancel' buttons
        navigationBar.findViewById(R.id.backButtonContainer).setVisibility(View.GONE);

        ((Button) navigationBar.findViewById(R.id.buttonNegative)).setText(R.string.cancel);
        navigationBar.findViewById(R.id.buttonNegative).setVisibility(View.VISIBLE);
        navigationBar.findViewById(R.id.buttonNegative).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finishCancel();
            }
        });

        // Shared by both list setups. Scroll state 1 is AbsListView.SCROLL_STATE_TOUCH_SCROLL, so
        // when the user starts dragging the list, the focused field loses focus and the keyboard
        // is hidden.
        scrollListener = new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView absListView, int scrollState) {
                if (1 == scrollState) {
                    View view = getCurrentFocus();
                    if (view == null) {
                        return;
                    }

                    view.clearFocus();
                    // A failure while hiding the keyboard is only printed, and scrolling carries
                    // on.
                    try {
                        InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                        inputManager.hideSoftInputFromWindow((view.getWindowToken()), InputMethodManager.HIDE_NOT_ALWAYS);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void onScroll(AbsListView absListView, int i, int i1, int i2) {

            }
        };

        if (vehicleDefects) {
            initTractorTab();
        } else {
            initTrailerTab();
        }
    }


    // Tractor Tab
    private void initTractorTab() {
        ListView listView = (ListView) findViewById(R.id.defectsList);

        List<String> defects;
        // The Canada check comes first, so a cycle for which both checks hold gets the Canada
        // list.
        if (Cycle.is_canada_cycle(user.cycle)) {
            defects = new ArrayList<String>(Arrays.asList(getResources().getStringArray(R.array.tractor_defects_canada)));
        } else if (Cycle.is_passenger_cycle(user.cycle)) {
            defects = new ArrayList<String>(Arrays.asList(getResources().getStringArray(R.array.tractor_defects_passenger)));
        } else {
            defects = new ArrayList<String>(Arrays.asList(getResources().getStringArray(R.array.tractor_defects)));
        }

        // The strings are the items offered in the list; "tractor" tells the adapter which area of
        // the report it works on.
        adapter = new DefectsListViewAdapter(DvirDefectsActivity.this, log, inspectionReport, "tractor", defects);
        listView.setAdapter(adapter);
        listView.setOnScrollListener(scrollListener);
    }

    // Trailer Tab
    private void initTrailerTab() {
        ListView listView = (ListView) findViewById(R.id.defectsList);

        List<String> defects;
        // The trailer area has no passenger list, only the Canada list or the default one.
        if (Cycle.is_canada_cycle(user.cycle)) {
            defects = new ArrayList<String>(Arrays.asList(getResources().getStringArray(R.array.trailer_defects_canada)));
        } else {
            defects = new ArrayList<String>(Arrays.asList(getResources().getStringArray(R.array.trailer_defects)));
        }

        adapter = new DefectsListViewAdapter(DvirDefectsActivity.this, log, inspectionReport, "trailer", defects);
        listView.setAdapter(adapter);
        listView.setOnScrollListener(scrollListener);
    }

    private void finishCancel() {
        Intent returnIntent = new Intent();
        returnIntent.putExtra("extra_inspection_report", inspectionReport);
        setResult(RESULT_CANCELED, returnIntent);
        hideSoftInput();
        finish();
    }

    private void finishOK() {
        Intent returnIntent = new Intent();
        returnIntent.putExtra("extra_inspection_report", inspectionReport);
        setResult(RESULT_OK, returnIntent);
        hideSoftInput();
        finish();
    }

    @Override
    public void hideSoftInput() {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        View view = getCurrentFocus();
        if (view == null) {
            // When nothing has focus, a new View is used so there is still a view to take a window
            // token from.
            view = new View(this);
        }
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    private void save() {
        if (saving) {
            return;
        }

        saving = true;

        List<Defect> defects = new ArrayList<Defect>();
        // The checked defects are copied out before the report's list is cleared below.
        defects.addAll(adapter.getCheckedDefects());

        // The report keeps one defect list for both areas: the kept defects of the other area come
        // first, then the checked ones. Example: on the tractor screen, with 2 trailer defects
        // kept and 3 items checked, the list ends with 5 entries, the 2 trailer defects first.
        inspectionReport.defects.clear();
        inspectionReport.defects.addAll(previousOtherDefects);
        inspectionReport.defects.addAll(defects);

        DebugLog.i(TAG, "defects: " + inspectionReport.defects.toString());

        finishOK();
    }
}
