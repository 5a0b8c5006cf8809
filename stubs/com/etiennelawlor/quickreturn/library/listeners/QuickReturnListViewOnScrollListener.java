/*
 * Stand-in for the QuickReturn library's
 * com.etiennelawlor.quickreturn.library.listeners.QuickReturnListViewOnScrollListener, which is
 * not to be had from a package registry. A list scroll listener that moves a header with the
 * list: as the rows move up the header slides up by as much, until it is hidden by
 * minHeaderTranslation (a negative number of pixels); as they move down it slides back into
 * view. With isSnappable, when scrolling stops a half-hidden header slides to whichever end,
 * shown or hidden, is nearer. Members: the Builder calls LogsFragment makes, and the
 * AbsListView.OnScrollListener methods.
 */
package com.etiennelawlor.quickreturn.library.listeners;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.AbsListView;

import com.etiennelawlor.quickreturn.library.enums.QuickReturnViewType;

public class QuickReturnListViewOnScrollListener implements AbsListView.OnScrollListener {

    private static final int SNAP_MILLIS = 150;

    private final QuickReturnViewType quickReturnViewType;
    private final View header;
    private final int minHeaderTranslation;
    private final boolean isSnappable;

    /** The header's translation now, from minHeaderTranslation (hidden) to 0 (shown). */
    private int headerTranslation;
    /** The tops of the rows seen at the last onScroll, by adapter position. */
    private SparseIntArray lastTops = new SparseIntArray();
    private int lastFirstVisibleItem;

    private QuickReturnListViewOnScrollListener(Builder builder) {
        this.quickReturnViewType = builder.quickReturnViewType;
        this.header = builder.header;
        this.minHeaderTranslation = builder.minHeaderTranslation;
        this.isSnappable = builder.isSnappable;
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        if (scrollState != SCROLL_STATE_IDLE || !isSnappable) {
            return;
        }
        int target = headerTranslation < minHeaderTranslation / 2 ? minHeaderTranslation : 0;
        if (target != headerTranslation) {
            headerTranslation = target;
            header.animate().translationY(target).setDuration(SNAP_MILLIS);
        }
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        if (quickReturnViewType != QuickReturnViewType.HEADER) {
            return;
        }
        int scrolled = scrolledBy(view, firstVisibleItem);
        int translation = Math.max(minHeaderTranslation, Math.min(0, headerTranslation - scrolled));
        if (translation != headerTranslation) {
            headerTranslation = translation;
            header.animate().cancel();
            header.setTranslationY(translation);
        }
    }

    /**
     * How far the rows moved up since the last call (negative: down), from a row that was in
     * view both times. When no row was (a jump), the header is moved all the way: hidden for a
     * jump down the list, shown for a jump up.
     */
    private int scrolledBy(AbsListView view, int firstVisibleItem) {
        SparseIntArray tops = new SparseIntArray();
        Integer scrolled = null;
        for (int i = 0; i < view.getChildCount(); i++) {
            int position = firstVisibleItem + i;
            int top = view.getChildAt(i).getTop();
            int lastTop = lastTops.get(position, Integer.MIN_VALUE);
            if (scrolled == null && lastTop != Integer.MIN_VALUE) {
                scrolled = lastTop - top;
            }
            tops.put(position, top);
        }
        boolean jumped = scrolled == null && lastTops.size() > 0 && tops.size() > 0;
        if (jumped) {
            scrolled = firstVisibleItem > lastFirstVisibleItem ? -minHeaderTranslation : minHeaderTranslation;
        }
        lastTops = tops;
        lastFirstVisibleItem = firstVisibleItem;
        return scrolled == null ? 0 : scrolled;
    }

    public static class Builder {
        private final QuickReturnViewType quickReturnViewType;
        private View header;
        private int minHeaderTranslation;
        private boolean isSnappable;

        public Builder(QuickReturnViewType quickReturnViewType) {
            this.quickReturnViewType = quickReturnViewType;
        }

        public Builder header(View header) {
            this.header = header;
            return this;
        }

        public Builder minHeaderTranslation(int minHeaderTranslation) {
            this.minHeaderTranslation = minHeaderTranslation;
            return this;
        }

        public Builder isSnappable(boolean isSnappable) {
            this.isSnappable = isSnappable;
            return this;
        }

        public QuickReturnListViewOnScrollListener build() {
            return new QuickReturnListViewOnScrollListener(this);
        }
    }
}
