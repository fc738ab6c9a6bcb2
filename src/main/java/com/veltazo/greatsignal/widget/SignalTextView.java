/*
 * A text view whose every constructor calls init(), and init() does nothing, whether in the layout
 * editor or not.
 */
package com.veltazo.greatsignal.widget;

import android.content.Context;
import android.support.v7.widget.AppCompatTextView;
import android.util.AttributeSet;

public class SignalTextView extends AppCompatTextView {

    public SignalTextView(Context context) {
        super(context);
        init();
    }

    public SignalTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public SignalTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        if (!isInEditMode()) {

        }
    }
}
