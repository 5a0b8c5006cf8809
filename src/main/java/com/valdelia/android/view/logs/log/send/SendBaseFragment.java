/*
 * Shared base for the email and fax send tabs. It holds the parent SendActivity, the in-flight
 * flag and the selected log ids, and counts the logs and their inspection reports for the button
 * label. Subclasses call loadDataFromBundle in onCreateView before building their views, then call
 * updateViews. onSaveInstanceState stores the ids under the key loadDataFromBundle reads first.
 */
package com.valdelia.android.view.logs.log.send;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;

import com.valdelia.android.model.Log;
import com.valdelia.android.singleton.LogsController;
import com.valdelia.android.util.DebugLog;
import com.valdelia.android.view.BaseFragment;

import java.util.List;

public class SendBaseFragment extends BaseFragment {

    private static String TAG = "SendBaseFragment";

    /* Reference of objects */
    SendActivity parentActivity;

    /* Label statuses */
    boolean connecting;

    /* Input parameters */
    protected String[] logOfflineIDs;
    /**
     * Read from arguments. A saved state holds only the ids, so after a restore getBoolean returns
     * its default, false.
     */
    protected boolean expandSoftKeyboard;
    /**
     * numLogs is the number of selected ids. numDVIRs is the number of inspection reports across
     * the matching stored logs.
     */
    int numLogs, numDVIRs;

    /* Load Data -----------------------------------------------------------------------*/
    protected void loadDataFromBundle(Bundle bundle) {

        // Use the saved state if present, otherwise the fragment arguments
        Bundle b = bundle;
        // A saved state takes priority over the original arguments.
        if (b == null) {
            b = getArguments();
        }

        logOfflineIDs = b.getStringArray("log_offline_ids");
        expandSoftKeyboard = b.getBoolean("expand_soft_keyboard");

        // Get the amount of logs
        numLogs = logOfflineIDs.length;
        List<Log> logs = LogsController.getInstance().getLogs(parentActivity, false);
        // Each stored log whose offline_id equals a selected id adds its report count. Example:
        // ids {A, B}, where A has 2 reports and B has none, gives numLogs 2 and numDVIRs 2.
        for (Log log : logs) {
            for (String logOfflineID : logOfflineIDs) {
                if (TextUtils.equals(log.offline_id, logOfflineID)) {
                    numDVIRs += log.inspection_reports.size();
                }
            }
        }

        DebugLog.i(TAG, "loadDateFromBundle " +
                ((bundle != null) ? "bundle" : "arguments") + " " + b.toString());
    }

    /**
     * Empty hook. Subclasses call it at the end of initUI.
     */
    protected void updateViews() {

    }

    /* Lifecycle -----------------------------------------------------------------------*/
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // Reference of the parent activity
        if (activity instanceof SendActivity) {
            parentActivity = (SendActivity) activity;
        } else {
            DebugLog.e(TAG, "Activity: " + activity.toString() +
                    " is not instance of SendActivity for Fragment: " + this.toString());
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putStringArray("log_offline_ids", logOfflineIDs);

        DebugLog.i(TAG, "onSaveInstanceState: " + outState);
    }

    /* Activity Methods ----------------------------------------------------------------*/
    public void onWindowFocusChanged(boolean hasFocus) {
    }

    /* Public Methods ------------------------------------------------------------------*/
    public void save() {
    }

    @Override
    public void setUserVisibleHint(boolean visible) {
        super.setUserVisibleHint(visible);

        if (visible) {
            // Hides the keyboard whenever this page becomes visible, for example on a tab switch.
            parentActivity.hideSoftInput();
        }
    }
}
