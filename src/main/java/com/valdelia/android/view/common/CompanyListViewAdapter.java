/*
 * Shows the companies and carriers of one CompaniesAndCarriers value as a single list, with all
 * companies first and the carriers after them. getCount and getItem treat the two lists as one
 * index range. getView asks getItem for a row's object and fills a two-line row with its name and
 * a city and state line built by PrettyFormat. Both lists are kept by reference and must be
 * non-null, because getCount calls size() on each.
 */
package com.valdelia.android.view.common;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.valdelia.android.R;
import com.valdelia.android.model.Carrier;
import com.valdelia.android.model.CompaniesAndCarriers;
import com.valdelia.android.model.Company;
import com.valdelia.android.util.PrettyFormat;

import java.util.List;

public class CompanyListViewAdapter extends BaseAdapter {

    private final LayoutInflater inflater;

    Context context;
    private List<Company> companies;
    private List<Carrier> carriers;

    public CompanyListViewAdapter(final Context context,
            CompaniesAndCarriers companiesAndCarriers) {
        this.context = context;
        companies = companiesAndCarriers.companies;
        carriers = companiesAndCarriers.carriers;
        this.inflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        return companies.size() + carriers.size();
    }

    @Override
    public Object getItem(int position) {
        // Positions below companies.size() map to companies and the rest are shifted down by that
        // size; with 3 companies and 2 carriers, position 4 returns carriers.get(1).
        if (position < companies.size())
            return companies.get(position);
        else
            return carriers.get(position - companies.size());
    }

    @Override
    public long getItemId(int position) {
        // The id is just the position, so an item's id changes whenever items before it are added
        // or removed.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A new row is inflated on every call and convertView is not reused.
        View listItemView = inflater.inflate(R.layout.list_item_double, null);

        TextView primaryText = (TextView) listItemView
                .findViewById(R.id.label);
        TextView secondaryText = (TextView) listItemView
                .findViewById(R.id.description);

        // The row layout's button is hidden, so each row shows only its two texts and the grey
        // arrow icon.
        View view = listItemView.findViewById(R.id.button);
        view.setVisibility(View.GONE);

        ImageView iconImageView = (ImageView) listItemView
                .findViewById(R.id.icon);
        iconImageView.setImageResource(R.drawable.right_arrowhead_grey);

        // A null list entry matches neither branch and leaves both texts as inflated.
        if (getItem(position) instanceof Company) {
            Company item = (Company) getItem(position);
            primaryText.setText(item.name);
            secondaryText.setText(PrettyFormat.getPrettyAddress(
                    null, item.city, item.state, null));
        } else if (getItem(position) instanceof Carrier) {
            Carrier item = (Carrier) getItem(position);
            primaryText.setText(item.name);
            // Carriers use their physical city and state, and the first and last address parts are
            // passed as null, as for companies.
            secondaryText.setText(PrettyFormat.getPrettyAddress(
                    null, item.physical_city, item.physical_state, null));
        }

        return listItemView;
    }
}
