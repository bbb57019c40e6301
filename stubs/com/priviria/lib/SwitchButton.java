/*
 * Stand-in for the app's own copy of a switch widget library (com.priviria.lib.SwitchButton, not
 * served). The served com.kyleduo.switchbutton lacks setDisableTouch and setCheckedSwitchColor, so
 * this is a small CompoundButton that draws a track and a thumb and has only the called members.
 */
package com.priviria.lib;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.CompoundButton;

public class SwitchButton extends CompoundButton {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF rect = new RectF();
    private boolean disableTouch, whiteChecked;

    public SwitchButton(Context context) {
        this(context, null);
    }

    public SwitchButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setClickable(true);
        // Like the original (a plain View), it keeps no state of its own across a recreate: rows
        // share the id switchButton, and restoring one saved state into all of them would fire
        // every row's listener with it.
        setSaveEnabled(false);
    }

    /** A disabled switch leaves touches to its parent (the row handles the click). */
    public void setDisableTouch(boolean disable) {
        disableTouch = disable;
    }

    /** Draws the checked track white instead of the accent colour. */
    public void setCheckedSwitchColor(boolean isWhite) {
        whiteChecked = isWhite;
        invalidate();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return !disableTouch && super.onTouchEvent(event);
    }

    @Override
    public void setChecked(boolean checked) {
        super.setChecked(checked);
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        float d = getResources().getDisplayMetrics().density;
        setMeasuredDimension(resolveSize((int) (46 * d), widthMeasureSpec), resolveSize((int) (26 * d), heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float w = getWidth(), h = getHeight(), r = h / 2f, inset = h / 8f;
        rect.set(0, 0, w, h);
        paint.setColor(isChecked() ? (whiteChecked ? 0xFFFFFFFF : 0xFF5C6BC0) : 0xFFBDBDBD);
        canvas.drawRoundRect(rect, r, r, paint);
        paint.setColor(isChecked() && whiteChecked ? 0xFF5C6BC0 : 0xFFFFFFFF);
        float cx = isChecked() ? w - r : r;
        canvas.drawCircle(cx, r, r - inset, paint);
    }
}
