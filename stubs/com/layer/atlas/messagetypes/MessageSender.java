// Part of the stand-in for Layer's Atlas UI kit senders: the kit is not served; what a text or
// attachment sender of the message composer has in common: the client, participants and
// conversation it sends into.
package com.layer.atlas.messagetypes;

import android.content.Context;

import com.layer.atlas.provider.ParticipantProvider;
import com.layer.sdk.LayerClient;
import com.layer.sdk.messaging.Conversation;
import com.layer.sdk.messaging.Message;

public abstract class MessageSender {
    private Context context;
    private LayerClient layerClient;
    private ParticipantProvider participantProvider;
    private Conversation conversation;

    /** Called by the composer before anything is sent. */
    public void init(Context context, LayerClient layerClient, ParticipantProvider participantProvider) {
        this.context = context;
        this.layerClient = layerClient;
        this.participantProvider = participantProvider;
    }

    public void setConversation(Conversation conversation) {
        this.conversation = conversation;
    }

    protected Context getContext() {
        return context;
    }

    protected LayerClient getLayerClient() {
        return layerClient;
    }

    protected ParticipantProvider getParticipantProvider() {
        return participantProvider;
    }

    /** Sends the message into the conversation; false when there is none. */
    protected boolean send(Message message) {
        if (conversation == null) return false;
        conversation.send(message);
        return true;
    }
}
