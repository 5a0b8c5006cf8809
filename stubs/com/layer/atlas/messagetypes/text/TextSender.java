// Stand-in for Layer's Atlas UI kit text sender (com.layer.atlas.messagetypes.text.TextSender):
// the kit is not served; sends what the composer's user typed as a "text/plain" message, with a
// push text naming the sender.
package com.layer.atlas.messagetypes.text;

import com.layer.atlas.R;
import com.layer.atlas.messagetypes.MessageSender;
import com.layer.atlas.provider.Participant;
import com.layer.sdk.LayerClient;
import com.layer.sdk.messaging.Message;
import com.layer.sdk.messaging.MessageOptions;
import com.layer.sdk.messaging.MessagePart;
import com.layer.sdk.messaging.PushNotificationPayload;

import java.nio.charset.StandardCharsets;

public class TextSender extends MessageSender {

    /** Blank text is not sent (false), nor is anything without a conversation. */
    public boolean requestSend(String text) {
        if (text == null || text.trim().isEmpty()) return false;
        LayerClient client = getLayerClient();
        Participant me = getParticipantProvider().getParticipant(client.getAuthenticatedUserId());
        String myName = me != null && me.getName() != null ? me.getName() : client.getAuthenticatedUserId();
        MessagePart part = client.newMessagePart(TextCellFactory.MIME_TYPE, text.getBytes(StandardCharsets.UTF_8));
        PushNotificationPayload payload = new PushNotificationPayload.Builder()
                .text(getContext().getString(R.string.atlas_notification_text, myName, text))
                .build();
        Message message = client.newMessage(new MessageOptions().defaultPushNotificationPayload(payload), part);
        return send(message);
    }
}
