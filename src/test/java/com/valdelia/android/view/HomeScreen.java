package com.valdelia.android.view;

import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import com.valdelia.android.R;

import org.robolectric.Robolectric;

import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * The home screen a signed-in driver gets from the app's start (MainActivity with the logs list),
 * for tests that go on from it; and a wait that keeps the main looper and its clock running while
 * background threads work.
 */
public final class HomeScreen {

    private HomeScreen() {
    }

    /** MainActivity once its logs list holds rows, laid out so that the rows exist as views. */
    public static MainActivity open() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        final ListView list = (ListView) main.findViewById(R.id.logListView);
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return list.getAdapter() != null && list.getAdapter().getCount() > 2;
            }
        });
        layout(list);
        return main;
    }

    public static void layout(View view) {
        view.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 1080, 1920);
    }

    public static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 30000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            shadowOf(Looper.getMainLooper()).idleFor(100, TimeUnit.MILLISECONDS);
            Thread.sleep(20);
        }
    }
}
