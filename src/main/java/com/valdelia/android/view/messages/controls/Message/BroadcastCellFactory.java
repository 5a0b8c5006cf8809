/*
 * Renders broadcast messages, those whose first part has MIME type text/broadcast, as text cells
 * built from the table_row_broadcast_message layout and styled from the inherited message style.
 * isType is the shared check behind isBindable, and getMessagePreview turns the first part's bytes
 * into a preview string. createCellHolder colours the bubble and moves the image to one side or
 * the other depending on whether the current user sent the message.
 */
package com.valdelia.android.view.messages.controls.Message;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.valdelia.android.R;
import com.layer.atlas.messagetypes.text.TextCellFactory;
import com.layer.sdk.messaging.Message;
import com.layer.sdk.messaging.MessagePart;

public class BroadcastCellFactory extends  TextCellFactory {
    public static final String MIME_TYPE = "text/broadcast";

    @Override
    public boolean isBindable(Message message) {
        return BroadcastCellFactory.isType(message);
    }

    public static boolean isType(Message message) {
        // Returns false for a null message, a null part list or no parts; otherwise only the first
        // part's MIME type decides.
        return (message != null
                && message.getMessageParts() != null
                && message.getMessageParts().size() > 0
                && (message.getMessageParts().get(0).getMimeType().equals(MIME_TYPE)));
    }

    public static class CellHolder extends TextCellFactory.CellHolder {
        ImageView cellImageView;
        public CellHolder(View cell) {
            super(cell);

            this.cellImageView = (ImageView) cell.findViewById(R.id.cellImage);
        }
    }

    public static String getMessagePreview(Context context, Message message) {
        MessagePart part = message.getMessageParts().get(0);
        if (part.isContentReady()) {
            // Decodes the bytes with the platform default charset; while the part's content is not
            // ready, an empty string is returned instead.
            return new String(part.getData());
        } else {
            return "";
        }
    }

    @Override
    public BroadcastCellFactory.CellHolder createCellHolder(ViewGroup cellView, boolean isMe, LayoutInflater layoutInflater) {

        // With attachToRoot true, inflate returns cellView itself, so the lookups below search the
        // whole container.
        View cellParent = layoutInflater.inflate(R.layout.table_row_broadcast_message, cellView, true);

        // Style
        TextView textCell = (TextView) cellParent.findViewById(R.id.cell_text);
        textCell.setBackgroundResource(isMe ? R.drawable.atlas_message_item_cell_me : R.drawable.atlas_message_item_cell_them);
        ((GradientDrawable) textCell.getBackground()).setColor(isMe ? mMessageStyle.getMyBubbleColor() : mMessageStyle.getOtherBubbleColor());
        // Uses pixel units because the style holds sizes read with getDimensionPixelSize.
        textCell.setTextSize(TypedValue.COMPLEX_UNIT_PX, isMe ? mMessageStyle.getMyTextSize() : mMessageStyle.getOtherTextSize());
        textCell.setTextColor(isMe ? mMessageStyle.getMyTextColor() : mMessageStyle.getOtherTextColor());
        textCell.setLinkTextColor(isMe ? mMessageStyle.getMyTextColor() : mMessageStyle.getOtherTextColor());
        textCell.setTypeface(
                isMe ? mMessageStyle.getMyTextTypeface() : mMessageStyle.getOtherTextTypeface(),
                isMe ? mMessageStyle.getMyTextStyle() : mMessageStyle.getOtherTextStyle());


        ImageView cellImageView = (ImageView) cellParent.findViewById(R.id.cellImage);
        ViewGroup vg = ((ViewGroup) cellImageView.getParent());
        vg.removeView(cellImageView);
        // Re-inserting the image at index 0 places it before the text for the current user's
        // messages, and at index 1 after it for others.
        vg.addView(cellImageView, isMe ? 0 : 1);

        return new BroadcastCellFactory.CellHolder(cellParent);
    }
}
