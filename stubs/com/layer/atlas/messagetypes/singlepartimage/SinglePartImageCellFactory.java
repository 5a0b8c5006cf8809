// Stand-in for Layer's Atlas UI kit single-part image cells
// (com.layer.atlas.messagetypes.singlepartimage.SinglePartImageCellFactory): the kit is not
// served; shows a message of one "image/..." part as a picture, loaded through Picasso from a
// cached copy of the part.
package com.layer.atlas.messagetypes.singlepartimage;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.layer.atlas.R;
import com.layer.atlas.messagetypes.AtlasCellFactory;
import com.layer.sdk.LayerClient;
import com.layer.sdk.messaging.Message;
import com.layer.sdk.messaging.MessagePart;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;

public class SinglePartImageCellFactory extends AtlasCellFactory<SinglePartImageCellFactory.CellHolder> {
    private final Context context;
    private final Picasso picasso;

    public SinglePartImageCellFactory(Context context, LayerClient layerClient, Picasso picasso) {
        this.context = context;
        this.picasso = picasso;
    }

    public static boolean isType(Message message) {
        if (message == null) return false;
        List<MessagePart> parts = message.getMessageParts();
        return parts.size() == 1 && parts.get(0).getMimeType().startsWith("image/");
    }

    public static String getMessagePreview(Context context, Message message) {
        return context.getString(R.string.atlas_message_preview_image);
    }

    @Override
    public boolean isBindable(Message message) {
        return isType(message);
    }

    @Override
    public CellHolder createCellHolder(ViewGroup cellView, boolean isMe, LayoutInflater layoutInflater) {
        View cell = layoutInflater.inflate(R.layout.atlas_cell_image, cellView, true);
        return new CellHolder((ImageView) cell.findViewById(R.id.atlas_cell_image));
    }

    @Override
    public void bindCellHolder(CellHolder cellHolder, Message message) {
        MessagePart part = message.getMessageParts().get(0);
        cellHolder.imageView.setImageDrawable(null);
        if (!part.isContentReady()) return;
        // Picasso loads files, not bytes: the part is written once to the cache, named by message.
        File file = new File(new File(context.getCacheDir(), "atlas-images"),
                Integer.toHexString(message.getId().toString().hashCode()) + "-" + part.getData().length);
        try {
            if (!file.exists()) {
                file.getParentFile().mkdirs();
                FileOutputStream out = new FileOutputStream(file);
                try {
                    out.write(part.getData());
                } finally {
                    out.close();
                }
            }
        } catch (IOException e) {
            return;
        }
        picasso.load(file).tag(this).into(cellHolder.imageView);
    }

    /** Image loads wait while the list flings. */
    @Override
    public void onScrollStateChanged(int newState) {
        if (newState == RecyclerView.SCROLL_STATE_SETTLING) picasso.pauseTag(this);
        else picasso.resumeTag(this);
    }

    public static class CellHolder extends AtlasCellFactory.CellHolder {
        final ImageView imageView;

        CellHolder(ImageView imageView) {
            this.imageView = imageView;
        }
    }
}
