/*
 * Loads fonts from the "fonts/" asset folder, building each Typeface once and reusing it on later
 * calls.
 */
package com.valdelia.android.util;

import android.content.Context;
import android.graphics.Typeface;

import java.util.HashMap;

public class FontUtil {

    /**
     * Static and never cleared, so it keeps one entry per distinct font name for the life of the
     * process.
     */
    private static HashMap<String, Typeface> cachedTypefaces = new HashMap<String, Typeface>();

    /**
     * Get the typeface from asset
     */
    public static Typeface getTypeFace(Context context, String fontName) {
        if (cachedTypefaces.get(fontName) == null) {
            cachedTypefaces.put(fontName, Typeface.createFromAsset(context.getAssets(), "fonts/" + fontName));
        }
        return cachedTypefaces.get(fontName);
    }
}
