/*
 * Floating action button whose show and hide play a 200 ms scale animation using the
 * msf_interpolator resource; it meets the AnimatedFab contract from materialsheetfab. showAt first
 * starts a move to the given translation, then scales in only if the button was not already
 * visible. hide scales out around where the button currently sits, and only if it was visible,
 * then marks it INVISIBLE.
 */
package com.veltazo.greatsignal.widget;

import android.content.Context;
import android.support.design.widget.FloatingActionButton;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.Interpolator;
import android.view.animation.ScaleAnimation;

import com.gordonwong.materialsheetfab.AnimatedFab;
import com.veltazo.greatsignal.R;

public class Fab extends FloatingActionButton implements AnimatedFab {

    public Fab(Context context) {
        super(context);
    }

    public Fab(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public Fab(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void show() {
        // Plain show moves the button back to zero translation.
        showAt(0, 0);
    }

    public void showAt(float x, float y) {
        translateTo(x, y);

        if (getVisibility() != View.VISIBLE) {
            ScaleAnimation animation;
            float pointX = x + getPivotX();
            float pointY = y + getPivotY();
            // The x+pivotX, y+pivotY pivot is used only when both sums are non-zero; otherwise the
            // scale grows from the view's own centre. For instance, showAt(0,0) on a view whose
            // pivot is 0,0 takes the fallback.
            if (pointX != 0 && pointY != 0) {
                animation = new ScaleAnimation(0, 1, 0, 1, pointX, pointY);
            } else {
                animation = new ScaleAnimation(0, 1, 0, 1, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
            }
            animation.setDuration(200);
            animation.setInterpolator(getInterpolator());
            startAnimation(animation);
        }
        this.setVisibility(View.VISIBLE);
    }

    @Override
    public void hide() {
        if (getVisibility() == View.VISIBLE) {
            // The pivot adds the current translation, so the shrink centres where showAt last
            // moved the button.
            float pointX = getPivotX() + getTranslationX();
            float pointY = getPivotY() + getTranslationY();
            ScaleAnimation animation = new ScaleAnimation(1, 0, 1, 0, pointX, pointY);
            animation.setDuration(200);
            animation.setInterpolator(getInterpolator());
            startAnimation(animation);
        }
        this.setVisibility(View.INVISIBLE);
    }

    private Interpolator getInterpolator() {
        return AnimationUtils.loadInterpolator(getContext(), R.interpolator.msf_interpolator);
    }

    private void translateTo(float x, float y) {
        this.animate()
                .setInterpolator(getInterpolator())
                .setDuration(200)
                .translationX(x)
                .translationY(y);
    }
}
