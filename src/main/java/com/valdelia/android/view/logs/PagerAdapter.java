package com.valdelia.android.view.logs;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.view.ViewGroup;

/**
 * Fragment pager adapter of the tabbed screens (log, form, DVIR, send, suggestion, cycle rules,
 * recap). Each page has a title (getPageTitle) and an error text: "!" for a tab whose page has
 * something to fix, null for none.
 * <p>
 * The pages reach their host activity (set in onAttach) when they are told they are the visible
 * one (setUserVisibleHint). FragmentPagerAdapter tells a page made in the same update before that
 * update is committed, so such a page is told once finishUpdate has attached it.
 */
public abstract class PagerAdapter extends FragmentPagerAdapter {

    private Object pendingPrimary;
    private int pendingPosition;

    public PagerAdapter(FragmentManager fm) {
        super(fm);
    }

    public abstract String getErrorText(int position);

    @Override
    public void setPrimaryItem(ViewGroup container, int position, Object object) {
        if (object instanceof Fragment && !((Fragment) object).isAdded()) {
            pendingPrimary = object;
            pendingPosition = position;
            return;
        }
        pendingPrimary = null;
        super.setPrimaryItem(container, position, object);
    }

    @Override
    public void finishUpdate(ViewGroup container) {
        super.finishUpdate(container);
        if (pendingPrimary != null) {
            Object primary = pendingPrimary;
            pendingPrimary = null;
            super.setPrimaryItem(container, pendingPosition, primary);
        }
    }
}
