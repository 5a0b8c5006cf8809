// Stand-in for Layer's Atlas UI kit message style (com.layer.atlas.messagetypes.MessageStyle): the
// kit is not served; the text and bubble look that cell factories give the authenticated user's
// messages ("my") and everyone else's ("other").
package com.layer.atlas.messagetypes;

import android.graphics.Typeface;

public class MessageStyle {
    private final int myTextColor;
    private final int myTextStyle;
    private Typeface myTextTypeface;
    private final int myTextSize;
    private final int myBubbleColor;
    private final int otherTextColor;
    private final int otherTextStyle;
    private Typeface otherTextTypeface;
    private final int otherTextSize;
    private final int otherBubbleColor;

    private MessageStyle(Builder builder) {
        myTextColor = builder.myTextColor;
        myTextStyle = builder.myTextStyle;
        myTextTypeface = builder.myTextTypeface;
        myTextSize = builder.myTextSize;
        myBubbleColor = builder.myBubbleColor;
        otherTextColor = builder.otherTextColor;
        otherTextStyle = builder.otherTextStyle;
        otherTextTypeface = builder.otherTextTypeface;
        otherTextSize = builder.otherTextSize;
        otherBubbleColor = builder.otherBubbleColor;
    }

    public int getMyTextColor() {
        return myTextColor;
    }

    /** A Typeface style: Typeface.NORMAL, BOLD, ITALIC or BOLD_ITALIC. */
    public int getMyTextStyle() {
        return myTextStyle;
    }

    /** May be null: the default typeface in getMyTextStyle(). */
    public Typeface getMyTextTypeface() {
        return myTextTypeface;
    }

    public void setMyTextTypeface(Typeface typeface) {
        myTextTypeface = typeface;
    }

    /** In pixels. */
    public int getMyTextSize() {
        return myTextSize;
    }

    public int getMyBubbleColor() {
        return myBubbleColor;
    }

    public int getOtherTextColor() {
        return otherTextColor;
    }

    public int getOtherTextStyle() {
        return otherTextStyle;
    }

    public Typeface getOtherTextTypeface() {
        return otherTextTypeface;
    }

    public void setOtherTextTypeface(Typeface typeface) {
        otherTextTypeface = typeface;
    }

    public int getOtherTextSize() {
        return otherTextSize;
    }

    public int getOtherBubbleColor() {
        return otherBubbleColor;
    }

    public static class Builder {
        private int myTextColor;
        private int myTextStyle;
        private Typeface myTextTypeface;
        private int myTextSize;
        private int myBubbleColor;
        private int otherTextColor;
        private int otherTextStyle;
        private Typeface otherTextTypeface;
        private int otherTextSize;
        private int otherBubbleColor;

        public Builder myTextColor(int color) {
            myTextColor = color;
            return this;
        }

        public Builder myTextStyle(int style) {
            myTextStyle = style;
            return this;
        }

        public Builder myTextTypeface(Typeface typeface) {
            myTextTypeface = typeface;
            return this;
        }

        public Builder myTextSize(int size) {
            myTextSize = size;
            return this;
        }

        public Builder myBubbleColor(int color) {
            myBubbleColor = color;
            return this;
        }

        public Builder otherTextColor(int color) {
            otherTextColor = color;
            return this;
        }

        public Builder otherTextStyle(int style) {
            otherTextStyle = style;
            return this;
        }

        public Builder otherTextTypeface(Typeface typeface) {
            otherTextTypeface = typeface;
            return this;
        }

        public Builder otherTextSize(int size) {
            otherTextSize = size;
            return this;
        }

        public Builder otherBubbleColor(int color) {
            otherBubbleColor = color;
            return this;
        }

        public MessageStyle build() {
            return new MessageStyle(this);
        }
    }
}
