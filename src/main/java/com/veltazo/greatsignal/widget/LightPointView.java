/*
 * Custom view that paints eleven small filled circles at fixed positions. Their positions and
 * radii are held as dp values in fields. Each time refreshPoints runs, buildLightPoints converts
 * them to pixels with SignalUtils.dpToPx, and invalidate makes onDraw paint the new set. Until
 * refreshPoints is called at least once the list is null and nothing is drawn.
 */
package com.veltazo.greatsignal.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.View;

import com.veltazo.greatsignal.utils.SignalUtils;

import java.util.ArrayList;
import java.util.List;

public class LightPointView extends View {

    private Paint paint;
    /**
     * Applied to the paint only inside initPaint, so changing this field afterwards has no effect
     * on drawn dots.
     */
    private int color = 0x1AFFFFFF;

    /**
     * Null until the first refreshPoints; after that the same list object is cleared and refilled
     * on each refresh.
     */
    private List<LightPoint> lightPoints;

    /**
     * Coordinates and radii are in dp from the view's top-left and are not scaled to the view's
     * size, so a point such as dot4 at y 550 dp can sit below a shorter view.
     */
    private float dot1X = 66.666664f, dot1Y = 83.333336f, dot1Radius = 6.0f;
    private float dot2X = 283.33334f, dot2Y = 160.0f, dot2Radius = 8.333333f;
    private float dot3X = 66.666664f, dot3Y = 33.333332f, dot3Radius = 7.3333335f;
    private float dot4X = 300f, dot4Y = 550f, dot4Radius = 5.0f;
    private float dot5X = 333.33334f, dot5Y = 33.333332f, dot5Radius = 1.6666666f;
    private float dot6X = 206.66667f, dot6Y = 93.333336f, dot6Radius = 1.6666666f;
    private float dot7X = 326.66666f, dot7Y = 200f, dot7Radius = 1.6666666f;
    private float dot8X = 266.66666f, dot8Y = 260f, dot8Radius = 1.3333334f;
    private float dot9X = 13.333333f, dot9Y = 220f, dot9Radius = 1.3333334f;
    private float dot10X = 286.66666f, dot10Y = 326.66666f, dot10Radius = 1.3333334f;
    private float dot11X = 193.33333f, dot11Y = 333.33334f, dot11Radius = 1.3333334f;

    /**
     * Cached in initPaint for the dp conversions in buildLightPoints.
     */
    private Context context;

    /**
     * Both constructors set up the paint; neither builds points.
     */
    public LightPointView(Context context) {
        super(context);
        initPaint();
    }

