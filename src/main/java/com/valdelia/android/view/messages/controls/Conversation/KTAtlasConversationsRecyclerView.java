/*
 * Shows the conversations adapter in a vertical RecyclerView and ties its change listening to the
 * window: the adapter is registered with the client while attached, unregistered when detached,
 * and refreshed on every attach. init builds a new adapter and layout manager after dropping the
 * old adapter's registration. The setters and filterList forward to the adapter and throw
 * NullPointerException until init has run; refresh alone checks for it.
 */
package com.valdelia.android.view.messages.controls.Conversation;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

import com.layer.atlas.provider.ParticipantProvider;
import com.layer.sdk.LayerClient;
import com.squareup.picasso.Picasso;

/**
 * The list of the user's conversations (KTAtlasConversationsAdapter), which follows the client's
 * changes while it is on screen. Call init before anything else.
 */
public class KTAtlasConversationsRecyclerView extends RecyclerView {
    private LayerClient layerClient;
    private KTAtlasConversationsAdapter adapter;

    public KTAtlasConversationsRecyclerView(Context context) {
        super(context);
    }

    public KTAtlasConversationsRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public KTAtlasConversationsRecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public KTAtlasConversationsRecyclerView init(LayerClient layerClient, ParticipantProvider participantProvider, Picasso picasso) {
        // Unregisters the previous adapter so that a second init does not leave it receiving
        // events.
        if (this.layerClient != null && adapter != null) this.layerClient.unregisterEventListener(adapter);
        this.layerClient = layerClient;
        setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false));
        adapter = new KTAtlasConversationsAdapter(getContext(), layerClient, participantProvider, picasso);
        setAdapter(adapter);
        // When already attached, onAttachedToWindow ran before this client existed, so
        // registration happens here; the list stays empty until refresh is called or the view is
        // attached again.
        if (isAttachedToWindow()) layerClient.registerEventListener(adapter);
        return this;
    }

    /** Older messages fetched for a conversation when its row is first shown. */
    public KTAtlasConversationsRecyclerView setInitialHistoricMessagesToFetch(int count) {
        adapter.setInitialHistoricMessagesToFetch(count);
        return this;
    }

    public KTAtlasConversationsRecyclerView setTypeface(Typeface title, Typeface titleUnread, Typeface subtitle, Typeface subtitleUnread, Typeface dateTime) {
        adapter.setTypeface(title, titleUnread, subtitle, subtitleUnread, dateTime);
        return this;
    }

    public KTAtlasConversationsRecyclerView setOnConversationClickListener(KTAtlasConversationsAdapter.OnConversationClickListener listener) {
        adapter.setOnConversationClickListener(listener);
        return this;
    }

    public KTAtlasConversationsRecyclerView refresh() {
        // Unlike the setters, safe to call before init.
        if (adapter != null) adapter.refresh();
        return this;
    }

    /** Keeps the conversations whose title holds filter. */
    public void filterList(String filter) {
        adapter.setFilter(filter);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (layerClient != null) {
            // Registering before refreshing lets the new query pick up whatever changed while the
            // view was detached.
            layerClient.registerEventListener(adapter);
            adapter.refresh();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        // Unregistered before super so no change events reach a list that is leaving the window.
        if (layerClient != null) layerClient.unregisterEventListener(adapter);
        super.onDetachedFromWindow();
    }
}
