// Stand-in for Layer's messaging SDK conversation error
// (com.layer.sdk.exceptions.LayerConversationException): thrown by the in-process service when a
// distinct conversation of the same participants already exists, carrying that conversation.
package com.layer.sdk.exceptions;

import com.layer.sdk.messaging.Conversation;

public class LayerConversationException extends LayerException {
    private final Conversation conversation;

    public LayerConversationException(String message, Conversation conversation) {
        super(message);
        this.conversation = conversation;
    }

    public Conversation getConversation() {
        return conversation;
    }
}
