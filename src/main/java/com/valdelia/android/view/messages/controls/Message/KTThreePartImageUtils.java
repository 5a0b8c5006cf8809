/*
 * Both public builders read the whole image into memory, one from a file and one from a content
 * URI. They hand the bytes to one private builder that measures the image, decodes a subsampled
 * copy, scales it to a preview and creates the Layer message. The original bytes are sent
 * unchanged as the first part, under the MIME type the decoder reported. A stream that can't be
 * opened, or bytes that don't decode as an image, surface as IOException.
 */
package com.valdelia.android.view.messages.controls.Message;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import com.layer.atlas.messagetypes.threepartimage.ThreePartImageCellFactory;
import com.layer.sdk.LayerClient;
import com.layer.sdk.messaging.Message;
import com.layer.sdk.messaging.MessageOptions;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/**
 * Builds image messages of three parts: the image as taken, a JPEG preview of at most
 * PREVIEW_MAX_SIDE pixels a side, and JSON with the image's "width" and "height".
 */
public class KTThreePartImageUtils {
    /**
     * The limit for the preview's longer side, and also the floor the subsampling loop keeps the
     * decode at.
     */
    private static final int PREVIEW_MAX_SIDE = 512;
    /**
     * JPEG quality for the preview, on the 0–100 scale.
     */
    private static final int PREVIEW_QUALITY = 75;

    public static Message newThreePartImageMessage(Context context, LayerClient layerClient, File file) throws IOException {
        return newThreePartImageMessage(layerClient, read(new FileInputStream(file)));
    }

    public static Message newThreePartImageMessage(Context context, LayerClient layerClient, Uri uri) throws IOException {
        InputStream in = context.getContentResolver().openInputStream(uri);
        // openInputStream can return null; that case becomes an IOException like the other read
        // failures.
        if (in == null) throw new IOException("cannot open " + uri);
        return newThreePartImageMessage(layerClient, read(in));
    }

    private static Message newThreePartImageMessage(LayerClient layerClient, byte[] image) throws IOException {
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        // A bounds-only decode reads width, height and MIME type without allocating pixels; its
        // null bitmap result is ignored.
        BitmapFactory.decodeByteArray(image, 0, image.length, bounds);
        int width = bounds.outWidth;
        int height = bounds.outHeight;
        // Data the decoder doesn't recognise leaves outWidth and outHeight at -1, which is caught
        // here.
        if (width <= 0 || height <= 0) throw new IOException("not an image");

        // Decoded at the largest power-of-two reduction that still covers the preview size.
        BitmapFactory.Options options = new BitmapFactory.Options();
        // The sample size doubles as long as halving once more still keeps the longer side at or
        // above 512. For 4000 px: 4000/2=2000 and 4000/4=1000 pass, then 4000/8=500 stops the
        // loop, so inSampleSize is 4 and the decode is about 1000 px.
        options.inSampleSize = 1;
        while (Math.max(width, height) / (options.inSampleSize * 2) >= PREVIEW_MAX_SIDE) options.inSampleSize *= 2;
        Bitmap bitmap = BitmapFactory.decodeByteArray(image, 0, image.length, options);
        if (bitmap == null) throw new IOException("cannot decode the image");
        // The scale shrinks the longer side to 512 and never enlarges: a 1000x750 decode gives
        // 0.512 and a 512x384 preview, while a 300x200 image stays 300x200.
        float scale = Math.min(1f, (float) PREVIEW_MAX_SIDE / Math.max(bitmap.getWidth(), bitmap.getHeight()));
        Bitmap preview = Bitmap.createScaledBitmap(bitmap, Math.max(1, Math.round(bitmap.getWidth() * scale)),
                Math.max(1, Math.round(bitmap.getHeight() * scale)), true);
        ByteArrayOutputStream previewBytes = new ByteArrayOutputStream();
        preview.compress(Bitmap.CompressFormat.JPEG, PREVIEW_QUALITY, previewBytes);

        String info;
        try {
            // These are the original image's width and height, not the preview's.
            info = new JSONObject().put("width", width).put("height", height).toString();
        } catch (JSONException e) {
            throw new IOException(e.toString());
        }

        // Falls back to image/jpeg when the decoder reports no MIME type.
        String mimeType = bounds.outMimeType != null ? bounds.outMimeType : "image/jpeg";
        // KTThreePartImageCellFactory reads the parts in this order: full image, preview, info.
        return layerClient.newMessage(new MessageOptions(),
                layerClient.newMessagePart(mimeType, image),
                layerClient.newMessagePart(ThreePartImageCellFactory.MIME_TYPE_PREVIEW, previewBytes.toByteArray()),
                layerClient.newMessagePart(ThreePartImageCellFactory.MIME_TYPE_INFO, info.getBytes(StandardCharsets.UTF_8)));
    }

    private static byte[] read(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1) out.write(buffer, 0, count);
            return out.toByteArray();
        } finally {
            // Closed in finally so the stream is released even when a read fails.
            in.close();
        }
    }
}
