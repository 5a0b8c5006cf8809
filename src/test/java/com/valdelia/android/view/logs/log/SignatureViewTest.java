/*
 * Builds a signature pad whose touch callback counts touches, sizes it to 400 by 160 pixels,
 * drives it with synthetic motion events and inspects the bitmap copied from its drawing cache.
 * Ink is any pixel whose alpha is not zero, so a blank pad must render fully transparent. The pad
 * needs a size before the cache is read, and the preload test sets a bitmap before layout to check
 * that the image is scaled once the size is known.
 */
package com.valdelia.android.view.logs.log;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * The pad SignatureActivity saves from its drawing cache: blank until a stroke, the stroke in the
 * saved bitmap, blank again after clearing, and a preloaded signature shown once the pad has a size.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SignatureViewTest {

    /**
     * Created again in setUp, so strokes from one test never reach the next.
     */
    private SignatureView pad;
    /**
     * Counts callback calls; JUnit makes a fresh instance per test, so it starts at zero each
     * time.
     */
    private int touches;

    @Before
    public void setUp() {
        pad = new SignatureView(RuntimeEnvironment.getApplication(), Robolectric.buildAttributeSet().build());
        pad.setTouchCallback(new SignatureView.TouchCallback() {
            @Override
            public void onTouch() {
                touches++;
            }
        });
    }

    /**
     * EXACTLY specs force 400 by 160 whatever the pad would prefer, and layout then sets its
     * bounds, so the cached bitmap has 64000 pixels.
     */
    private void layout() {
        pad.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(160, View.MeasureSpec.EXACTLY));
        pad.layout(0, 0, 400, 160);
    }

    private void touch(int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        // Down time and event time are equal, and a meta state of 0 means no modifier keys.
        MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
        // Going through dispatchTouchEvent uses the view's normal touch path, so the callback
        // fires as it would in the app.
        pad.dispatchTouchEvent(event);
        event.recycle();
    }

    /**
     * The bitmap SignatureActivity saves.
     */
    private Bitmap savedBitmap() {
        // Dropping the old cache first stops a bitmap rendered before a stroke or a clear from
        // being returned again.
        pad.destroyDrawingCache();
        pad.setDrawingCacheEnabled(true);
        // The copy stays readable after the next destroyDrawingCache, and ARGB_8888 keeps the
        // alpha that inkedPixels tests.
        return pad.getDrawingCache(true).copy(Bitmap.Config.ARGB_8888, false);
    }

    private int inkedPixels() {
        Bitmap bitmap = savedBitmap();
        int count = 0;
        for (int x = 0; x < bitmap.getWidth(); x++) {
            for (int y = 0; y < bitmap.getHeight(); y++) {
                if (Color.alpha(bitmap.getPixel(x, y)) != 0) {
                    count++;
                }
            }
        }
        return count;
    }

    @Test
    public void strokeIsSavedUntilCleared() {
        layout();
        assertEquals(0, inkedPixels());

        touch(MotionEvent.ACTION_DOWN, 40, 80);
        touch(MotionEvent.ACTION_MOVE, 200, 60);
        touch(MotionEvent.ACTION_UP, 360, 100);

        // Down, move and up together make one stroke, and the callback fires once for it, not once
        // per event.
        assertEquals(1, touches);
        // The stroke runs from x 40 through 200 to 360, about 320 columns, so more than 300 inked
        // pixels shows a line was drawn.
        assertTrue(inkedPixels() > 300);
        assertEquals(Color.BLACK, savedBitmap().getPixel(40, 80));

        pad.clearSignature();
        assertEquals(0, inkedPixels());
    }

    @Test
    public void preloadedSignatureIsScaledToThePad() {
        Bitmap saved = Bitmap.createBitmap(740, 300, Bitmap.Config.ARGB_8888);
        saved.eraseColor(Color.BLACK);
        // SignatureActivity may hand the file's bitmap over before the pad is laid out.
        pad.setBitmap(saved);
        layout();

        // A 740 by 300 all-black image scaled to the 400 by 160 pad covers it completely, giving
        // 400 * 160 = 64000 inked pixels.
        assertEquals(400 * 160, inkedPixels());
        // Setting a bitmap from code does not count as a touch.
        assertEquals(0, touches);
    }
}
