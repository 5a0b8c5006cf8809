/*
 * Shows the inspection reports of one log as a scrollable stack of cards, each with time,
 * location, vehicle and trailer defect tables, defect status and signature icons. onCreateView
 * inflates the layout with a themed inflater, then initUI binds the views, hooks the activity's
 * floating menu and calls updateViews, which rebuilds every card from log.inspection_reports on
 * the UI thread. While the parent activity does not report the log locked, taps on a card open
 * DvirActivity for result with request code 2004, and expanding the menu opens it with 2008 for a
 * new report. The initialized flag holds updateViews back until the views are bound, and
 * addedDvirOfflineId picks one card to scroll to on the next rebuild.
 */
package com.valdelia.android.view.logs.log;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TableLayout;
import android.widget.TextView;

import com.getbase.floatingactionbutton.FloatingActionsMenu;
import com.valdelia.android.R;
import com.valdelia.android.database.DataManager;
import com.valdelia.android.model.Defect;
import com.valdelia.android.model.InspectionReport;
import com.valdelia.android.model.Log;
import com.valdelia.android.util.DebugLog;
import com.valdelia.android.util.time.DateUtil;
import com.valdelia.android.util.time.TimeUtil;
import com.valdelia.android.view.custom.KTDialogFragment;
import com.valdelia.android.view.logs.log.dvir.DvirActivity;

import java.util.List;

public class LogDvirFragment extends LogBaseFragment {

    private static final String TAG = "LogDvirFragment";

    LinearLayout cardContainer;
    ScrollView scrollView;
    /**
     * Clone of the incoming inflater bound to MainTheme; generateDvirCard and generateDefectsTable
     * reuse it so every card and row is inflated with that theme.
     */
    LayoutInflater localInflater;
    RelativeLayout noDvirLayout;
    FloatingActionsMenu menu;
    /**
     * Stays false until initUI has bound the views; updateViews returns early before then because
     * it dereferences those views.
     */
    boolean initialized = false;
    /**
     * Offline id of a report to bring into view after the next rebuild; updateViews clears it on
     * the first matching card, so later rebuilds do not scroll again.
     */
    String addedDvirOfflineId;

    /**
     * The log travels as a serializable fragment argument under the key "log".
     */
    static LogDvirFragment newInstance(Log log) {
        LogDvirFragment fragment = new LogDvirFragment();
        Bundle args = new Bundle();
        args.putSerializable("log", log);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // Runs before initUI because initUI ends in updateViews, which reads log.
        loadDataFromBundle(savedInstanceState);

        Context contextThemeWrapper = new ContextThemeWrapper(getActivity(), R.style.MainTheme);
        localInflater = inflater.cloneInContext(contextThemeWrapper);
        // attachToRoot is false because the fragment manager attaches the returned view to the
        // container itself.
        View view = localInflater.inflate(R.layout.fragment_log_dvir, container, false);
        initUI(view);
        return view;
    }

    private void initUI(View view) {
        cardContainer = (LinearLayout) view.findViewById(R.id.cardContainer);
        scrollView = (ScrollView) view.findViewById(R.id.cardContainerScrollView);
        noDvirLayout = (RelativeLayout) view.findViewById(R.id.noDvirLayout);

        // The menu belongs to the activity's layout, not this fragment's view, so it is looked up
        // on parentActivity and made visible here.
        menu = (FloatingActionsMenu) parentActivity.findViewById(R.id.fabDvirMenu);
        menu.setVisibility(View.VISIBLE);
        menu.setOnFloatingActionsMenuUpdateListener(new FloatingActionsMenu.OnFloatingActionsMenuUpdateListener() {
            @Override
            public void onMenuExpanded() {
                Intent intent = new Intent(parentActivity, DvirActivity.class);
                intent.putExtra("extra_log", log);
                parentActivity.startActivityForResult(intent, 2008);
                menu.collapse();
            }

            @Override
            public void onMenuCollapsed() {

            }
        });

        // Set before the call below so updateViews passes its guard.
        initialized = true;
        updateViews();
    }

