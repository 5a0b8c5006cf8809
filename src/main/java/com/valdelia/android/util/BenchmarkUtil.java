package com.valdelia.android.util;

import java.util.HashMap;
import java.util.Map;

/**
 * Times named stretches of code: start(name) notes the time, stop(name) logs how long it took
 * since. Off unless enabled; a stop without a matching start logs nothing.
 */
public class BenchmarkUtil {

    private static final String TAG = "BenchmarkUtil";

    private static boolean enabled = false;

    private static final Map<String, Long> startTimes = new HashMap<String, Long>();

    public static void enable(boolean enable) {
        enabled = enable;
        if (!enable) {
            synchronized (startTimes) {
                startTimes.clear();
            }
        }
    }

    public static void start(String name) {
        if (enabled) {
            synchronized (startTimes) {
                startTimes.put(name, System.nanoTime());
            }
        }
    }

    public static void stop(String name) {
        if (enabled) {
            Long start;
            synchronized (startTimes) {
                start = startTimes.remove(name);
            }
            if (start != null) {
                DebugLog.d(TAG, name + ": " + ((System.nanoTime() - start) / 1000000L) + " ms");
            }
        }
    }
}
