/*
 * Base dialog that keeps its context and, in the constructor, sets touch-outside cancelling from
 * the subclass's answer and then calls initViews. Both calls run inside AbsDialog's constructor,
 * so the subclass's own fields are not yet initialised when they run.
 */
package com.veltazo.greatsignal.base;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.StyleRes;
import android.view.View;

public abstract class AbsDialog extends Dialog{

    protected Context context;

    public AbsDialog(@NonNull Context context, @StyleRes int themeResId) {
        super(context, themeResId);
        this.context = context;
        init();
    }

    private void init() {
        setCanceledOnTouchOutside(isCancelableOnTouchOutside());
        initViews();
    }

    public abstract void initViews();

    public abstract boolean isCancelableOnTouchOutside();

    protected void setClickListeners(View.OnClickListener listener, View ... views) {
        for (View view : views) {
            view.setOnClickListener(listener);
        }
    }


    /**
     * Dismisses only a dialog that is showing and whose context is an Activity that is not
     * finishing.
     */
    protected void dismissDialog(Context context, Dialog dialog) {
        if (context != null && dialog != null && dialog.isShowing() && context instanceof Activity && !((Activity) context).isFinishing()) {
            dialog.dismiss();
        }
    }
}
