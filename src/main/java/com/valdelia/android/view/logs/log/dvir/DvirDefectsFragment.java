/*
 * Shows an inspection report's vehicle and trailers as token fields, each with a read-only table
 * of that area's defects, and saves edits to the parent activity. onCreateView loads the log and
 * report, inflates the layout with MainTheme, and initUI wires both sections before updateViews
 * fills them from the report. Token changes and the add-defects buttons call save. save copies the
 * field values onto a copy of the report, marks errors unless exactly one vehicle is entered,
 * copies the result back and hands it to parentActivity.saveData. The add-defects buttons open
 * DvirDefectsActivity for one area with request code 2201, started from the parent activity so
 * that its result goes there.
 */
package com.valdelia.android.view.logs.log.dvir;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TextView;

import com.valdelia.android.R;
import com.valdelia.android.model.Defect;
import com.valdelia.android.model.InspectionReport;
import com.valdelia.android.model.Log;
import com.valdelia.android.model.Vehicle;
import com.valdelia.android.singleton.GlobalData;
import com.valdelia.android.util.DebugLog;
import com.valdelia.android.view.custom.KTTextView;
import com.valdelia.android.view.custom.KTTokenAutoCompleteView;
import com.valdelia.android.view.custom.NotificationView;

import java.util.ArrayList;
import java.util.List;

public class DvirDefectsFragment extends DvirBaseFragment {

    private static final String TAG = "DvirDefectsFragment";

    NotificationView notification;

    /**
     * Set by initUI once both sections are wired; until then updateViews does nothing, since it
     * uses the token views and tables.
     */
    boolean initialized = false;

    //UI elements
    KTTokenAutoCompleteView vehicleView;

    KTTokenAutoCompleteView trailerView;
    LayoutInflater localInflater;

    TableLayout vehicleTableLayout;

    LinearLayout vehicleDefectsLayout;
    TableLayout trailerTableLayout;

    LinearLayout trailerDefectsLayout;
    private KTTextView vehicleLabel;
    private KTTextView trailerLabel;

    /**
     * Next view id to hand out; each section init takes two, so in initUI's order the vehicle
     * fields get 8000 and 8001 and the trailer fields 8002 and 8003.
     */
    int baseID = 8000;

    /**
     * The report is stored under "inspection_report", the same key onSaveInstanceState writes it
     * under.
     */
    static DvirDefectsFragment newInstance(Log log, InspectionReport inspectionReport) {
        DvirDefectsFragment f = new DvirDefectsFragment();
        Bundle args = new Bundle();
        args.putSerializable("log", log);
        args.putSerializable("inspection_report", inspectionReport);
        f.setArguments(args);
        return f;
    }

