/*
 * Stands in for the FlipView library (a round view that flips between a front and a rear face;
 * the served eu.davidea build needs Java 21 class files). Only flipSilently is called: it turns
 * to the rear face (a filled disc with a check mark, "selected") or back to the front face (an
 * empty disc) without animation.
 */
package com.priviria.lib.flipview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

public class FlipView extends View {

    private final Paint front = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint rear = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint check = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path checkPath = new Path();
    private boolean flipped;

    public FlipView(Context context) {
        this(context, null);
    }

    public FlipView(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = getResources().getDisplayMetrics().density;
        front.setStyle(Paint.Style.STROKE);
        front.setStrokeWidth(2 * density);
        front.setColor(Color.parseColor("#BDBDBD"));
        rear.setColor(Color.parseColor("#5C6BC0"));
        check.setStyle(Paint.Style.STROKE);
        check.setStrokeWidth(2.5f * density);
        check.setStrokeCap(Paint.Cap.ROUND);
        check.setColor(Color.WHITE);
    }

    /** true shows the rear face, false the front face */
    public final void flipSilently(boolean showRear) {
        flipped = showRear;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float cx = getWidth() / 2f, cy = getHeight() / 2f;
        float r = Math.min(cx, cy) - front.getStrokeWidth();
        if (!flipped) {
            canvas.drawCircle(cx, cy, r, front);
            return;
        }
        canvas.drawCircle(cx, cy, r, rear);
        checkPath.reset();
        checkPath.moveTo(cx - r * 0.45f, cy);
        checkPath.lineTo(cx - r * 0.1f, cy + r * 0.35f);
        checkPath.lineTo(cx + r * 0.45f, cy - r * 0.3f);
        canvas.drawPath(checkPath, check);
    }
}
