/*
 * Stands in for IndicatorSeekBar's SeekParams (a library no registry serves): the values handed
 * to OnSeekChangeListener.onSeeking.
 */
package com.priviria.lib.indicatorseekbar;

public class SeekParams {
    /** the value rounded to an int */
    public int progress;
    public float progressFloat;
    public boolean fromUser;
    /** index of the tick the thumb is on (0 .. ticks-1), or the step when there are no ticks */
    public int thumbPosition;
}
