/*
 * Dialog base for ad popups. It applies the Theme_Ad style and returns false from
 * isCancelableOnTouchOutside. Its initViews is empty, so each subclass sets its own content.
 */
package com.veltazo.greatsignal.widget.ads;

import android.content.Context;
import android.support.annotation.NonNull;

import com.veltazo.greatsignal.R;
import com.veltazo.greatsignal.base.AbsDialog;

public class AdDialog extends AbsDialog {

    public AdDialog(@NonNull Context context) {
        super(context, R.style.Theme_Ad);
    }

    @Override
    public boolean isCancelableOnTouchOutside() {
        return false;
    }

    @Override
    public void initViews() {

    }

}
