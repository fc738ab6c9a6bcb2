/*
 * Extends ProgressBarDeterminate, adding only a Runnable posted to the view's message queue after
 * the parent constructor has run.
 */
package com.veltazo.greatsignal.widget.materialbar;

import android.content.Context;
import android.util.AttributeSet;

public class ProgressBarIndeterminate extends ProgressBarDeterminate {

    public ProgressBarIndeterminate(Context context, AttributeSet attrs) {
        super(context, attrs);
        post(new Runnable() {
            @Override
            public void run() {
            }
        });
    }
}
