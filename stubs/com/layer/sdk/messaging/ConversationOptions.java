// Stand-in for Layer's messaging SDK conversation options
// (com.layer.sdk.messaging.ConversationOptions): the messaging cloud cannot be had here; tells the
// in-process service whether a new conversation is distinct (one per set of participants).
package com.layer.sdk.messaging;

public class ConversationOptions {
    private boolean distinct;

    public ConversationOptions distinct(boolean distinct) {
        this.distinct = distinct;
        return this;
    }

    public boolean isDistinct() {
        return distinct;
    }
}
