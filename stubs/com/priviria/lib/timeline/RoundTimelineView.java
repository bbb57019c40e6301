/*
 * Stands in for the round timeline view library (no registry serves it): a vertical line down
 * the middle with a round indicator set by setIndicatorSizeMargin (diameter, distance from the
 * top) and coloured by setIndicatorInternalColor (filled, or a ring with an inner colour).
 */
package com.priviria.lib.timeline;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

public class RoundTimelineView extends View {

    private final Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint ringPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint innerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int indicatorSize, indicatorMargin;

    public RoundTimelineView(Context context) {
        this(context, null);
    }

    public RoundTimelineView(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = getResources().getDisplayMetrics().density;
        linePaint.setColor(Color.parseColor("#DDDDDD"));
        linePaint.setStrokeWidth(Math.max(1f, density));
        ringPaint.setColor(Color.GRAY);
        innerPaint.setColor(Color.GRAY);
    }

    public void setIndicatorSizeMargin(int size, int margin) {
        indicatorSize = size;
        indicatorMargin = margin;
        invalidate();
    }

    public void setIndicatorInternalColor(int color) {
        setIndicatorInternalColor(color, color);
    }

    /** A ring of the first colour around an inner disc of the second. */
    public void setIndicatorInternalColor(int color, int internalColor) {
        ringPaint.setColor(color);
        innerPaint.setColor(internalColor);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float cx = getWidth() / 2f;
        canvas.drawLine(cx, 0, cx, getHeight(), linePaint);
        if (indicatorSize > 0) {
            float r = indicatorSize / 2f;
            float cy = indicatorMargin + r;
            canvas.drawCircle(cx, cy, r, ringPaint);
            canvas.drawCircle(cx, cy, r * 0.6f, innerPaint);
        }
    }
}
