package com.veltazo.greatsignal.animation;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;

/**
 * Animator listener whose onAnimationDone runs only when the animation ends without being
 * cancelled. Overriding onAnimationEnd instead gets every end, cancels included.
 */
public class AnimListenerAdapter extends AnimatorListenerAdapter {
    private boolean cancelled = false;

    @Override
    public void onAnimationStart(Animator animation) {
        cancelled = false;
    }

    @Override
    public void onAnimationCancel(Animator animation) {
        cancelled = true;
    }

    @Override
    public void onAnimationEnd(Animator animation) {
        if (!cancelled) {
            onAnimationDone(animation);
        }
    }

    public void onAnimationDone(Animator animation) {
    }
}
