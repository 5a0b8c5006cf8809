// Stand-in for Layer's messaging SDK message part (com.layer.sdk.messaging.MessagePart): the
// messaging cloud cannot be had here; a part of a message kept by the in-process service, its
// content held in memory.
package com.layer.sdk.messaging;

public abstract class MessagePart {
    protected MessagePart() {
    }

    public abstract String getMimeType();

    public abstract byte[] getData();

    /** Whether getData() has the content on this device. */
    public abstract boolean isContentReady();
}
