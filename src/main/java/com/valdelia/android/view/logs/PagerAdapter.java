package com.valdelia.android.view.logs;

import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

/**
 * Fragment pager adapter of the tabbed screens (log, form, DVIR, send, suggestion, cycle rules,
 * recap). Each page has a title (getPageTitle) and an error text: "!" for a tab whose page has
 * something to fix, null for none.
 */
public abstract class PagerAdapter extends FragmentPagerAdapter {

    public PagerAdapter(FragmentManager fm) {
        super(fm);
    }

    public abstract String getErrorText(int position);
}
