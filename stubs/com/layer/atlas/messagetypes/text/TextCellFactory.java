// Stand-in for Layer's Atlas UI kit text cells (com.layer.atlas.messagetypes.text.TextCellFactory):
// the kit is not served; shows a "text/plain" message as text in a bubble styled by the list's
// MessageStyle.
package com.layer.atlas.messagetypes.text;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.layer.atlas.R;
import com.layer.atlas.messagetypes.AtlasCellFactory;
import com.layer.sdk.messaging.Message;
import com.layer.sdk.messaging.MessagePart;

import java.nio.charset.StandardCharsets;

public class TextCellFactory extends AtlasCellFactory<TextCellFactory.CellHolder> {
    public static final String MIME_TYPE = "text/plain";

    /** The first part is "text/plain". */
    public static boolean isType(Message message) {
        return message != null && !message.getMessageParts().isEmpty()
                && MIME_TYPE.equals(message.getMessageParts().get(0).getMimeType());
    }

    /** The first part's text; "" while its content is not on the device. */
    public static String getMessagePreview(Context context, Message message) {
        return text(message.getMessageParts().get(0));
    }

    private static String text(MessagePart part) {
        return part.isContentReady() ? new String(part.getData(), StandardCharsets.UTF_8) : "";
    }

    @Override
    public boolean isBindable(Message message) {
        return isType(message);
    }

    @Override
    public CellHolder createCellHolder(ViewGroup cellView, boolean isMe, LayoutInflater layoutInflater) {
        View cell = layoutInflater.inflate(R.layout.atlas_cell_text, cellView, true);
        TextView text = (TextView) cell.findViewById(R.id.cell_text);
        text.setBackgroundResource(isMe ? R.drawable.atlas_message_item_cell_me : R.drawable.atlas_message_item_cell_them);
        if (mMessageStyle != null) {
            ((GradientDrawable) text.getBackground().mutate()).setColor(isMe ? mMessageStyle.getMyBubbleColor() : mMessageStyle.getOtherBubbleColor());
            text.setTextSize(TypedValue.COMPLEX_UNIT_PX, isMe ? mMessageStyle.getMyTextSize() : mMessageStyle.getOtherTextSize());
            text.setTextColor(isMe ? mMessageStyle.getMyTextColor() : mMessageStyle.getOtherTextColor());
            text.setLinkTextColor(isMe ? mMessageStyle.getMyTextColor() : mMessageStyle.getOtherTextColor());
            text.setTypeface(isMe ? mMessageStyle.getMyTextTypeface() : mMessageStyle.getOtherTextTypeface(),
                    isMe ? mMessageStyle.getMyTextStyle() : mMessageStyle.getOtherTextStyle());
        }
        return new CellHolder(cell);
    }

    @Override
    public void bindCellHolder(CellHolder cellHolder, Message message) {
        cellHolder.textView.setText(text(message.getMessageParts().get(0)));
    }

    public static class CellHolder extends AtlasCellFactory.CellHolder {
        protected final TextView textView;

        /** cell holds a TextView with id cell_text. */
        public CellHolder(View cell) {
            textView = (TextView) cell.findViewById(R.id.cell_text);
        }
    }
}
