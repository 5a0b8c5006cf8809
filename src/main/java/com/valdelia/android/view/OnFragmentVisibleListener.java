/*
 * Single-method callback, onFragmentVisible, that BaseFragment keeps only when hosted by
 * MainActivity.
 */
package com.valdelia.android.view;

public interface OnFragmentVisibleListener {
    void onFragmentVisible();
}
