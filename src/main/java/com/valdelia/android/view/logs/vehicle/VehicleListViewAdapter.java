/*
 * Backs a list view with a flat list of prebuilt entries, each tagged as a separator, an ordinary
 * vehicle row or the current-vehicle row. getItemViewType reads that tag through getItem, and
 * getView uses it to pick one of three layouts, inflating each row once and caching its child
 * views in a matching holder stored as the view's tag. The current-vehicle row sends its button
 * clicks to listeners given to the constructor, each checked for null only when clicked.
 */
package com.valdelia.android.view.logs.vehicle;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.valdelia.android.R;
import com.valdelia.android.model.Vehicle;

import java.util.List;

public class VehicleListViewAdapter extends BaseAdapter {
	
	private static class SeparatorViewHolder {
		public TextView label;
	}
	
	private static class CurrentVehicleViewHolder {
		public TextView label;
		public TextView description;
		public ImageView icon;
		public View button;
		public View eldSettingsButton;
		public View eldBluetoothDebugButton;
	}
	
	private static class ViewHolder {
		public TextView label;
		public TextView description;
		public View icon;
		public View button;
	}
	
	/**
	 * One list entry. type must be one of the three constants below, because the adapter reports
	 * three view types and an adapter's view types must lie from 0 to count minus one. label fills
	 * the first text view and label2 the description; separators show only label.
	 */
	public static class VehicleListItemHolder {
		public static final int TYPE_LIST_ITEM = 1;
		public static final int TYPE_LIST_ITEM_CURRENT_VEHICLE = 2;
		public static final int TYPE_SEPARATOR = 0;
		
		int type;
		
		Vehicle vehicle;
		String label;
		String label2;
				
		public VehicleListItemHolder(int type, Vehicle vehicle, String label1, String label2) {
			this.type = type;
			this.vehicle = vehicle;
			this.label = label1;
			this.label2 = label2;
		}
	}
	
	/**
	 * Short aliases for the switch in getView; they stay compile-time constants, so they are valid
	 * case labels.
	 */
	private static final int TYPE_SEPARATOR = VehicleListItemHolder.TYPE_SEPARATOR;
	private static final int TYPE_LIST_ITEM = VehicleListItemHolder.TYPE_LIST_ITEM;
	private static final int TYPE_LIST_ITEM_CURRENT_VEHICLE = VehicleListItemHolder.TYPE_LIST_ITEM_CURRENT_VEHICLE;
	
	
	private final List<VehicleListItemHolder> items;
	private final LayoutInflater inflater;
	Context context;
	
	private String connectedBluetoothMacAddress;
	
	private OnClickListener leaveVehicleListener;
	private OnClickListener settingsListener;
	private OnClickListener bluetoothDebugListener;
	
	public VehicleListViewAdapter( Context context, List<VehicleListItemHolder> items, String connectedBluetoothMacAddress, OnClickListener leaveVehicleListener, OnClickListener settingsListener, OnClickListener bluetoothDebugListener ) {
		this.context = context;
		inflater = LayoutInflater.from(context);
		this.items = items;
		this.connectedBluetoothMacAddress = connectedBluetoothMacAddress;
		this.leaveVehicleListener = leaveVehicleListener;
		this.settingsListener = settingsListener;
		this.bluetoothDebugListener = bluetoothDebugListener;
	}
	
	
	/**
	 * The position doubles as the id, so an entry's id shifts when entries before it are added or
	 * removed.
	 */
	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public VehicleListItemHolder getItem(int position) {
		
		// Returns null past the end rather than throwing, but getItemViewType and getView read
		// fields of the result, so callers must still pass a position below getCount.
		if (position >= items.size()) {
			return null;
		}
		else {
			return items.get(position);
		}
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
		// Must cover every type value in use: 0, 1 and 2.
		return 3;
	}
	
	@Override
	public boolean hasStableIds() {
		return true;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A recycled convertView always comes from a row of this same type, which is what lets
		// each branch cast its tag to the matching holder class.
		final int vt = getItemViewType(position);
		SeparatorViewHolder holder1;
		CurrentVehicleViewHolder holder2;
		ViewHolder holder3;
		final VehicleListItemHolder item = getItem(position);
		
		
		switch (vt) {
			case TYPE_SEPARATOR:
				if (convertView == null) {
					holder1 = new SeparatorViewHolder();
					convertView = inflater.inflate(R.layout.list_separator_item, null);
					holder1.label = (TextView) convertView.findViewById(R.id.label);
					convertView.setTag(holder1);
				}
				else {
					holder1 = (SeparatorViewHolder) convertView.getTag();
				}
				holder1.label.setText(item.label);
				break;
			
			case TYPE_LIST_ITEM_CURRENT_VEHICLE:
				if (convertView == null) {
					holder2 = new CurrentVehicleViewHolder();
					convertView = inflater.inflate(R.layout.vehicle_current_list_item, null);
					holder2.label = (TextView) convertView.findViewById(R.id.label);
					holder2.description = (TextView) convertView.findViewById(R.id.description);
					holder2.icon = (ImageView) convertView.findViewById(R.id.icon);
					holder2.button = convertView.findViewById(R.id.button);
					holder2.eldSettingsButton = convertView.findViewById(R.id.eldSettingsButton);
					holder2.eldBluetoothDebugButton = convertView.findViewById(R.id.eldBluetoothDebugButton);
					convertView.setTag(holder2);
				}
				else {
					holder2 = (CurrentVehicleViewHolder) convertView.getTag();
				}
				holder2.label.setText(item.label);
				holder2.description.setText(item.label2);
				// Visibility is set on every bind because the row may be a recycled view.
				holder2.icon.setVisibility(View.VISIBLE);
				// New listeners are attached on each bind, so a recycled row never keeps click
				// handlers from an earlier binding; each one reads the adapter's listener field at
				// click time.
				holder2.button.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						if (leaveVehicleListener != null) {
							leaveVehicleListener.onClick(v);
						}
					}
				});
				holder2.eldSettingsButton.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						if (settingsListener != null) {
							settingsListener.onClick(v);
						}
					}
				});
				holder2.eldBluetoothDebugButton.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						if (bluetoothDebugListener != null) {
							bluetoothDebugListener.onClick(v);
						}
					}
				});
				// Hidden on every bind, so the debug listener set above cannot be reached by
				// tapping this row.
				holder2.eldBluetoothDebugButton.setVisibility(View.GONE);
				
				break;
				
			case TYPE_LIST_ITEM:
				if (convertView == null) {
					holder3 = new ViewHolder();
					convertView = inflater.inflate(R.layout.list_item_double, null);
					holder3.label = (TextView) convertView.findViewById(R.id.label);
					holder3.description = (TextView) convertView.findViewById(R.id.description);
					holder3.icon = convertView.findViewById(R.id.icon);
					holder3.button = convertView.findViewById(R.id.button);
					convertView.setTag(holder3);
				}
				else {
					holder3 = (ViewHolder) convertView.getTag();
				}
				holder3.label.setText(item.label);
				holder3.description.setText(item.label2);
				// Ordinary rows hide the icon and the button, leaving only the two text lines.
				holder3.icon.setVisibility(View.GONE);
				holder3.button.setVisibility(View.GONE);
				break;

			// Any other type value falls through and returns convertView untouched, which is null
			// for a row not yet inflated.
			default:
				break;
		}
		return convertView;
	}

}
