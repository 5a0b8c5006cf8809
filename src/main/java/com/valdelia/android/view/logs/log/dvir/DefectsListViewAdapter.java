/*
 * Builds one list row per defect name in a single area and lets the user tick defects and type
 * notes for them. The constructor pairs each name with a Defect: either the report's existing
 * defect with the same area and category, which also marks the row checked, or a new Defect. The
 * `isChecked` map and `defectsList` are shared by every row. `getView` wires each row's checkbox
 * and comment field to these structures, and comment text is written straight into the matching
 * Defect's `notes`. `getCheckedDefects` then returns the Defect objects at the checked positions.
 */
package com.valdelia.android.view.logs.log.dvir;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import com.valdelia.android.R;
import com.valdelia.android.model.Defect;
import com.valdelia.android.model.InspectionReport;
import com.valdelia.android.model.Log;
import com.valdelia.android.util.Util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Adapter class used to present a simple list of defects and their checkboxes
 */
public class DefectsListViewAdapter extends BaseAdapter {

    private final LayoutInflater inflater;
    Context context;
    /**
     * Keys are the positions of checked rows. Only `true` is ever stored and unchecking removes
     * the key, so the presence of a key alone means the row is checked.
     */
    private Map<Integer, Boolean> isChecked;
    private List<String>          defectNames;
    /**
     * Indexed like `defectNames`. Each entry is either an object taken from
     * `inspectionReport.defects` or a new Defect, and note edits change these objects in place.
     */
    private Defect[]              defectsList;
    private Log                   log;

    public DefectsListViewAdapter(Context context, Log log, InspectionReport inspectionReport, String defectArea, List<String> defectNames) {

        this.context = context;
        inflater = LayoutInflater.from(context);
        this.log = log;

        this.defectNames = defectNames;
        defectsList = new Defect[defectNames.size()];
        isChecked = new HashMap<>();


        // create a defect for each defectName in the list of defect
        // if a defect from inspectionReport.defects matches the area and category, use that defect instead
        for (int i = 0; i < defectsList.length; i++) {
            // A new Defect is built for every name, even when a matching report defect later
            // replaces it.
            Defect defect = new Defect(inspectionReport.offline_id);
            defect.area = defectArea;
            defect.category = defectNames.get(i);

            // The loop does not stop at the first match, so if several report defects share this
            // area and category, the last one is used.
            for (Defect inspectionDefect : inspectionReport.defects) {
                if (TextUtils.equals(defect.area, inspectionDefect.area)
                        && TextUtils.equals(defect.category, inspectionDefect.category)) {
                    // The list now holds the same object that is in `inspectionReport.defects`, so
                    // notes typed later change the report's defect itself.
                    defect = inspectionDefect;
                    isChecked.put(i, true);
                }
            }

            defectsList[i] = defect;
        }
    }

    @Override
    public int getCount() {
        // This count matches `defectsList` because both were sized from `defectNames` in the
        // constructor.
        return defectNames.size();
    }

    @Override
    public String getItem(int position) {
        return defectNames.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        final View resultView;
        // `convertView` is not reused. Every call inflates a new row, so the listeners below
        // capture this row and this position.
        resultView = inflater.inflate(R.layout.dvir_defect_row_item, parent, false);
        ((TextView) resultView.findViewById(R.id.title)).setText(defectNames.get(position));

        final CheckBox checkBox = (CheckBox) resultView.findViewById(R.id.checkBox);
        checkBox.setOnCheckedChangeListener(
                new CompoundButton.OnCheckedChangeListener() {

                    @SuppressWarnings("deprecation")
                    @Override
                    public void onCheckedChanged(CompoundButton compoundButton,
                                                 boolean isChecked) {
                        // The listener is attached before the `setChecked(true)` call further
                        // down, so restoring a checked row also runs this branch. That paints the
                        // highlight and shows the comment field.
                        if (isChecked) {
                            DefectsListViewAdapter.this.isChecked.put(position, true);
                            ColorDrawable color =
                                    new ColorDrawable(context.getResources().getColor(R.color.secondary_blue));
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
                                resultView.setBackground(color);
                            else
                                resultView.setBackgroundDrawable(color);
                            resultView.findViewById(R.id.commentEdit).setVisibility(View.VISIBLE);
                        } else {
                            // Removing the key, rather than storing `false`, keeps
                            // `getCheckedDefects` from returning unchecked rows.
                            DefectsListViewAdapter.this.isChecked.remove(position);
                            ColorDrawable color =
                                    new ColorDrawable(context.getResources().getColor(R.color.white));
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
                                resultView.setBackground(color);
                            else
                                resultView.setBackgroundDrawable(color);
                            resultView.findViewById(R.id.commentEdit).setVisibility(View.GONE);
                        }
                    }
                }
                                             );

        Util.expandTouchArea(resultView, checkBox, context.getResources().getDimensionPixelSize(R.dimen.touch_padding));

        // `get` returns null for any position that was never checked or has been unchecked.
        if (isChecked.get(position) != null) checkBox.setChecked(true);

        EditText comments = (EditText) resultView.findViewById(R.id.commentEdit);
        if (log.is_canada_cycle()) comments.setHint(R.string.enter_code_comment);

        comments.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int id, KeyEvent keyEvent) {
                // Notes are stored for either the layout's save action or `IME_NULL`. Returning
                // false lets the default editor handling still run.
                if (id == R.id.save || id == EditorInfo.IME_NULL) {
                    defectsList[position].notes = textView.getText().toString();

                    InputMethodManager imm = (InputMethodManager) textView.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(textView.getWindowToken(), 0);
                }
                return false;
            }
        });
        // Notes are updated on every keystroke, so text is kept even if the user never presses the
        // save action.
        comments.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                defectsList[position].notes = s.toString();
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });


        // The text is set after the watcher is attached, so `onTextChanged` fires and writes the
        // same value back to `notes`. Empty notes leave the field untouched.
        if (!TextUtils.isEmpty(defectsList[position].notes)) {
            comments.setText(defectsList[position].notes);
        }


        return resultView;
    }

    /**
     * Results come in the HashMap's key order, not necessarily row order, and they are the live
     * Defect objects.
     */
    public List<Defect> getCheckedDefects() {
        List<Defect> reports = new ArrayList<>();
        for (int i : isChecked.keySet()) {
            reports.add(defectsList[i]);
        }
        return reports;
    }

}
