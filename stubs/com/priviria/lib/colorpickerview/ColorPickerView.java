/*
 * Stands in for the HSV ColorPickerView library (no registry serves it): a saturation/value
 * square with a hue bar beside it. Dragging in either changes the colour and tells the
 * OnColorChangedListener. Only the members the app calls.
 */
package com.priviria.lib.colorpickerview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ComposeShader;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.RectF;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

public class ColorPickerView extends View {

    public interface OnColorChangedListener {
        void onColorChanged(int color);
    }

    private final float[] hsv = {0f, 0f, 1f};
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint tracker = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF svRect = new RectF();
    private final RectF hueRect = new RectF();
    private final float density;
    private OnColorChangedListener listener;
    /** 1 while dragging in the square, 2 in the hue bar */
    private int dragging;

    public ColorPickerView(Context context) {
        this(context, null);
    }

    public ColorPickerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        density = getResources().getDisplayMetrics().density;
        tracker.setStyle(Paint.Style.STROKE);
        tracker.setStrokeWidth(2 * density);
        tracker.setColor(Color.WHITE);
    }

    public void setOnColorChangedListener(OnColorChangedListener listener) {
        this.listener = listener;
    }

    /**
     * Always fully opaque in this stub: the alpha of a colour given to setColor is dropped, unlike
     * the library's picker, which keeps that alpha and returns it here.
     */
    public int getColor() {
        return Color.HSVToColor(0xFF, hsv);
    }

    public void setColor(int color, boolean callback) {
        Color.colorToHSV(color, hsv);
        invalidate();
        if (callback && listener != null) listener.onColorChanged(getColor());
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        float pad = 8 * density, hueWidth = 30 * density;
        svRect.set(pad, pad, w - hueWidth - 3 * pad, h - pad);
        hueRect.set(w - hueWidth - pad, pad, w - pad, h - pad);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (svRect.width() <= 0 || svRect.height() <= 0) return;
        int pure = Color.HSVToColor(new float[]{hsv[0], 1f, 1f});
        Shader value = new LinearGradient(svRect.left, svRect.top, svRect.left, svRect.bottom, Color.WHITE, Color.BLACK, Shader.TileMode.CLAMP);
        Shader sat = new LinearGradient(svRect.left, svRect.top, svRect.right, svRect.top, Color.WHITE, pure, Shader.TileMode.CLAMP);
        paint.setShader(new ComposeShader(value, sat, PorterDuff.Mode.MULTIPLY));
        canvas.drawRect(svRect, paint);

        int[] hues = new int[7];
        for (int i = 0; i < hues.length; i++) hues[i] = Color.HSVToColor(new float[]{360f - i * 60f, 1f, 1f});
        paint.setShader(new LinearGradient(0, hueRect.top, 0, hueRect.bottom, hues, null, Shader.TileMode.CLAMP));
        canvas.drawRect(hueRect, paint);
        paint.setShader(null);

        canvas.drawCircle(svRect.left + hsv[1] * svRect.width(), svRect.top + (1f - hsv[2]) * svRect.height(), 6 * density, tracker);
        float hy = hueRect.top + (1f - hsv[0] / 360f) * hueRect.height();
        canvas.drawRect(hueRect.left - density, hy - 2 * density, hueRect.right + density, hy + 2 * density, tracker);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float x = event.getX(), y = event.getY();
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                dragging = hueRect.contains(x, y) ? 2 : svRect.contains(x, y) ? 1 : 0;
                if (dragging == 0) return false;
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (dragging == 0) return false;
                move(x, y);
                dragging = 0;
                return true;
        }
        move(x, y);
        return true;
    }

    private void move(float x, float y) {
        if (dragging == 1) {
            hsv[1] = clamp((x - svRect.left) / svRect.width());
            hsv[2] = 1f - clamp((y - svRect.top) / svRect.height());
        } else if (dragging == 2) {
            hsv[0] = (1f - clamp((y - hueRect.top) / hueRect.height())) * 360f;
            if (hsv[0] >= 360f) hsv[0] = 0f;
        } else {
            return;
        }
        invalidate();
        if (listener != null) listener.onColorChanged(getColor());
    }

    private static float clamp(float v) {
        return Math.max(0f, Math.min(1f, v));
    }
}
