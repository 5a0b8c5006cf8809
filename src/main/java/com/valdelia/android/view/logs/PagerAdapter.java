package com.valdelia.android.view.logs;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.view.ViewGroup;

/**
 * Fragment pager adapter of the tabbed screens (log, form, DVIR, send, suggestion, cycle rules,
 * recap). Each page has a title (getPageTitle) and an error text: "!" for a tab whose page has
 * something to fix, null for none.
 */
public abstract class PagerAdapter extends FragmentPagerAdapter {

    /** The page made primary before this adapter's transaction had added its fragment. */
    private Object pendingPrimaryItem;
    private int pendingPosition;

    public PagerAdapter(FragmentManager fm) {
        super(fm);
    }

    public abstract String getErrorText(int position);

    /**
     * ViewPager makes its first page primary before finishUpdate adds the page's fragment. The
     * pages act on being shown (setUserVisibleHint) through their activity, which they have only
     * once added, so for such a page that waits for finishUpdate.
     */
    @Override
    public void setPrimaryItem(ViewGroup container, int position, Object object) {
        if (object instanceof Fragment && !((Fragment) object).isAdded()) {
            pendingPrimaryItem = object;
            pendingPosition = position;
            return;
        }
        pendingPrimaryItem = null;
        super.setPrimaryItem(container, position, object);
    }

    @Override
    public void finishUpdate(ViewGroup container) {
        super.finishUpdate(container);
        if (pendingPrimaryItem != null) {
            Object item = pendingPrimaryItem;
            pendingPrimaryItem = null;
            super.setPrimaryItem(container, pendingPosition, item);
        }
    }
}
