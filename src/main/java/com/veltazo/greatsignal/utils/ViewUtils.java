/*
 * Null-tolerant view helpers that set text or change visibility only when the target exists and
 * the change is needed.
 */
package com.veltazo.greatsignal.utils;

import android.view.View;
import android.widget.TextView;

public class ViewUtils {

    /**
     * A null text is ignored rather than clearing the view, so the old text stays.
     */
    public static void setTextIfNotNull(TextView textView, String text) {
        if (textView != null && text != null) {
            textView.setText(text);
        }
    }

    public static void showView(View view) {
        // Visibility is set only when it differs, which skips redundant calls.
        if (view != null && view.getVisibility() != View.VISIBLE) {
            view.setVisibility(View.VISIBLE);
        }
    }

    public static void hideView(View view) {
        if (view != null && View.INVISIBLE != view.getVisibility()) {
            view.setVisibility(View.INVISIBLE);
        }
    }

    public static void goneView(View view) {
        if (view != null && View.GONE != view.getVisibility()) {
            view.setVisibility(View.GONE);
        }
    }
}
