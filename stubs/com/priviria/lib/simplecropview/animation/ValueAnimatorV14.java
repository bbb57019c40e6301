// Stands in for SimpleCropView's animation.ValueAnimatorV14 (IsseiAoki, not on Maven Central):
// runs an android ValueAnimator from 0 to 1 and hands the fraction to the one listener set last.
package com.priviria.lib.simplecropview.animation;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.view.animation.Interpolator;

public class ValueAnimatorV14 implements SimpleValueAnimator, Animator.AnimatorListener,
        ValueAnimator.AnimatorUpdateListener {

    private static final int DEFAULT_ANIMATION_DURATION = 150;
    private final ValueAnimator animator;
    private SimpleValueAnimatorListener animatorListener = new SimpleValueAnimatorListener() {
        @Override
        public void onAnimationStarted() {
        }

        @Override
        public void onAnimationUpdated(float scale) {
        }

        @Override
        public void onAnimationFinished() {
        }
    };

    public ValueAnimatorV14(Interpolator interpolator) {
        animator = ValueAnimator.ofFloat(0.0f, 1.0f);
        animator.addListener(this);
        animator.addUpdateListener(this);
        animator.setInterpolator(interpolator);
    }

    @Override
    public void startAnimation(long duration) {
        animator.setDuration(duration >= 0 ? duration : DEFAULT_ANIMATION_DURATION);
        animator.start();
    }

    @Override
    public void cancelAnimation() {
        animator.cancel();
    }

    // One listener at a time: a new one replaces the old, so callers may add one per run.
    @Override
    public void addAnimatorListener(SimpleValueAnimatorListener animatorListener) {
        if (animatorListener != null) this.animatorListener = animatorListener;
    }

    @Override
    public void onAnimationStart(Animator animation) {
        animatorListener.onAnimationStarted();
    }

    @Override
    public void onAnimationEnd(Animator animation) {
        animatorListener.onAnimationFinished();
    }

    // A cancelled run ends with onAnimationEnd as well, which reports the finish.
    @Override
    public void onAnimationCancel(Animator animation) {
    }

    @Override
    public void onAnimationRepeat(Animator animation) {
    }

    @Override
    public void onAnimationUpdate(ValueAnimator animation) {
        animatorListener.onAnimationUpdated(animation.getAnimatedFraction());
    }
}
