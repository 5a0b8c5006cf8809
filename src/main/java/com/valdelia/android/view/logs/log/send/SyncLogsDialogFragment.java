/*
 * Spinner dialog shown while logs sync before a send. It reuses the base dialog's icon, title and
 * cancel button, and hides the section layout.
 */
package com.valdelia.android.view.logs.log.send;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import com.valdelia.android.R;
import com.valdelia.android.view.BaseDialogFragment;

public class SyncLogsDialogFragment extends BaseDialogFragment {

    public static SyncLogsDialogFragment newInstance() {
        SyncLogsDialogFragment f = new SyncLogsDialogFragment();

        // Retaining the instance keeps the same dialog object across configuration changes, so
        // callers holding it can still dismiss it.
        f.setRetainInstance(true);

        return f;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);

        Animation animation = AnimationUtils.loadAnimation(parentActivity, R.anim.rotate_indefinitely);
        icon.setImageResource(R.drawable.spinner_wheel);
        icon.startAnimation(animation);

        titleText.setText(R.string.sending);
        sectionLayout.setVisibility(View.GONE);

        cancelButton.setText(R.string.cancel);

        return view;
    }
}
