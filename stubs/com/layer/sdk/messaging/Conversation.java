// Stand-in for Layer's messaging SDK conversation (com.layer.sdk.messaging.Conversation): the
// messaging cloud cannot be had here; a conversation is kept by the in-process service
// (com.layer.sdk.internal), seen through the device (LayerClient) that holds it.
package com.layer.sdk.messaging;

import com.layer.sdk.LayerClient;
import com.layer.sdk.listeners.LayerTypingIndicatorListener;
import com.layer.sdk.query.Queryable;

import java.util.List;

public abstract class Conversation implements Queryable {

    /**
     * INVALID: only on this device, nothing sent yet. MORE_AVAILABLE: older messages are in the
     * service that this device has not fetched (see syncMoreHistoricMessages).
     */
    public enum HistoricSyncStatus { INVALID, MORE_AVAILABLE, NO_MORE_AVAILABLE }

    public enum Property implements Queryable.Property {
        ID {
            @Override
            public Object valueOf(Queryable object) {
                return object.getId();
            }
        },
        /** When its last message was sent; null with no message. */
        LAST_MESSAGE_RECEIVED_AT {
            @Override
            public Object valueOf(Queryable object) {
                Message last = ((Conversation) object).getLastMessage();
                return last == null ? null : last.getSentAt();
            }
        }
    }

    protected Conversation() {
    }

    /** User ids, the authenticated user's among them; a new list on every call. */
    public abstract List<String> getParticipants();

    public abstract HistoricSyncStatus getHistoricSyncStatus();

    /** Fetches up to count older messages onto this device (a HISTORIC sync). */
    public abstract void syncMoreHistoricMessages(int count);

    public abstract void addParticipants(List<String> participantIds);

    public abstract void addParticipants(String... participantIds);

    public abstract void removeParticipants(String... participantIds);

    /** Sends a new message (from LayerClient.newMessage) to every participant. */
    public abstract void send(Message message);

    /** Tells the other participants' devices that this user started or finished typing. */
    public abstract void send(LayerTypingIndicatorListener.TypingIndicator indicator);

    public abstract void delete(LayerClient.DeletionMode deletionMode);

    /** The newest message, or null. */
    public abstract Message getLastMessage();

    /** Messages of others that the authenticated user has not marked as read. */
    public abstract int getTotalUnreadMessageCount();
}
