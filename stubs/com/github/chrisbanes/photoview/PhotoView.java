/*
 * Stands in for chrisbanes' PhotoView 2.x (served only by JitPack): an image view that fits its
 * picture and zooms it with a pinch, up to setMaximumScale, or with a double tap. A plain tap
 * reaches the OnClickListener.
 */
package com.github.chrisbanes.photoview;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

import androidx.appcompat.widget.AppCompatImageView;

/**
 * Shows a drawable fitted centre-inside by base, while pinch, double-tap and drag changes build up
 * in zoom; apply multiplies the two into draw and sets it as the image matrix. A new drawable or
 * view size refits and drops the zoom, and scale is kept between 1 and maxScale.
 */
public class PhotoView extends AppCompatImageView {

    private final Matrix base = new Matrix();
    private final Matrix zoom = new Matrix();
    private final Matrix draw = new Matrix();
    private float scale = 1f;
    private float maxScale = 3f;
    private final ScaleGestureDetector scaleDetector;
    private final GestureDetector gestureDetector;

    public PhotoView(Context context) {
        this(context, null);
    }

    public PhotoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        super.setScaleType(ScaleType.MATRIX);
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                zoomBy(detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
                return true;
            }
        });
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                return performClick();
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                // Double tap switches between 1 and min(2, maxScale); the library's PhotoView
                // instead steps through its medium and maximum scales.
                zoomBy(scale > 1f ? 1f / scale : Math.min(2f, maxScale), e.getX(), e.getY());
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float dx, float dy) {
                if (scale <= 1f) return false;
                zoom.postTranslate(-dx, -dy);
                apply();
                return true;
            }
        });
    }

    public void setMaximumScale(float maximumScale) {
        maxScale = maximumScale;
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        fit();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        fit();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        scaleDetector.onTouchEvent(event);
        gestureDetector.onTouchEvent(event);
        // While zoomed in, the pager behind must not take the drag.
        if (getParent() != null) getParent().requestDisallowInterceptTouchEvent(scale > 1f);
        return true;
    }

    private void zoomBy(float factor, float fx, float fy) {
        float next = Math.max(1f, Math.min(maxScale, scale * factor));
        zoom.postScale(next / scale, next / scale, fx, fy);
        scale = next;
        if (scale == 1f) zoom.reset();
        apply();
    }

    /** The picture centred inside the view (fitCenter); zoom resets. */
    private void fit() {
        if (base == null) return; // called by the super constructor, before the fields are set
        Drawable d = getDrawable();
        zoom.reset();
        scale = 1f;
        base.reset();
        if (d != null && getWidth() > 0 && getHeight() > 0 && d.getIntrinsicWidth() > 0 && d.getIntrinsicHeight() > 0) {
            base.setRectToRect(new RectF(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight()),
                    new RectF(0, 0, getWidth(), getHeight()), Matrix.ScaleToFit.CENTER);
        }
        apply();
    }

    private void apply() {
        draw.set(base);
        draw.postConcat(zoom);
        setImageMatrix(draw);
    }
}
