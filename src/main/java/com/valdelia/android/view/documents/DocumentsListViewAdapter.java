/*
 * A list adapter that shows Document rows and tracks a multi-selection keyed by list position.
 * getView binds each row and records that row's checkbox and background in per-position arrays.
 * selectRow reads those arrays: a call with fromCheckBox false toggles the stored checkbox, whose
 * listener calls selectRow again with fromCheckBox true. That second pass updates the background,
 * the selection map and the action mode through MainActivity. getCheckedOfflineIDs turns the
 * selected positions into document offline ids, and unCheckAll clears the selection and ends the
 * action mode.
 */
package com.valdelia.android.view.documents;

import android.content.Context;
import android.text.TextUtils;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.valdelia.android.R;
import com.valdelia.android.model.Document;
import com.valdelia.android.util.Util;
import com.valdelia.android.util.time.DateUtil;
import com.valdelia.android.view.MainActivity;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DocumentsListViewAdapter extends BaseAdapter {

	/**
	 * Used for resources and cast to MainActivity whenever the action mode is started or stopped,
	 * so selection requires a MainActivity context.
	 */
	private Context context;
	private final LayoutInflater inflater;
	private final List<Document> docs;
	
	/**
	 * Replaced by the result of startActionMode each time a row is checked; its title shows the
	 * selected count.
	 */
	private ActionMode actionMode;
	private DocumentsFragment.ActionModeCallback actionModeCallback;

	/**
	 * Unchecking removes a key instead of storing false, so size() equals the number of selected
	 * rows.
	 */
	private Map<Integer, Boolean> isChecked;
	
	/**
	 * Cached as the row view's tag so that a recycled row skips the findViewById lookups.
	 */
	private static class ViewHolder {
		public TextView date;
		public TextView category;
		public TextView fields;
		public TextView space;
		public TextView notes;
		public View background;
		public View notesLayout;
		public CheckBox checkBox;
	}

	public DocumentsListViewAdapter(Context context, List<Document> docs, ActionMode actionMode, DocumentsFragment.ActionModeCallback actionModeCallback) {
		this.context = context;
		inflater = LayoutInflater.from(context);
		this.docs = docs;
		this.actionMode = actionMode;
		this.actionModeCallback = actionModeCallback;
		
		isChecked = new HashMap<Integer, Boolean>();
	}

	@Override
	public int getCount() {
		return docs.size();
	}

	@Override
	public Document getItem(int position) {
		return docs.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	/**
	 * Indexed by position with 500 slots and holding the last views bound for each row; selectRow
	 * reads them, so a row must have passed through getView before it is selected.
	 */
	View[] backgrounds = new View[500];
	CheckBox[] checkBoxes = new CheckBox[500]; 
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder holder;

		final Document doc = getItem(position);
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = inflater.inflate(R.layout.document_list_item, null);
			holder.category = (TextView) convertView.findViewById(R.id.category);
			holder.date = (TextView) convertView.findViewById(R.id.date);
			holder.fields = (TextView) convertView.findViewById(R.id.docFields);
			holder.space = (TextView) convertView.findViewById(R.id.space);
			holder.notes = (TextView) convertView.findViewById(R.id.notes);
			holder.notesLayout = convertView.findViewById(R.id.notesLayout);
			holder.checkBox = (CheckBox) convertView.findViewById(R.id.checkBox); 
			holder.background = convertView.findViewById(R.id.listItemLayout);
			
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		// Category
		holder.category.setText(Util.upperCaseFirstLetters(doc.category));
		
		// Date
		holder.date.setText(DateUtil.displayMonthAndDayShort(doc.doc_date));
		
		// For example, state "CA", fuel_cost "40" and fuel_volume "10" give "CA, $40, 10 " plus
		// the gallons string; with only fuel_volume set, just the volume part appears.
		String fieldText = Util.safeGetString(doc.doc_json_fields.state)
					+ (TextUtils.isEmpty(doc.doc_json_fields.state) ? "" : ", ")
					+ (TextUtils.isEmpty(doc.doc_json_fields.fuel_cost) ? "" : "$"+doc.doc_json_fields.fuel_cost)
					+ (TextUtils.isEmpty(doc.doc_json_fields.fuel_cost) ? "" : ", ")
					+ (TextUtils.isEmpty(doc.doc_json_fields.fuel_volume) ? "" : doc.doc_json_fields.fuel_volume +" "+ context.getResources().getString(R.string.gallons));
		holder.fields.setText(fieldText);
		// The spacer is shown only when some field text was built.
		holder.space.setVisibility(TextUtils.isEmpty(fieldText) ? View.GONE : View.VISIBLE);
		
		// Notes
		holder.notes.setText(doc.notes);
		// The notes area is hidden only when both the field text and the notes are empty.
		holder.notesLayout.setVisibility(TextUtils.isEmpty(fieldText) && TextUtils.isEmpty(doc.notes) ? View.GONE : View.VISIBLE);
		
		// A position with no entry counts as unchecked.
		boolean checked = isChecked.get(position) != null && isChecked.get(position) == Boolean.TRUE;
		// Without this, the listener from an earlier bind would fire during setChecked and select
		// its old position.
		holder.checkBox.setOnCheckedChangeListener(null);
		holder.checkBox.setChecked(checked);
		
		// Replaced on every bind so a recycled checkbox reports the row it now shows. It is
		// attached after setChecked above, so setting the bound state does not run selectRow.
		holder.checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				selectRow(isChecked, position, true);
			}
		});
		// Widens the checkbox's tap area inside the row by the touch_padding dimension.
		Util.expandTouchArea(convertView, holder.checkBox, context.getResources().getDimensionPixelSize(R.dimen.touch_padding) );
		checkBoxes[position] = holder.checkBox;
		backgrounds[position] = holder.background;
		
	    holder.background.setSelected(checked);
	
		return convertView;
	}
	
	/**
	 * With fromCheckBox false, the checked argument is ignored and the stored state is toggled
	 * through the checkbox. With true, checked is applied to the background, the map and the
	 * action mode.
	 */
	public void selectRow(boolean checked, int position, boolean fromCheckBox) {
		
		if (!fromCheckBox) {
			// Toggling the checkbox calls back into this method with fromCheckBox set
			boolean cBoxChecked = isChecked.get(position) != null && isChecked.get(position) == Boolean.TRUE;
			checkBoxes[position].setChecked(!cBoxChecked);
			
		}
		else {
			backgrounds[position].setSelected(checked);
	    	
	    	if (checked) {
	    		isChecked.put(position, true);
	    		
    			// Runs on every check, not only the first one, and the returned mode replaces the
    			// stored one.
    			actionMode = ((MainActivity) context).startActionMode(actionModeCallback);
	    	}
	    	else {
	    		isChecked.remove(position);
	    		
	    		// Unchecking the last selected row ends the action mode.
	    		if (isChecked.size() == 0)
	    			((MainActivity)context).stopActionMode();
	    	}
	    	
	    	// For example, with three checked rows the title becomes "3".
	    	if (actionMode != null) {
		    	actionMode.setTitle(String.valueOf(isChecked.size()));
	    	}

	    	// Rebinds the visible rows so that their checkboxes and backgrounds match the map.
	    	notifyDataSetChanged();
		}
	}
	
	/**
	 * Ids come out in HashMap key order, not in list order.
	 */
	public String[] getCheckedOfflineIDs() {
		String[] docIDs = new String[isChecked.keySet().size()];
		int i = 0;
		for (int position : isChecked.keySet()) {
			docIDs[i++] = docs.get(position).offline_id;
		}
		
		return docIDs;
	}
	
	public void unCheckAll() {
		isChecked.clear();
		
		// Invalidates the list so that every row is rebound as unchecked before the action mode is
		// stopped.
		notifyDataSetInvalidated();
	
		((MainActivity) context).stopActionMode();
	}
}
