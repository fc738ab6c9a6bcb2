/*
 * Abstract FrameLayout base for ad views. Its three constructors only forward to FrameLayout.
 * Every concrete subclass must implement setBundle to receive the ad's data as a Bundle.
 */
package com.veltazo.greatsignal.widget.ads;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.AttrRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public abstract class AbsAdView extends FrameLayout {

    public AbsAdView(@NonNull Context context) {
        super(context);
    }

    public AbsAdView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public AbsAdView(@NonNull Context context, @Nullable AttributeSet attrs, @AttrRes int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public abstract void setBundle(Bundle bundle);

}
