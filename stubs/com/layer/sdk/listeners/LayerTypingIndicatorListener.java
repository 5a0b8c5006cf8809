// Stand-in for Layer's messaging SDK typing listener
// (com.layer.sdk.listeners.LayerTypingIndicatorListener): the messaging cloud cannot be had here;
// the in-process service passes on what Conversation.send(TypingIndicator) sends to the other
// participants' devices.
package com.layer.sdk.listeners;

import com.layer.sdk.LayerClient;
import com.layer.sdk.messaging.Conversation;

public interface LayerTypingIndicatorListener {
    enum TypingIndicator { STARTED, FINISHED }

    void onTypingIndicator(LayerClient client, Conversation conversation, String userId, TypingIndicator indicator);
}
