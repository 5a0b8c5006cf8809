package com.valdelia.android.util;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.util.HashMap;
import java.util.Map;

/**
 * Keeps the bitmaps made from drawable resources at a given size, so each is decoded and scaled
 * once.
 */
public class BitmapHolder {

    private static final Map<String, Bitmap> bitmaps = new HashMap<String, Bitmap>();

    /**
     * The drawable resource as a bitmap of width x height pixels, or null when it cannot be
     * decoded.
     */
    public static synchronized Bitmap getBitmap(Resources resources, int width, int height, int resourceId) {
        String key = resourceId + ":" + width + "x" + height;
        Bitmap bitmap = bitmaps.get(key);
        if (bitmap == null || bitmap.isRecycled()) {
            Bitmap source = BitmapFactory.decodeResource(resources, resourceId);
            if (source == null) {
                return null;
            }
            bitmap = Bitmap.createScaledBitmap(source, Math.max(width, 1), Math.max(height, 1), true);
            bitmaps.put(key, bitmap);
        }
        return bitmap;
    }
}
