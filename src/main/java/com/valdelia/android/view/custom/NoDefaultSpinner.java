package com.valdelia.android.view.custom;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

/**
 * A Spinner that starts with no item chosen: after setAdapter it shows its prompt (as a hint) and
 * reports getSelectedItemPosition() -1 and getSelectedItem() null until an item is picked, by the
 * user or through setSelection with a position of 0 or more. setSelection(-1) and
 * clearSelection() go back to no selection. The listener hears onNothingSelected for no
 * selection, and onItemSelected once for each item chosen, including the item that the plain
 * Spinner would already hold as its default.
 */
public class NoDefaultSpinner extends Spinner {

    private static final int NOT_REPORTED = -2;

    private boolean noSelection = true;
    // Lets AbsSpinner measure the view that is shown (the prompt) while nothing is chosen.
    private boolean measuring = false;

    private AdapterView.OnItemSelectedListener listener;
    // The last position told to listener: -1 for nothing selected.
    private int reported = NOT_REPORTED;

    // Spinner reports a change only when its own position moves. The item it shows under the
    // prompt is not a change to it, so every report goes through here, once per position.
    private final AdapterView.OnItemSelectedListener reporter = new AdapterView.OnItemSelectedListener() {
        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            report(position);
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {
            report(INVALID_POSITION);
        }
    };

    public NoDefaultSpinner(Context context) {
        super(context);
    }

    public NoDefaultSpinner(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public NoDefaultSpinner(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void setAdapter(SpinnerAdapter adapter) {
        noSelection = true;
        reported = NOT_REPORTED;
        super.setAdapter(adapter == null ? null : new PromptAdapter(adapter));
    }

    @Override
    public void setOnItemSelectedListener(AdapterView.OnItemSelectedListener l) {
        listener = l;
        super.setOnItemSelectedListener(l == null ? null : reporter);
    }

    @Override
    public void setSelection(int position) {
        if (position < 0) {
            clearSelection();
            return;
        }
        boolean wasNone = leaveNoSelection();
        super.setSelection(position);
        if (wasNone) {
            report(position);
        }
    }

    @Override
    public void setSelection(int position, boolean animate) {
        if (position < 0) {
            clearSelection();
            return;
        }
        boolean wasNone = leaveNoSelection();
        super.setSelection(position, animate);
        if (wasNone) {
            report(position);
        }
    }

    /**
     * No item is chosen any more: the prompt shows again and the listener hears
     * onNothingSelected.
     */
    public void clearSelection() {
        if (!noSelection) {
            noSelection = true;
            refreshShownView();
        }
        report(INVALID_POSITION);
    }

    @Override
    public int getSelectedItemPosition() {
        return noSelection && !measuring ? INVALID_POSITION : super.getSelectedItemPosition();
    }

    @Override
    public long getSelectedItemId() {
        return noSelection ? INVALID_ROW_ID : super.getSelectedItemId();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        measuring = true;
        try {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        } finally {
            measuring = false;
        }
    }

    private boolean leaveNoSelection() {
        if (!noSelection) {
            return false;
        }
        noSelection = false;
        refreshShownView();
        return true;
    }

    /**
     * Spinner keeps the view it shows for its position and reuses it while the position stays the
     * same. Dropping it makes the next layout ask the adapter again, so the prompt and the item
     * replace each other.
     */
    private void refreshShownView() {
        removeAllViewsInLayout();
        requestLayout();
        invalidate();
    }

    private void report(int position) {
        if (listener == null || position == reported) {
            return;
        }
        reported = position;
        if (position < 0) {
            listener.onNothingSelected(this);
        } else {
            listener.onItemSelected(this, getSelectedView(), position, getItemIdAtPosition(position));
        }
    }

    /**
     * Hands everything to the caller's adapter, but while nothing is chosen the view shown in the
     * closed spinner carries the prompt as its hint and no text. The drop-down list is left as it
     * is.
     */
    private class PromptAdapter implements SpinnerAdapter, ListAdapter {

        final SpinnerAdapter adapter;

        PromptAdapter(SpinnerAdapter adapter) {
            this.adapter = adapter;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = adapter.getView(position, convertView, parent);
            if (noSelection) {
                TextView text = view instanceof TextView ? (TextView) view
                        : (TextView) view.findViewById(android.R.id.text1);
                if (text != null) {
                    text.setText(null);
                    text.setHint(getPrompt());
                }
            }
            return view;
        }

        @Override
        public View getDropDownView(int position, View convertView, ViewGroup parent) {
            return adapter.getDropDownView(position, convertView, parent);
        }

        @Override
        public int getCount() {
            return adapter.getCount();
        }

        @Override
        public Object getItem(int position) {
            return adapter.getItem(position);
        }

        @Override
        public long getItemId(int position) {
            return adapter.getItemId(position);
        }

        @Override
        public boolean hasStableIds() {
            return adapter.hasStableIds();
        }

        @Override
        public int getItemViewType(int position) {
            return adapter.getItemViewType(position);
        }

        @Override
        public int getViewTypeCount() {
            return adapter.getViewTypeCount();
        }

        @Override
        public boolean isEmpty() {
            return adapter.isEmpty();
        }

        @Override
        public void registerDataSetObserver(DataSetObserver observer) {
            adapter.registerDataSetObserver(observer);
        }

        @Override
        public void unregisterDataSetObserver(DataSetObserver observer) {
            adapter.unregisterDataSetObserver(observer);
        }

        @Override
        public boolean areAllItemsEnabled() {
            return !(adapter instanceof ListAdapter) || ((ListAdapter) adapter).areAllItemsEnabled();
        }

        @Override
        public boolean isEnabled(int position) {
            return !(adapter instanceof ListAdapter) || ((ListAdapter) adapter).isEnabled(position);
        }
    }
}
