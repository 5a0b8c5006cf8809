/*
 * Hosts a swipeable pager of recap pages, one RecapFragment per tab named in the
 * cycle_activity_tabs array. onCreateView builds a RecapAdapter, attaches the page indicator to
 * the pager, and opens on the second tab when today's log says the active cycle is not the user's
 * primary one. When the user has no secondary cycle, swiping is turned off and the indicator is
 * hidden, so only the first page can be reached. RecapAdapter creates its pages lazily and caches
 * them by position.
 */
package com.valdelia.android.view.logs.recap;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.valdelia.android.R;
import com.valdelia.android.model.HOSAvailabilityTimes;
import com.valdelia.android.model.Log;
import com.valdelia.android.model.User;
import com.valdelia.android.singleton.GlobalData;
import com.valdelia.android.singleton.LogsController;
import com.valdelia.android.util.BenchmarkUtil;
import com.valdelia.android.util.DebugLog;
import com.valdelia.android.view.BaseFragment;
import com.valdelia.android.view.custom.KTViewPager;
import com.valdelia.android.view.logs.PagerAdapter;
import com.valdelia.android.view.logs.ViewPageIndicator;

public class RecapParentFragment extends BaseFragment {
    private static final String TAG = "RecapParentFragment";

    HOSAvailabilityTimes availability;

    LayoutInflater inflater;

    View view;

    KTViewPager viewPager;

    ViewPageIndicator viewPageIndicator;

    RecapAdapter adapter;

    User user;

    String[] titles;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        BenchmarkUtil.start("recap_fragment");
        this.inflater = inflater;

        user = GlobalData.getInstance().getUser(parentActivity);

        availability = LogsController.getInstance().getAvailabilityTimesForActiveCycle();

        titles = getResources().getStringArray(R.array.cycle_activity_tabs);

        view = inflater.inflate(R.layout.fragment_recap_parent, container, false);

        adapter = new RecapAdapter(getChildFragmentManager(), parentActivity.getResources().getStringArray(
            R.array.cycle_activity_tabs));

        viewPager = (KTViewPager) view.findViewById(R.id.pager);
        viewPager.setAdapter(adapter);
        viewPager.setOffscreenPageLimit(1);

        // Decide if to go to the second cycle
        int tabIndex = 0;
        Log today = LogsController.getInstance().getLogForToday(parentActivity);
        if (today != null) {
            if (!today.is_active_cycle_user_primary_cycle(user)) {
                tabIndex = 1;
            }
        }
        DebugLog.i(TAG, "user.cycle/cycle: " + user.cycle + "|" + user.cycle2 + " log.cycle: "
            + (today == null ? null : today.cycle) + " tabIndex: " + tabIndex);
        viewPageIndicator = (ViewPageIndicator) view.findViewById(R.id.viewPageIndicator);
        viewPageIndicator.setViewPager(viewPager);
        viewPager.setCurrentItem(tabIndex, true);

        // If there's only one cycle. remove the swipe.
        if (!user.secondary_cycle()) {
            viewPager.setSwipeEnabled(false);
            viewPageIndicator.setVisibility(View.GONE);
        }

        return view;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        parentActivity = activity;
    }

    /**
     * Keeps one fragment slot per title in an array; the page count follows the length of the
     * titles array, while only positions 0 and 1 map to a page.
     */
    public class RecapAdapter extends PagerAdapter {

        String[] titles;

        public Fragment[] fragments;

        public RecapAdapter(FragmentManager fm, String[] titles) {
            super(fm);
            this.titles = titles;
            this.fragments = new Fragment[titles.length];
        }

        @Override
        public Fragment getItem(int position) {
            // Returning the cached page means repeated calls for a position give back the same
            // fragment.
            if (fragments[position] != null) {
                return fragments[position];
            }

            switch (position) {
            // Position 0 is the primary-cycle recap and position 1 the secondary one; any other
            // position stays null.
            case 0:
                fragments[position] = (RecapFragment.newInstance(true));
                break;
            case 1:
                fragments[position] = (RecapFragment.newInstance(false));
                break;
            default:
                break;
            }

            return fragments[position];
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // The modulo keeps any position inside the titles array.
            return titles[position % titles.length];
        }

        @Override
        public String getErrorText(int position) {
            // No page has error text.
            return null;
        }

        @Override
        public int getCount() {
            return titles.length;
        }

    }
}
