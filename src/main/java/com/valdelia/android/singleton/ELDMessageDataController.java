/*
 * Uploads locally stored raw ELD messages from a background thread and deletes the ones the server
 * confirms. startELDMessageDataThread runs a loop that wakes every 2 s. Once nextPostTime has
 * passed and a network is available, the loop claims the connecting flag and calls
 * postELDMessageData. The flag is released when the post is skipped, when the API callback
 * arrives, or after 2 minutes with no callback. The callback deletes the confirmed IDs through
 * DataManager, clears the auth token on a 401, and passes every result to the registered listener.
 * stopELDMessageDataThread and forcePost reach the loop only through shared fields.
 */
package com.valdelia.android.singleton;

import android.content.Context;
import android.text.TextUtils;

import com.valdelia.android.api.APIClient;
import com.valdelia.android.api.APIHelper;
import com.valdelia.android.api.APIPostELDMessageDataCallback;
import com.valdelia.android.database.DataManager;
import com.valdelia.android.util.DebugLog;
import com.valdelia.android.util.DeviceUtil;
import com.valdelia.android.util.HTTPResponseObject;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONObject;

public class ELDMessageDataController {

    private static final String TAG = "ELDMessageData";

    private static ELDMessageDataController singleton;

    private Context context;

    /**
     * Written by callers and read by the worker loop; volatile makes the write visible to the
     * loop.
     */
    private volatile boolean stopThread;

    /**
     * True while a post is in flight; compareAndSet in the loop lets only one post start at a
     * time.
     */
    private AtomicBoolean connecting = new AtomicBoolean(false);
    private long lastConnectTime = 0;

    private String threadID;

    Thread eldMessageDataThread;
    /**
     * Epoch milliseconds before which no new post starts; 0 means post on the next pass.
     */
    private long nextPostTime = 0;

    // listener
    private ELDMessageDataCallback listener;

    /**
     * Receives the HTTP result of every post that reaches the API, whatever its status.
     */
    public interface ELDMessageDataCallback {
        public void callback(HTTPResponseObject result);
    }

    public static ELDMessageDataController getInstance() {
        if (singleton==null) {
            singleton = new ELDMessageDataController();
        }
        return singleton;
    }

    public void setELDMessageDataDataCallbackListener(ELDMessageDataCallback eldMessageDataCallback) {
        listener = eldMessageDataCallback;
    }

    public void stopELDMessageDataThread() {
        stopThread = true;
        DebugLog.i(TAG, "stopELDMessageDataThread", true);
    }

    public void startELDMessageDataThread(final Context context) {
        // The application context is kept because this singleton outlives any single Activity.
        this.context = context.getApplicationContext();
        stopThread = false;

        // A thread that is still alive is reused; only the stop flag and context are refreshed.
        if (eldMessageDataThread==null || !eldMessageDataThread.isAlive()) {
            final String id = UUID.randomUUID().toString();
            threadID = id;

            DebugLog.i(TAG, "starting eld messages data thread... " + id);

            eldMessageDataThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    // The loop runs as long as threadID still holds the id generated for this
                    // thread.
                    while (TextUtils.equals(id, threadID)) {
                        try {
                            Thread.sleep(2000);
                        } catch(Exception e){}

                        // only post once the next post time has been reached
                        if (nextPostTime == 0 || System.currentTimeMillis() > nextPostTime) {
                            boolean networkAvailable = DeviceUtil.isNetworkAvailable(context);

                            // if currently trying to connect, but it has been a few minute, abort
                            if (connecting.get() && lastConnectTime != 0 && Math.abs(System.currentTimeMillis() - lastConnectTime) >= (60*2)*1000) {
                                DebugLog.e(TAG, "eld message queue -- trying to connect for over 2 minutes -- abort", true);
                                connecting.set(false);
                            }

                            // if network available and not currently trying to connect, then try to connect
                            if (networkAvailable && connecting.compareAndSet(false, true)) {
                                // The next post time is moved 30 s ahead before posting, so the
                                // loop waits even if the callback returns quickly.
                                nextPostTime = System.currentTimeMillis() + 30000;
                                lastConnectTime = System.currentTimeMillis();
                                postELDMessageData();
                            }
                        }

                        // Keeps nextPostTime within 30 s of now; a value of 0 or a stale one
                        // becomes now + 30000.
                        if (Math.abs(System.currentTimeMillis() - nextPostTime) > 30000) {
                            nextPostTime = System.currentTimeMillis() + 30000;
                        }

                        // The stop flag is checked only after a full pass, so stopping can take up
                        // to one sleep plus one pass.
                        if (stopThread) {
                            DebugLog.i(TAG, "eldMessageDataThread stop thread");
                            eldMessageDataThread = null;
                            break;
                        }
                    }
                }
            });
            eldMessageDataThread.start();
        }
    }

    public void forcePost() {
        nextPostTime = 0;
    }

    private void postELDMessageData() {
        // This id only ties the log lines of one post to its callback.
        final String id = UUID.randomUUID().toString();
        // No call is made when nothing needs syncing or no auth token exists; clearing connecting
        // lets a later pass try again.
        if (!APIHelper.isELDMessageDataSyncNeeded(context)) {
            connecting.set(false);
        } else if (TextUtils.isEmpty(APIClient.getInstance(context).getELDMessageAuthToken())) {
            connecting.set(false);
        } else {
            DebugLog.i(TAG, "----------");
            DebugLog.i(TAG, "postELDMessageData: " + id);
            APIClient.getInstance(context).postELDMessageData(context, new APIPostELDMessageDataCallback() {
                @Override
                public void callback(List<String> rawELDMessageIDs, HTTPResponseObject result) {
                    DebugLog.i(TAG, "callback: " + id + "  status: " + result.statusCode + "  response: " + result.response);
                    switch (result.statusCode) {
                        case 200:
                        case 201:
                            // A 200 or 201 response lists the confirmed raw message IDs in
                            // eld_messages, and each one is deleted locally. A parse error stops
                            // the deletions at that point and is only printed.
                            if (!TextUtils.isEmpty(result.response)) {
                                try {
                                    // delete eld messages from the local database
                                    JSONObject json = new JSONObject(result.response);
                                    JSONArray eldMessagesArray = json.getJSONArray("eld_messages");
                                    for (int i = 0; i<eldMessagesArray.length(); i++) {
                                        String rawELDMessageID = eldMessagesArray.getString(i);
                                        DebugLog.v(TAG, "deleting raw_eld_message: " + rawELDMessageID);
                                        DataManager.getInstance(context).deleteRawELDMessage(rawELDMessageID);
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                if (!APIHelper.isELDMessageDataSyncNeeded(context)) {
                                    // Zeroing nextPostTime makes the loop run postELDMessageData
                                    // again on its next pass, about 2 s later.
                                    forcePost();
                                }
                            }
                            break;
                        case 401:
                            // unauthorized (reset token)
                            APIClient.getInstance(context).setEldMessageAuthToken(context, null);
                            break;
                    }
                    // connecting is released for every status, including ones with no case above,
                    // before the listener is notified.
                    connecting.set(false);
                    if (listener!=null) {
                        listener.callback(result);
                    }
                }
            });
        }
    }

}
