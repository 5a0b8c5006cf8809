// Stand-in for Layer's Atlas UI kit avatar view (com.layer.atlas.AtlasAvatar): the kit is not
// served; a round avatar of one or more participants: the picture of a single participant that
// has one (loaded through Picasso), otherwise their initials, in the colours of an AvatarStyle.
package com.layer.atlas;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.View;

import com.layer.atlas.provider.Participant;
import com.layer.atlas.provider.ParticipantProvider;
import com.layer.atlas.util.AvatarStyle;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class AtlasAvatar extends View {
    private ParticipantProvider participantProvider;
    private Picasso picasso;
    private final List<String> participantIds = new ArrayList<String>();
    private final Paint backgroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint imagePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Bitmap picture;
    // Picasso keeps targets weakly, so the one loading is held here.
    private Target pictureTarget;

    public AtlasAvatar(Context context) {
        this(context, null);
    }

    public AtlasAvatar(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AtlasAvatar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setStrokeWidth(getResources().getDisplayMetrics().density);
        textPaint.setTextAlign(Paint.Align.CENTER);
    }

    public AtlasAvatar init(ParticipantProvider participantProvider, Picasso picasso) {
        this.participantProvider = participantProvider;
        this.picasso = picasso;
        return this;
    }

    public AtlasAvatar setStyle(AvatarStyle style) {
        backgroundPaint.setColor(style.getAvatarBackgroundColor());
        borderPaint.setColor(style.getAvatarBorderColor());
        textPaint.setColor(style.getAvatarTextColor());
        textPaint.setTypeface(style.getAvatarTextTypeface());
        invalidate();
        return this;
    }

    public AtlasAvatar setParticipants(String... ids) {
        participantIds.clear();
        participantIds.addAll(Arrays.asList(ids));
        picture = null;
        if (pictureTarget != null && picasso != null) picasso.cancelRequest(pictureTarget);
        pictureTarget = null;
        Participant single = participantIds.size() == 1 ? participant(participantIds.get(0)) : null;
        Uri url = single == null ? null : single.getAvatarUrl();
        if (url != null && picasso != null) {
            pictureTarget = new Target() {
                @Override
                public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                    picture = bitmap;
                    invalidate();
                }

                @Override
                public void onBitmapFailed(Drawable errorDrawable) {
                }

                @Override
                public void onPrepareLoad(Drawable placeHolderDrawable) {
                }
            };
            picasso.load(url).into(pictureTarget);
        }
        invalidate();
        return this;
    }

    private Participant participant(String id) {
        return participantProvider == null ? null : participantProvider.getParticipant(id);
    }

    /**
     * One participant: the first letters of their first and last names ("Ann Lee" gives "AL");
     * more: the first letter of each of the first two. "?" for an unknown participant.
     */
    String initials() {
        StringBuilder initials = new StringBuilder();
        for (String id : participantIds) {
            Participant participant = participant(id);
            String name = participant == null || participant.getName() == null ? "" : participant.getName().trim();
            if (name.isEmpty()) {
                initials.append('?');
            } else if (participantIds.size() == 1) {
                String[] words = name.split("\\s+");
                initials.append(words[0].charAt(0));
                if (words.length > 1) initials.append(words[words.length - 1].charAt(0));
            } else {
                initials.append(name.charAt(0));
            }
            if (initials.length() >= 2) break;
        }
        return initials.toString().toUpperCase();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float cx = getWidth() / 2f;
        float cy = getHeight() / 2f;
        float radius = Math.min(getWidth(), getHeight()) / 2f - borderPaint.getStrokeWidth();
        if (radius <= 0) return;
        if (picture != null) {
            BitmapShader shader = new BitmapShader(picture, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
            Matrix matrix = new Matrix();
            float scale = 2 * radius / Math.min(picture.getWidth(), picture.getHeight());
            matrix.setScale(scale, scale);
            matrix.postTranslate(cx - picture.getWidth() * scale / 2, cy - picture.getHeight() * scale / 2);
            shader.setLocalMatrix(matrix);
            imagePaint.setShader(shader);
            canvas.drawCircle(cx, cy, radius, imagePaint);
        } else {
            canvas.drawCircle(cx, cy, radius, backgroundPaint);
            textPaint.setTextSize(radius * 0.8f);
            canvas.drawText(initials(), cx, cy - (textPaint.descent() + textPaint.ascent()) / 2, textPaint);
        }
        canvas.drawCircle(cx, cy, radius, borderPaint);
    }
}
