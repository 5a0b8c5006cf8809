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
 *
 * The pages act on becoming the current page (setUserVisibleHint(true)) through the activity
 * they were attached to, so a page made current in the same update that adds it is told once the
 * update is committed and it is attached.
 */
public abstract class PagerAdapter extends FragmentStatePagerAdapter {

    private Fragment pendingPrimary;

    public PagerAdapter(FragmentManager fm) {
        super(fm);
    }

    public abstract String getErrorText(int position);

    @Override
    public void setPrimaryItem(ViewGroup container, int position, Object object) {
        if (object instanceof Fragment && !((Fragment) object).isAdded()) {
            pendingPrimary = (Fragment) object;
            return;
        }
        pendingPrimary = null;
        super.setPrimaryItem(container, position, object);
    }

    @Override
    public void finishUpdate(ViewGroup container) {
        super.finishUpdate(container);
        if (pendingPrimary != null && pendingPrimary.isAdded()) {
            Fragment primary = pendingPrimary;
            pendingPrimary = null;
            super.setPrimaryItem(container, -1, primary);
        }
    }
}