    @Override
    protected void updateViews() {
        if (!initialized) return;

        // View changes are posted to the UI thread so updateViews can be called from any thread.
        parentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The empty-state panel shows only when the log has no reports; its text is still
                // built either way.
                noDvirLayout.setVisibility(log.inspection_reports.size() > 0 ? View.GONE : View.VISIBLE);
                String noDvirText = resources.getString(R.string.no_dvir_for) + DateUtil.displayMonthAndDayShort(log.date);
                ((TextView) noDvirLayout.findViewById(R.id.noDvirText)).setText(noDvirText);

                View viewToScrollTo = null;
                // Old cards are removed first so that a rebuild does not duplicate them.
                cardContainer.removeAllViews();
                for (InspectionReport inspectionReport : log.inspection_reports) {
                    View dvirCard = generateDvirCard(inspectionReport);
                    cardContainer.addView(dvirCard);
                    // For example, if addedDvirOfflineId is "abc" and the third report has
                    // offline_id "abc", that card becomes the scroll target and the id is cleared,
                    // so only the first match counts.
                    if (inspectionReport.offline_id.equals(addedDvirOfflineId)) {
                        viewToScrollTo = dvirCard;
                        addedDvirOfflineId = null;
                    }
                }
                if (viewToScrollTo != null) {
                    final View finalViewToScrollTo = viewToScrollTo;
                    // Posted so the scroll runs after layout; before layout getTop() of a new card
                    // still returns 0.
                    scrollView.post(new Runnable() {
                        @Override
                        public void run() {
                            scrollView.scrollTo(0, finalViewToScrollTo.getTop());
                        }
                    });
                }
            }
        });
    }

    /**
     * Inflates one card for a report; header buttons and section taps get listeners only while the
     * log is unlocked, so a locked log's card is read-only.
     */
    private View generateDvirCard(final InspectionReport inspectionReport) {
        DebugLog.d(TAG, "generateDvirCard: " + inspectionReport.toStringVerbose());
        View view = localInflater.inflate(R.layout.dvir_card_layout, cardContainer, false);

        // Card header
        String timeString = TimeUtil.displayTimeOfDay(inspectionReport.time_long(), false, log.time_zone) + " " +
                log.time_zone_abbreviation;
        ((TextView) view.findViewById(R.id.time)).setText(timeString);
        // A null or empty location shows the no_location string instead.
        String defectLocation = TextUtils.isEmpty(inspectionReport.location) ?
                resources.getString(R.string.no_location) : inspectionReport.location;
        ((TextView) view.findViewById(R.id.location)).setText(defectLocation);

        if (!parentActivity.isLogLocked()) {
            // Header buttons
            view.findViewById(R.id.edit).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Edit from the header opens DvirActivity without extra_current_tab, while
                    // section taps below pass tab 1 for defects and tab 2 for signatures.
                    Intent intent = new Intent(parentActivity, DvirActivity.class);
                    intent.putExtra("extra_log", log);
                    intent.putExtra("extra_inspection_report", inspectionReport);
                    parentActivity.startActivityForResult(intent, 2004);
                }
            });

            view.findViewById(R.id.delete).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The delete itself happens only in the button listener set on the dialog
                    // after it is shown.
                    final KTDialogFragment fragment = KTDialogFragment.newInstance(0, R.string.are_you_sure_you_want_to_delete_this_dvir, R.string.yes, R.string.no);
                    fragment.show(parentActivity.getSupportFragmentManager(), "delete_dvir");
                    fragment.setButtonClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            deleteInspectionReport(inspectionReport);

                            // Dismiss only while the dialog is still attached to a fragment
                            // manager.
                            if (fragment.isAdded())
                                fragment.dismiss();
                        }
                    });
                }
            });
        }

        // Vehicle Defects
        LinearLayout vehicleDefectsSectionLayout = (LinearLayout) view.findViewById(R.id.vehicleDefectSection);
        String vehicleText = resources.getString(R.string.vehicle);
        // Both defect sections share generateDefectsTable and differ only in header text,
        // description and defect list.
        generateDefectsTable(vehicleDefectsSectionLayout, vehicleText,
                inspectionReport.get_vehicle_number_display(parentActivity), inspectionReport.vehicle_defects());

        if (!parentActivity.isLogLocked()) {
            vehicleDefectsSectionLayout.findViewById(R.id.cardSectionLayout).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(parentActivity, DvirActivity.class);
                    intent.putExtra("extra_log", log);
                    intent.putExtra("extra_inspection_report", inspectionReport);
                    intent.putExtra("extra_current_tab", 1);
                    parentActivity.startActivityForResult(intent, 2004);
                }
            });
        }

        // Trailer Defects
        LinearLayout trailerDefectsSectionLayout = (LinearLayout) view.findViewById(R.id.trailerDefectSection);
        String trailerText = resources.getString(R.string.trailer);
        generateDefectsTable(trailerDefectsSectionLayout, trailerText,
                inspectionReport.get_trailer_numbers_display(parentActivity), inspectionReport.trailer_defects());

        if (!parentActivity.isLogLocked()) {
            trailerDefectsSectionLayout.findViewById(R.id.cardSectionLayout).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(parentActivity, DvirActivity.class);
                    intent.putExtra("extra_log", log);
                    intent.putExtra("extra_inspection_report", inspectionReport);
                    intent.putExtra("extra_current_tab", 1);
                    parentActivity.startActivityForResult(intent, 2004);
                }
            });
        }

        // Defect Status
        RelativeLayout defectStatusLayout = (RelativeLayout) view.findViewById(R.id.defectStatusLayout);
        RelativeLayout defectStatusUnknownLayout = (RelativeLayout) view.findViewById(R.id.defectStatusUnknownLayout);
        // Exactly one of the two status layouts is visible; the status text is set only when the
        // status is known.
        if (inspectionReport.defect_status_unknown()) {
            defectStatusLayout.setVisibility(View.GONE);
            defectStatusUnknownLayout.setVisibility(View.VISIBLE);
        } else {
            defectStatusLayout.setVisibility(View.VISIBLE);
            defectStatusUnknownLayout.setVisibility(View.GONE);
            ((TextView) view.findViewById(R.id.defectStatus)).setText(inspectionReport.status_string_id());
        }

        if (!parentActivity.isLogLocked()) {
            view.findViewById(R.id.signatureLayout).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(parentActivity, DvirActivity.class);
                    intent.putExtra("extra_log", log);
                    intent.putExtra("extra_inspection_report", inspectionReport);
                    intent.putExtra("extra_current_tab", 2);
                    parentActivity.startActivityForResult(intent, 2004);
                }
            });
        }

        // Signatures
        ImageView driverSignIcon = ((ImageView) view.findViewById(R.id.driverSignIcon));
        LinearLayout mechanicSignatureLayout = (LinearLayout) view.findViewById(R.id.mechanicSignLayout);
        ImageView mechanicSignIcon = ((ImageView) view.findViewById(R.id.mechanicSignIcon));

        // A driver who has not signed, meaning driver_signed_at is null or empty, shows the
        // violation icon rather than hiding the row.
        int driverSignIconResId = TextUtils.isEmpty(inspectionReport.driver_signed_at) ?
                R.drawable.signature_violation : R.drawable.signature_signed;
        driverSignIcon.setImageResource(driverSignIconResId);

        // The mechanic row, unlike the driver row, is hidden entirely when there is no mechanic
        // signature time.
        if (TextUtils.isEmpty(inspectionReport.mechanic_signed_at)) {
            mechanicSignatureLayout.setVisibility(View.GONE);
        } else {
            mechanicSignatureLayout.setVisibility(View.VISIBLE);
            mechanicSignIcon.setImageResource(R.drawable.signature_signed);
        }

        return view;
    }

    /**
     * Sets the section header and description, then fills its table: a null or empty list adds one
     * no-defects row, otherwise one row per defect with its category and notes. The table comes
     * from a freshly inflated card, so nothing needs clearing first.
     */
    private void generateDefectsTable(LinearLayout sectionLayout, String headerText, String description,
                                      List<Defect> defects) {
        ((TextView) sectionLayout.findViewById(R.id.text)).setText(headerText);
        ((TextView) sectionLayout.findViewById(R.id.description)).setText(description);

        TableLayout defectsTable = (TableLayout) sectionLayout.findViewById(R.id.tableLayout);
        if (defects == null || defects.size() == 0) {
            View noDefects = localInflater.inflate(R.layout.dvir_defects_section_no_defects, defectsTable, false);
            defectsTable.addView(noDefects);
        } else {
            for (Defect defect : defects) {
                View defectRow = localInflater.inflate(R.layout.dvir_defects_section_row, defectsTable, false);
                ((TextView) defectRow.findViewById(R.id.text)).setText(defect.category);

                // With empty notes the separator is hidden, so the row shows the category alone.
                if (TextUtils.isEmpty(defect.notes))
                    defectRow.findViewById(R.id.separator).setVisibility(View.GONE);
                ((TextView) defectRow.findViewById(R.id.description)).setText(defect.notes);
                defectsTable.addView(defectRow);
            }
        }
    }

    /**
     * Marks each defect of the report for deletion and then the report itself, all through upsert
     * with the "delete" action, and then asks the parent activity to refresh this fragment.
     */
    private void deleteInspectionReport(InspectionReport inspectionReport) {
        DebugLog.i(TAG, "========================================");
        DebugLog.i(TAG, "deleteInspectionReport");
        DataManager database = DataManager.getInstance(parentActivity);

        for (Defect defect : inspectionReport.defects) {
            database.upsert(defect, "delete");
        }
        database.upsert(inspectionReport, "delete");

        parentActivity.updateCurrentFragment(this);
        DebugLog.i(TAG, "========================================");
    }

    @Override
    public void save() {
        // Hands saving to the parent activity under the key "log_dvir_fragment"; this fragment
        // writes nothing itself.
        parentActivity.updateData("log_dvir_fragment", true, false);
    }

    /**
     * Called from outside, typically after a new report is added; the id takes effect on the next
     * updateViews.
     */
    public void setAddedDvirOfflineId(String offlineId) {
        addedDvirOfflineId = offlineId;
    }
}
