package com.veltazo.greatsignal.animation;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.view.MotionEvent;
import android.view.View;

import com.veltazo.greatsignal.utils.AnimatorUtils;

/**
 * Scales the view up while pressed and back on release. onRelease fires only if the finger stayed
 * inside the view bounds.
 */
public abstract class ScaleTouchListener implements View.OnTouchListener {

    //动画时长
    private long duration = 100L;

    //初始大小比例
    private float normalScale = 1f;

    //目标大小比例
    private float pressedScale = 1.5f;

    //是否移动范围超出View
    private boolean outside = false;

    //执行动画set
    private AnimatorSet animatorSet = new AnimatorSet();

    @Override
    public boolean onTouch(View view, MotionEvent event) {

        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            //手指按下
            outside = false;
            animateScale(view, normalScale, pressedScale);
            onPress(view);
        } else if (event.getActionMasked() == MotionEvent.ACTION_MOVE) {
            //移动手指
            int height = view.getHeight();
            int width = view.getWidth();

            //超出范围
            if (height - event.getY() < 0 || height - event.getY() > height) {
                outside = true;
            } else if (width - event.getX() > width || width - event.getX() < 0) {
                outside = true;
            } else {
                outside = false;
            }
        } else if (event.getActionMasked() == MotionEvent.ACTION_UP || event.getActionMasked() == MotionEvent.ACTION_CANCEL) {
            //抬起手指
            animateScale(view, pressedScale, normalScale);

            // outside holds the value from the last ACTION_MOVE, or false with no move after the
            // down. A cancelled gesture counts as outside.
            if (!outside && event.getActionMasked() == MotionEvent.ACTION_UP) {
                //点击有效
                onRelease(view);
            } else {
                //点击失效
                onCancel(view);
            }
        }
        // Returning true is what makes the view deliver the MOVE and UP events that follow DOWN.
        return true;
    }


    private void animateScale(View view, float from, float to) {
        ObjectAnimator scaleX = AnimatorUtils.animateScaleX(view, duration, from, to);
        ObjectAnimator scaleY = AnimatorUtils.animateScaleY(view, duration, from, to);
        // Each scale stops the last one and plays in a new set, which holds only its own two
        // animators.
        animatorSet.cancel();
        animatorSet = new AnimatorSet();
        animatorSet.playTogether(scaleX, scaleY);
        animatorSet.start();
    }

    /**
     * 手指按下
     */
    public abstract void onPress(View v);

    /**
     * 点击取消
     */
    public abstract void onCancel(View v);

    /**
     * 点击有效
     */
    public abstract void onRelease(View v);

}
