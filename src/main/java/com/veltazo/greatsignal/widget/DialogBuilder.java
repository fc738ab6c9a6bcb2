/*
 * AlertDialog builder that shows the dialog and then colours its positive and negative buttons
 * with R.color.color_green.
 */
package com.veltazo.greatsignal.widget;

import android.content.Context;
import android.support.v7.app.AlertDialog;

import com.veltazo.greatsignal.R;

@Deprecated
public class DialogBuilder extends AlertDialog.Builder {
    private AlertDialog dialog;
    protected DialogBuilder(Context context) {
        super(context);
    }

    @Override
    public AlertDialog show() {
        // The buttons exist only after super.show(), so the tint has to follow it.
        dialog = super.show();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(getContext().getResources().getColor(R.color.color_green));
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(getContext().getResources().getColor(R.color.color_green));
        return dialog;
    }
}
