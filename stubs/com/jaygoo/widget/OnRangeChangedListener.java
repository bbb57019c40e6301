/*
 * Stands in for the listener of the Jay-Goo RangeSeekBar library (com.jaygoo.widget, not on Maven
 * Central): told of every change of the two thumbs and of the start and end of a drag.
 */
package com.jaygoo.widget;

public interface OnRangeChangedListener {
    void onRangeChanged(RangeSeekBar view, float leftValue, float rightValue, boolean isFromUser);

    void onStartTrackingTouch(RangeSeekBar view, boolean isLeft);

    void onStopTrackingTouch(RangeSeekBar view, boolean isLeft);
}
