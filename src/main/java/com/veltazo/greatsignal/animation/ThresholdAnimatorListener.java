/*
 * Forwards every animator update to onProgress and calls onThresholdReached once per run, on the
 * first update whose animated fraction reaches threshold, and re-arms when the fraction reaches 1.
 */
package com.veltazo.greatsignal.animation;

import android.animation.ValueAnimator;

public abstract class ThresholdAnimatorListener implements ValueAnimator.AnimatorUpdateListener {

    private boolean armed = true;

    //触发阈值点
    protected float threshold = 0.4f;

    public ThresholdAnimatorListener() {
    }

    public ThresholdAnimatorListener(float threshold) {
        this.threshold = threshold;
    }

    @Override
    public void onAnimationUpdate(ValueAnimator animation) {
        onProgress(animation);

        float fraction = animation.getAnimatedFraction();
        // With threshold 0.4 and fractions 0.3, 0.45, 0.8 and 1.0, it fires only at 0.45; a
        // threshold above 1 never fires.
        if (fraction >= threshold && armed) {
            armed = false;  // prevent future invocations
            onThresholdReached(animation);
        }

        if (fraction == 1.0) {
            armed = true;  //reset so listener can be re-used
        }
    }

    /**
     * 动画渐变
     */
    public abstract void onProgress(ValueAnimator animation);

    /**
     * 达到动画阈值
     */
    public abstract void onThresholdReached(ValueAnimator animation);
}
