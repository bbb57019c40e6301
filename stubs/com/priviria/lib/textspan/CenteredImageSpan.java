// Stands in for the textspan library's CenteredImageSpan (not on Maven Central): an ImageSpan
// drawn centred on the text line instead of on the baseline, optionally scaled.
package com.priviria.lib.textspan;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.text.style.ImageSpan;

public class CenteredImageSpan extends ImageSpan {

    private final float scale;
    private Drawable drawable;

    public CenteredImageSpan(Context context, int resourceId) {
        this(context, resourceId, 1f);
    }

    public CenteredImageSpan(Context context, int resourceId, float scale) {
        super(context, resourceId);
        this.scale = scale;
    }

    private Drawable cachedDrawable(Paint paint) {
        if (drawable == null) {
            drawable = getDrawable();
            int w = drawable.getIntrinsicWidth();
            int h = drawable.getIntrinsicHeight();
            // shapes without a size take six tenths of the font height
            if (w <= 0 || h <= 0) {
                Paint.FontMetricsInt pfm = paint.getFontMetricsInt();
                w = h = Math.round((pfm.descent - pfm.ascent) * 0.6f);
            }
            drawable.setBounds(0, 0, Math.round(w * scale), Math.round(h * scale));
        }
        return drawable;
    }

    @Override
    public int getSize(Paint paint, CharSequence text, int start, int end, Paint.FontMetricsInt fm) {
        Rect rect = cachedDrawable(paint).getBounds();
        if (fm != null) {
            Paint.FontMetricsInt pfm = paint.getFontMetricsInt();
            int centerY = pfm.ascent + (pfm.descent - pfm.ascent) / 2;
            fm.ascent = Math.min(pfm.ascent, centerY - rect.height() / 2);
            fm.descent = Math.max(pfm.descent, centerY + rect.height() / 2);
            fm.top = fm.ascent;
            fm.bottom = fm.descent;
        }
        return rect.right;
    }

    @Override
    public void draw(Canvas canvas, CharSequence text, int start, int end, float x,
                     int top, int y, int bottom, Paint paint) {
        Drawable d = cachedDrawable(paint);
        Paint.FontMetricsInt pfm = paint.getFontMetricsInt();
        int transY = y + (pfm.descent + pfm.ascent) / 2 - d.getBounds().height() / 2;
        canvas.save();
        canvas.translate(x, transY);
        d.draw(canvas);
        canvas.restore();
    }
}