    @Override
    public View onCreateView(
            final LayoutInflater inflater,
            @Nullable final ViewGroup container,
            @Nullable final Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        loadDataFromBundle(savedInstanceState);

        // Inflating through a themed clone applies MainTheme whatever the activity's theme;
        // localInflater is kept so the rows from generateDefectsTable use it too.
        Context wrapper = new ContextThemeWrapper(getActivity(), R.style.MainTheme);
        localInflater = inflater.cloneInContext(wrapper);

        View view = localInflater.inflate(R.layout.fragment_dvir_defects, container, false);
        notification = new NotificationView(parentActivity, inflater, view);
        initUI(view);

        parentActivity.focusOn(view, preOrientationChangeFocusId);

        DebugLog.d(TAG, "onCreateView");
        return view;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void handleTouchEvent(MotionEvent event) {
        super.handleTouchEvent(event);
        // Touch events are passed on to both token views as well as to the base class.
        vehicleView.handleTouchEvent(event);
        trailerView.handleTouchEvent(event);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        DebugLog.i(TAG, "onSaveInstanceState: " + outState);
        // Field values are copied into the report before it is written, so token edits not yet
        // saved survive recreation.
        updateInspectionReportFromFields(inspectionReport);
        outState.putSerializable("inspection_report", inspectionReport);
    }

    private void initUI(View view) {
        vehicleDefectsLayout = (LinearLayout) view.findViewById(R.id.vehicleDefectsLayout);
        trailerDefectsLayout = (LinearLayout) view.findViewById(R.id.trailerDefectsLayout);

        initVehicleUI(vehicleDefectsLayout);
        initTrailerUI(trailerDefectsLayout);

        initialized = true;
        updateViews();
    }

    @Override
    protected void updateViews() {
        if (!initialized) {
            return;
        } else {
            // Posted with runOnUiThread so that the view changes happen on the UI thread.
            parentActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    DebugLog.d(TAG, "updateViews: " + inspectionReport.toStringVerbose());

                    // Vehicle
                    // update the list of vehicles to pick from
                    List<Vehicle> vehicles = GlobalData.getInstance().getVehicles(parentActivity);
                    vehicleView.setAdapter(vehicles);

                    // add saved vehicles to the view
                    vehicleView.clear();
                    // Temp vehicles, which hold the list when more than one vehicle was entered,
                    // take priority over the single saved vehicle, so a multi-vehicle entry shows
                    // again as it was left.
                    if (inspectionReport.get_temp_vehicles(parentActivity).size() > 0) {
                        for (Vehicle v : inspectionReport.get_temp_vehicles(parentActivity)) {
                            vehicleView.addObject(v);
                        }
                    } else {
                        Vehicle v = inspectionReport.get_vehicle(parentActivity);
                        if (v != null) {
                            vehicleView.addObject(v);
                        }
                    }

                    // Each table is cleared before it is rebuilt, or repeated calls would stack
                    // duplicate rows.
                    vehicleTableLayout.removeAllViews();
                    generateDefectsTable(vehicleTableLayout, inspectionReport.vehicle_defects());

                    // Trailer
                    trailerView.clear();
                    List<String> trailerNums = new ArrayList<String>();
                    trailerNums.addAll(inspectionReport.trailer_nums);
                    for (String s : trailerNums) {
                        trailerView.addObject(s);
                    }

                    trailerTableLayout.removeAllViews();
                    generateDefectsTable(trailerTableLayout, inspectionReport.trailer_defects());

                    // update errors after a short delay, once the views above are updated
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            updateErrors(inspectionReport, false);
                        }
                    }, 500);
                }
            });
        }
    }

    private void initVehicleUI(View view) {
        View autoCompleteLayout = view.findViewById(R.id.autoCompleteLayout);

        vehicleLabel = (KTTextView) autoCompleteLayout.findViewById(R.id.param);
        vehicleLabel.setText(R.string.vehicle);

        vehicleView = (KTTokenAutoCompleteView) autoCompleteLayout.findViewById(R.id.editText);
        vehicleView.setHint(log.is_passenger_cycle() ? R.string.dvir_vehicle_passenger_hint : R.string.dvir_vehicle_hint);
        vehicleView.allowDuplicates(false);
        vehicleView.setThreshold(1);
        vehicleView.setId(baseID++);
        vehicleView.setEditTextId(baseID++);
        vehicleView.setTokenListener(new KTTokenAutoCompleteView.TokenListener() {
            @Override
            public void onTokenAdded(Object o) {
                // Tokens added while updateViews reloads the temp vehicles also fire this
                // listener. While the token count is at most the number of temp vehicles, the add
                // is treated as preloading and nothing is saved. Example: with 2 temp vehicles,
                // reloading counts 1 and then 2, so no save; a third token added by the user gives
                // 3 > 2 and saves.
                boolean all_added_from_preloaded = vehicleView.getObjects().size() <= inspectionReport.get_temp_vehicles(parentActivity).size();
                if (!all_added_from_preloaded) {
                    // Vehicle changes save with true, so a wrong vehicle count shows a
                    // notification; trailer changes pass false.
                    save(true);
                }
            }

            @Override
            public void onTokenRemoved(Object o) {
                save(true);
            }

            @Override
            public void onTokenConfirmRemove(Object o) {

            }
        });

        vehicleTableLayout = (TableLayout) view.findViewById(R.id.tableLayout);

        Button addDefectsButton = (Button) view.findViewById(R.id.addDefectsButton);
        addDefectsButton.setText(R.string.add_remove_vehicle_defects);
        addDefectsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The current fields are saved first, so the report sent to the activity includes
                // them.
                save(false);

                Intent intent = new Intent(parentActivity, DvirDefectsActivity.class);
                intent.putExtra("extra_inspection_report", inspectionReport);
                intent.putExtra("extra_log", log);
                intent.putExtra("extra_defect_area", "tractor");
                parentActivity.startActivityForResult(intent, 2201);
            }
        });
    }

    private void initTrailerUI(View view) {
        View autoCompleteLayout = view.findViewById(R.id.autoCompleteLayout);

        trailerLabel = (KTTextView) autoCompleteLayout.findViewById(R.id.param);
        trailerLabel.setText(R.string.trailers);

        trailerView = (KTTokenAutoCompleteView) autoCompleteLayout.findViewById(R.id.editText);
        trailerView.setHint(R.string.trailer_hint);
        trailerView.allowDuplicates(false);
        trailerView.setThreshold(1);
        trailerView.setId(baseID++);
        trailerView.setEditTextId(baseID++);
        trailerView.setTokenListener(new KTTokenAutoCompleteView.TokenListener() {
            @Override
            public void onTokenAdded(Object o) {
                save(false);
            }

            @Override
            public void onTokenRemoved(Object o) {
                save(false);
            }

            @Override
            public void onTokenConfirmRemove(Object o) {

            }
        });

        trailerTableLayout = (TableLayout) view.findViewById(R.id.tableLayout);

        Button addDefectsButton = (Button) view.findViewById(R.id.addDefectsButton);
        addDefectsButton.setText(R.string.add_remove_trailer_defects);
        addDefectsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                save(false);

                Intent intent = new Intent(parentActivity, DvirDefectsActivity.class);
                intent.putExtra("extra_inspection_report", inspectionReport);
                intent.putExtra("extra_log", log);
                intent.putExtra("extra_defect_area", "trailer");
                parentActivity.startActivityForResult(intent, 2201);
            }
        });
    }

    private void generateDefectsTable(TableLayout tableLayout, List<Defect> defects) {
        // A null or empty list gives one "no defects" row instead of defect rows.
        if (defects == null || defects.size() == 0) {
            View rowView = localInflater.inflate(R.layout.dvir_defects_section_no_defects, tableLayout, false);
            tableLayout.addView(rowView);
            return;
        }

        for (Defect defect : defects) {
            View rowView = localInflater.inflate(R.layout.dvir_defects_section_row, tableLayout, false);

            // set defect title
            TextView textView = (TextView) rowView.findViewById(R.id.text);
            textView.setText(defect.category);

            // set defect details
            if (TextUtils.isEmpty(defect.notes)) {
                // The separator is hidden when there are no notes; the empty notes are still set
                // on the description.
                rowView.findViewById(R.id.separator).setVisibility(View.GONE);
            }

            TextView descriptionView = (TextView) rowView.findViewById(R.id.description);
            descriptionView.setText(defect.notes);

            tableLayout.addView(rowView);
        }
    }

    private void updateErrors(InspectionReport inspectionReport, boolean showNotification) {
        DebugLog.d(TAG, "updateErrors");
        // The count comes from the vehicle field's tokens. Any count other than exactly one marks
        // both the label and the field. A notification appears only when showNotification is true,
        // with one message for zero vehicles and another for more than one.
        int numVehicles = vehicleView.getObjects().size();

        // update vehicle error state
        vehicleLabel.setError(numVehicles != 1);
        vehicleLabel.refreshDrawableState();

        vehicleView.setError(numVehicles != 1);
        vehicleView.refreshDrawableState();

        if (numVehicles == 0) {
            if (showNotification) {
                showNotificationError(R.string.vehicle_number_required_for_dvir);
            }
        } else if (numVehicles > 1) {
            if (showNotification) {
                showNotificationError(R.string.only_one_vehicle_allowed_per_dvir);
            }
        }
    }

    @Override
    public void showNotificationError(int textResId) {
        notification.show(textResId, true);
    }

    private void updateInspectionReportFromFields(InspectionReport inspectionReport) {
        // vehicle
        vehicleView.performCompletion();
        int numVehicles = vehicleView.getObjects().size();
        // Zero tokens clear both the vehicle and the temp list. One token becomes the report's
        // vehicle and clears the temp list. Two or more go only to the temp list, leaving the
        // current vehicle unchanged. Tokens that are not Vehicle objects become a Vehicle built
        // from their string.
        switch (numVehicles) {
            case 0:
                inspectionReport.set_vehicle(null);
                inspectionReport.save_temp_vehicles(new ArrayList<Vehicle>());
                break;

            case 1:
                Object o = vehicleView.getObjects().get(0);
                Vehicle v = o instanceof Vehicle ? (Vehicle) o : new Vehicle(o.toString());
                inspectionReport.set_vehicle(v);
                inspectionReport.save_temp_vehicles(new ArrayList<Vehicle>());
                break;

            default:
                List<Vehicle> vehicles = new ArrayList<Vehicle>();
                for (Object obj : vehicleView.getObjects()) {
                    Vehicle vehicle = (obj instanceof Vehicle) ? (Vehicle) obj : new Vehicle(obj.toString());
                    vehicles.add(vehicle);
                }

                inspectionReport.save_temp_vehicles(vehicles);
                break;
        }

        // trailer
        trailerView.performCompletion();
        // trailer_nums is replaced by the trailer tokens as they stand, through a raw-type cast.
        inspectionReport.trailer_nums.clear();
        inspectionReport.trailer_nums.addAll((List) trailerView.getObjects());
    }

    @Override
    public void save(boolean showNotification) {
        // The field values and error check are applied to a copy built from the current report;
        // copy_attributes then brings them into the report before it goes to the parent activity.
        InspectionReport newSettings = new InspectionReport(inspectionReport);
        updateInspectionReportFromFields(newSettings);
        updateErrors(newSettings, showNotification);

        inspectionReport.copy_attributes(newSettings);
        DebugLog.i(TAG, "save: " + inspectionReport.toStringVerbose());
        parentActivity.saveData(inspectionReport);
    }

}
