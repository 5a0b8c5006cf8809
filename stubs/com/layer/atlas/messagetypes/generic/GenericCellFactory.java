// Stand-in for Layer's Atlas UI kit fallback cells
// (com.layer.atlas.messagetypes.generic.GenericCellFactory): the kit is not served; shows any
// message as the list of its parts' types and sizes.
package com.layer.atlas.messagetypes.generic;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.layer.atlas.R;
import com.layer.atlas.messagetypes.AtlasCellFactory;
import com.layer.sdk.messaging.Message;
import com.layer.sdk.messaging.MessagePart;

public class GenericCellFactory extends AtlasCellFactory<GenericCellFactory.CellHolder> {

    /** For example "image/png (2048 bytes), application/json (80 bytes)". */
    public static String getPreview(Context context, Message message) {
        StringBuilder preview = new StringBuilder();
        for (MessagePart part : message.getMessageParts()) {
            if (preview.length() > 0) preview.append(", ");
            preview.append(part.getMimeType());
            if (part.isContentReady()) preview.append(" (").append(part.getData().length).append(" bytes)");
        }
        return preview.toString();
    }

    /** Every message. */
    @Override
    public boolean isBindable(Message message) {
        return true;
    }

    @Override
    public CellHolder createCellHolder(ViewGroup cellView, boolean isMe, LayoutInflater layoutInflater) {
        View cell = layoutInflater.inflate(R.layout.atlas_cell_text, cellView, true);
        TextView text = (TextView) cell.findViewById(R.id.cell_text);
        text.setBackgroundResource(isMe ? R.drawable.atlas_message_item_cell_me : R.drawable.atlas_message_item_cell_them);
        return new CellHolder(text);
    }

    @Override
    public void bindCellHolder(CellHolder cellHolder, Message message) {
        cellHolder.textView.setText(getPreview(cellHolder.textView.getContext(), message));
    }

    public static class CellHolder extends AtlasCellFactory.CellHolder {
        final TextView textView;

        CellHolder(TextView textView) {
            this.textView = textView;
        }
    }
}
