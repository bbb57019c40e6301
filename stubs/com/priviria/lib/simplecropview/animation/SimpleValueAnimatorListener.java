// Stands in for SimpleCropView's animation.SimpleValueAnimatorListener (IsseiAoki, not on Maven Central).
package com.priviria.lib.simplecropview.animation;

public interface SimpleValueAnimatorListener {
    void onAnimationStarted();

    void onAnimationUpdated(float scale);

    void onAnimationFinished();
}
