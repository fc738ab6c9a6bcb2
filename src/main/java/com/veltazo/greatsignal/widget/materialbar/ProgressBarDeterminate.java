package com.veltazo.greatsignal.widget.materialbar;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The progress bar base that ProgressBarIndeterminate extends.
 */
public class ProgressBarDeterminate extends CustomView {

    public ProgressBarDeterminate(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
