/*
 * Adapts a list of ListItemHolder entries to a ListView with two row layouts: separator rows that
 * show only a label, and item rows that show a label with a left icon. getItemViewType returns
 * each entry's type, so the ListView hands back only a recycled view of the same kind. getView
 * then reuses that view's tagged holder instead of looking up its children again.
 */
package com.valdelia.android.view.account;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.valdelia.android.R;

import java.util.List;

public class AccountSettingsListViewAdapter extends BaseAdapter {

    private static class ViewHolder {
        public ImageView icon;
        public TextView label;
    }
    private static class SeparatorViewHolder {
        public TextView label;
    }

    /**
     * Describes one row. type is one of the two constants below, labelResID is a string resource,
     * and iconResID is a drawable resource that only item rows use.
     */
    public static class ListItemHolder {
        public static final int TYPE_SEPARATOR = 0;
        public static final int TYPE_LIST_ITEM = 1;

        int type, labelResID, iconResID;

        public ListItemHolder(int type, int labelResID, int iconResID) {
            this.type = type;
            this.labelResID = labelResID;
            this.iconResID = iconResID;
        }
    }

    /**
     * Same values as ListItemHolder's constants. getView switches on these, so the two pairs must
     * stay equal.
     */
    public static final int TYPE_SEPARATOR = 0;
    public static final int TYPE_LIST_ITEM = 1;

    Context context;
    private final List<ListItemHolder> items;
    private final LayoutInflater inflater;

    public AccountSettingsListViewAdapter(Context context, List<ListItemHolder> items) {
        this.context = context;
        inflater = LayoutInflater.from(context);
        this.items = items;
    }

    /**
     * The position doubles as the row ID, which hasStableIds reports as stable.
     */
    public long getItemId(int position) {
        return position;
    }

    public ListItemHolder getItem(int i) {
        // Returns null for positions past the end instead of throwing.
        return i >= items.size() ? null : items.get(i);
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public int getItemViewType(int position) {
        ListItemHolder holder = getItem(position);
        return holder.type;
    }

    @Override
    public int getViewTypeCount() {
        return 3;
    }

    /**
     * A recycled convertView carries the holder set when it was inflated. The tag cast matches
     * because the view type for position i equals the type the view was created with.
     */
    public View getView(int i, View convertView, ViewGroup parent) {
        // view holder
        ViewHolder holder;
        SeparatorViewHolder separatorViewHolder;
        int type = getItemViewType(i);
        ListItemHolder listHolder = getItem(i);

        switch (type) {
            case TYPE_SEPARATOR:
                if (convertView == null) {
                    separatorViewHolder = new SeparatorViewHolder();
                    // Inflated with a null parent, so the row root's layout parameters are not
                    // resolved against a parent.
                    convertView = inflater.inflate(R.layout.list_separator_item, null);
                    separatorViewHolder.label = (TextView) convertView.findViewById(R.id.label);
                    convertView.setTag(separatorViewHolder);
                } else {
                    separatorViewHolder = (SeparatorViewHolder) convertView.getTag();
                }
                separatorViewHolder.label.setText(listHolder.labelResID);
                break;
            case TYPE_LIST_ITEM:
                if (convertView == null) {
                    holder = new ViewHolder();
                    convertView = inflater.inflate(R.layout.list_item, null);
                    holder.label = (TextView) convertView.findViewById(R.id.label);
                    holder.icon = (ImageView) convertView.findViewById(R.id.iconLeft);
                    convertView.setTag(holder);
                } else {
                    holder = (ViewHolder) convertView.getTag();
                }
                holder.label.setText(listHolder.labelResID);
                holder.icon.setImageResource(listHolder.iconResID);
                break;
        }
        return convertView;
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }
}
