// Stand-in for Layer's messaging SDK message (com.layer.sdk.messaging.Message): the messaging
// cloud cannot be had here; a message is kept by the in-process service (com.layer.sdk.internal),
// seen through the device (LayerClient) that holds it.
package com.layer.sdk.messaging;

import com.layer.sdk.LayerClient;
import com.layer.sdk.query.Queryable;

import java.util.Date;
import java.util.List;

public abstract class Message implements Queryable {

    public enum Property implements Queryable.Property {
        ID {
            @Override
            public Object valueOf(Queryable object) {
                return object.getId();
            }
        },
        CONVERSATION {
            @Override
            public Object valueOf(Queryable object) {
                return ((Message) object).getConversation();
            }
        },
        /** Order of sending within the conversation. */
        POSITION {
            @Override
            public Object valueOf(Queryable object) {
                return ((Message) object).getPosition();
            }
        }
    }

    protected Message() {
    }

    /** Null until sent. */
    public abstract Conversation getConversation();

    public abstract List<MessagePart> getMessageParts();

    public abstract MessageOptions getOptions();

    public abstract void delete(LayerClient.DeletionMode deletionMode);

    /** Null until sent. */
    public abstract String getSenderId();

    /** Null until sent. */
    public abstract Date getSentAt();

    /** 0 until sent, then 1, 2, ... in the order of sending within its conversation. */
    public abstract long getPosition();

    /** Sent by someone else and not yet marked as read by the authenticated user. */
    public abstract boolean isUnread();

    public abstract void markAsRead();
}
