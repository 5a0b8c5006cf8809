// Stand-in for Layer's Atlas UI kit three-part image messages
// (com.layer.atlas.messagetypes.threepartimage.ThreePartImageCellFactory): the kit is not served;
// recognises an image sent as three parts (the full image, a smaller preview image, and JSON with
// its size) and previews it.
package com.layer.atlas.messagetypes.threepartimage;

import android.content.Context;

import com.layer.atlas.R;
import com.layer.sdk.messaging.Message;
import com.layer.sdk.messaging.MessagePart;

import java.util.List;

public class ThreePartImageCellFactory {
    /** Part 1: the preview image. Part 0 is the full image, any "image/" type. */
    public static final String MIME_TYPE_PREVIEW = "image/jpeg+preview";
    /** Part 2: JSON with the full image's "width" and "height". */
    public static final String MIME_TYPE_INFO = "application/json+imageSize";

    public static boolean isType(Message message) {
        if (message == null) return false;
        List<MessagePart> parts = message.getMessageParts();
        return parts.size() == 3
                && parts.get(0).getMimeType().startsWith("image/")
                && MIME_TYPE_PREVIEW.equals(parts.get(1).getMimeType())
                && MIME_TYPE_INFO.equals(parts.get(2).getMimeType());
    }

    public static String getMessagePreview(Context context, Message message) {
        return context.getString(R.string.atlas_message_preview_image);
    }
}
