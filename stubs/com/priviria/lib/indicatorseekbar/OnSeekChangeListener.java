/*
 * Stands in for IndicatorSeekBar's OnSeekChangeListener (a library no registry serves).
 */
package com.priviria.lib.indicatorseekbar;

public interface OnSeekChangeListener {
    void onSeeking(SeekParams seekParams);

    void onStartTrackingTouch(IndicatorSeekBar seekBar);

    void onStopTrackingTouch(IndicatorSeekBar seekBar);
}
