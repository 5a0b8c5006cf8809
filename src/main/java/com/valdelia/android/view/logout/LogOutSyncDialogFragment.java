/*
 * Non-cancelable progress dialog shown while log-out data is syncing. It reuses the base dialog
 * layout, replaces the icon with an endlessly rotating spinner, sets the logging-out title, hides
 * the section area and labels the button Cancel.
 */
package com.valdelia.android.view.logout;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import com.valdelia.android.R;
import com.valdelia.android.view.BaseDialogFragment;

public class LogOutSyncDialogFragment extends BaseDialogFragment {

    public static LogOutSyncDialogFragment newInstance() {
        LogOutSyncDialogFragment fragment = new LogOutSyncDialogFragment();
        // Retained across configuration changes, so the same dialog instance and the listener set
        // by LogOutActivity survive a rotation.
        fragment.setRetainInstance(true);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = super.onCreateView(inflater, container, savedInstanceState);

        Animation animation = AnimationUtils.loadAnimation(parentActivity, R.anim.rotate_indefinitely);
        icon.setImageResource(R.drawable.spinner_wheel);
        icon.startAnimation(animation);

        titleText.setText(R.string.logging_out);
        sectionLayout.setVisibility(View.GONE);
        cancelButton.setText(R.string.cancel);

        return view;
    }
}
