package com.valdelia.android.view.messages.controls.Message;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.valdelia.android.R;
import com.layer.atlas.messagetypes.text.TextCellFactory;
import com.layer.sdk.messaging.Message;
import com.layer.sdk.messaging.MessagePart;

import java.nio.charset.StandardCharsets;

/**
 * Notices about the conversation rather than words of a person ("text/notification" messages): a
 * small grey line in the middle of the list, without bubble, avatar or sender.
 */
public class NotificationCellFactory extends TextCellFactory {
    public static final String MIME_TYPE = "text/notification";

    @Override
    public boolean isBindable(Message message) {
        return NotificationCellFactory.isType(message);
    }

    /** The first part is "text/notification". */
    public static boolean isType(Message message) {
        return message != null
                && message.getMessageParts() != null
                && message.getMessageParts().size() > 0
                && MIME_TYPE.equals(message.getMessageParts().get(0).getMimeType());
    }

    /** The first part's text; "" until its content is ready. */
    public static String getMessagePreview(Context context, Message message) {
        MessagePart part = message.getMessageParts().get(0);
        return part.isContentReady() ? new String(part.getData(), StandardCharsets.UTF_8) : "";
    }

    @Override
    public TextCellFactory.CellHolder createCellHolder(ViewGroup cellView, boolean isMe, LayoutInflater layoutInflater) {
        View cell = layoutInflater.inflate(com.layer.atlas.R.layout.atlas_cell_text, cellView, true);
        TextView text = (TextView) cell.findViewById(R.id.cell_text);
        text.setGravity(Gravity.CENTER);
        text.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        text.setTextColor(ContextCompat.getColor(cellView.getContext(), R.color.light_grey_1));
        return new TextCellFactory.CellHolder(cell);
    }
}
