// Stand-in for Layer's Atlas UI kit avatar style (com.layer.atlas.util.AvatarStyle): the kit is
// not served; the colours and typeface AtlasAvatar draws with.
package com.layer.atlas.util;

import android.graphics.Typeface;

public class AvatarStyle {
    private final int avatarBackgroundColor;
    private final int avatarTextColor;
    private final int avatarBorderColor;
    private final Typeface avatarTextTypeface;

    private AvatarStyle(Builder builder) {
        avatarBackgroundColor = builder.avatarBackgroundColor;
        avatarTextColor = builder.avatarTextColor;
        avatarBorderColor = builder.avatarBorderColor;
        avatarTextTypeface = builder.avatarTextTypeface;
    }

    public int getAvatarBackgroundColor() {
        return avatarBackgroundColor;
    }

    public int getAvatarTextColor() {
        return avatarTextColor;
    }

    public int getAvatarBorderColor() {
        return avatarBorderColor;
    }

    public Typeface getAvatarTextTypeface() {
        return avatarTextTypeface;
    }

    public static class Builder {
        private int avatarBackgroundColor;
        private int avatarTextColor;
        private int avatarBorderColor;
        private Typeface avatarTextTypeface;

        public Builder avatarBackgroundColor(int color) {
            avatarBackgroundColor = color;
            return this;
        }

        public Builder avatarTextColor(int color) {
            avatarTextColor = color;
            return this;
        }

        public Builder avatarBorderColor(int color) {
            avatarBorderColor = color;
            return this;
        }

        public Builder avatarTextTypeface(Typeface typeface) {
            avatarTextTypeface = typeface;
            return this;
        }

        public AvatarStyle build() {
            return new AvatarStyle(this);
        }
    }
}
