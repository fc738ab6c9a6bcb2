/*
 * Builds ObjectAnimator instances for the standard View properties alpha, scaleX, scaleY,
 * translationX, translationY and rotation, and returns them without starting them, leaving callers
 * to start or combine them. Every factory applies the duration only when it is positive. A zero or
 * negative duration keeps the animator's default duration.
 */
package com.veltazo.greatsignal.utils;

import android.animation.ObjectAnimator;
import android.view.View;

public class AnimatorUtils {

    /**
     * Takes exactly a start and an end value. For example, animateAlpha(v, 200, 0f, 1f) fades the
     * view in over 200 ms once started.
     */
    public static ObjectAnimator animateAlpha(View v, long duration, float from, float to) {
        ObjectAnimator objectAnimator = ObjectAnimator.ofFloat(v, "alpha", from, to);
        if (duration > 0L) {
            objectAnimator.setDuration(duration);
        }
        return objectAnimator;
    }

    /**
     * With a single value the animation runs from the property's current value to that value. With
     * several values they act as keyframes spread evenly over the duration.
     */
    public static ObjectAnimator animateScaleX(View v, long duration, float... values) {
        ObjectAnimator objectAnimator = ObjectAnimator.ofFloat(v, "scaleX", values);
        if (duration > 0L) {
            objectAnimator.setDuration(duration);
        }
        return objectAnimator;
    }

    public static ObjectAnimator animateScaleY(View v, long duration, float... values) {
        ObjectAnimator objectAnimator = ObjectAnimator.ofFloat(v, "scaleY", values);
        if (duration > 0L) {
            objectAnimator.setDuration(duration);
        }
        return objectAnimator;
    }

    public static ObjectAnimator animateTranslationX(View v, long duration, float... values) {
        ObjectAnimator objectAnimator = ObjectAnimator.ofFloat(v, "translationX", values);
        if (duration > 0L) {
            objectAnimator.setDuration(duration);
        }
        return objectAnimator;
    }

    public static ObjectAnimator animateTranslationY(View v, long duration, float... values) {
        ObjectAnimator objectAnimator = ObjectAnimator.ofFloat(v, "translationY", values);
        if (duration > 0L) {
            objectAnimator.setDuration(duration);
        }
        return objectAnimator;
    }

    /**
     * Values are in degrees about the view's pivot point.
     */
    public static ObjectAnimator animateRotation(View v, long duration, float... values) {
        ObjectAnimator objectAnimator = ObjectAnimator.ofFloat(v, "rotation", values);
        if (duration > 0L) {
            objectAnimator.setDuration(duration);
        }
        return objectAnimator;
    }

}
