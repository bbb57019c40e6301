/*
 * Stands in for the springy animation library (no registry serves it). The app only builds one
 * (DecoDiaryActivity.buttonSpringyAnimator, which nothing calls): it keeps the spring set-up
 * (type, tension, friction, start and end value).
 */
package com.priviria.lib.springylib;

public class SpringyAnimator {

    private final SpringAnimationType type;
    private final double tension, friction;
    private final float startValue, endValue;

    public SpringyAnimator(SpringAnimationType type, double tension, double friction, float startValue, float endValue) {
        this.type = type;
        this.tension = tension;
        this.friction = friction;
        this.startValue = startValue;
        this.endValue = endValue;
    }
}
