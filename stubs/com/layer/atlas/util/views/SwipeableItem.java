// Stand-in for Layer's Atlas UI kit swipe support (com.layer.atlas.util.views.SwipeableItem): the
// kit is not served; a swipe on a list row hands the row's item to the listener.
package com.layer.atlas.util.views;

import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;

public final class SwipeableItem {
    private SwipeableItem() {
    }

    /** The list's adapter as a swipe listener reads it: the item a row shows. */
    public interface BaseAdapter<T> {
        T getItem(RecyclerView.ViewHolder viewHolder);
    }

    /** Give to an ItemTouchHelper; rows swipe left or right, and are not dragged. */
    public static abstract class OnSwipeListener<T> extends ItemTouchHelper.SimpleCallback {
        private BaseAdapter<T> baseAdapter;

        public OnSwipeListener() {
            super(0, ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT);
        }

        public void setBaseAdapter(BaseAdapter<T> baseAdapter) {
            this.baseAdapter = baseAdapter;
        }

        @Override
        public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
            return false;
        }

        @Override
        public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
            T item = baseAdapter == null ? null : baseAdapter.getItem(viewHolder);
            if (item != null) onSwipe(item, direction);
        }

        /** direction: ItemTouchHelper.LEFT or RIGHT. The row stays swiped out until the list is rebound. */
        public abstract void onSwipe(T item, int direction);
    }
}
