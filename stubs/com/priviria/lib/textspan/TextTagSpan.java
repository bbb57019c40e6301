// Stands in for the textspan library's TextTagSpan (not on Maven Central): draws the text it
// covers as a tag of a fixed size, centred on a background drawable (time stamps in lists).
package com.priviria.lib.textspan;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.style.ReplacementSpan;

public class TextTagSpan extends ReplacementSpan {

    private final int width;
    private final int height;
    private Typeface typeface;
    private Integer textColor;
    private int textSize;
    private Drawable background;

    public TextTagSpan(Context context, int width, int height) {
        this.width = width;
        this.height = height;
    }

    public void setTypeface(Typeface typeface) {
        this.typeface = typeface;
    }

    public void setTextColor(int textColor) {
        this.textColor = textColor;
    }

    public void setTextSize(int textSizePx) {
        this.textSize = textSizePx;
    }

    public void setBackground(Drawable background) {
        this.background = background;
    }

    @Override
    public int getSize(Paint paint, CharSequence text, int start, int end, Paint.FontMetricsInt fm) {
        if (fm != null) {
            Paint.FontMetricsInt pfm = paint.getFontMetricsInt();
            int centerY = (pfm.ascent + pfm.descent) / 2;
            fm.ascent = Math.min(pfm.ascent, centerY - height / 2);
            fm.descent = Math.max(pfm.descent, centerY + height / 2);
            fm.top = fm.ascent;
            fm.bottom = fm.descent;
        }
        return width;
    }

    @Override
    public void draw(Canvas canvas, CharSequence text, int start, int end, float x,
                     int top, int y, int bottom, Paint paint) {
        Paint.FontMetricsInt pfm = paint.getFontMetricsInt();
        int centerY = y + (pfm.ascent + pfm.descent) / 2;
        if (background != null) {
            background.setBounds((int) x, centerY - height / 2, (int) x + width, centerY + height / 2);
            background.draw(canvas);
        }
        Paint p = new Paint(paint);
        if (typeface != null) p.setTypeface(typeface);
        if (textColor != null) p.setColor(textColor);
        if (textSize > 0) p.setTextSize(textSize);
        p.setTextAlign(Paint.Align.CENTER);
        Paint.FontMetrics tfm = p.getFontMetrics();
        float baseline = centerY - (tfm.ascent + tfm.descent) / 2;
        canvas.drawText(text, start, end, x + width / 2f, baseline, p);
    }
}
