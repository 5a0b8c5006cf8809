/*
 * Shows one inflated tab per page of a bound ViewPager in a horizontally scrolling row and keeps
 * the selected tab in step with the pager. setViewPager must be called before setCurrentItem or
 * notifyDataSetChanged, because both of them read the pager. setViewPager registers this view as
 * the pager's page-change listener and rebuilds the tabs. Page changes arrive through
 * onPageSelected, which marks the matching tab and its circle indicator selected, scrolls that tab
 * to the centre, and then forwards the event to the listener set with setOnPageChangeListener. Tab
 * clicks move the pager, and clicking the tab that is already current also fires the reselect
 * callback.
 */
package com.valdelia.android.view.logs;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;

import com.valdelia.android.R;

public class ViewPageIndicator extends HorizontalScrollView
        implements ViewPager.OnPageChangeListener {

    /**
     * Callback for a tap on the tab whose page is already showing; it receives that tab's index.
     */
    public interface OnTabReselectedListener {
        void onTabReselected(int position);
    }

    private ViewPager viewPager;
    private Runnable tabSelector;
    private final LinearLayout tabLayout;
    private final View.OnClickListener tabClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            int oldSelected = viewPager.getCurrentItem();
            // The tag holds the page index that addTab stored on the tab.
            int newSelected = (Integer) view.getTag();
            viewPager.setCurrentItem(newSelected);

            // oldSelected is read before the pager moves, so equal values mean the user tapped the
            // tab that was already current.
            if (oldSelected == newSelected && tabReselectedListener != null) {
                tabReselectedListener.onTabReselected(newSelected);
            }
        }
    };

    /**
     * Outside listener that receives each pager event after this view has handled it, because the
     * pager itself holds only this view as its listener.
     */
    private ViewPager.OnPageChangeListener listener;
    private int selectedTabIndex;
    private OnTabReselectedListener tabReselectedListener;

    public ViewPageIndicator(Context context) {
        this(context, null);
    }

    public ViewPageIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        setHorizontalScrollBarEnabled(false);

        tabLayout = new LinearLayout(context);
        addView(tabLayout, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    public void setOnTabReselectedListener(OnTabReselectedListener listener) {
        tabReselectedListener = listener;
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // An exact width means the parent has fixed the size, so the viewport is filled and the
        // zero-width, weight-1 tabs share that width evenly.
        boolean lockedExpanded = MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.EXACTLY;
        setFillViewport(lockedExpanded);

        final int oldWidth = getMeasuredWidth();
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        final int newWidth = getMeasuredWidth();

        if (lockedExpanded && oldWidth != newWidth) {
            // Recenter the selected tab when the width has changed
            setCurrentItem(selectedTabIndex);
        }
    }

    private void animateToTab(final int position) {
        final View tabView = tabLayout.getChildAt(position);
        // Cancels any scroll that is still pending, so only the most recent selection is scrolled
        // to.
        if (tabSelector != null) removeCallbacks(tabSelector);

        tabSelector = new Runnable() {
            @Override
            public void run() {
                // Centres the tab: for a tab at left 300 with width 100 inside a 400-wide
                // scroller, scrollPos is 300 - (400 - 100) / 2 = 150. Posting the runnable defers
                // this until layout has given the tab its position.
                final int scrollPos = tabView.getLeft() - (getWidth() - tabView.getWidth()) / 2;
                smoothScrollTo(scrollPos, 0);
                tabSelector = null;
            }
        };

        post(tabSelector);
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Re-posts a scroll that was still pending when the view was detached, so it runs once the
        // view is attached again.
        if (tabSelector != null) post(tabSelector);
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (tabSelector != null) removeCallbacks(tabSelector);
    }

    private void addTab(int index) {
        // Every tab is inflated from the same layout, which must contain a view with id
        // circleIndicator for setCurrentItem to work.
        final View tabView = LayoutInflater.from(getContext()).inflate(R.layout.welcome_tab, null);
        tabView.setTag(index);
        tabView.setFocusable(true);
        tabView.setOnClickListener(tabClickListener);
        tabLayout.addView(tabView, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1f));
    }

    @Override
    public void onPageScrollStateChanged(int arg0) {
        if (listener != null) {
            listener.onPageScrollStateChanged(arg0);
        }
    }

    @Override
    public void onPageScrolled(int arg0, float arg1, int arg2) {
        if (listener != null) {
            listener.onPageScrolled(arg0, arg1, arg2);
        }
    }

    @Override
    public void onPageSelected(int arg0) {
        setCurrentItem(arg0);
        if (listener != null) {
            listener.onPageSelected(arg0);
        }
    }

    public void setViewPager(ViewPager view) {
        // Rebinding the same pager does nothing, while a different pager first has the old pager's
        // listener cleared. Throws if the new pager has no adapter, because the tabs are counted
        // from it.
        if (viewPager == view) {
            return;
        }
        if (viewPager != null) {
            viewPager.setOnPageChangeListener(null);
        }
        final PagerAdapter adapter = view.getAdapter();
        if (adapter == null) {
            throw new IllegalStateException("ViewPager does not have adapter instance.");
        }

        viewPager = view;
        view.setOnPageChangeListener(this);
        notifyDataSetChanged();
    }

    public void notifyDataSetChanged() {
        tabLayout.removeAllViews();
        PagerAdapter adapter = viewPager.getAdapter();
        final int count = adapter.getCount();
        for (int i = 0; i < count; i++) {
            addTab(i);
        }

        // Clamps the saved selection when pages have been removed; with zero pages it becomes -1
        // and no tab is marked.
        if (selectedTabIndex >= count) {
            selectedTabIndex = count - 1;
        }
        setCurrentItem(selectedTabIndex);
        requestLayout();
    }

    public void setViewPager(ViewPager view, int initialPosition) {
        setViewPager(view);
        setCurrentItem(initialPosition);
    }

    public void setCurrentItem(int item) {
        // The layout preview has no pager bound, so selection is skipped there.
        if (isInEditMode()) {
            return;
        }
        if (viewPager == null) {
            throw new IllegalStateException("ViewPager has not been bound.");
        }
        selectedTabIndex = item;
        // Also moves the pager, so restored selections and width-change recentring keep the pager
        // in step with the tabs.
        viewPager.setCurrentItem(item);

        final int tabCount = tabLayout.getChildCount();
        for (int i = 0; i < tabCount; i++) {
            final View child = tabLayout.getChildAt(i);
            final boolean isSelected = (i == item);
            child.setSelected(isSelected);

            View indicator = child.findViewById(R.id.circleIndicator);
            indicator.setSelected(isSelected);

            if (isSelected) {
                animateToTab(item);
            }
        }
    }

    public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
        this.listener = listener;
    }

}
