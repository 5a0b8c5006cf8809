/*
 * Hosts the syncing-events dialog in a title-less, transparent activity and keeps data flowing
 * while it shows. onCreate shows the dialog once and finishes the activity when the ELD socket
 * reports a disconnect. onResume starts the log-data thread and a polling thread that requests a
 * server sync every 30 seconds. onDestroy stops the log-data thread, drops the socket listener and
 * clears keepThreadAlive so the polling loop exits, while the dialog fragment ends the activity
 * itself when no events are left.
 */
package com.valdelia.android.view.eld.modal;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;

import com.valdelia.android.api.APIClient;
import com.valdelia.android.singleton.ELDController;
import com.valdelia.android.singleton.LogDataController;
import com.valdelia.android.util.DebugLog;
import com.valdelia.android.view.BaseFragmentActivity;

import java.util.UUID;

public class SyncingEventsDialogActivity extends BaseFragmentActivity {
    private static final String TAG = "SyncingEventsDialogActivity";

    private int numEvents;
    String threadID;
    Thread updateThread;
    /**
     * Read by the polling loop on its own thread and cleared only in onDestroy.
     */
    boolean keepThreadAlive = true;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(new View(this));
        getWindow().setBackgroundDrawable(new ColorDrawable(0));

        Intent intent = getIntent();
        Bundle bundle = intent.getExtras();
        if (bundle != null) {
            // Missing extras or a missing key leave numEvents at 0, and that value is passed to
            // the dialog as the total.
            numEvents = bundle.getInt("num_events", 0);
        }
        DebugLog.i(TAG, "onCreate numEvents: " + numEvents);

        // A re-created activity gets the retained fragment back from the manager; no second one.
        if (getSupportFragmentManager().findFragmentByTag("eld_syncing_events_dialog") == null) {
            SyncingEventsDialogFragment eventsDialogFragment = SyncingEventsDialogFragment.newInstance(numEvents);
            eventsDialogFragment.show(getSupportFragmentManager(), "eld_syncing_events_dialog");
        }

        ELDController.getInstance().setSocketListener(new ELDController.SocketListener() {
            @Override
            public void socketStatusChanged(boolean connected) {
                DebugLog.w(TAG, "socket disconnected -- dismissing syncing modal");
                // Only a disconnect ends the activity; a connected report just logs.
                if (!connected) {
                    SyncingEventsDialogActivity.this.finish();
                }
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();

        LogDataController.getInstance().startLogDataThread(this);
        startUpdateThread("eld-sync-on-resume: " + UUID.randomUUID().toString());
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        LogDataController.getInstance().stopLogDataThread();
        ELDController.getInstance().setSocketListener(null);
        keepThreadAlive = false;
    }

    private synchronized void startUpdateThread(final String id) {
        // The method is synchronized, so two calls can't both pass this check and start two
        // threads. If the previous loop is still alive, the call does nothing and threadID keeps
        // its old id.
        if (updateThread == null || !updateThread.isAlive()) {
            threadID = id;
            DebugLog.i(TAG, "startUpdateThread thread_id: " + threadID);
            updateThread = new Thread(new Runnable() {
                // Starts at 0, so the first pass of the loop syncs at once. After that each sync
                // moves it 30000 ms ahead, while the loop wakes every second to recheck its exit
                // conditions.
                long nextTime = 0;
                @Override
                public void run() {
                    DebugLog.i(TAG, "-");
                    DebugLog.i(TAG, "updateThread id: " + id + "  threadID: " + threadID);
                    // Runs until the activity goes away or a newer update thread takes over
                    while (keepThreadAlive && !isFinishing() && TextUtils.equals(id, threadID)) {
                        if (System.currentTimeMillis() >= nextTime) {
                            nextTime = System.currentTimeMillis() + 30000;
                            DebugLog.i(TAG, "====");
                            DebugLog.i(TAG, "================================================================================");
                            DebugLog.i(TAG, "updateThread tick: " + id);
                            updateDataAsync(id + " update_thread");
                        }

                        try {
                            Thread.currentThread().sleep(1000);
                        } catch (Exception e) {
                        }
                    }
                }
            });
            updateThread.start();
        }
    }

    /**
     * Each call runs on a fresh thread, so the polling loop never waits for the network. The sync
     * is skipped when the API client reports an invalid authentication token.
     */
    private void updateDataAsync(final String id) {
        final Context context = this;

        new Thread(new Runnable() {
            @Override
            public void run() {
                boolean invalidToken = APIClient.getInstance(context).invalidAuthenticationToken(context);
                if (!invalidToken) {
                    LogDataController.getInstance().syncLocalDataWithServer(context, false, id + " eld-sync-data");
                }
            }
        }).start();
    }
}
