/*
 * Draws ten filled dots on a ring and makes them spin by rotating the whole view, not by
 * redrawing. onMeasure fixes the drawing square and dot size from the smaller measured side, and
 * onDraw places the dots from those values. The spinning is a RotateAnimation built once in
 * initPaint and started by startAnim. Because the rotation pivots on the view's center, the ring
 * only turns in place when the view is square.
 */
package com.priviria.lib;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;

import androidx.core.content.ContextCompat;

import com.priviria.decodiary.R;

public class CircularLoadingView extends View {

    private float mWidth = 0;
    private float mAnimatedValue = 0;
    private int mStartAngle = 0;
    /**
     * Dot radius; it keeps this default only until the first measure pass replaces it with a
     * size-based value.
     */
    private float mMaxRadius = 4.0f;
    private Paint mPaintRound;

    private Context context;
    RotateAnimation mProgerssRotateAnim;

    public CircularLoadingView(Context context) {
        this(context, null);
    }

    public CircularLoadingView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CircularLoadingView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        this.context = context;

        initPaint();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // The smaller side is used so the ring fits inside both dimensions.
        if (getMeasuredWidth() > getMeasuredHeight()) {
            mWidth = getMeasuredHeight();
        } else {
            mWidth = getMeasuredWidth();
        }

        // Example: a 220 px square gives dots of radius 10.
        mMaxRadius = mWidth / 22;
    }


    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Ten dots placed on a circle, 36 degrees apart
        for (int i = 0; i < 10; ++i) {
            // Centers sit mMaxRadius inside the edge so whole dots stay in the square; with 220 px
            // the ring radius is 110 - 10 = 100.
            float cx = (float) ((mWidth / 2 - mMaxRadius) * Math.cos(mStartAngle + i * 36 * Math.PI / 180));
            float cy = (float) ((mWidth / 2 - mMaxRadius) * Math.sin(mStartAngle + i * 36 * Math.PI / 180));

            // Subtracting from the half width moves the ring's origin to the center of the
            // top-left mWidth square.
            float dx = mWidth / 2 - cx;
            float dy = mWidth / 2 - cy;

            canvas.drawCircle(dx, dy, mMaxRadius, mPaintRound);
        }
    }

    private void initPaint() {
        mPaintRound = new Paint();
        mPaintRound.setAntiAlias(true);
        mPaintRound.setStyle(Paint.Style.FILL);
        mPaintRound.setColor(ContextCompat.getColor(context, R.color.colorPrimary));

        // Pivot at half the view's own width and height, so the view turns about its center;
        // repeating forever with a linear interpolator gives a constant spin speed.
        mProgerssRotateAnim = new RotateAnimation(0, 360, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        mProgerssRotateAnim.setRepeatCount(Animation.INFINITE);
        mProgerssRotateAnim.setInterpolator(new LinearInterpolator());
        mProgerssRotateAnim.setFillAfter(true);

    }

    public void startAnim() {
        // Clearing first means a second call restarts the spin instead of layering a new one; one
        // full turn takes 3.5 seconds.
        stopAnim();
        mProgerssRotateAnim.setDuration(3500);
        startAnimation(mProgerssRotateAnim);
    }

    public void stopAnim() {
        clearAnimation();
    }


}
