/*
 * Wraps a timestamp string in a Spannable and bolds the text before its first comma; with no
 * comma, or a comma at index 0, the text stays plain.
 */
package com.valdelia.android.view.messages;

import android.graphics.Typeface;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.StyleSpan;

public class MessageTimestampStyle {

    public static Spannable format(String timestamp) {
        Spannable str = new SpannableString(timestamp);
        int comma = timestamp.indexOf(',');
        if (comma > 0) {
            str.setSpan(new StyleSpan(Typeface.BOLD), 0, comma, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        return str;
    }

}
