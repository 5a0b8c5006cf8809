/*
 * Builds a sectioned summary of a log's form fields (general, carrier, other) and shows it in a
 * ListView, marking fields that have required-field errors in red with an icon. updateViews
 * rebuilds the shared `list` on the UI thread, then either creates the adapter or notifies it; the
 * adapter keeps the same list object, so clearing and refilling it is what changes the display.
 * Tapping a non-separator row opens LogFormActivity focused on that field, and the right half of
 * the distance row opens OdometerActivity; neither click is wired when the log is locked. The log
 * moves through fragment arguments and saved state under the key "log", and initUI must run before
 * updateViews does any work.
 */
package com.valdelia.android.view.logs.log;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.valdelia.android.R;
import com.valdelia.android.model.Event;
import com.valdelia.android.model.Log;
import com.valdelia.android.model.User;
import com.valdelia.android.singleton.GlobalData;
import com.valdelia.android.singleton.LogsController;
import com.valdelia.android.singleton.TutorialController;
import com.valdelia.android.util.DebugLog;
import com.valdelia.android.util.PrettyFormat;
import com.valdelia.android.view.custom.NotificationView;
import com.valdelia.android.view.logs.log.form.LogFormActivity;
import com.valdelia.android.view.logs.log.form.OdometerActivity;

import java.util.ArrayList;
import java.util.List;

public class LogFormFragment extends LogBaseFragment
{
    private final static String TAG = "LogFormFragment";

    NotificationView notification;
    ListView listView;
    /**
     * Shared by reference with the adapter, so updateViews clears and refills this same instance
     * rather than replacing it.
     */
    List<ListItemHolder> list = new ArrayList<ListItemHolder>();
    LogFormListViewAdapter adapter;
    /**
     * Gate for updateViews: it stays false until initUI has found the ListView, so earlier calls
     * do nothing.
     */
    boolean initialized = false;

    /**
     * Stores the log under "log", the same key onSaveInstanceState writes.
     */
    static LogFormFragment newInstance(Log log)
    {
        LogFormFragment f = new LogFormFragment();
        
        Bundle args = new Bundle();
        args.putSerializable("log", log);
        f.setArguments(args);

        return f;
    }

