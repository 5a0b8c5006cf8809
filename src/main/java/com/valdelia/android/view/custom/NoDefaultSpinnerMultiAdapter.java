package com.valdelia.android.view.custom;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

/**
 * Spinner adapter over two lists that line up by index: the closed spinner shows, and getItem
 * returns, the entry of displayList (a state's abbreviation, for example), while the drop-down
 * list shows the entry of dropdownList at the same index (the state's full name).
 */
public class NoDefaultSpinnerMultiAdapter extends ArrayAdapter<String> {

    private final List<String> dropdownList;

    public NoDefaultSpinnerMultiAdapter(Context context, int resource, List<String> dropdownList, List<String> displayList) {
        super(context, resource, displayList);
        this.dropdownList = dropdownList;
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        // The drop-down layout (setDropDownViewResource) must be a TextView, as for ArrayAdapter.
        TextView view = (TextView) super.getDropDownView(position, convertView, parent);
        view.setText(dropdownList.get(position));
        return view;
    }
}
