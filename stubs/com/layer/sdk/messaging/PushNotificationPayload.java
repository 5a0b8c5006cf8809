// Stand-in for Layer's messaging SDK push payload
// (com.layer.sdk.messaging.PushNotificationPayload): the messaging cloud and its GCM pushes cannot
// be had here; the in-process service puts the payload's text into the extras of the push
// broadcast it sends, and fromGcmIntentExtras reads it back.
package com.layer.sdk.messaging;

import android.os.Bundle;

public class PushNotificationPayload {
    /** Extra of the push broadcast; com.layer.sdk.internal.InProcessClient writes it. */
    static final String EXTRA_TEXT = "layer-push-message";

    private final String text;

    private PushNotificationPayload(String text) {
        this.text = text;
    }

    public static PushNotificationPayload fromGcmIntentExtras(Bundle extras) {
        return new PushNotificationPayload(extras == null ? null : extras.getString(EXTRA_TEXT));
    }

    public String getText() {
        return text;
    }

    public static class Builder {
        private String text;

        public Builder text(String text) {
            this.text = text;
            return this;
        }

        public PushNotificationPayload build() {
            return new PushNotificationPayload(text);
        }
    }
}
