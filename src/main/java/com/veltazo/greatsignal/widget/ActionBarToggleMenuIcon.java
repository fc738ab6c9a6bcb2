/*
 * Drawer-arrow drawable that also draws a supplied bitmap over the arrow, scaled into the canvas's
 * top-left quarter.
 */
package com.veltazo.greatsignal.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.support.v7.graphics.drawable.DrawerArrowDrawable;

public class ActionBarToggleMenuIcon extends DrawerArrowDrawable {
    private Bitmap bitmap;
    private Paint paint;
    private Rect srcRect, dstRect;

    public ActionBarToggleMenuIcon(Context context, Bitmap bitmap) {
        super(context);
        this.bitmap = bitmap;
    }

    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);
        // Recomputed on every draw from the canvas size: a 96 by 96 canvas gives 0,0 to 48,48.
        dstRect = new Rect(0, 0, canvas.getWidth() / 2, canvas.getHeight() / 2);
        canvas.drawBitmap(bitmap, srcRect, dstRect, paint);
    }
}
