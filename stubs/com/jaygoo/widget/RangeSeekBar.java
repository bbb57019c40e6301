/*
 * Stands in for the Jay-Goo RangeSeekBar library (com.jaygoo.widget, not on Maven Central): a track
 * from 0 to 100 with a left and a right thumb that the user drags, tick mark texts spread evenly
 * under the track. setProgress moves the thumbs and, like the library, reports the change to the
 * listener with isFromUser false.
 */
package com.jaygoo.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import androidx.core.content.ContextCompat;

import com.priviria.decodiary.R;

public class RangeSeekBar extends View {
    private static final float MIN = 0f, MAX = 100f;

    private final Paint trackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint rangePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint thumbPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float density;

    private float leftValue = MIN, rightValue = MAX;
    private CharSequence[] tickMarkTextArray;
    private OnRangeChangedListener listener;
    private Boolean touchLeft;

    public RangeSeekBar(Context context) {
        this(context, null);
    }

    public RangeSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        density = getResources().getDisplayMetrics().density;
        int primary = ContextCompat.getColor(context, R.color.colorPrimary);
        trackPaint.setColor(0xFFDDDDDD);
        trackPaint.setStrokeWidth(3 * density);
        trackPaint.setStrokeCap(Paint.Cap.ROUND);
        rangePaint.setColor(primary);
        rangePaint.setStrokeWidth(3 * density);
        rangePaint.setStrokeCap(Paint.Cap.ROUND);
        thumbPaint.setColor(primary);
        textPaint.setColor(0xFF757575);
        textPaint.setTextSize(12 * density);
        textPaint.setTextAlign(Paint.Align.CENTER);
    }

    public void setOnRangeChangedListener(OnRangeChangedListener listener) {
        this.listener = listener;
    }

    public void setTickMarkTextArray(CharSequence[] array) {
        this.tickMarkTextArray = array;
        invalidate();
    }

    public void setProgress(float leftValue, float rightValue) {
        // The range is fixed at 0 to 100 in this stub, whereas the library's setRange lets callers
        // change both bounds.
        this.leftValue = Math.max(MIN, Math.min(leftValue, MAX));
        this.rightValue = Math.max(this.leftValue, Math.min(rightValue, MAX));
        invalidate();
        if (listener != null)
            listener.onRangeChanged(this, this.leftValue, this.rightValue, false);
    }

    private float thumbRadius() {
        return 9 * density;
    }

    private float trackStart() {
        return getPaddingLeft() + thumbRadius();
    }

    private float trackWidth() {
        return Math.max(1f, getWidth() - getPaddingRight() - thumbRadius() - trackStart());
    }

    private float xOf(float value) {
        return trackStart() + trackWidth() * (value - MIN) / (MAX - MIN);
    }

    private float valueOf(float x) {
        float value = MIN + (x - trackStart()) / trackWidth() * (MAX - MIN);
        return Math.max(MIN, Math.min(value, MAX));
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int height = (int) (48 * density) + getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
                resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float cy = getPaddingTop() + 14 * density;
        canvas.drawLine(trackStart(), cy, trackStart() + trackWidth(), cy, trackPaint);
        canvas.drawLine(xOf(leftValue), cy, xOf(rightValue), cy, rangePaint);
        canvas.drawCircle(xOf(leftValue), cy, thumbRadius(), thumbPaint);
        canvas.drawCircle(xOf(rightValue), cy, thumbRadius(), thumbPaint);

        if (tickMarkTextArray != null && tickMarkTextArray.length > 0) {
            int count = tickMarkTextArray.length;
            float ty = cy + thumbRadius() + 16 * density;
            for (int i = 0; i < count; i++) {
                String text = tickMarkTextArray[i].toString();
                float x = count == 1 ? xOf(MIN) : trackStart() + trackWidth() * i / (count - 1);
                // the end texts stay inside the view
                float half = textPaint.measureText(text) / 2f;
                x = Math.max(half, Math.min(x, getWidth() - half));
                canvas.drawText(text, x, ty, textPaint);
            }
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) return false;
        float value = valueOf(event.getX());

        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // The thumb nearer to the touch is dragged; on a tie the one on the free side.
                float dl = Math.abs(value - leftValue), dr = Math.abs(value - rightValue);
                touchLeft = dl < dr || (dl == dr && value < leftValue);
                getParent().requestDisallowInterceptTouchEvent(true);
                if (listener != null) listener.onStartTrackingTouch(this, touchLeft);
                moveThumb(value);
                return true;
            case MotionEvent.ACTION_MOVE:
                if (touchLeft != null) moveThumb(value);
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (touchLeft != null) {
                    moveThumb(value);
                    if (listener != null) listener.onStopTrackingTouch(this, touchLeft);
                    touchLeft = null;
                }
                return true;
        }
        return super.onTouchEvent(event);
    }

    private void moveThumb(float value) {
        if (touchLeft) {
            leftValue = Math.min(value, rightValue);
        } else {
            rightValue = Math.max(value, leftValue);
        }
        invalidate();
        if (listener != null) listener.onRangeChanged(this, leftValue, rightValue, true);
    }
}
