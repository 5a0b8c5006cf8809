/*
 * Binds three-part image messages to image cells. isBindable defers to the library's
 * ThreePartImageCellFactory. bindCellHolder reads the third part's size JSON to shape the view,
 * then loads the second part, the preview, through Picasso from a cache file. onScrollStateChanged
 * pauses and resumes those loads, which all carry this factory as their Picasso tag. Parts are
 * read by position, so a message needs at least three parts in that order.
 */
package com.valdelia.android.view.messages.controls.Message;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.valdelia.android.R;
import com.valdelia.android.util.DebugLog;
import com.layer.atlas.messagetypes.AtlasCellFactory;
import com.layer.atlas.messagetypes.threepartimage.ThreePartImageCellFactory;
import com.layer.sdk.LayerClient;
import com.layer.sdk.messaging.Message;
import com.layer.sdk.messaging.MessagePart;
import com.squareup.picasso.Picasso;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

/**
 * Shows a three-part image message (KTThreePartImageUtils) by its preview part, in a cell with the
 * image's proportions, at most atlas_cell_max_width a side.
 */
public class KTThreePartImageCellFactory extends AtlasCellFactory<KTThreePartImageCellFactory.CellHolder> {
    private static final String TAG = "KTThreePartImageCellFactory";

    private final Context context;
    /**
     * Shared by every load and by the pause and resume calls.
     */
    private final Picasso picasso;

    public KTThreePartImageCellFactory(Context context, LayerClient layerClient, Picasso picasso) {
        this.context = context;
        this.picasso = picasso;
    }

    @Override
    public boolean isBindable(Message message) {
        return ThreePartImageCellFactory.isType(message);
    }

    @Override
    public CellHolder createCellHolder(ViewGroup cellView, boolean isMe, LayoutInflater layoutInflater) {
        View cell = layoutInflater.inflate(com.layer.atlas.R.layout.atlas_cell_image, cellView, true);
        return new CellHolder((ImageView) cell.findViewById(R.id.atlas_cell_image));
    }

    @Override
    public void bindCellHolder(CellHolder cellHolder, Message message) {
        MessagePart preview = message.getMessageParts().get(1);
        MessagePart info = message.getMessageParts().get(2);
        ImageView imageView = cellHolder.imageView;
        // Cleared so a recycled cell doesn't show the previous message's picture while this one
        // loads, or when its preview isn't ready.
        imageView.setImageDrawable(null);

        int maxSide = context.getResources().getDimensionPixelSize(R.dimen.atlas_cell_max_width);
        ViewGroup.LayoutParams params = imageView.getLayoutParams();
        // The default is a maxSide square, which stays when the info part isn't ready or can't be
        // read.
        params.width = params.height = maxSide;
        if (info.isContentReady()) {
            try {
                JSONObject size = new JSONObject(new String(info.getData(), StandardCharsets.UTF_8));
                int width = size.getInt("width");
                int height = size.getInt("height");
                // The longer side gets maxSide and the other is scaled by integer division, never
                // below 1: with maxSide 600, a 4000x3000 image gives 600x450 and a 1000x3000 image
                // gives 200x600.
                if (width >= height) params.height = Math.max(1, maxSide * height / width);
                else params.width = Math.max(1, maxSide * width / height);
            } catch (JSONException e) {
                DebugLog.e(TAG, "Bad image size: " + e);
            }
        }
        imageView.setLayoutParams(params);

        if (!preview.isContentReady()) return;
        // Picasso loads files, not bytes: the preview is written once to the cache, named by message.
        File file = new File(new File(context.getCacheDir(), "kt-image-previews"),
                Integer.toHexString(message.getId().toString().hashCode()) + "-" + preview.getData().length + ".jpg");
        // The name joins the message id's hash in hex with the preview's byte length, for example
        // "1a2b3c-48213.jpg". A file that exists is reused without being rewritten.
        try {
            if (!file.exists()) {
                // The mkdirs result isn't checked; if the directory is still missing, the stream
                // open throws and the catch below handles it.
                file.getParentFile().mkdirs();
                FileOutputStream out = new FileOutputStream(file);
                try {
                    out.write(preview.getData());
                } finally {
                    out.close();
                }
            }
        } catch (IOException e) {
            DebugLog.e(TAG, e.toString());
            // A failed write can leave a partial file; deleting it keeps the exists() check from
            // reusing it on the next bind.
            file.delete();
            return;
        }
        // The tag ties this load to the pauseTag and resumeTag calls in onScrollStateChanged.
        picasso.load(file).tag(this).into(imageView);
    }

    /** Image loads wait while the list flings. */
    @Override
    public void onScrollStateChanged(int newState) {
        // Any other state, idle or dragging, resumes them.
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
