/*
 * Wraps android.util.Log behind a global showLog switch and also keeps an in-memory list of
 * timestamped messages capped below 500, plus a persisted list capped at 80 in
 * "keep_truckin_prefs". The level methods i, e, w, d and v all go through printAndSplit, which
 * cuts long messages into chunks, then print, which writes to Logcat only when logging is enabled
 * and to history only when asked. saveLog always writes to history and persists the entry when
 * given a context. getHistory returns persisted entries, a separator line, then in-memory history.
 */
package com.valdelia.android.util;

import android.content.Context;
import android.util.Log;

import com.valdelia.android.util.time.TimeUtil;

import java.util.ArrayList;
import java.util.List;

public class DebugLog {

    /**
     * Chunk length for printAndSplit: a 5000-character message becomes pieces of 2048, 2048 and
     * 904.
     */
    private static final int MAX_STRING_SIZE = 2048;

    private static boolean showLog = false;
    private static final String TAG = "DebugLog";
    /**
     * Accessed under the class lock by the synchronized methods; print reaches it only through
     * addHistory.
     */
    private static List<String> history = new ArrayList<String>(500);

    public static void enableLogging(boolean enabled) {
        Log.i("DebugLog", "enableLogging: " + enabled);
        showLog = enabled;
    }

    public static synchronized List<String> getHistory(Context context) {

        List<String> debugLogs = getLog(context);
        debugLogs.add("********************");
        // The copy is made while holding the class lock, so a concurrent addHistory cannot change
        // the list during addAll.
        debugLogs.addAll(new ArrayList(history));
        return debugLogs;
    }

    public static synchronized List<String> getHistory(Context context, int lastRecords) {

        List<String> l = new ArrayList(getHistory(context));
        // For example, with 600 entries and lastRecords 100, indexes 500 to 599 are returned. If
        // lastRecords exceeds the size, the start clamps to 0.
        return l.subList(Math.max(l.size() - lastRecords, 0), l.size());
    }

    public static synchronized void addHistory(String logMessage) {

        try {
            history.add(TimeUtil.displayTimeStamp() + " " + logMessage);
            // Because the check comes after the add, the list briefly reaches 500 and settles at
            // 499.
            if (history.size() >= 500) {
                history.remove(0);
            }
        } catch(Exception e) {
            e.printStackTrace();
        }
    }

    public static void printAndSplit(char type, String tag, String message, boolean saveToHistory) {

        // Returns at once when neither console output nor history is wanted, so no splitting work
        // is done.
        if (showLog || saveToHistory) {

            if (message.length() > MAX_STRING_SIZE) {

                // Runs ceil(length / 2048) times, and each chunk becomes its own history entry
                // when saving.
                for (int i = 0; i * MAX_STRING_SIZE < message.length(); i++) {

                    int start = i * MAX_STRING_SIZE;
                    int end = (i + 1) * MAX_STRING_SIZE;
                    end = end > message.length() ? message.length() : end;
                    String show = message.substring(start, end);

                    print(type, tag, show, saveToHistory);
                }

            } else {
                print(type, tag, message, saveToHistory);
            }
        }
    }

    public static void print(char type, String tag, String message, boolean saveToHistory) {

        if (showLog) {

            // Type characters other than these five reach no Logcat call but are still saved to
            // history when requested.
            switch (type) {
                case 'd': {
                    Log.d(tag, message);
                    break;
                }
                case 'e': {
                    Log.e(tag, message);
                    break;
                }
                case 'i': {
                    Log.i(tag, message);
                    break;
                }
                case 'v': {
                    Log.v(tag, message);
                    break;
                }
                case 'w': {
                    Log.w(tag, message);
                    break;
                }
            }
        }

        if (saveToHistory) {
            addHistory(message);
        }
    }

    public static void i(String tag, String logMessage) {
        i(tag, logMessage, false);
    }

    public static void i(String tag, String logMessage, boolean saveToHistory) {
        printAndSplit('i', tag, logMessage, saveToHistory);
    }

    public static void e(String tag, String logMessage) {
        e(tag, logMessage, false);
    }

    public static void e(String tag, String logMessage, boolean saveToHistory) {
        printAndSplit('e', tag, logMessage, saveToHistory);
    }

    public static void w(String tag, String logMessage) {
        w(tag, logMessage, false);
    }

    public static void w(String tag, String logMessage, boolean saveToHistory) {
        printAndSplit('w', tag, logMessage, saveToHistory);
    }

    public static void d(String tag, String logMessage) {
        d(tag, logMessage, false);
    }

    public static void d(String tag, String logMessage, boolean saveToHistory) {
        printAndSplit('d', tag, logMessage, saveToHistory);
    }

    public static void v(String tag, String logMessage) {
        v(tag, logMessage, false);
    }

    public static void v(String tag, String logMessage, boolean saveToHistory) {
        printAndSplit('v', tag, logMessage, saveToHistory);
    }

    /**
     * Always records the message in history at info level; with a non-null context it also appends
     * it to the persisted list that getLog reads.
     */
    public static void saveLog(Context context, String TAG, String logMessage) {

        i(TAG, logMessage, true);

        if (context != null) {

            ArrayList<String> debugLogs = getLog(context);
            debugLogs.add(TimeUtil.displayTimeStamp() + " " + logMessage);

            // Only the oldest single entry is dropped, which keeps the stored list at 80 once it
            // is full.
            if (debugLogs.size() > 80) {
                debugLogs.remove(0);
            }

            Util.setStringArrayPref(context, "keep_truckin_prefs", "debug_log", debugLogs);
        }
    }

    public static ArrayList<String> getLog(Context context) {
        return Util.getStringArrayPref(context, "keep_truckin_prefs", "debug_log");
    }
}
