package com.valdelia.android.view.debug;

import android.content.Context;
import android.content.SharedPreferences;
import android.widget.CheckBox;

import com.valdelia.android.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The debug screen (nothing in the app opens it: the drawer's debug button is always hidden):
 * Save stores both overrides, Cancel stores nothing, and outside the preview build the overrides
 * it reads back stay off.
 */
@RunWith(RobolectricTestRunner.class)
public class DebugScreenTest {

    private static CheckBox box(DebugActivity screen, int rowID) {
        return (CheckBox) screen.findViewById(rowID).findViewById(R.id.checkBox);
    }

    @Test
    public void saveStoresTheOverridesAndCancelDoesNot() {
        SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences("keep_truckin_prefs", Context.MODE_PRIVATE);
        DebugActivity cancelled = Robolectric.buildActivity(DebugActivity.class).setup().get();
        box(cancelled, R.id.overrideOdometers).setChecked(true);
        cancelled.findViewById(R.id.navigationBar).findViewById(R.id.buttonNegative).performClick();
        assertTrue(cancelled.isFinishing());
        assertFalse(prefs.contains("debug_auto_increment_odometers"));

        DebugActivity screen = Robolectric.buildActivity(DebugActivity.class).setup().get();
        box(screen, R.id.overrideOdometers).setChecked(true);
        box(screen, R.id.simulateSRA).setChecked(true);
        screen.findViewById(R.id.navigationBar).findViewById(R.id.button).performClick();
        assertTrue(screen.isFinishing());
        assertTrue(prefs.getBoolean("debug_auto_increment_odometers", false));
        assertTrue(prefs.getBoolean("debug_simulate_sra_received", false));

        DebugActivity again = Robolectric.buildActivity(DebugActivity.class).setup().get();
        assertFalse(box(again, R.id.overrideOdometers).isChecked());
        assertFalse(box(again, R.id.simulateSRA).isChecked());
    }
}
