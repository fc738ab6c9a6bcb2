/*
 * Image view whose height follows its width at a fixed ratio, whatever the image or the height
 * spec.
 */
package com.veltazo.greatsignal.widget;

import android.content.Context;
import android.support.annotation.Nullable;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;
import android.view.View;

public class NativeAdImgView extends AppCompatImageView {
    private float aspectRatio = 0.5555556f;

    public NativeAdImgView(Context context) {
        super(context);
    }

    public NativeAdImgView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public NativeAdImgView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = View.MeasureSpec.getSize(widthMeasureSpec);
        // Height is width times aspectRatio, truncated: a width of 720 gives 400, and 1080 gives
        // 600.
        int height = (int) (width * aspectRatio);
        setMeasuredDimension(width, height);
    }
}
