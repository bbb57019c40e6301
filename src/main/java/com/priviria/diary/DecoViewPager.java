/*
 * A ViewPager whose page swiping can be switched off at run time. While the flag is false, touch
 * handling and interception both return false, so drags neither turn pages nor are taken from the
 * child views.
 */
package com.priviria.diary;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.viewpager.widget.ViewPager;

/**
 * Memo pager of the editor. Swiping between memos is turned off while a memo is edited.
 */
public class DecoViewPager extends ViewPager {

    /**
     * Starts true, so a new pager swipes like a plain ViewPager until setPagingEnabled(false) is
     * called.
     */
    private boolean isPagingEnabled = true;

    public DecoViewPager(Context context) {
        super(context);
    }

    public DecoViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The && short-circuits, so while paging is off super never sees the event.
        return isPagingEnabled && super.onTouchEvent(event);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        return isPagingEnabled && super.onInterceptTouchEvent(event);
    }

    public void setPagingEnabled(boolean enabled) {
        isPagingEnabled = enabled;
    }
}
