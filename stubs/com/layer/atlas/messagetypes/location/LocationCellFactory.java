// Stand-in for Layer's Atlas UI kit location messages
// (com.layer.atlas.messagetypes.location.LocationCellFactory): the kit is not served; recognises a
// location message (one "location/coordinate" part holding JSON with "lat", "lon" and an optional
// "location" place name) and previews it.
package com.layer.atlas.messagetypes.location;

import android.content.Context;

import com.layer.atlas.R;
import com.layer.sdk.messaging.Message;
import com.layer.sdk.messaging.MessagePart;

import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;

public class LocationCellFactory {
    public static final String MIME_TYPE = "location/coordinate";

    public static boolean isType(Message message) {
        return message != null && !message.getMessageParts().isEmpty()
                && MIME_TYPE.equals(message.getMessageParts().get(0).getMimeType());
    }

    /** "Location", followed by ": " and the place name when the message has one. */
    public static String getMessagePreview(Context context, Message message) {
        String preview = context.getString(R.string.atlas_message_preview_location);
        MessagePart part = message.getMessageParts().get(0);
        if (!part.isContentReady()) return preview;
        try {
            String place = new JSONObject(new String(part.getData(), StandardCharsets.UTF_8)).optString("location", "");
            return place.isEmpty() ? preview : preview + ": " + place;
        } catch (JSONException e) {
            return preview;
        }
    }
}