    /**
     * Restoring from savedInstanceState happens before initUI, because initUI immediately calls
     * updateViews, which reads the log.
     */
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState)
    {
        super.onCreateView(inflater, container, savedInstanceState);
        
        loadDataFromBundle(savedInstanceState);
        
        // Cloning the inflater onto a MainTheme wrapper makes the form layout inflate with that
        // theme, whatever theme the host activity uses.
        ContextThemeWrapper context = new ContextThemeWrapper(getActivity(), R.style.MainTheme);
        LayoutInflater localInflater = inflater.cloneInContext(context);

        View v = localInflater.inflate(R.layout.fragment_log_form, container, false);

        // The notification gets the original inflater, not the themed one.
        notification = new NotificationView(parentActivity, inflater, v);
        
        initUI(v);
        
        DebugLog.d(TAG, "onCreateView");
        
        return v;
    }
    
    public void onSaveInstanceState (Bundle outState)
    {
        super.onSaveInstanceState(outState);
        
        // Writes the current log back under "log" so a recreated fragment shows the same data.
        outState.putSerializable("log", log);
    }
    
    private void initUI(View v)
    {
        listView = (ListView) v.findViewById(R.id.listView);

        // Must be set before the call below, or the first updateViews would be skipped and the
        // list would stay empty.
        initialized = true;

        this.updateViews();
    }
    
    /**
     * Safe to call before the view exists, since it does nothing until initialized; the rebuild is
     * posted with runOnUiThread, which runs it at once when already on the UI thread.
     */
    protected void updateViews()
    {
        if (initialized) {
            DebugLog.i(TAG, "updateViews");
            parentActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Populate the list
                    list.clear();
                    // These local values must match ListItemHolder's and the adapter's type
                    // constants (0, 1, 2), because the adapter picks a layout from them.
                    final int TYPE_SEPARATOR = 0;
                    final int TYPE_LIST_ITEM = 1;
                    final int TYPE_LIST_ITEM_SPLIT = 2;

                    // The user and the same-day events feed both checks below; requiredErrors
                    // holds field keys such as "vehicles", "total_miles", "odometers", "ref_no"
                    // and "driver", tested with contains.
                    final User user = GlobalData.getInstance().getUser(parentActivity);
                    final List<Event> sameDayEvents = LogsController.getInstance().getEventsForLog(parentActivity, log);
                    final List<String> requiredErrors = log.get_required_form_and_manner_errors(user, sameDayEvents);
                    // Only the carrier name and main office rows use this flag; the terminal
                    // address is never marked as an error.
                    final boolean showCarrierErrors = log.is_eligible_for_form_and_manner_violations(user, sameDayEvents);

                    // GENERAL

                    list.add(new ListItemHolder(TYPE_SEPARATOR, -1, R.string.general, null, false));

                    // Section 1 - General
                    list.add(new ListItemHolder(TYPE_LIST_ITEM, 0, R.string.vehicles, log.get_vehicle_numbers_display(parentActivity), requiredErrors.contains("vehicles")));
                    // Count of odometer entries, shown on the right half of the distance row.
                    final int odo_headers = log.get_odometer_entries_count();
                    String odo_text;
                    // With no vehicles the right half reads the no_vehicles text, which the
                    // adapter later greys out by comparing strings; otherwise 1 gives "1 reading"
                    // and 3 or 0 give "3 readings" or "0 readings".
                    if (TextUtils.isEmpty(log.get_vehicle_numbers_display(parentActivity))) {
                        odo_text = resources.getString(R.string.no_vehicles); 
                    } else {
                        odo_text = "" + odo_headers + " " + resources.getString((odo_headers == 1) ? R.string.reading : R.string.readings);
                    }
                    list.add(new ListItemHolder(TYPE_LIST_ITEM, 0, R.string.trailers, log.get_trailer_numbers_display(), false));
                    // Split row: the left half is distance on tab 0, the right half odometers with
                    // tabSplit 9; a null total_miles gives an empty string, which the adapter
                    // shows as "none", and otherwise intValue keeps only the whole-number part
                    // followed by kilometers or miles.
                    list.add(new ListItemHolder(TYPE_LIST_ITEM_SPLIT, 0, R.string.distance, "" + (log.total_miles == null ? "" : "" + log.total_miles.intValue() + " " + resources.getString(log.metric_units ? R.string.kilometers : R.string.miles)), requiredErrors.contains("total_miles"), 9, R.string.odometers, odo_text, requiredErrors.contains("odometers")));
                    list.add(new ListItemHolder(TYPE_LIST_ITEM, 0, R.string.shipping_documents, log.ref_no, requiredErrors.contains("ref_no")));
                    // Appends " | ID " plus the company ID only when one is set, so a driver with
                    // no ID shows just the full name.
                    final String driver_text = log.driver_full_name() + (TextUtils.isEmpty(log.driver_company_id) ? "" : " | ID " + log.driver_company_id);
                    list.add(new ListItemHolder(TYPE_LIST_ITEM, 0, R.string.driver, driver_text, requiredErrors.contains("driver")));

                    // CARRIER
                    
                    list.add(new ListItemHolder(TYPE_SEPARATOR, -1, R.string.carrier, null, false));

                    // Section 2 - Carrier
                    list.add(new ListItemHolder(TYPE_LIST_ITEM, 1, R.string.carrier_name, log.carrier_name, (showCarrierErrors && TextUtils.isEmpty(log.carrier_name))));
                    // The address is formatted from street, city, state and zip, but the error is
                    // raised only when the street is empty.
                    list.add(new ListItemHolder(TYPE_LIST_ITEM, 1, R.string.main_office_address, PrettyFormat.getPrettyAddress(
                            log.carrier_street,
                            log.carrier_city,
                            log.carrier_state,
                            log.carrier_zip,
                            false), (showCarrierErrors && TextUtils.isEmpty(log.carrier_street))));
                    list.add(new ListItemHolder(TYPE_LIST_ITEM, 1, R.string.home_terminal_address, PrettyFormat.getPrettyAddress(
                            log.terminal_street,
                            log.terminal_city,
                            log.terminal_state,
                            log.terminal_zip,
                            false), false));

                    // OTHER
                    
                    list.add(new ListItemHolder(TYPE_SEPARATOR, -1, R.string.other, null, false));

                    // Section 3 - More info
                    list.add(new ListItemHolder(TYPE_LIST_ITEM, 2, R.string.co_driver, log.get_co_drivers_display(parentActivity, false), false));
                    list.add(new ListItemHolder(TYPE_LIST_ITEM, 2, R.string.origin, log.origin, false));
                    list.add(new ListItemHolder(TYPE_LIST_ITEM, 2, R.string.destination, log.destination, false));
                    list.add(new ListItemHolder(TYPE_LIST_ITEM, 2, R.string.notes, log.notes, false));

                    // Show the tutorial on the first item with an error until it has been completed
                    final boolean tutorialCompleted = user.mobile_onboarding_steps_completed.contains("fm_violation");
                    // Only the first row with an error on either half gets showTutorial; the break
                    // stops the loop there. Rows are recreated on each rebuild, so the flag starts
                    // false every time.
                    if (!tutorialCompleted) {
                        for (final ListItemHolder item : list) {
                            if (item.error || item.errorSplit) {
                                item.showTutorial = true;
                                break;
                            }
                        }
                    }

                    // The adapter is built once; later rebuilds only call notifyDataSetChanged on
                    // the same list.
                    if (adapter == null) {
                        // Create
                        adapter = new LogFormListViewAdapter(
                                parentActivity,
                                list);
                        listView.setAdapter(adapter);
                        // The lock state is checked only when the adapter is first created, so the
                        // click listener is either attached then or never.
                        if (!parentActivity.isLogLocked()) {
                            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                                @Override
                                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                                    // Returns the ListItemHolder from the adapter's getItem, so
                                    // the cast holds for every row.
                                    final ListItemHolder item = (ListItemHolder)parent.getItemAtPosition(position);
                                    
                                    // Go to the LogFormActivity
                                    if (item.type != TYPE_SEPARATOR) {
                                        final Intent intent = new Intent(parentActivity, LogFormActivity.class);
                                        intent.putExtra("extra_log", log);
                                        // The focus field passed on is the row's label string
                                        // resource ID.
                                        intent.putExtra("extra_focus_field", item.label);
                                        // Separators carry tab -1 and are already excluded above,
                                        // so this only skips rows built with a negative tab.
                                        if (item.tab >= 0) {
                                            intent.putExtra("extra_current_tab", item.tab);
                                        }
                                        // Request code 2010 is also used by the odometer launch,
                                        // so a result handler cannot tell the two apart by code
                                        // alone.
                                        parentActivity.startActivityForResult(intent, 2010);
                                    }
                                }
                            });
                        }

                    } else {
                        adapter.notifyDataSetChanged();
                    }

                    updateErrors(log);
                }
            });
        }
    }

    /**
     * One row of the form list; separators use only type and label, and split rows also fill the
     * *Split fields for their right half.
     */
    class ListItemHolder
    {
        public int type;
        public int tab;
        public int label;
        public String description;
        public boolean error;
        public int tabSplit;
        public int labelSplit;
        public String descriptionSplit;
        public boolean errorSplit;
        public boolean showTutorial;
        
        /**
         * These values must match the local constants in updateViews and the adapter's private
         * ones.
         */
        public static final int TYPE_SEPARATOR = 0;
        public static final int TYPE_LIST_ITEM = 1;
        public static final int TYPE_LIST_ITEM_SPLIT = 2;

        /**
         * Leaves the split fields at their defaults (0, null, false), so errorSplit is false for
         * every single-half row and the tutorial check in updateViews sees only error.
         */
        public ListItemHolder(final int type, final int tab, final int label, final String description, final boolean error) {
            this.type = type;
            this.tab = tab;
            this.label = label;
            this.description = description;
            this.error = error;
        }
        
        public ListItemHolder(final int type, final int tab, final int label, final String description, final boolean error, final int tabSplit, final int labelSplit, final String descriptionSplit, final boolean errorSplit) {
            this.type = type;
            this.tab = tab;
            this.label = label;
            this.description = description;
            this.error = error;
            this.tabSplit = tabSplit;
            this.labelSplit = labelSplit;
            this.descriptionSplit = descriptionSplit;
            this.errorSplit = errorSplit;
        }
    }
    /**
     * Each holder is stored on its row view with setTag so a recycled view can be rebound without
     * calling findViewById again.
     */
    private static class SeparatorViewHolder
    {
        public TextView label;
    }

    public static class ViewHolder
    {
        public TextView label;
        public TextView description;
        public ImageView icon;
        public ImageView tutorialIcon;
        public Button button;
    }
    private static class ViewHolderSplit
    {
        public TextView label;
        public TextView labelSplit;
        public TextView description;
        public TextView descriptionSplit;
        public ImageView icon;
        public ImageView iconSplit;
        public View layoutLeft;
        public View layoutSplit;
        public ImageView tutorialIcon;
    }
    private void updateErrors(final Log log) {
        // nothing at the moment
    }
    
    /**
     * Reads the fragment's list directly, so it sees each rebuild once notifyDataSetChanged is
     * called.
     */
    class LogFormListViewAdapter extends BaseAdapter
    {
        private static final int TYPE_SEPARATOR = 0;
        private static final int TYPE_LIST_ITEM = 1;
        private static final int TYPE_LIST_ITEM_SPLIT = 2;

        Context context;
        LayoutInflater inflater;
        List<ListItemHolder> list;
        
        public LogFormListViewAdapter(Context context,
                List<ListItemHolder> list) {
            this.context = context;
            this.inflater = LayoutInflater.from(context);
            this.list = list;
        }

        @Override
        public int getCount() {
            return this.list.size();
        }

        @Override
        public ListItemHolder getItem(int position) {
            return this.list.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }
        
        /**
         * The row's type is returned as is, so it must lie in 0 to 2 to satisfy getViewTypeCount.
         */
        @Override
        public int getItemViewType(int position) {
            return getItem(position).type;
        }
        
        /**
         * ListView recycles a convertView only into a row of the same view type, which is why each
         * branch of getView can cast getTag to its own holder class.
         */
        @Override
        public int getViewTypeCount() {
            return 3;
        }
        
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            final int type = getItemViewType(position);
            final ListItemHolder item = getItem(position);
            switch (type) {
                case TYPE_SEPARATOR:
                    SeparatorViewHolder holder1;
                    if (convertView == null) {
                        holder1 = new SeparatorViewHolder();
                        
                        // Inflated without a parent, so the layout is not attached here; ListView
                        // adds the returned view itself.
                        convertView = inflater.inflate(R.layout.list_separator_item, null);
                        holder1.label = (TextView) convertView.findViewById(R.id.label);
                        
                        convertView.setTag(holder1);
                    } else {
                        holder1 = (SeparatorViewHolder) convertView.getTag();
                    }
                    
                    holder1.label.setText(item.label);
                    break;

                case TYPE_LIST_ITEM:
                    ViewHolder holder;
                    if (convertView == null) {
                        holder = new ViewHolder();
                        
                        convertView = inflater.inflate(R.layout.list_item_double, null);
                        holder.label = (TextView) convertView.findViewById(R.id.label);
                        holder.description = (TextView) convertView.findViewById(R.id.description);
                        holder.icon = (ImageView) convertView.findViewById(R.id.icon);
                        holder.button = (Button) convertView.findViewById(R.id.button);
                        holder.tutorialIcon = (ImageView) convertView.findViewById(R.id.tutorialButton);
                        
                        convertView.setTag(holder);
                    } else {
                        holder = (ViewHolder) convertView.getTag();
                    }
                    
                    holder.label.setText(item.label);
                    holder.label.setTextColor(resources.getColor(item.error ? R.color.primary_red : R.color.text));
                    // Empty or null descriptions show the "none" string in the disabled colour
                    // instead of blank text.
                    holder.description.setText(TextUtils.isEmpty(item.description) ? resources.getString(R.string.none) : item.description);
                    holder.description.setTextColor(resources.getColor( (TextUtils.isEmpty(item.description) ? R.color.text_disabled : R.color.text) ));
                    holder.icon.setImageResource(R.drawable.signature_violation);
                    holder.icon.setVisibility(item.error ? View.VISIBLE : View.GONE);
                    // The row layout's button is always hidden in this list.
                    holder.button.setVisibility(View.GONE);
                    // The else branch matters for recycled views: a row that showed the tutorial
                    // earlier has its animation cleared and its icon hidden when rebound to a row
                    // that should not show it.
                    if (item.showTutorial) {
                        TutorialController.getInstance().show((Activity)context, holder.tutorialIcon, "fm_violation");
                    } else {
                        holder.tutorialIcon.clearAnimation();
                        holder.tutorialIcon.setVisibility(View.GONE);
                    }

                    break;

                case TYPE_LIST_ITEM_SPLIT:
                    ViewHolderSplit holder2;
                    if (convertView == null) {
                        holder2 = new ViewHolderSplit();
                        
                        convertView = inflater.inflate(R.layout.list_item_double_split, null);
                        holder2.label = (TextView) convertView.findViewById(R.id.label);
                        holder2.description = (TextView) convertView.findViewById(R.id.description);
                        holder2.icon = (ImageView) convertView.findViewById(R.id.icon);
                        holder2.layoutLeft = convertView.findViewById(R.id.leftLayout);
                        holder2.tutorialIcon = (ImageView) convertView.findViewById(R.id.tutorialButton);

                        holder2.labelSplit = (TextView) convertView.findViewById(R.id.labelSplit);
                        holder2.descriptionSplit = (TextView) convertView.findViewById(R.id.descriptionSplit);
                        holder2.iconSplit = (ImageView) convertView.findViewById(R.id.iconSplit);
                        holder2.layoutSplit = convertView.findViewById(R.id.splitLayout);

                        convertView.setTag(holder2);
                    } else {
                        holder2 = (ViewHolderSplit) convertView.getTag();
                    }
                    
                    holder2.label.setText(item.label);
                    holder2.label.setTextColor(resources.getColor(item.error ? R.color.primary_red : R.color.text));
                    holder2.description.setText(TextUtils.isEmpty(item.description) ? resources.getString(R.string.none) : item.description);
                    holder2.description.setTextColor(resources.getColor( (TextUtils.isEmpty(item.description) ? R.color.text_disabled : R.color.text) ));
                    holder2.icon.setImageResource(R.drawable.signature_violation);
                    holder2.icon.setVisibility(item.error ? View.VISIBLE : View.GONE);
                    if (item.showTutorial) {
                        TutorialController.getInstance().show((Activity)context, holder2.tutorialIcon, "fm_violation");
                    } else {
                        holder2.tutorialIcon.clearAnimation();
                        holder2.tutorialIcon.setVisibility(View.GONE);
                    }

                    // The right half opens the odometer readings
                    if (!parentActivity.isLogLocked()) {
                        holder2.layoutSplit.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                final Intent intent = new Intent(parentActivity, OdometerActivity.class);
                                intent.putExtra("extra_log", log);
                                intent.putExtra("extra_from_log_form", true);
                                parentActivity.startActivityForResult(intent, 2010);
                            }
                        });
                    }
                    
                    holder2.labelSplit.setText(item.labelSplit);
                    holder2.labelSplit.setTextColor(resources.getColor(item.errorSplit ? R.color.primary_red : R.color.text));
                    holder2.descriptionSplit.setText(TextUtils.isEmpty(item.descriptionSplit) ? resources.getString(R.string.none) : item.descriptionSplit);
                    // The right description is greyed only when its text equals the no_vehicles
                    // string; an empty value shows "none" in the normal colour, unlike the left
                    // half.
                    holder2.descriptionSplit.setTextColor(resources.getColor((TextUtils.equals(item.descriptionSplit, resources.getString(R.string.no_vehicles))? R.color.text_disabled : R.color.text) ));
                    holder2.iconSplit.setImageResource(R.drawable.signature_violation);
                    holder2.iconSplit.setVisibility(item.errorSplit ? View.VISIBLE : View.GONE);
                    break;
            }
            
            return convertView;
        }
    }

}
