/*
 * Sends diagnostic messages to the remote logging endpoint through APIClient.remoteLog.
 * generateParams collects user identity, two stored preference values and free-memory figures into
 * a flat string map. The two-argument and three-argument sendRemoteLog calls merge that map into
 * one request on the caller's thread. The four-argument variant works on a background thread
 * instead: it builds a long list of lines from the history, preferences, memory, database state
 * and logs, then sends it as numbered requests of up to 25 lines each. All failures are caught and
 * printed rather than passed to the caller.
 */
package com.valdelia.android.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;

import com.valdelia.android.api.APIClient;
import com.valdelia.android.database.DataManager;
import com.valdelia.android.model.Event;
import com.valdelia.android.model.Log;
import com.valdelia.android.model.User;
import com.valdelia.android.singleton.GlobalData;
import com.valdelia.android.singleton.LogsController;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class RemoteLogUtil {

    /**
     * Builds a fresh map on every call, so callers may change it. The user keys are added only
     * when GlobalData returns a user; the preference and memory keys are always present.
     */
    public static Map<String, String> generateParams(Context context) {
        Map<String, String> params = new HashMap<String, String>();

        GlobalData g = GlobalData.getInstance();
        User user = g.getUser(context);
        if (user != null) {
            params.put("user_name", user.first_name + " " + user.last_name);
            params.put("user_email", user.email);
            params.put("user_id", String.valueOf(user.id));
        }

        // When a key is missing, the literal string "null" is sent as the date and "0" as the
        // sequence number, so the server always receives both keys.
        SharedPreferences prefs = context.getSharedPreferences("keep_truckin_prefs", Context.MODE_PRIVATE);
        params.put("last-generated-log-date", prefs.getString("last_generated_log", "null"));
        params.put("post-log-data-sequence-number", String.valueOf(prefs.getInt("post_log_data_sequence_number", 0)));
        // Each memory figure is sent as text with a " kb" suffix, for example "51200 kb", not as a
        // bare number.
        params.put("free-internal-memory", DeviceUtil.getFreeInternalMemoryKB() + " kb");
        params.put("free-external-memory", DeviceUtil.getFreeExternalMemoryKB() + " kb");
        params.put("free-system-memory", DeviceUtil.getFreeSystemMemoryKB() + " kb");

        return params;
    }

    /**
     * Convenience form with no extra parameters; it delegates to the map variant below and
     * inherits its error handling.
     */
    public static void sendRemoteLog(Context context, String message) {
        Map<String, String> params = new HashMap();
        sendRemoteLog(context, message, params);
    }

    /**
     * Runs on the calling thread and returns once remoteLog has been called; a null callback is
     * passed, so the caller gets no result.
     */
    public static void sendRemoteLog(Context context, String message, Map<String, String> params) {
        try {
            // A null map is replaced so that the putAll below cannot fail; a non-null map passed
            // in is changed in place.
            if (params == null) {
                params = new HashMap<String, String>();
            }

            // Generated keys are added after the caller's entries, so a caller key with the same
            // name, such as "user_id", is overwritten; "message" is set last and always wins.
            params.putAll(generateParams(context));
            params.put("message", message);

            APIClient.getInstance(context).remoteLog(params, null);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns at once; all work runs on a new unnamed thread. With verbose set, every database row
     * and every Log's toString are included, which can make many requests.
     */
    public static void sendRemoteLog(final Context context, final String message, final List<String> history, final boolean verbose) {

        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    GlobalData g = GlobalData.getInstance();
                    User user = g.getUser(context);

                    int index = 0;
                    int i = 0;
                    // Copies the history so the caller's list is never changed; a null history
                    // throws here and is caught by the outer handler, so nothing is sent.
                    List<String> debug = new ArrayList<String>(history);
                    try {
                        debug.add("----------");
                        debug.add("- DEBUG! -");
                        debug.add("----------");

                        // Logs and events are loaded even when verbose is false, because their
                        // counts are always reported below.
                        List<Log> logs = LogsController.getInstance().getLogs(context, false);
                        List<Event> events = LogsController.getInstance().getEvents(context, false);
                        SQLiteDatabase db = DataManager.getInstance(context).getDatabase();

                        SharedPreferences prefs = context.getSharedPreferences("keep_truckin_prefs", Context.MODE_PRIVATE);
                        debug.add("last-generated-log-date: " + prefs.getString("last_generated_log", null));
                        debug.add("post-log-data-sequence-number: " + prefs.getInt("post_log_data_sequence_number", 0));
                        debug.add("free-internal-memory: " + DeviceUtil.getFreeInternalMemoryKB() + " kb");
                        debug.add("free-external-memory: " + DeviceUtil.getFreeExternalMemoryKB() + " kb");
                        debug.add("free-system-memory:   " + DeviceUtil.getFreeSystemMemoryKB() + " kb");

                        // A failure while reading database state only skips the rest of this
                        // block, including its closing separators; the log and event counts are
                        // still added.
                        try {
                            if (db != null) {
                                debug.add("database: " + String.valueOf(db.toString()));
                                debug.add("database.is_open: " + String.valueOf(db.isOpen()));
                                debug.add("database.is_read_only: " + String.valueOf(db.isReadOnly()));
                                debug.add("database.in_transaction: " + String.valueOf(db.inTransaction()));
                                debug.add("database.locked_by_current_thread: " + String.valueOf(db.isDbLockedByCurrentThread()));
                                debug.add("database.maximum_size: " + String.valueOf(db.getMaximumSize()));
                                debug.add("database.page_size_bytes: " + String.valueOf(db.getPageSize()));
                                // The integrity check is only made on API level 11 and above.
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                                    debug.add("database.is_integrity_ok: " + String.valueOf(db.isDatabaseIntegrityOk()));
                                }
                                // Size in bytes of the database file on disk, read from the path
                                // the database reports.
                                debug.add("database.size: " + String.valueOf(new File(db.getPath()).length()));
                                debug.add("==========");
                                debug.add("==========");

                                // add all database rows
                                if (verbose) {
                                    debug.addAll(DataManager.getInstance(context).getAllRows());
                                }
                            } else {
                                debug.add("database is NULL");
                            }
                            debug.add("----------");
                            debug.add("----------");

                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        // A null list is shown as the text "null" instead of a count.
                        debug.add("logs.size: " + (logs != null ? String.valueOf(logs.size()) : null));
                        debug.add("events.size: " + (events != null ? String.valueOf(events.size()) : null));

                        // Log contents are listed only in verbose mode and only when the list
                        // loaded.
                        if (logs != null && verbose) {
                            for (Log l : logs) {
                                debug.add(l.toString());
                            }
                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                    }


                    // i advances inside the inner loop, so each pass consumes the next group of
                    // lines. For example, 60 lines give three requests with 25, 25 and 10 lines
                    // and indices 0, 1 and 2. An empty list sends nothing.
                    for (i = 0; i < debug.size(); ) {
                        String debugGroup = "--\n";

                        // The break stops a group early at the end of the list, so get(i) never
                        // runs past the last line.
                        for (int d = 0; d < 25; d++) {
                            debugGroup += debug.get(i) + "\n";
                            i++;
                            if (i >= debug.size()) {
                                break;
                            }
                        }

                        // Each group gets a new map with the same message and user but its own
                        // random remote_log_id. The index is what lets the groups be put back in
                        // order.
                        Map<String, String> params = new HashMap<String, String>();
                        params.put("message", message);
                        if (user != null) {
                            params.put("user_email", user.email);
                            params.put("user_id", String.valueOf(user.id));
                        }
                        params.put("remote_log_id", UUID.randomUUID().toString());
                        params.put("index", String.valueOf(index));
                        params.put("history", debugGroup);

                        APIClient.getInstance(context).remoteLog(params, null);

                        index += 1;

                        // Pauses 1.5 seconds after every request, including the last. An interrupt
                        // throws out of the loop to the outer handler, and the remaining groups
                        // are not sent.
                        Thread.sleep(1500);
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }
}
