package com.valdelia.android.view.logs.log;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.valdelia.android.util.Util;

/**
 * The pad a signature is drawn on with a finger: black strokes on a clear background. What is
 * drawn is kept in a bitmap the size of the view, so SignatureActivity can take it from the
 * drawing cache; a signature saved earlier can be laid in with setBitmap and drawn over.
 */
public class SignatureView extends View {

    private final Paint strokePaint = new Paint();
    private final Paint bitmapPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
    private final Path path = new Path();

    private Bitmap signatureBitmap;
    private Canvas signatureCanvas;
    /**
     * A bitmap given before the pad has a size, laid in once it has one.
     */
    private Bitmap pendingBitmap;
    private float lastX;
    private float lastY;

    private TouchCallback touchCallback;

    public SignatureView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setWillNotDraw(false);

        strokePaint.setAntiAlias(true);
        strokePaint.setColor(Color.BLACK);
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setStrokeJoin(Paint.Join.ROUND);
        strokePaint.setStrokeCap(Paint.Cap.ROUND);
        strokePaint.setStrokeWidth(Util.dipToPixels(context, 3));
    }

    /**
     * Told when a stroke starts.
     */
    public void setTouchCallback(TouchCallback touchCallback) {
        this.touchCallback = touchCallback;
    }

    /**
     * Replaces the pad's content with bitmap, scaled to the pad.
     */
    public void setBitmap(Bitmap bitmap) {
        clearSignature();
        if (bitmap != null && signatureCanvas == null) {
            pendingBitmap = bitmap;
        } else if (bitmap != null) {
            signatureCanvas.drawBitmap(bitmap, null, new Rect(0, 0, getWidth(), getHeight()), bitmapPaint);
        }
    }

    public void clearSignature() {
        path.reset();
        pendingBitmap = null;
        if (signatureBitmap != null) {
            signatureBitmap.eraseColor(Color.TRANSPARENT);
        }
        invalidate();
    }

    /**
     * The signature is scaled with the pad (SignatureActivity sizes the pad after it is first laid
     * out).
     */
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (w <= 0 || h <= 0) {
            return;
        }
        Bitmap old = signatureBitmap;
        signatureBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        signatureCanvas = new Canvas(signatureBitmap);
        if (pendingBitmap != null) {
            old = pendingBitmap;
            pendingBitmap = null;
        }
        if (old != null) {
            signatureCanvas.drawBitmap(old, null, new Rect(0, 0, w, h), bitmapPaint);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (signatureBitmap != null) {
            canvas.drawBitmap(signatureBitmap, 0, 0, bitmapPaint);
        }
        canvas.drawPath(path, strokePaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float x = event.getX();
        float y = event.getY();
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                if (getParent() != null) {
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
                path.reset();
                path.moveTo(x, y);
                // A tap leaves a dot.
                path.lineTo(x + 0.1f, y);
                lastX = x;
                lastY = y;
                if (touchCallback != null) {
                    touchCallback.onTouch();
                }
                break;
            case MotionEvent.ACTION_MOVE:
                for (int i = 0; i < event.getHistorySize(); i++) {
                    stroke_to(event.getHistoricalX(i), event.getHistoricalY(i));
                }
                stroke_to(x, y);
                break;
            case MotionEvent.ACTION_UP:
                stroke_to(x, y);
                // The finished stroke goes into the bitmap.
                if (signatureCanvas != null) {
                    signatureCanvas.drawPath(path, strokePaint);
                }
                path.reset();
                break;
            default:
                return false;
        }
        invalidate();
        return true;
    }

    /**
     * Smooths the stroke through the midpoints of the touch points.
     */
    private void stroke_to(float x, float y) {
        path.quadTo(lastX, lastY, (x + lastX) / 2, (y + lastY) / 2);
        lastX = x;
        lastY = y;
    }

    public interface TouchCallback {
        void onTouch();
    }
}
