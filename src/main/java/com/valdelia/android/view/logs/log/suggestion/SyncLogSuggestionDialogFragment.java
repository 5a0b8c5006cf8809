package com.valdelia.android.view.logs.log.suggestion;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import com.valdelia.android.R;
import com.valdelia.android.view.BaseDialogFragment;

/**
 * Spinner dialog shown while a log edit suggestion loads from the server, and while its approval
 * or rejection is sent. The caller supplies the cancel action.
 */
public class SyncLogSuggestionDialogFragment extends BaseDialogFragment {

    public static SyncLogSuggestionDialogFragment newInstance() {
        SyncLogSuggestionDialogFragment f = new SyncLogSuggestionDialogFragment();

        // Retained so the instance, and the cancel listener set on it, survive configuration
        // changes.
        f.setRetainInstance(true);

        return f;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Must run first, since it creates the icon, title, section and button set below.
        View view = super.onCreateView(inflater, container, savedInstanceState);

        Animation animation = AnimationUtils.loadAnimation(parentActivity, R.anim.rotate_indefinitely);
        icon.setImageResource(R.drawable.spinner_wheel);
        icon.startAnimation(animation);

        titleText.setText(R.string.syncing_log_suggestion);
        sectionLayout.setVisibility(View.GONE);

        cancelButton.setText(R.string.cancel);

        return view;
    }
}