    public LightPointView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        initPaint();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Covers the state before the first refreshPoints, when the list is still null.
        if (lightPoints != null && lightPoints.size() > 0) {
            for (LightPoint lightPoint : lightPoints) {
                canvas.drawCircle(lightPoint.pointX, lightPoint.pointY, lightPoint.pointRadius, paint);
            }
        }
    }

    private void initPaint() {
        context = getContext();
        // ANTI_ALIAS_FLAG smooths circle edges; FILL makes drawCircle paint solid discs.
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(color);
        paint.setStyle(Paint.Style.FILL);
        paint.setStrokeCap(Paint.Cap.ROUND);
    }

    /**
     * Rebuilds the pixel values, then invalidate() schedules onDraw; repeated calls keep the list
     * at eleven points.
     */
    public void refreshPoints() {
        buildLightPoints();
        this.invalidate();
    }

    /**
     * Returns the live internal list, not a copy: it is null before the first refresh and changes
     * in place on later refreshes.
     */
    public List<LightPoint> getLightPoints() {
        return lightPoints;
    }

    /**
     * Each of the eleven blocks converts x, y and radius separately and appends one point, so list
     * order runs from dot1 to dot11.
     */
    private void buildLightPoints() {
        if (lightPoints == null) {
            lightPoints = new ArrayList<>();
        }
        // Clearing keeps repeated refreshes from stacking duplicate points.
        lightPoints.clear();

        LightPoint lightPoint = new LightPoint();
        lightPoint.pointX = SignalUtils.dpToPx(context, dot1X);
        lightPoint.pointY = SignalUtils.dpToPx(context, dot1Y);
        lightPoint.pointRadius = SignalUtils.dpToPx(context, dot1Radius);
        lightPoints.add(lightPoint);

        lightPoint = new LightPoint();
        lightPoint.pointX = SignalUtils.dpToPx(context, dot2X);
        lightPoint.pointY = SignalUtils.dpToPx(context, dot2Y);
        lightPoint.pointRadius = SignalUtils.dpToPx(context, dot2Radius);
        lightPoints.add(lightPoint);

        lightPoint = new LightPoint();
        lightPoint.pointX = SignalUtils.dpToPx(context, dot3X);
        lightPoint.pointY = SignalUtils.dpToPx(context, dot3Y);
        lightPoint.pointRadius = SignalUtils.dpToPx(context, dot3Radius);
        lightPoints.add(lightPoint);

        lightPoint = new LightPoint();
        lightPoint.pointX = SignalUtils.dpToPx(context, dot4X);
        lightPoint.pointY = SignalUtils.dpToPx(context, dot4Y);
        lightPoint.pointRadius = SignalUtils.dpToPx(context, dot4Radius);
        lightPoints.add(lightPoint);

        lightPoint = new LightPoint();
        lightPoint.pointX = SignalUtils.dpToPx(context, dot5X);
        lightPoint.pointY = SignalUtils.dpToPx(context, dot5Y);
        lightPoint.pointRadius = SignalUtils.dpToPx(context, dot5Radius);
        lightPoints.add(lightPoint);

        lightPoint = new LightPoint();
        lightPoint.pointX = SignalUtils.dpToPx(context, dot6X);
        lightPoint.pointY = SignalUtils.dpToPx(context, dot6Y);
        lightPoint.pointRadius = SignalUtils.dpToPx(context, dot6Radius);
        lightPoints.add(lightPoint);

        lightPoint = new LightPoint();
        lightPoint.pointX = SignalUtils.dpToPx(context, dot7X);
        lightPoint.pointY = SignalUtils.dpToPx(context, dot7Y);
        lightPoint.pointRadius = SignalUtils.dpToPx(context, dot7Radius);
        lightPoints.add(lightPoint);

        lightPoint = new LightPoint();
        lightPoint.pointX = SignalUtils.dpToPx(context, dot8X);
        lightPoint.pointY = SignalUtils.dpToPx(context, dot8Y);
        lightPoint.pointRadius = SignalUtils.dpToPx(context, dot8Radius);
        lightPoints.add(lightPoint);

        lightPoint = new LightPoint();
        lightPoint.pointX = SignalUtils.dpToPx(context, dot9X);
        lightPoint.pointY = SignalUtils.dpToPx(context, dot9Y);
        lightPoint.pointRadius = SignalUtils.dpToPx(context, dot9Radius);
        lightPoints.add(lightPoint);

        lightPoint = new LightPoint();
        lightPoint.pointX = SignalUtils.dpToPx(context, dot10X);
        lightPoint.pointY = SignalUtils.dpToPx(context, dot10Y);
        lightPoint.pointRadius = SignalUtils.dpToPx(context, dot10Radius);
        lightPoints.add(lightPoint);

        lightPoint = new LightPoint();
        lightPoint.pointX = SignalUtils.dpToPx(context, dot11X);
        lightPoint.pointY = SignalUtils.dpToPx(context, dot11Y);
        lightPoint.pointRadius = SignalUtils.dpToPx(context, dot11Radius);
        lightPoints.add(lightPoint);
    }

    /**
     * Holds one dot in pixels, as produced by buildLightPoints and read by onDraw.
     */
    private class LightPoint {
        private float pointX;
        private float pointY;
        private float pointRadius;
    }

}
