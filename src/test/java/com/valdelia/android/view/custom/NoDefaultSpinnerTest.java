package com.valdelia.android.view.custom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/**
 * The cycle, cargo, time zone and document type pickers start with nothing chosen, so a form can
 * tell that the driver has not picked yet; picking the first item must still count as a pick.
 */
@RunWith(RobolectricTestRunner.class)
public class NoDefaultSpinnerTest {

    @Test
    public void showsThePromptUntilAnItemIsPicked() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        NoDefaultSpinner spinner = new NoDefaultSpinner(activity);
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(activity,
                android.R.layout.simple_spinner_item, new String[]{"US 70 hour / 8 day", "US 60 hour / 7 day"});
        spinner.setAdapter(adapter);
        spinner.setPrompt("Select cycle rule");
        final List<String> heard = new ArrayList<String>();
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                heard.add("item " + position);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                heard.add("nothing");
            }
        });
        activity.setContentView(spinner);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(-1, spinner.getSelectedItemPosition());
        assertNull(spinner.getSelectedItem());
        TextView shown = (TextView) spinner.getSelectedView();
        assertEquals("", shown.getText().toString());
        assertEquals("Select cycle rule", shown.getHint().toString());

        // The first item is the one a plain Spinner would already hold.
        spinner.setSelection(0, true);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("US 70 hour / 8 day", spinner.getSelectedItem());
        assertEquals("US 70 hour / 8 day", ((TextView) spinner.getSelectedView()).getText().toString());

        spinner.setSelection(-1);
        shadowOf(Looper.getMainLooper()).idle();

        assertNull(spinner.getSelectedItem());
        assertEquals("", ((TextView) spinner.getSelectedView()).getText().toString());
        List<String> expected = new ArrayList<String>();
        expected.add("nothing");
        expected.add("item 0");
        expected.add("nothing");
        assertEquals(expected, heard);
    }
}
