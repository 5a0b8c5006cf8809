package com.valdelia.android.start;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.valdelia.android.api.APIClient;
import com.valdelia.android.view.SplashActivity;
import com.valdelia.backend.StubBackend;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.FileOutputStream;

import static org.robolectric.Shadows.shadowOf;

/**
 * The app's start, as the README runs it (`mvn -B test -Dtest=AppStart`; its name keeps it out of
 * the test suite): starts the backend stand-in on loopback, points the app's host setting at it,
 * launches SplashActivity in Robolectric, follows it to the screen it opens, saves a PNG of that
 * screen to target/start.png and prints which activity shows.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void start() throws Exception {
        StubBackend backend = new StubBackend(0).start();
        System.setProperty(APIClient.HOST_PROPERTY, backend.getBaseURL());
        try {
            Robolectric.buildActivity(SplashActivity.class).setup();
            // SplashActivity routes from a Timer thread after its delay
            Intent next = null;
            for (long until = System.currentTimeMillis() + 20000; next == null && System.currentTimeMillis() < until; Thread.sleep(50)) {
                ShadowLooper.idleMainLooper();
                next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            }
            if (next == null) {
                throw new AssertionError("SplashActivity opened no screen");
            }
            Class<? extends Activity> screen = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
            Activity activity = Robolectric.buildActivity(screen, next).setup().visible().get();
            ShadowLooper.idleMainLooper();

            View root = activity.getWindow().getDecorView().getRootView();
            root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
            root.layout(0, 0, 1080, 1920);
            Bitmap bitmap = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            try (FileOutputStream out = new FileOutputStream("target/start.png")) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Screen showing: " + activity.getClass().getName() + " (target/start.png)");
        } finally {
            backend.stop();
        }
    }
}
