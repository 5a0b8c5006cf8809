package com.valdelia.android.view.logs.log;

import android.app.Activity;
import android.os.Bundle;

import com.valdelia.android.model.Event;
import com.valdelia.android.model.Log;
import com.valdelia.android.util.DebugLog;
import com.valdelia.android.view.BaseFragment;

import java.util.ArrayList;
import java.util.List;

/**
 * Base for the pages of LogActivity. It holds the log and its events, restores them after a
 * rotation and refreshes them through updateData.
 */
public class LogBaseFragment extends BaseFragment {

    private static String TAG = "LogBaseFragment";

    protected Log  log;
    protected List<Event> events = new ArrayList<>();
    LogActivity parentActivity;

    protected int preOrientationChangeFocusId;

    //////////////////////////////////////////////////////////////////////////////////////
    // STATE FRAGMENT CLASS LIFECYCLE BEGIN
    //////////////////////////////////////////////////////////////////////////////////////

    protected void loadDataFromBundle(Bundle bundle) {
        // From Bundle passed to our state Fragment after orientation change
        // or getArguments from initialization Bundle passed as creation Argument
        Bundle data = (bundle != null) ? bundle : getArguments();

        // Restore from Bundle
        log = (Log) data.getSerializable("log");
        @SuppressWarnings("unchecked")
        List<Event> tempEvents = (ArrayList<Event>) data.getSerializable("events");
        events = tempEvents;
        // -1 means that no field should regain focus and the keyboard should not be shown after
        // the change.
        preOrientationChangeFocusId = data.getInt("show_keyboard_and_focus_on", -1);

        DebugLog.i(TAG, "loadDateFromBundle " + ((bundle != null) ? "bundle" : "arguments") + " " + data.toString());
    }

    // Use this to get reference to parent activity so
    // we don't need to call getActivity() *NOTE* getActivity() returns null if fragment is detached
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // If the host is not a LogActivity, parentActivity stays null, and onSaveInstanceState and
        // setUserVisibleHint would then throw.
        if (activity instanceof LogActivity) {
            parentActivity = ((LogActivity) activity);
        } else {
            DebugLog.e(TAG, "Activity: " + activity.toString() + " is not instance of LogActivity for Fragment: " + this.toString());
        }
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);

        // Save data to Bundle to rebuild our locally referenced state data
        bundle.putSerializable("log", log);
        // List is not Serializable, so the cast is needed. events must really be an ArrayList at
        // this point or the cast throws; updateData accepts any List.
        bundle.putSerializable("events", (ArrayList) events);

        parentActivity.saveFocusedEditText(bundle, getView());
    }

    //////////////////////////////////////////////////////////////////////////////////////
    // STATE FRAGMENT CLASS LIFECYCLE END
    //////////////////////////////////////////////////////////////////////////////////////

    @Override
    public void setUserVisibleHint(boolean isActive) {
        super.setUserVisibleHint(isActive);

        DebugLog.i(TAG, "setUserVisibleHint: " + isActive);

        // When this page becomes visible it registers as the current fragment and closes the
        // keyboard.
        if (isActive) {
            parentActivity.updateCurrentFragment(this);
            parentActivity.hideSoftInput();
        }
    }

    protected void updateData(Log log, List<Event> events, boolean differentLog) {

        DebugLog.i(TAG, "updateData");

        // A null log or a null event list is ignored, so the existing data and views are kept.
        if (log == null || events == null) {
            return;
        }

        this.log = log;
        this.events = events;

        updateViews();
    }

    /**
     * Hook for subclasses. It runs after updateData has stored the new log and events.
     */
    protected void updateViews() {}

    public void onWindowFocusChanged(boolean hasFocus) {
    }

	public void save() {

    }
}
