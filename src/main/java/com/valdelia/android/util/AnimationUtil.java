/*
 * Animates an ImageView by swapping through a table of drawable frames every 150 ms, using either
 * the reconnecting-icon frames or the connecting-wifi frames, chosen once in the constructor.
 * updateELDIcon shows a fixed disconnected or connected image depending on Bluetooth state and the
 * connected flag. Otherwise it starts a frame loop through animateELDIcon, which reschedules
 * itself on the view's message queue. That loop stays alive only while animationStarted is true
 * and its captured generation still matches, so restarting the loop makes any older pending tick
 * end. animate runs a simpler loop that only stopAnimation or reaching the last frame (without
 * looping) ends, and the flag stopAnimation sets is not cleared anywhere in this class.
 */
package com.valdelia.android.util;

import android.app.Activity;
import android.widget.ImageView;

import com.valdelia.android.R;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

public class AnimationUtil {

    /**
     * updateELDIcon sets this when a loop begins, and it is cleared when a fixed image is shown or
     * the activity loses window focus. compareAndSet lets only one caller start a loop while it is
     * true.
     */
    private AtomicBoolean animationStarted = new AtomicBoolean(false);

    /** Advanced each time a new animateELDIcon chain is started; older chains end at their next tick. */
    private final AtomicInteger animationGeneration = new AtomicInteger(0);

    private ImageView imageView;
    private Activity activity;
    private boolean stopAnimation = false;

    private static final String TAG = "AnimationUtil";

    final int[] iconImages = new int[] {
        R.drawable.eld_reconnecting_0,
        R.drawable.eld_reconnecting_1,
        R.drawable.eld_reconnecting_2,
        R.drawable.eld_reconnecting_3,
        R.drawable.eld_reconnecting_4,
        R.drawable.eld_reconnecting_5,
        R.drawable.eld_reconnecting_6,
        R.drawable.eld_reconnecting_7,
        R.drawable.eld_reconnecting_8
    };

    final int[] modalImages = new int[] {
        R.drawable.connecting_wifi_00, R.drawable.connecting_wifi_01, R.drawable.connecting_wifi_02, R.drawable.connecting_wifi_03, R.drawable.connecting_wifi_04, R.drawable.connecting_wifi_05,
        R.drawable.connecting_wifi_06, R.drawable.connecting_wifi_07, R.drawable.connecting_wifi_08, R.drawable.connecting_wifi_09, R.drawable.connecting_wifi_10, R.drawable.connecting_wifi_11
    };

    private int[] images;

    /**
     * isIcon picks which frame table images points to, and it cannot be changed later.
     */
    public AnimationUtil(Activity activity, ImageView imageView, boolean isIcon) {
        this.activity = activity;
        this.imageView = imageView;
        this.images = isIcon ? iconImages : modalImages;
    }

    public void updateELDIcon(final boolean connected) {

        if (imageView == null) {
            return;
        }

        // Both checks must pass, and when there is no adapter at all isBluetoothEnabled already
        // returns false.
        boolean bluetoothAvailable = DeviceUtil.isBluetoothEnabled() && DeviceUtil.isBluetoothSupported();

        if (!bluetoothAvailable) {

            // Clearing the flag makes the next pending animation tick do nothing, so no further
            // frames are posted after this fixed image.
            animationStarted.set(false);

            imageView.post(new Runnable() {
                @Override
                public void run() {
                    imageView.setImageResource(R.drawable.eld_disconnected);
                }
            });

        } else if (connected) {

            animationStarted.set(false);

            imageView.post(new Runnable() {
                @Override
                public void run() {
                    imageView.setImageResource(R.drawable.eld_connected);
                }
            });
        } else {

            // Only the caller that flips false to true bumps the generation and starts at frame 0,
            // so repeated disconnected updates during a running loop change nothing.
            if (animationStarted.compareAndSet(false, true)) {
                animationGeneration.incrementAndGet();
                animateELDIcon(0, true);
            }
        }
    }

    public void animateELDIcon(final int imageIndex, final boolean loop) {

        if (imageView == null) {
            return;
        }

        // Captured when the tick is scheduled; if updateELDIcon restarts the loop in the meantime,
        // the numbers differ and this older chain stops at its next tick.
        final int generation = animationGeneration.get();

        imageView.post(new Runnable() {
            @Override
            public void run() {
                imageView.setImageResource(images[imageIndex]);
            }
        });

        // Each tick advances one frame: with 9 icon frames, indices 0 to 8 show in turn, then at
        // index 8 the length check fails and the loop restarts at 0, so a full cycle takes about
        // 1.35 s.
        imageView.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (animationStarted.get() && generation == animationGeneration.get()) {
                    // Losing window focus clears animationStarted, so a later disconnected update
                    // can start a fresh loop through compareAndSet.
                    if (activity != null && !activity.hasWindowFocus()) {
                        animationStarted.set(false);
                    } else if (stopAnimation) {
                        DebugLog.e(TAG, "stop animation (!): " + String.valueOf(imageView));
                    } else if (images.length - 1 > imageIndex) {
                        animateELDIcon(imageIndex + 1, loop);
                    } else if (loop) {
                        animateELDIcon(0, true);
                    }
                }
            }
        }, 150);
    }

    /**
     * Unlike animateELDIcon there is no null check, generation check or focus check. Each call
     * starts its own chain, and with loop false it stops after the last frame.
     */
    public void animate(final int imageIndex, final boolean loop) {

        imageView.post(new Runnable() {
            @Override
            public void run() {
                imageView.setImageResource(images[imageIndex]);
            }
        });

        imageView.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (!stopAnimation) {
                    if (images.length - 1 > imageIndex) {
                        animate(imageIndex + 1, loop);
                    } else if (loop) {
                        animate(0, true);
                    }
                }
            }
        }, 150);
    }

    public void stopAnimation() {
        DebugLog.d(TAG, "stop animation: " + String.valueOf(imageView));
        // Takes effect only at the next tick, so a frame already posted is still shown.
        stopAnimation = true;
    }
}
