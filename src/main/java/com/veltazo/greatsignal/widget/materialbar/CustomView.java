/*
 * A RelativeLayout base that sets its background to the enabled color or to a fixed disabled color
 * whenever the enabled state changes. While a view animation runs, onDraw keeps requesting another
 * redraw so each frame is repainted. The framework's animation start and end callbacks set and
 * clear the animating flag.
 */
package com.veltazo.greatsignal.widget.materialbar;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

public class CustomView extends RelativeLayout {

    /**
     * Background used when the view is enabled; this class only reads it, so it stays 0 unless
     * something else assigns it.
     */
    int enabledColor;
    final int disabledColor = Color.parseColor("#E2E2E2");
    public boolean highlighted = false;

    boolean animating = false;

    public CustomView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        if (enabled) {
            this.setBackgroundColor(enabledColor);
        } else {
            this.setBackgroundColor(disabledColor);
        }

        invalidate();
    }

    @Override
    protected void onAnimationStart() {
        super.onAnimationStart();
        animating = true;
    }

    @Override
    protected void onAnimationEnd() {
        super.onAnimationEnd();
        animating = false;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Calling invalidate from onDraw schedules the next draw, so redraws repeat every frame
        // until onAnimationEnd clears the flag.
        if (animating) {
            invalidate();
        }
    }
}
