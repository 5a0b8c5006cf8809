package com.valdelia.android.view.logs;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import com.valdelia.android.R;
import com.valdelia.android.view.BaseDialogFragment;

/**
 * Spinner dialog shown while the current location is looked up for a duty status, remark or DVIR.
 * The caller dismisses it when the location arrives; its cancel button closes it and tells the
 * caller's cancel listener, if any, so a late location can be dropped.
 */
public class LocationDialogFragment extends BaseDialogFragment {

    public static LocationDialogFragment newInstance() {
        LocationDialogFragment f = new LocationDialogFragment();

        // Retained so the instance the caller holds survives configuration changes.
        f.setRetainInstance(true);

        return f;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);

        Animation animation = AnimationUtils.loadAnimation(parentActivity, R.anim.rotate_indefinitely);
        icon.setImageResource(R.drawable.spinner_wheel);
        icon.startAnimation(animation);

        titleText.setText(R.string.finding_your_location);
        sectionLayout.setVisibility(View.GONE);

        cancelButton.setText(R.string.cancel);

        return view;
    }

    /**
     * The callers' listeners only note the cancel, so cancel always closes the dialog first.
     */
    @Override
    public void setCancelButtonClickListener(final View.OnClickListener listener) {
        super.setCancelButtonClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isAdded()) {
                    dismissAllowingStateLoss();
                }
                listener.onClick(v);
            }
        });
    }
}
