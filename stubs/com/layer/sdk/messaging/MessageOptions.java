// Stand-in for Layer's messaging SDK message options (com.layer.sdk.messaging.MessageOptions): the
// messaging cloud cannot be had here; holds the push payload that the in-process service sends
// with a message to the other participants' devices.
package com.layer.sdk.messaging;

public class MessageOptions {
    private PushNotificationPayload payload;

    public MessageOptions defaultPushNotificationPayload(PushNotificationPayload payload) {
        this.payload = payload;
        return this;
    }

    public PushNotificationPayload getDefaultPushNotificationPayload() {
        return payload;
    }
}
