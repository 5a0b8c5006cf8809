/*
 * Feeds a ListView from a flat list of ListItemHolder rows of three kinds: section separators, log
 * rows with a checkbox and an optional chart for today, and log suggestions. The view for each row
 * is recycled within its own type. The checked state lives in the isChecked map, keyed by adapter
 * position, and not in the views. getView records each position's checkbox and background in two
 * arrays so that selectRow can reach them. selectRow keeps the map, the row highlight and the
 * MainActivity action mode in step, and the getChecked methods map the checked positions back to
 * their items' logs.
 */
package com.valdelia.android.view.logs;

import android.app.Activity;
import android.content.Context;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.valdelia.android.R;
import com.valdelia.android.model.CycleReset;
import com.valdelia.android.model.DrivingPeriod;
import com.valdelia.android.model.Event;
import com.valdelia.android.model.Log;
import com.valdelia.android.model.LogSuggestion;
import com.valdelia.android.model.Remark;
import com.valdelia.android.model.User;
import com.valdelia.android.model.Violation;
import com.valdelia.android.singleton.GlobalData;
import com.valdelia.android.singleton.LogsController;
import com.valdelia.android.singleton.TutorialController;
import com.valdelia.android.util.DeviceUtil;
import com.valdelia.android.util.Util;
import com.valdelia.android.view.MainActivity;
import com.valdelia.android.view.logs.log.LogChartView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class LogsListViewAdapter extends BaseAdapter  {

    /**
     * Describes one row. The generic data argument is sorted by its runtime type into log,
     * logSuggestion or drivingPeriods.
     */
    public static class ListItemHolder {

        public final static int TYPE_SEPARATOR = 0;
        public final static int TYPE_LIST_ITEM = 1;
        public final static int TYPE_LOG_SUGGESTION_ITEM = 2;

        int type;
        Log log;
        LogSuggestion logSuggestion; // null unless data is a LogSuggestion
        ArrayList<DrivingPeriod> drivingPeriods; // set when data is a list of DrivingPeriods
        int logIndex;
        String label;
        String label2;
        String label3;
        String description;
        String description2;
        boolean error;
        boolean showSignTutorial;

        /**
         * Data of any other type is stored nowhere. getView reads item.log for TYPE_LIST_ITEM
         * rows, so those rows must be built with a Log.
         */
        public ListItemHolder(int type, Object data, int logIndex, String label, String label2, String label3, String description, String description2, boolean error, boolean showSignTutorial) {
            this.type = type;
            if (data instanceof Log) {
                this.log = (Log)data;
            }
            if (data instanceof LogSuggestion) {
                this.logSuggestion = (LogSuggestion)data;
            }
            // Only a non-empty list whose first element is a DrivingPeriod is kept; an empty list
            // leaves drivingPeriods null.
            if (data instanceof ArrayList && ((ArrayList) data).size() > 0 && ((ArrayList) data).get(0) instanceof DrivingPeriod) {
                this.drivingPeriods = (ArrayList<DrivingPeriod>) data;
            }
            this.logIndex = logIndex;
            this.label = label;
            this.label2 = label2;
            this.label3 = label3;
            this.description = description;
            this.description2 = description2;
            this.error = error;
            this.showSignTutorial = showSignTutorial;
        }
    }

    private static class ViewHolder {
        public TextView dayView;
        public TextView dateView;
        public TextView hoursWorked;
        public TextView dvirText;
        public ImageView errorIcon;
        public ImageView tutorialIcon;
        public CheckBox checkBox;
        public View background;
        public LogChartView logChartView;
    }

    private static class SeparatorViewHolder {
        public TextView label;
    }

    private static class LogSuggestionViewHolder {
        public TextView dayView;
        public TextView dateView;
        public TextView datePlus;
        public View datePlusLayout;
        public TextView description;
        public TextView descriptionPlus;
        public View descriptionPlusLayout;
        public View background;
    }

    private final LayoutInflater inflater;
    List<ListItemHolder> items;
    private ActionMode actionMode;
    private LogsFragment.ActionModeCallback actionModeCallback;
    private LogsFragment.ListActionCallback listActionCallback;

    /**
     * Indexed by adapter position, these two arrays hold the views last bound there. Separator
     * positions and positions not yet bound hold null.
     */
    CheckBox[] checkBoxes;
    View[] backgrounds;
    /**
     * Holds only checked positions; an unchecked position is removed, not stored as false, so
     * size() is the number of checked rows.
     */
    private Map<Integer, Boolean> isChecked;
    Context context;
    Fragment fragment;

    /**
     * Returns null for a separator or unbound position; an index past the array length throws.
     */
    public View getCheckBox(int index) {
        return checkBoxes[index];
    }

    public LogsListViewAdapter(Context context, Fragment fragment, List<ListItemHolder> data, ActionMode actionMode, LogsFragment.ActionModeCallback actionModeCallback, LogsFragment.ListActionCallback listActionCallback) {
        this.context = context;
        this.fragment = fragment;
        inflater = LayoutInflater.from(context);
        this.items = data;
        this.actionMode = actionMode;
        this.actionModeCallback = actionModeCallback;
        this.listActionCallback = listActionCallback;

        // Initial capacity; grown in getView when a higher position is bound.
        backgrounds = new View[100];
        checkBoxes = new CheckBox[100];
        isChecked = new HashMap<Integer, Boolean>();

    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public ListItemHolder getItem(int position) {
        // Returns null past the end. getItemViewType dereferences the result, so callers must pass
        // a position below getCount.
        if (position < items.size()) {
            return items.get(position);
        }
        return null;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public int getItemViewType(int position) {
        return getItem(position).type;
    }

    @Override
    public int getViewTypeCount() {
        // Must match the three TYPE_ constants 0 to 2, which the ListView uses to keep a separate
        // pool of recycled views for each type.
        return 3;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        int type = getItemViewType(position);
        ListItemHolder item = getItem(position);
        // Grows the arrays before any write to checkBoxes[position] or backgrounds[position]
        // below.
        ensureCapacity(position);
        ViewHolder holder;
        SeparatorViewHolder sepHolder;
        LogSuggestionViewHolder logSuggestionViewHolder;

        switch (type) {
            case ListItemHolder.TYPE_SEPARATOR:
                if (convertView == null) {
                    sepHolder = new SeparatorViewHolder();
                    convertView = inflater.inflate(R.layout.list_separator_item, null);
                    sepHolder.label = (TextView) convertView.findViewById(R.id.label);
                    convertView.setTag(sepHolder);
                } else {
                    sepHolder = (SeparatorViewHolder)convertView.getTag();
                }
                sepHolder.label.setText(item.label);
                // Separator rows have no checkbox, so a selectRow call with viaCheckBox false must
                // not target them.
                checkBoxes[position] = null;
                backgrounds[position] = null;
                break;
            case ListItemHolder.TYPE_LIST_ITEM:
                if (convertView == null) {
                    holder = new ViewHolder();
                    convertView = inflater.inflate(R.layout.log_list_item, null);
                    holder.dayView = (TextView)convertView.findViewById(R.id.dayView);
                    holder.dateView = (TextView)convertView.findViewById(R.id.dateView);
                    holder.hoursWorked = (TextView)convertView.findViewById(R.id.hoursWorked);
                    holder.dvirText = (TextView)convertView.findViewById(R.id.dvirText);
                    holder.errorIcon = (ImageView)convertView.findViewById(R.id.errorIcon);
                    holder.checkBox = (CheckBox)convertView.findViewById(R.id.checkBox);
                    holder.tutorialIcon = (ImageView)convertView.findViewById(R.id.tutorialButton);
                    holder.background = convertView.findViewById(R.id.listItemLayout);
                    holder.logChartView = (LogChartView)convertView.findViewById(R.id.logChartView);
                    convertView.setTag(holder);
                } else {
                    holder = (ViewHolder)convertView.getTag();
                }
                holder.dayView.setText(item.label);
                holder.dateView.setText(item.label2);
                holder.hoursWorked.setText(item.description);
                holder.dvirText.setText(item.description2);
                holder.errorIcon.setVisibility(item.error ? View.VISIBLE : View.GONE);
                // The checked state comes from isChecked, not from the recycled view, so a reused
                // checkbox shows this position's state. It is applied with no listener attached.
                holder.checkBox.setOnCheckedChangeListener(null);
                // A position that is missing from the map counts as unchecked.
                boolean checked = isChecked.get(position) != null && isChecked.get(position);
                holder.checkBox.setChecked(checked);
                // The listener captures this binding's final position, so a recycled checkbox
                // reports the row it now shows.
                holder.checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                        selectRow(isChecked, position, true);
                    }
                });
                // Increase touch area of checkbox
                Util.expandTouchArea(convertView, holder.checkBox, context.getResources().getDimensionPixelSize(R.dimen.touch_padding));
                checkBoxes[position] = holder.checkBox;
                backgrounds[position] = holder.background;
                // The row highlight mirrors the stored checked state on every bind.
                holder.background.setSelected(checked);


                // Show bubble tutorial if necessary
                if (item.showSignTutorial) {
                    // The cast requires the adapter's context to be an Activity; selectRow further
                    // requires a MainActivity.
                    TutorialController.getInstance().show((Activity)context, holder.tutorialIcon, "send_logs");
                } else {
                    holder.tutorialIcon.clearAnimation();
                    holder.tutorialIcon.setVisibility(View.GONE);
                }

                // Set log data for log chart
                holder.logChartView.setVisibility(item.log.is_today() ? View.VISIBLE : View.GONE);
                User user = GlobalData.getInstance().getUser(context);
                if (item.log.is_today() && user != null) {

                    List<Event> events = LogsController.getInstance().getEventsForLog(context, item.log);
                    List<Remark> remarks = LogsController.getInstance().getRemarksForLog(context, item.log);
                    Map<String, List<Violation>> violations = LogsController.getInstance().getViolationsByTypeForLog(context, item.log);
                    List<CycleReset> cycleResets= LogsController.getInstance().getCycleResetsForLog(context, item.log);
                    holder.logChartView.setLogData(user, item.log, events, remarks, violations, cycleResets, DeviceUtil.isNormalScreenPhone(context), DeviceUtil.getDeviceOrientation((Activity)context), null);
                    holder.logChartView.postInvalidate();
                }

                break;
            case ListItemHolder.TYPE_LOG_SUGGESTION_ITEM:
                if (convertView == null) {
                    logSuggestionViewHolder = new LogSuggestionViewHolder();
                    convertView = inflater.inflate(R.layout.log_suggestion_list_item, null);
                    logSuggestionViewHolder.dayView = (TextView)convertView.findViewById(R.id.dayView);
                    logSuggestionViewHolder.dateView = (TextView)convertView.findViewById(R.id.dateView);
                    logSuggestionViewHolder.datePlus = (TextView)convertView.findViewById(R.id.datePlus);
                    logSuggestionViewHolder.datePlusLayout = convertView.findViewById(R.id.datePlusLayout);
                    logSuggestionViewHolder.description = (TextView)convertView.findViewById(R.id.description);
                    logSuggestionViewHolder.descriptionPlus = (TextView)convertView.findViewById(R.id.descriptionPlus);
                    logSuggestionViewHolder.descriptionPlusLayout = convertView.findViewById(R.id.descriptionPlusLayout);
                    logSuggestionViewHolder.background = convertView.findViewById(R.id.listItemLayout);
                    convertView.setTag(logSuggestionViewHolder);
                } else {
                    logSuggestionViewHolder = (LogSuggestionViewHolder)convertView.getTag();
                }
                logSuggestionViewHolder.dayView.setText(item.label);
                logSuggestionViewHolder.dateView.setText(item.label2);
                logSuggestionViewHolder.datePlus.setText(item.label3);
                // The extra date and description panels are hidden when their text is null or
                // empty.
                logSuggestionViewHolder.datePlusLayout.setVisibility(TextUtils.isEmpty(item.label3) ? View.GONE : View.VISIBLE);
                logSuggestionViewHolder.description.setText(item.description);
                logSuggestionViewHolder.descriptionPlus.setText(item.description2);
                logSuggestionViewHolder.descriptionPlusLayout.setVisibility(TextUtils.isEmpty(item.description2) ? View.GONE : View.VISIBLE);

        }

        return convertView;
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    /**
     * Grows both arrays together, by doubling or to exactly position + 1, whichever is larger. For
     * example, at length 100 and position 100 the new size is max(101, 200) = 200; at length 200
     * and position 450 it is max(451, 400) = 451.
     */
    private void ensureCapacity(int position) {
        if (position >= checkBoxes.length) {
            int size = Math.max(position + 1, checkBoxes.length * 2);
            checkBoxes = Arrays.copyOf(checkBoxes, size);
            backgrounds = Arrays.copyOf(backgrounds, size);
        }
    }

    /**
     * A call with viaCheckBox false only toggles the stored checkbox. Its listener then calls back
     * with viaCheckBox true, so every state change goes through the second branch. For example,
     * with position 4 unchecked, setChecked(true) leads to selectRow(true, 4, true), the map
     * becomes {4: true} and the title shows 1.
     */
    public void selectRow(boolean isItChecked, int position, boolean viaCheckBox) {
        if (!viaCheckBox) {
            boolean checked = isChecked.get(position) != null && isChecked.get(position);
            checkBoxes[position].setChecked(!checked);
        } else {
            backgrounds[position].setSelected(isItChecked);
            if (isItChecked) {
                isChecked.put(position, true);
                // Starts the action mode on every check, not just the first, and keeps the mode
                // returned last.
                actionMode = ((MainActivity)context).startActionMode(actionModeCallback);
            } else {
                isChecked.remove(position);
                // Unchecking the last row ends the action mode.
                if (isChecked.size() == 0) ((MainActivity)context).stopActionMode();
            }
            if (actionMode != null) actionMode.setTitle(String.valueOf(isChecked.size()));
            // Rebinds the visible rows so that each one re-reads its state from isChecked.
            notifyDataSetChanged();

        }
    }

    /**
     * The order follows the HashMap's key iteration, not row order. Since positions are stored,
     * each id comes from whatever item sits at that position now.
     */
    public int[] getCheckedLogIDs() {
        int[] checkedLogs = new int[isChecked.keySet().size()];
        int index = 0;
        for (int i : isChecked.keySet()) {
            checkedLogs[index++] = getItem(i).log.id;
        }
        return checkedLogs;
    }

    public ArrayList<Log> getCheckedLogs() {
        ArrayList<Log> checkedLogs = new ArrayList<Log>();
        for (int i : isChecked.keySet()) {
            checkedLogs.add(getItem(i).log);
        }
        return checkedLogs;
    }

    public  String[] getCheckedLogOfflineIDs() {
        String[] checkedLogs = new String[isChecked.keySet().size()];
        int index = 0;
        for (int i : isChecked.keySet()) {
            checkedLogs[index++] = getItem(i).log.offline_id;
        }
        return checkedLogs;
    }

    /**
     * Clears every selection, forces all rows to rebind, and ends the action mode.
     */
    public void unCheckAll() {
        isChecked.clear();
        notifyDataSetInvalidated();
        ((MainActivity)context).stopActionMode();
    }
}
