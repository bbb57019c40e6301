/*
 * Stands in for the small round image view library (no registry serves this one): an image view
 * drawn as a disc of the colour given to setSolidColor, with an outer ring while selected.
 */
package com.priviria.lib;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

public class CircleImageView extends AppCompatImageView {

    private final Paint fill = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint ring = new Paint(Paint.ANTI_ALIAS_FLAG);

    public CircleImageView(Context context) {
        this(context, null);
    }

    public CircleImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        fill.setColor(Color.TRANSPARENT);
        ring.setStyle(Paint.Style.STROKE);
        ring.setStrokeWidth(2 * getResources().getDisplayMetrics().density);
        ring.setColor(Color.DKGRAY);
    }

    /** "#RRGGBB" or "#AARRGGBB" */
    public void setSolidColor(String hex) {
        fill.setColor(Color.parseColor(hex));
        invalidate();
    }

    @Override
    public void setSelected(boolean selected) {
        super.setSelected(selected);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float cx = getWidth() / 2f, cy = getHeight() / 2f;
        float r = Math.min(cx, cy) - ring.getStrokeWidth();
        canvas.drawCircle(cx, cy, isSelected() ? r * 0.75f : r, fill);
        if (isSelected()) canvas.drawCircle(cx, cy, r, ring);
        super.onDraw(canvas);
    }
}
