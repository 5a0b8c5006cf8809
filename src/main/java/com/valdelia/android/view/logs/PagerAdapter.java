package com.valdelia.android.view.logs;

import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

/**
 * Fragment pager adapter of the tabbed screens (log, form, DVIR, send, suggestion, cycle rules,
 * recap). Each page has a title (getPageTitle) and an error text: "!" for a tab whose page has
 * something to fix, null for none. A state pager adapter, because LogSuggestionActivity replaces
 * its adapter to show new pages: a plain fragment pager adapter would take back the old adapter's
 * pages (found by tag) instead of asking the new one.
 */
public abstract class PagerAdapter extends FragmentStatePagerAdapter {

    public PagerAdapter(FragmentManager fm) {
        super(fm);
    }

    public abstract String getErrorText(int position);
}
