/*
 * A progress dialog that the send screen shows while it syncs. It spins the icon indefinitely,
 * shows the sending title, hides the section area and labels the cancel button, whose click
 * handler the caller attaches.
 */
package com.valdelia.android.view.documents;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import com.valdelia.android.R;
import com.valdelia.android.view.BaseDialogFragment;

public class SyncDocumentsDialogFragment extends BaseDialogFragment {
	
	public static SyncDocumentsDialogFragment newInstance() {
		SyncDocumentsDialogFragment fragment = new SyncDocumentsDialogFragment();
		// Retaining the instance keeps the fragment across activity recreation.
		fragment.setRetainInstance(true);
		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		View v = super.onCreateView(inflater, container, savedInstanceState);
		
		// The rotation is loaded from the activity that BaseDialogFragment stores in
		// parentActivity.
		Animation rotateX360 = AnimationUtils.loadAnimation(parentActivity, R.anim.rotate_indefinitely);
		icon.setImageResource(R.drawable.spinner_wheel);
		icon.startAnimation(rotateX360);
		
		titleText.setText(R.string.sending);
		sectionLayout.setVisibility(View.GONE);
		cancelButton.setText(R.string.cancel);
		
		return v;
	}
	
}
