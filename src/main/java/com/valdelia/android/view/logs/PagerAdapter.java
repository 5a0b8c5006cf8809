package com.valdelia.android.view.logs;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.view.ViewGroup;

/**
 * Fragment pager adapter of the tabbed screens (log, form, DVIR, send, suggestion, cycle rules,
 * recap). Each page has a title (getPageTitle) and an error text: "!" for a tab whose page has
 * something to fix, null for none. A state pager adapter, because LogSuggestionActivity replaces
 * its adapter to show new pages: a plain fragment pager adapter would take back the old adapter's
 * pages (found by tag) instead of asking the new one.
 */
public abstract class PagerAdapter extends FragmentStatePagerAdapter {

    private Object pendingPrimary;
    private int pendingPosition;

    public PagerAdapter(FragmentManager fm) {
        super(fm);
    }

    public abstract String getErrorText(int position);

    /**
     * The pager names its first page primary before finishUpdate adds the pages to the activity;
     * the pages read their activity when they become visible, so that waits until it is attached.
     */
    @Override
    public void setPrimaryItem(ViewGroup container, int position, Object object) {
        if (object instanceof Fragment && ((Fragment) object).getActivity() == null) {
            pendingPrimary = object;
            pendingPosition = position;
        } else {
            pendingPrimary = null;
            super.setPrimaryItem(container, position, object);
        }
    }

    @Override
    public void finishUpdate(ViewGroup container) {
        super.finishUpdate(container);
        if (pendingPrimary != null && ((Fragment) pendingPrimary).getActivity() != null) {
            Object primary = pendingPrimary;
            pendingPrimary = null;
            super.setPrimaryItem(container, pendingPosition, primary);
        }
    }
}
