/*
 * Base class for dialog fragments that, on attach, keeps the host activity and its resources for
 * subclasses. Only when the host is a MainActivity is it cast to OnFragmentVisibleListener as
 * callback; otherwise callback stays null. Each resume records this fragment's simple class name
 * in AppState.
 */
package com.valdelia.android.view;

import android.app.Activity;
import android.content.res.Resources;
import android.support.v4.app.DialogFragment;

import com.valdelia.android.util.AppState;

public class BaseFragment extends DialogFragment {

    protected Activity parentActivity;
    protected OnFragmentVisibleListener callback;
    protected Resources resources;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        parentActivity = activity;
        resources = parentActivity.getResources();
        if (parentActivity instanceof MainActivity) {
            callback = (OnFragmentVisibleListener) activity;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        AppState.setCurrentFragment(parentActivity, getClass().getSimpleName());
    }
}
