/*
 * Stands in for IndicatorSeekBar (a seek bar with ticks and int/float values; its com.warkiz and
 * repackaged forms are served by no registry). A platform SeekBar does the dragging; this maps its
 * steps onto the range isb_min..isb_max, split into isb_ticks_count ticks (or whole steps, tenths
 * with isb_progress_value_float). Only the members the app calls.
 */
package com.priviria.lib.indicatorseekbar;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.SeekBar;

import com.priviria.decodiary.R;

/**
 * Maps a platform SeekBar's whole steps onto min..max. With min 0, max 10, no ticks and float
 * values there are 100 steps, and step 37 gives progressFloat 3.7 and progress 4. Unlike the
 * library, which draws tick marks, this view shows none.
 */
public class IndicatorSeekBar extends FrameLayout {

    private final SeekBar bar;
    private final float min, max;
    private final int steps;
    private final boolean isFloat;
    private OnSeekChangeListener listener;

    public IndicatorSeekBar(Context context) {
        this(context, null);
    }

    public IndicatorSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.IndicatorSeekBar);
        min = a.getFloat(R.styleable.IndicatorSeekBar_isb_min, 0);
        max = Math.max(min, a.getFloat(R.styleable.IndicatorSeekBar_isb_max, 100));
        float progress = a.getFloat(R.styleable.IndicatorSeekBar_isb_progress, min);
        int ticks = a.getInt(R.styleable.IndicatorSeekBar_isb_ticks_count, 0);
        isFloat = a.getBoolean(R.styleable.IndicatorSeekBar_isb_progress_value_float, false);
        a.recycle();

        steps = Math.max(1, ticks > 1 ? ticks - 1 : Math.round((max - min) * (isFloat ? 10 : 1)));
        bar = new SeekBar(context);
        bar.setMax(steps);
        bar.setProgress(toStep(progress));
        addView(bar, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        bar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int step, boolean fromUser) {
                if (listener == null) return;
                SeekParams params = new SeekParams();
                params.progressFloat = toValue(step);
                params.progress = Math.round(params.progressFloat);
                params.thumbPosition = step;
                params.fromUser = fromUser;
                listener.onSeeking(params);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                if (listener != null) listener.onStartTrackingTouch(IndicatorSeekBar.this);
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                if (listener != null) listener.onStopTrackingTouch(IndicatorSeekBar.this);
            }
        });
    }

    /** Values outside min..max go to the nearest end. */
    public void setProgress(float progress) {
        bar.setProgress(toStep(progress));
    }

    public void thumbColor(int color) {
        bar.setThumbTintList(ColorStateList.valueOf(color));
    }

    public void setOnSeekChangeListener(OnSeekChangeListener listener) {
        this.listener = listener;
    }

    private int toStep(float value) {
        if (max == min) return 0;
        float v = Math.max(min, Math.min(max, value));
        return Math.round((v - min) / (max - min) * steps);
    }

    private float toValue(int step) {
        float v = min + (max - min) * step / steps;
        return isFloat ? Math.round(v * 10) / 10f : v;
    }
}
