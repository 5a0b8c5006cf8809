/*
 * Picks a conversation-list preview string for a message by testing it against a fixed sequence of
 * message-type factories.
 */
package com.valdelia.android.layer;

import android.content.Context;

import com.valdelia.android.view.messages.controls.Message.BroadcastCellFactory;
import com.valdelia.android.view.messages.controls.Message.NotificationCellFactory;
import com.layer.atlas.messagetypes.generic.GenericCellFactory;
import com.layer.atlas.messagetypes.location.LocationCellFactory;
import com.layer.atlas.messagetypes.singlepartimage.SinglePartImageCellFactory;
import com.layer.atlas.messagetypes.text.TextCellFactory;
import com.layer.atlas.messagetypes.threepartimage.ThreePartImageCellFactory;
import com.layer.sdk.messaging.Message;

/*
    Builds the preview text from the first cell factory that handles the message type
 */

public class LayerPreviewMessage {

    /**
     * The tests run in the order written and the first factory that accepts the message supplies
     * its preview, so an earlier factory wins when two would accept the same message.
     */
    public static String getPreviewMessage(Context context, Message message) {
        if (TextCellFactory.isType(message)) {
            return TextCellFactory.getMessagePreview(context, message);
        }
        else if (BroadcastCellFactory.isType(message)) {
            return BroadcastCellFactory.getMessagePreview(context, message);
        }
        else if (ThreePartImageCellFactory.isType(message)) {
            return ThreePartImageCellFactory.getMessagePreview(context, message);
        }
        else if (LocationCellFactory.isType(message)) {
            return LocationCellFactory.getMessagePreview(context, message);
        }
        else if (SinglePartImageCellFactory.isType(message)) {
            return SinglePartImageCellFactory.getMessagePreview(context, message);
        }
        else if (NotificationCellFactory.isType(message)) {
            return NotificationCellFactory.getMessagePreview(context, message);
        }
        else {
            // Any message no factory claims gets the generic preview, so a string is returned for
            // every type.
            return GenericCellFactory.getPreview(context, message);
        }
    }
}
