// Stands in for the LoadingView library's CircularZoom (ldoublem LVCircularZoom, not on Maven
// Central): three dots in a row that grow and shrink one after the other while it runs.
package com.priviria.lib.loadingview;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.LinearInterpolator;

public class CircularZoom extends View {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private ValueAnimator animator;
    private float phase = 0f;

    public CircularZoom(Context context) {
        this(context, null);
    }

    public CircularZoom(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CircularZoom(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.GRAY);
    }

    public void setViewColor(int color) {
        paint.setColor(color);
        invalidate();
    }

    // duration: the time of one grow-and-shrink pass over the three dots, in ms
    public void startAnim(int duration) {
        stopAnim();
        animator = ValueAnimator.ofFloat(0f, 1f);
        animator.setDuration(duration * 3L);
        animator.setInterpolator(new LinearInterpolator());
        animator.setRepeatCount(ValueAnimator.INFINITE);
        animator.addUpdateListener(a -> {
            phase = (float) a.getAnimatedValue();
            invalidate();
        });
        animator.start();
    }

    public void stopAnim() {
        if (animator != null) {
            animator.cancel();
            animator = null;
        }
        phase = 0f;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float w = getWidth(), h = getHeight();
        float maxR = Math.min(w / 6f, h / 2f);
        for (int i = 0; i < 3; i++) {
            // each dot peaks a third of a cycle after the one before it
            float p = (phase - i / 3f + 1f) % 1f;
            float scale = 0.4f + 0.6f * (float) Math.abs(Math.sin(Math.PI * p));
            canvas.drawCircle(w / 6f + i * w / 3f, h / 2f, maxR * scale, paint);
        }
    }
}
