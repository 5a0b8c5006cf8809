/*
 * Runs a single background thread that drains a one-slot queue of log-data sync requests. It sends
 * each request to APIClient as an initial fetch, a bulk post of local changes, or an incremental
 * or full fetch. Callers enqueue a request type through addLogDataQueue or
 * syncLocalDataWithServer, and the thread polls every two seconds. While a request is in flight,
 * the connecting flag and the entry left at the queue head block new work. Each API callback
 * clears both through popLogDataQueueAndFlag and reports the outcome to the registered
 * LogDataCallback. Prune dates, the force flag, the cached app version code and auth tokens are
 * kept in one shared preferences file, read and written across these methods.
 */
package com.valdelia.android.singleton;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.valdelia.android.api.APICallback;
import com.valdelia.android.api.APIClient;
import com.valdelia.android.api.APIHelper;
import com.valdelia.android.api.APIPostLogDataCallback;
import com.valdelia.android.database.DataManager;
import com.valdelia.android.model.BaseModel;
import com.valdelia.android.model.LogSuggestion;
import com.valdelia.android.util.DebugLog;
import com.valdelia.android.util.DeviceUtil;
import com.valdelia.android.util.HTTPResponseObject;
import com.valdelia.android.util.RemoteLogUtil;
import com.valdelia.android.util.Util;
import com.valdelia.android.util.time.DateUtil;
import com.valdelia.android.util.time.TimeUtil;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ArrayBlockingQueue;

public class LogDataController {
    private static final String TAG = "LogData";

    /**
     * True from the moment a request is dispatched until its callback or the two-minute failsafe
     * calls popLogDataQueueAndFlag; the polling loop starts nothing new while it is set.
     */
    private boolean connecting = false;
    /**
     * Start time of the current request, used by the failsafe and compared by each callback
     * against the value it captured at dispatch, so a callback whose request has since been
     * superseded returns early.
     */
    private long lastConnectTime = 0;

    private static LogDataController singleton = null;
    private Context context;
    /**
     * Checked only at the end of each loop pass, so the thread exits up to one two-second sleep
     * after stopLogDataThread.
     */
    private boolean stopThread = false;

    public static final String INITIAL_GET_LOG_DATA = "initial_get_log_data";
    public static final String POST_LOG_DATA = "post_log_data";
    public static final String GET_LOG_DATA = "get_log_data";
    public static final String FULL_GET_LOG_DATA_IGNORE_LOCATIONS = "full_get_log_data_ignore_locations";

    /**
     * Capacity one: the queue holds at most one pending or in-flight request type, and
     * addLogDataQueue drops any request made while it is occupied.
     */
    private Queue<String> logDataQueue = new ArrayBlockingQueue<>(1);

    Thread logDataThread;

    private LogDataCallback listener;
    private boolean forceGetLogData = false; // set when a full get log data should be done on the next sync

    public interface LogDataCallback {
        void logDataCallback(String action, boolean updated, HTTPResponseObject object);
    }

    /**
     * Get singleton
     */
    public static LogDataController getInstance() {
        if (singleton == null)
            singleton = new LogDataController();

        return singleton;
    }

