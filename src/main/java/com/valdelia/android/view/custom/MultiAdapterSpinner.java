/*
 * Sets this spinner up from two string lists, one shown in the closed spinner and one in the open
 * list, through a NoDefaultSpinnerMultiAdapter, and treats the first row as choosing nothing.
 * Until init is called no adapter or selection listener is set.
 */
package com.valdelia.android.view.custom;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;

import java.util.List;

public class MultiAdapterSpinner extends NoDefaultSpinner {
	
	private static final String TAG = "MultiAdapterSpinner";
	
	NoDefaultSpinnerMultiAdapter multiAdapter;
	
	public MultiAdapterSpinner(Context context) {
		super(context);
	}
	
	public MultiAdapterSpinner(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public MultiAdapterSpinner(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	public void init(String prompt, int defaultSelection, List<String> displayList, List<String> dropdownList) {
		setPrompt(prompt);
		// The dropdown list is passed before the display list, so the argument order differs from
		// init's.
		multiAdapter = new NoDefaultSpinnerMultiAdapter(getContext(), android.R.layout.simple_spinner_item, dropdownList, displayList);
		multiAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		setAdapter(multiAdapter);
		// A negative defaultSelection skips the initial selection and leaves the spinner without a
		// chosen row.
		if (defaultSelection >= 0) {
			setSelection(defaultSelection, true);
		}
		
		setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			
			@Override
			public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
				// the first entry acts as "no selection"
				setSelection(position == 0 ? -1 : position);
				// Picking row 0 sets the selection to -1 and then also calls clearSelection, so
				// the first entry never stays selected.
				if (position == 0) {
					clearSelection();
				}
			};
			
			@Override
			public void onNothingSelected(AdapterView<?> parentView) {};
		});
	}

}
