/*
 * Base class for the DVIR tab fragments. It holds the log and inspection report, restores them
 * from saved state or from its arguments, and keeps a link to the hosting `DvirActivity`. Becoming
 * visible registers the fragment with that activity, which then pushes fresh data in through
 * `updateData`. Subclasses override the empty hooks for views, saving, errors, focus and touches.
 */
package com.valdelia.android.view.logs.log.dvir;

import android.app.Activity;
import android.os.Bundle;
import android.view.MotionEvent;

import com.valdelia.android.model.InspectionReport;
import com.valdelia.android.model.Log;
import com.valdelia.android.util.DebugLog;
import com.valdelia.android.view.BaseFragment;

public class DvirBaseFragment extends BaseFragment {
    private static String TAG = "DvirBaseFragment";
    protected Log log;
    protected InspectionReport inspectionReport;
    /**
     * Set to -1 when the bundle holds no focus id.
     */
    int preOrientationChangeFocusId;
    DvirActivity parentActivity;

    protected void loadDataFromBundle(Bundle bundle) {
        // Saved state is preferred over the arguments, and one of the two must be non-null.
        Bundle b = bundle != null ? bundle : getArguments();
        log = (Log) b.getSerializable("log");
        inspectionReport = (InspectionReport) b.getSerializable("inspection_report");
        preOrientationChangeFocusId = b.getInt("show_keyboard_and_focus_on", -1);
        DebugLog.i(TAG, "loadDateFromBundle " + (bundle != null ? "bundle" : "arguments") + " " + b.toString());
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // `parentActivity` stays null when the host is not a `DvirActivity`, yet
        // `onSaveInstanceState` and `setUserVisibleHint` both use it.
        if (activity instanceof DvirActivity) {
            parentActivity = (DvirActivity) activity;
        } else {
            DebugLog.e(TAG, "Activity: " + activity.toString() + " is not instance of DvirActivity for Fragment: " + toString());
        }

    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putSerializable("log", log);
        outState.putSerializable("inspection_report", inspectionReport);
        parentActivity.saveFocusedEditText(outState, getView());
        DebugLog.i(TAG, "onSaveInstanceState: " + outState);
    }

    @Override
    public void setUserVisibleHint(boolean visible) {
        super.setUserVisibleHint(visible);
        if (visible) {
            // Only becoming visible triggers registration, which saves the previous fragment and
            // loads data here.
            parentActivity.updateCurrentFragment(this);
        }
    }

    protected void updateData(Log log, InspectionReport inspectionReport) {
        // Null inputs leave the current data and views unchanged.
        if(log != null && inspectionReport != null) {
            this.log = log;
            this.inspectionReport = inspectionReport;
            updateViews();
        }
    }

    protected void updateViews() {

    }

    public void onWindowFocusChanged(boolean hasFocus) {

    }

    public void save(boolean showNotificationError) {

    }

    public void showNotificationError(int stringResID) {

    }

    public void handleTouchEvent(MotionEvent motionEvent) {

    }

}
