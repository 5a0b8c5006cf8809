package com.valdelia.android.util;

import android.app.Activity;
import android.widget.AutoCompleteTextView;

import com.valdelia.android.api.BackendTestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * searchCity's suggestions come from the server's geo locations (the backend stand-in knows a few
 * cities), narrowed to the address's state when one is chosen.
 */
@RunWith(RobolectricTestRunner.class)
public class CitySearchTest extends BackendTestSupport {

    @Test
    public void suggestionsAreTheServersCitiesNarrowedToTheChosenState() throws Exception {
        backend.addUser("cy@example.com", "secret1", "Cy", "Reed", "driver", 0);
        // The sign-in completes before any search starts.
        await(cb -> api().authenticate(context, "cy@example.com", "secret1", false, cb));
        Activity screen = Robolectric.buildActivity(Activity.class).setup().get();
        AutoCompleteTextView city = new AutoCompleteTextView(screen);
        screen.setContentView(city);

        city.setText("D");
        Util.searchCity(screen, "D", null, "2024-05-01", city, null);
        // With no state given, both cities starting with D come back, in the order the adapter
        // holds them.
        assertEquals("[Dallas, TX, Denver, CO]", suggestions(city).toString());

        Util.searchCity(screen, "D", "Colorado", "2024-05-01", city, null);
        // Naming a state leaves only that state's city.
        assertEquals("[Denver, CO]", suggestions(city).toString());
    }

    /**
     * Waits until the view's adapter is a different object from the one it had on entry, then
     * returns that adapter's items as strings. Each pass runs pending main-looper work. It fails
     * once 20 seconds pass with no change.
     */
    private static List<String> suggestions(AutoCompleteTextView city) throws Exception {
        Object before = city.getAdapter();
        long until = System.currentTimeMillis() + 20000;
        while (city.getAdapter() == before) {
            ShadowLooper.idleMainLooper();
            assertTrue("no suggestions came", System.currentTimeMillis() < until);
            Thread.sleep(20);
        }
        List<String> found = new ArrayList<>();
        for (int i = 0; i < city.getAdapter().getCount(); i++) {
            found.add(city.getAdapter().getItem(i).toString());
        }
        return found;
    }
}
