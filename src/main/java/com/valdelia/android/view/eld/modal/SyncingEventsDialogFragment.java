/*
 * Shows a non-cancelable syncing dialog whose progress wheel tracks how many ELD events are still
 * to be sent. The total comes from the arguments or from saved state. ELDController reports the
 * remaining count through the progress listener set in onCreateView, and reaching zero dismisses
 * the dialog; onDismiss then finishes the host activity and clears that listener.
 */
package com.valdelia.android.view.eld.modal;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.valdelia.android.R;
import com.valdelia.android.singleton.ELDController;
import com.valdelia.android.util.DebugLog;
import com.valdelia.android.view.BaseDialogFragment;

public class SyncingEventsDialogFragment extends BaseDialogFragment {
    private static final String TAG = "SyncingEventsDialogFragment";
    int numEvents;
    long startTime;

    public SyncingEventsDialogFragment() {
        // Empty constructor is required for DialogFragment
        // Make sure not to add arguments to the constructor
        // Use `newInstance` instead as shown below
    }

    public static SyncingEventsDialogFragment newInstance(int numEvents) {
        SyncingEventsDialogFragment fragment = new SyncingEventsDialogFragment();
        Bundle args = new Bundle();
        // Stored as a boxed Integer, which Bundle.getInt still reads back as an int in
        // onCreateView.
        args.putSerializable("num_events", numEvents);
        fragment.setArguments(args);
        fragment.setRetainInstance(true);
        // Back presses and outside taps can't close it, so the dialog stays until the count
        // reaches zero or code dismisses it.
        fragment.setCancelable(false);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        // numEvents must be set before the listener below, because update() divides by it. Saved
        // state wins over the arguments when it holds the count.
        Bundle bundle = savedInstanceState != null && savedInstanceState.containsKey("num_events") ? savedInstanceState : getArguments();
        numEvents = bundle.getInt("num_events");
        View view = super.onCreateView(inflater, container, savedInstanceState);

        icon.setVisibility(View.GONE);

        iconText.setVisibility(View.VISIBLE);
        iconText.setText(R.string.syncing_with_vehicle);

        titleText.setVisibility(View.VISIBLE);
        titleText.setText(R.string.please_dont_drive_until_complete);

        sectionLayout.setVisibility(View.GONE);
        cancelButton.setVisibility(View.GONE);
        buttonLayout.setVisibility(View.GONE);

        clock.setVisibility(View.VISIBLE);
        clock.initAsProgressWheel(resources.getColor(R.color.primary_blue), 32, resources.getColor(R.color.primary_blue));

        // Kept in whole seconds and used only for the elapsed-time log when syncing finishes.
        startTime = System.currentTimeMillis() / 1000;

        ELDController.getInstance().setELDEventProgressListener(new ELDController.ELDEventProgressListener() {
            @Override
            public void update(int numEventsLeft) {
                // The fraction of events already sent. With 40 in total and 10 left, (40 - 10) /
                // 40 = 0.75.
                float progress = (float) (numEvents - numEventsLeft) / (float) numEvents;
                if (clock != null) {
                    clock.updateProgress(progress);
                }
                if (numEventsLeft == 0) {
                    DebugLog.i(TAG, "*** numEvents: " + numEvents + "  elapsed: " + (System.currentTimeMillis() / 1000 - startTime));
                    // The callback can arrive after the activity has saved its state, when plain
                    // dismiss() would throw.
                    dismissAllowingStateLoss();
                }
            }
        });

        return view;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        // Dismissing the dialog also ends the transparent host activity. The listener is cleared
        // so later progress reports no longer reach this fragment.
        parentActivity.finish();
        ELDController.getInstance().setELDEventProgressListener(null);
    }
}