    public void clear(){
        try {
            singleton = null;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void setLogDataCallbackListener(LogDataCallback listener){
        this.listener = listener;
    }

    public void stopLogDataThread(){
        stopThread = true;
        DebugLog.i(TAG, "stopLogDataThread", true);
    }

    /**
     * Starts the polling thread only if none is alive; calling it again merely resets stopThread
     * and the context. The application context is stored, so the thread never holds an Activity.
     */
    public void startLogDataThread(Context con){
        context = con.getApplicationContext();
        stopThread = false;

        if(logDataThread == null || !logDataThread.isAlive()) {
            DebugLog.i(TAG, "startLogDataThread queue: " + logDataQueue.toString(), false);
            DebugLog.i(TAG, "startLogDataThread queue", true);
            logDataThread = new Thread(new Runnable() {
                public void run() {
                    do {
                        try {
                            // Fixed polling interval; every pass, including one reached through
                            // continue, waits two seconds before checking the queue.
                            Thread.currentThread().sleep(2000);
                        } catch (Exception e) {
                        }

                        boolean networkAvailable = DeviceUtil.isNetworkAvailable(context);

                        // make sure connecting flag does not get stuck
                        if (connecting && lastConnectTime != 0 && Math.abs(System.currentTimeMillis() - lastConnectTime) >= (1000 * 60 * 2)) { // failsafe
                            DebugLog.e(TAG, "LogDataQueue -- trying to connect for over 2 minutes -- abort", true);
                            popLogDataQueueAndFlag();
                        }

                        if (!connecting) {
                            if (!logDataQueue.isEmpty()) {
                                // Peek rather than remove: the type stays at the head for the
                                // whole request, which keeps addLogDataQueue rejecting new
                                // requests until the callback pops it.
                                String type = logDataQueue.peek();

                                // Without a network the request is dropped rather than retried,
                                // and the listener gets a synthetic response with status 0 and
                                // updated false.
                                if (!networkAvailable) {
                                    popLogDataQueueAndFlag();
                                    if (listener != null) {
                                        HTTPResponseObject ho = new HTTPResponseObject();
                                        ho.statusCode = 0;
                                        listener.logDataCallback(type, false, ho);
                                    }
                                    // In this do-while, continue jumps to the stopThread check, so
                                    // the loop sleeps again before the next poll.
                                    continue;
                                }

                                // Timestamp and flag are set before dispatch so the callback can
                                // capture this exact lastConnectTime value.
                                lastConnectTime = System.currentTimeMillis();
                                connecting = true;
                                final String timestamp = TimeUtil.displayTimeStamp();

                                switch (type) {
                                    case INITIAL_GET_LOG_DATA:
                                        initialGetLogData(timestamp);
                                        break;
                                    case POST_LOG_DATA:
                                        postLogData(timestamp);
                                        break;
                                    case GET_LOG_DATA:
                                        // A prune (full fetch without lastUpdated) is chosen if
                                        // any approved log suggestion exists, the app version code
                                        // differs from the cached one, a full fetch was forced, or
                                        // no prune has yet been recorded for the current DateUtil
                                        // date.
                                        SharedPreferences prefs = context.getSharedPreferences("keep_truckin_prefs", Context.MODE_PRIVATE);
                                        String lastPruneDate = prefs.getString("last_get_log_data_prune_date", null);
                                        boolean force = prefs.getBoolean("force_full_get_log_data", false);
                                        List<LogSuggestion> approved = DataManager.getInstance(context).getLogSuggestions("approved");
                                        boolean pruneDatabase = approved.size() >= 1; // there are approved logs
                                        // Example: last prune date stored yesterday, no approved
                                        // suggestions, same app version, no force flag; today's
                                        // date differs, so pruneDatabase becomes true.
                                        if (appVersionChanged(context) || force || !TextUtils.equals(DateUtil.getDate(), lastPruneDate))
                                            pruneDatabase = true;
                                        DebugLog.i(TAG, "lastPruneDate: " + lastPruneDate + "    pruneDatabase: " + pruneDatabase, true);
                                        getLogData(timestamp, pruneDatabase, false);
                                        break;
                                    case FULL_GET_LOG_DATA_IGNORE_LOCATIONS:
                                        getLogData(timestamp, true, true);
                                        break;
                                    // An unrecognised type would otherwise sit at the head forever
                                    // with connecting set, blocking the queue; popping it clears
                                    // both.
                                    default:
                                        DebugLog.e(TAG, "unknown type: " + type);
                                        popLogDataQueueAndFlag();
                                        break;
                                }
                            }
                        }
                    } while(!stopThread);

                    DebugLog.i(TAG, "logDataThread stop thread");
                    logDataThread = null;
                }
            });
            logDataThread.start();
        }
    }

    /**
     * Accepts a type only when the queue is empty; while another request is pending or running,
     * the new one is logged and discarded, not queued behind it.
     */
    public void addLogDataQueue(String type, String from){
        DebugLog.i(TAG, "add log_data queue: " + type + " " + from, true);
        DebugLog.i(TAG, "addLogDataQueue: " + type + "    queue: " + logDataQueue.toString() + "    from: " + from);
        if(!logDataQueue.isEmpty()) {
            DebugLog.w(TAG, "queue trying to add when non-empty -- ABORT");
        } else {
            logDataQueue.add(type);
        }
    }

    /**
     * Flags that the next sync should do a full get log data
     */
    public void forceGetLogDataOnNextSync(Context context){
        // The in-memory flag makes syncLocalDataWithServer queue a GET even when getLogData is
        // false. The stored preference makes the GET_LOG_DATA branch choose a prune. A successful
        // GET clears the in-memory flag, and the preference is reset only by a pruning GET.
        forceGetLogData = true;

        // store in prefs
        SharedPreferences prefs = context.getSharedPreferences("keep_truckin_prefs", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("force_full_get_log_data", true);
        editor.commit();
    }

    /**
     * Posting local changes takes priority: a GET is queued only when no local sync is needed.
     * Either request is still dropped if the queue is already occupied.
     */
    public synchronized void syncLocalDataWithServer(Context con, boolean getLogData, String from){
        DebugLog.i(TAG, "syncLocalDataWithServer getLogData: " + getLogData + "  forceGetLogData: " + forceGetLogData + "  from: " + from);
        if(APIHelper.isLocalDataSyncNeeded(con, true))
            LogDataController.getInstance().addLogDataQueue(LogDataController.POST_LOG_DATA, from + " sync_local_data_with_server");
        else if(getLogData || forceGetLogData)
            LogDataController.getInstance().addLogDataQueue(LogDataController.GET_LOG_DATA, from + " sync_local_data_with_server");
    }

    /**
     * Completes a request: clears connecting and removes the head type, if present, so the next
     * addLogDataQueue is accepted. Every callback path of the three request methods calls it,
     * after stale callbacks have returned early.
     */
    private void popLogDataQueueAndFlag(){
        connecting = false;
        if(logDataQueue != null && !logDataQueue.isEmpty())
            DebugLog.i(TAG, "popLogDataQueueAndFlag: " + logDataQueue.remove(), true);
    }

    /**
     * Fetches log data with no lastUpdated argument and hands the response to syncLogData with an
     * empty offline-ID map and true. It runs regardless of the status code; on 200 it also caches
     * the current app version code.
     */
    private void initialGetLogData(final String timestamp){
        DebugLog.i(TAG, "--", true);
        DebugLog.saveLog(context, TAG, "--");
        DebugLog.saveLog(context, TAG, "initialGetLogData: " + timestamp);

        final APIClient apiClient = APIClient.getInstance(context);
        // Captured at dispatch. If a later request has reset lastConnectTime, this callback
        // returns early and touches neither the queue nor the listener.
        final long connectTime = lastConnectTime;
        apiClient.getLogData(context, null, new APICallback() {
            @Override
            public void callback(HTTPResponseObject ho) {
                if (connectTime != lastConnectTime) return; // request was already abandoned by the failsafe
                DebugLog.saveLog(context, TAG, "initial get log_data callback: " + ho.statusCode);
                boolean updated = APIClient.getInstance(context).syncLogData(context, timestamp, new LinkedHashMap<String, BaseModel>(), ho.response, true);

                // Popped before notifying the listener, so a listener that enqueues a follow-up
                // request finds the queue empty and is accepted.
                popLogDataQueueAndFlag();

                // Storing the version code here makes appVersionChanged return false afterwards
                // until the app version code changes.
                if(ho.statusCode == 200){
                    SharedPreferences prefs = context.getSharedPreferences("keep_truckin_prefs", Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = prefs.edit();
                    int appVersionCode = Util.getAppVersionCode(context);
                    editor.putInt("app_version_code_cache", appVersionCode);
                    editor.commit();
                }

                if (listener != null)
                    listener.logDataCallback(INITIAL_GET_LOG_DATA, updated, ho);
            }
        });
    }

    /**
     * Posts all dirty local data in bulk. The callback acts on the status code, then may queue a
     * follow-up POST or GET on a 200, and finally notifies the listener.
     */
    private void postLogData(final String timestamp){
        DebugLog.i(TAG, "--", true);
        DebugLog.saveLog(context, TAG, "--");

        // Rechecked at dispatch time because the data may have been synced since the POST was
        // queued; in that case the request ends without calling the listener.
        if(!APIHelper.isLocalDataSyncNeeded(context, true)) {
            DebugLog.i(TAG, "postLogData **** no sync needed ***", true);
            popLogDataQueueAndFlag();
            return;
        }

        SharedPreferences prefs = context.getSharedPreferences("keep_truckin_prefs", Context.MODE_PRIVATE);
        // Read only so it can appear in the saved log lines for this request and its callback.
        final int sequenceNumber = prefs.getInt("post_log_data_sequence_number", 0);
        // Snapshot of the token at send time; the callback compares it with the stored token to
        // detect a change while the request was in flight.
        final String preGetAuthToken = prefs.getString("authentication_token", null);

        DebugLog.saveLog(context, TAG, "postLogData  " + timestamp + "  sequenceNumber: " + sequenceNumber);

        final APIClient apiClient = APIClient.getInstance(context);
        final long connectTime = lastConnectTime;
        apiClient.postBulkLogData(context, new APIPostLogDataCallback() {
            @Override
            public void callback(Map<String, BaseModel> offlineIDs, HTTPResponseObject ho) {
                if (connectTime != lastConnectTime) return; // request was already abandoned by the failsafe
                DebugLog.saveLog(context, TAG, "post_log_data callback: " + timestamp + "  sequenceNumber: " + sequenceNumber + "  callback: " + ho.statusCode);

                boolean updated = false;

                SharedPreferences prefs = context.getSharedPreferences("keep_truckin_prefs", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor;
                long ts;
                switch (ho.statusCode) {

                    case 200:
                    case 201:
                        String authToken = prefs.getString("authentication_token", null);
                        // If the stored token changed during the request, the response is
                        // discarded without syncing or notifying the listener.
                        if (!TextUtils.equals(preGetAuthToken, authToken)) {
                            DebugLog.saveLog(context, TAG, "bulk-sync 200 but auth tokens do not match pre: " + preGetAuthToken + " vs " + authToken);
                            popLogDataQueueAndFlag();
                            return;
                        }

                        // A success with an empty body clears the locked_at flags of the sent
                        // records through clearLockedAtFlags and ends without calling the
                        // listener.
                        if (TextUtils.isEmpty(ho.response)) {
                            DebugLog.e(TAG, "bulk-sync 200 but response is empty -- clear locked_at flags", true);
                            APIHelper.clearLockedAtFlags(context, offlineIDs);
                            popLogDataQueueAndFlag();
                            return;
                        }

                        updated = APIClient.getInstance(context).syncLogData(context, timestamp, offlineIDs, ho.response, false); /*** MAIN UPDATE 200/201 LOCATION ***/
                        break;

                    // Status 0 clears the same locked_at flags for the offline IDs as the
                    // empty-body case.
                    case 0: // errors requiring locked_at flags to be reset
                        DebugLog.w(TAG, "Network Error -- clear locked_at flags");
                        APIHelper.clearLockedAtFlags(context, offlineIDs);
                        break;

                    case 400:
                    case 500: // server errors requiring a remote log to be communicated
                        ts = prefs.getLong("last_post_log_data_400_remote_log", 0);
                        // Rate limit shared by 400 and 500: a remote log is sent only if the last
                        // one was at least 60 * 60 * 1000 = 3600000 ms ago. Example: a 500 thirty
                        // minutes after a 400 sends nothing.
                        if (System.currentTimeMillis() - ts >= (60 * 60 * 1000)) {
                            RemoteLogUtil.sendRemoteLog(context, POST_LOG_DATA + "_" + ho.statusCode, DebugLog.getHistory(context), true);
                            editor = prefs.edit();
                            editor.putLong("last_post_log_data_400_remote_log", System.currentTimeMillis());
                            editor.commit();
                        }
                        break;

                    // Any status not listed here, such as 403 or 404, skips the switch and only
                    // pops and notifies.
                    case 401: // invalid authentication token
                        APIClient.getInstance(context).flagInvalidAuthenticationToken(context);
                        break;
                }

                popLogDataQueueAndFlag();

                // Only 200, not 201, chains another request. A POST is chosen if local data is
                // still dirty; otherwise a GET is chosen if the cached app version code is missing
                // or stale. Both are accepted because the queue was just popped.
                if (ho.statusCode == 200) {
                    if (APIHelper.isLocalDataSyncNeeded(context, true)) {
                        DebugLog.e(TAG, "queue post log_data since we still have dirty data (eld messages)", true);
                        addLogDataQueue(POST_LOG_DATA, "local database dirty after post log_data (eld messages)");
                    } else if (appVersionChanged(context)) {
                        DebugLog.i(TAG, "app version changed !");
                        addLogDataQueue(GET_LOG_DATA, "app_version_changed");
                    }
                }

                if (listener != null)
                    listener.logDataCallback(POST_LOG_DATA, updated, ho);
            }
        });
    }

    /**
     * Fetches log data, either incrementally from the last-updated value or in full when
     * pruneDatabase is true. A 200 body is applied only if the auth token is unchanged, no local
     * data became dirty, and the body is non-empty.
     */
    private void getLogData(final String timestamp, final boolean pruneDatabase, final boolean ignoreDirtyLocations){
        DebugLog.i(TAG, "--", true);
        DebugLog.saveLog(context, TAG, "--");

        String lastUpdated = DataManager.getInstance(context).getLastUpdatedForLogData();

        SharedPreferences prefs = context.getSharedPreferences("keep_truckin_prefs", Context.MODE_PRIVATE);
        final String preGetAuthToken = prefs.getString("authentication_token", null);
        
        DebugLog.saveLog(context, TAG, "getLogData " + timestamp + "  pruneDatabase: " + pruneDatabase + (pruneDatabase ? "" : "  lastUpdated: " + lastUpdated) );

        final APIClient apiClient = APIClient.getInstance(context);
        final long connectTime = lastConnectTime;
        // Passing null instead of lastUpdated requests everything; this is the prune path.
        apiClient.getLogData(context, (pruneDatabase ? null : lastUpdated), new APICallback() {
            @Override
            public void callback(HTTPResponseObject ho) {
                if (connectTime != lastConnectTime) return; // request was already abandoned by the failsafe
                DebugLog.saveLog(context, TAG, "get_log_data callback: " + timestamp + "  callback: " + ho.statusCode);

                SharedPreferences prefs;
                boolean updated = false;
                SharedPreferences.Editor editor;
                switch (ho.statusCode) {

                    case 200:
                        prefs = context.getSharedPreferences("keep_truckin_prefs", Context.MODE_PRIVATE);
                        String authToken = prefs.getString("authentication_token", null);
                        if(!TextUtils.equals(preGetAuthToken, authToken)) {
                            DebugLog.saveLog(context, TAG, "re-sync get log_data 200 but auth tokens do not match pre: " + preGetAuthToken + " vs " + authToken);
                            popLogDataQueueAndFlag();
                            return;
                        }

                        // Local edits made during the request would conflict with the server copy,
                        // so the response is dropped. The second argument is false only for
                        // FULL_GET_LOG_DATA_IGNORE_LOCATIONS.
                        if (APIHelper.isLocalDataDirty(context, !ignoreDirtyLocations)) {
                            DebugLog.saveLog(context, TAG, "re-sync get log_data 200 but we have dirty data now so ABORT, ignoreDirtyLocations: " + ignoreDirtyLocations);
                            popLogDataQueueAndFlag();
                            return;
                        }

                        if (TextUtils.isEmpty(ho.response)) {
                            DebugLog.saveLog(context, TAG, "re-sync get log_data 200 but response is empty");
                            popLogDataQueueAndFlag();
                            return;
                        }

                        // Cleared on every accepted 200, incremental or full; the stored force
                        // preference is reset only below, when pruning.
                        forceGetLogData = false; // in the event that this flag was set last session, ensure it has been reset now
                        if(pruneDatabase) { // full sync, so record the prune date
                            prefs = context.getSharedPreferences("keep_truckin_prefs", Context.MODE_PRIVATE);
                            editor = prefs.edit();
                            editor.putString("last_get_log_data_prune_date", DateUtil.getDate());
                            editor.putBoolean("force_full_get_log_data", false);
                            int appVersionCode = Util.getAppVersionCode(context);
                            editor.putInt("app_version_code_cache", appVersionCode);
                            editor.commit();

                            // Approved suggestions count toward the prune decision in the polling
                            // loop; clearing them after a full sync stops that trigger from firing
                            // again.
                            DataManager.getInstance(context).clearLogSuggestion("approved");
                        }

                        updated = APIClient.getInstance(context).syncLogData(context, timestamp, new LinkedHashMap<String, BaseModel>(), ho.response, pruneDatabase); /*** MAIN UPDATE 200 LOCATION ***/

                    // Case 200 has no break, so a successful sync falls through here and is popped
                    // and reported like every other status. Early returns above skip the listener.
                    default:
                        popLogDataQueueAndFlag();
                        if (listener != null)
                            listener.logDataCallback(GET_LOG_DATA, updated, ho);

                        break;
                }
            }
        });
    }

    /**
     * Compares the installed version code with the cached one. A missing cache, read as 0, also
     * counts as a change.
     */
    private boolean appVersionChanged(Context context){
        SharedPreferences prefs = context.getSharedPreferences("keep_truckin_prefs", Context.MODE_PRIVATE);

        int appVersionCode = Util.getAppVersionCode(context);
        int appVersionCodeCache = prefs.getInt("app_version_code_cache", 0);

        DebugLog.i(TAG, "appVersionCode: " + appVersionCode + " appVersionCodeCache: " + appVersionCodeCache);

        // Example: installed 57 and cached 56 gives true; cached 0 always gives true; both 57
        // gives false.
        return ((appVersionCodeCache == 0) || (appVersionCode != appVersionCodeCache));
    }
}
