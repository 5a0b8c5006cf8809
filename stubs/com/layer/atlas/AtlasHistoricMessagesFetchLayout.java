// Stand-in for Layer's Atlas UI kit history fetcher (com.layer.atlas.AtlasHistoricMessagesFetchLayout):
// the kit is not served; a pull-to-refresh layout around the message list that, when pulled while
// older messages of its conversation are in the service, fetches some more onto the device.
package com.layer.atlas;

import android.content.Context;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.AttributeSet;

import com.layer.sdk.LayerClient;
import com.layer.sdk.exceptions.LayerException;
import com.layer.sdk.listeners.LayerSyncListener;
import com.layer.sdk.messaging.Conversation;

import java.util.List;

public class AtlasHistoricMessagesFetchLayout extends SwipeRefreshLayout implements LayerSyncListener {
    private LayerClient layerClient;
    private Conversation conversation;
    private int messagesPerFetch = 20;

    public AtlasHistoricMessagesFetchLayout(Context context) {
        super(context);
    }

    public AtlasHistoricMessagesFetchLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AtlasHistoricMessagesFetchLayout init(LayerClient layerClient) {
        this.layerClient = layerClient;
        if (isAttachedToWindow()) layerClient.registerSyncListener(this);
        setOnRefreshListener(new OnRefreshListener() {
            @Override
            public void onRefresh() {
                if (hasMore()) conversation.syncMoreHistoricMessages(messagesPerFetch);
                else setRefreshing(false);
            }
        });
        update();
        return this;
    }

    /** How many older messages one pull fetches (20 unless set). */
    public AtlasHistoricMessagesFetchLayout setHistoricMessagesPerFetch(int count) {
        messagesPerFetch = count;
        return this;
    }

    public AtlasHistoricMessagesFetchLayout setConversation(Conversation conversation) {
        this.conversation = conversation;
        setRefreshing(false);
        update();
        return this;
    }

    private boolean hasMore() {
        return conversation != null && conversation.getHistoricSyncStatus() == Conversation.HistoricSyncStatus.MORE_AVAILABLE;
    }

    /** Only a conversation with older messages to fetch can be pulled. */
    private void update() {
        setEnabled(hasMore());
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (layerClient != null) layerClient.registerSyncListener(this);
    }

    @Override
    protected void onDetachedFromWindow() {
        if (layerClient != null) layerClient.unregisterSyncListener(this);
        super.onDetachedFromWindow();
    }

    @Override
    public void onBeforeSync(LayerClient client, SyncType syncType) {
    }

    @Override
    public void onSyncProgress(LayerClient client, SyncType syncType, int progress) {
    }

    @Override
    public void onAfterSync(LayerClient client, SyncType syncType) {
        if (syncType == SyncType.HISTORIC) setRefreshing(false);
        update();
    }

    @Override
    public void onSyncError(LayerClient client, List<LayerException> exceptions) {
        setRefreshing(false);
    }
}
