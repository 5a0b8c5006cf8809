// Stand-in for Layer's messaging SDK sync listener (com.layer.sdk.listeners.LayerSyncListener):
// the messaging cloud cannot be had here; the in-process service runs a sync on a device after it
// authenticates (HISTORIC), when older messages are fetched (HISTORIC) and whenever a change
// reaches it (NORMAL).
package com.layer.sdk.listeners;

import com.layer.sdk.LayerClient;
import com.layer.sdk.exceptions.LayerException;

import java.util.List;

public interface LayerSyncListener {
    enum SyncType { NORMAL, HISTORIC }

    void onBeforeSync(LayerClient client, SyncType syncType);

    /** progress in percent. */
    void onSyncProgress(LayerClient client, SyncType syncType, int progress);

    void onAfterSync(LayerClient client, SyncType syncType);

    void onSyncError(LayerClient client, List<LayerException> exceptions);
}
