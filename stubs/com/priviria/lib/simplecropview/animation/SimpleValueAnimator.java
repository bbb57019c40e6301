// Stands in for SimpleCropView's animation.SimpleValueAnimator (IsseiAoki, not on Maven Central):
// a 0..1 value animator that reports to one listener.
package com.priviria.lib.simplecropview.animation;

public interface SimpleValueAnimator {
    void startAnimation(long duration);

    void cancelAnimation();

    void addAnimatorListener(SimpleValueAnimatorListener animatorListener);
}
