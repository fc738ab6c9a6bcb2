/*
 * Draws a ringed icon on a triangular stem: two static rings, a filled inner disc and the stem,
 * with a two-phase pulse animation between the rings and the disc. Phase one grows a filled oval
 * from the inner ring out to the outer ring while its colour changes. Phase two then grows a
 * second oval from just past the outer ring to a size that covers the view, while a highlight
 * colour runs through several values, and finally notifies the registered listener. The running,
 * expanding and pulsing flags are shared by drawIcon and the animator listeners. Each draw lazily
 * builds and starts the set for the current phase, and each set's completion flips the flags and
 * invalidates.
 */
package com.veltazo.greatsignal.widget;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.TypeEvaluator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;

import com.veltazo.greatsignal.animation.AnimListenerAdapter;
import com.veltazo.greatsignal.utils.SignalUtils;

/**
 * 信号图标
 */

public class SignalIcon extends View {
    private static final String TAG = SignalIcon.class.getSimpleName();


    private int width;
    private int height;
    /**
     * Drawing centre: centred horizontally and one third down the view, leaving room for the stem
     * below.
     */
    private float centerX;
    private float centerY;

    /**
     * Every arc spans 0 to 360 degrees, so each drawArc paints a full oval.
     */
    private float startAngle = 0f;
    private float sweepAngle = 360f;

    /**
     * Current bounds of the growing phase-one and phase-two ovals, replaced by each animator
     * update; they are null until the first update, and drawing skips them while null.
     */
    private RectF expandingArc, pulseArc;//不断变化

    /**
     * Concentric bounds built by initRects: middleRect sits one strokeWidth inside outerRect, so
     * the two stroked rings touch, and innerRect sits ringInset further in.
     */
    private RectF outerRect;
    private RectF middleRect;
    private RectF innerRect;

    /**
     * Ring stroke width of 20 dp in pixels; RectEvaluator also pads each animated oval by half of
     * it on every side.
     */
    private int strokeWidth;
    private float outerRadius;

    private Paint trackPaint;
    private Paint midTrackPaint;
    private Paint stemPaint;
    private Paint innerPaint;
    private Paint pulsePaint;
    private Paint highlightPaint;

    private Path stemPath;
    /**
     * Stem triangle sizes in pixels: the apex is stemOffset above the centre and the base is
     * stemHeight below it, reaching stemLeft and stemRight to either side.
     */
    private float stemOffset;
    private int stemLeft;
    private int stemRight;
    private int stemHeight;

    /**
     * Holds 10 dp until init() converts it in place to pixels, so init() must run exactly once per
     * instance.
     */
    private int ringInset = 10;

    /**
     * glowRect is outerRect grown by one strokeWidth; maxRect is a square of half-side maxRadius
     * about the centre, large enough to reach the view's corners.
     */
    private RectF glowRect, maxRect;

    /**
     * Shared with the animator listeners: expanding and pulsing choose the phase drawn and running
     * gates both, and the defaults make the first draw start phase one.
     */
    private boolean running = true;//是否正在播放脉冲动画
    private boolean expanding = true;//是否第一阶段动画
    private boolean pulsing = false;//是否第二阶段动画

    /**
     * Built lazily on the first draw of each phase and kept afterward; only stop() cancels and
     * drops them.
     */
    private AnimatorSet phaseOneSet, phaseTwoSet;
    private float maxRadius;

    private AnimListenerAdapter animListener;

    private Context context;

    public SignalIcon(Context context) {
        super(context);
        init();
    }

    public SignalIcon(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        width = w;
        height = h;

        centerX = (float) width / 2;
        centerY = (float) height / 3;

        // Must come before initRects, which sizes maxRect from it.
        maxRadius = getMaxRadius();

        initRects();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        drawIcon(canvas);
    }

    private void init() {
        context = getContext();
        strokeWidth = SignalUtils.dpToPx(context, 20f);
        outerRadius = SignalUtils.dpToPx(context, 52f);
        stemOffset = SignalUtils.dpToPx(context, 20);
        stemLeft = SignalUtils.dpToPx(context, 20);
        stemHeight = SignalUtils.dpToPx(context, 64);
        stemRight = stemLeft;
        ringInset = SignalUtils.dpToPx(context, ringInset);

        initPaints();
    }

    private void initPaints() {
        trackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        trackPaint.setColor(Color.parseColor("#dbeedc"));
        trackPaint.setStyle(Paint.Style.STROKE);
        trackPaint.setStrokeWidth(strokeWidth);

        midTrackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        midTrackPaint.setColor(Color.parseColor("#badbbc"));
        midTrackPaint.setStyle(Paint.Style.STROKE);
        midTrackPaint.setStrokeWidth(strokeWidth);

        stemPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        stemPaint.setColor(Color.parseColor("#348f37"));

        innerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        innerPaint.setStyle(Paint.Style.FILL);
        innerPaint.setColor(Color.parseColor("#348f37"));

        pulsePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        pulsePaint.setColor(Color.parseColor("#aad5ac"));
        pulsePaint.setStyle(Paint.Style.FILL);

        highlightPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        highlightPaint.setColor(Color.parseColor("#ffffff"));
        highlightPaint.setStyle(Paint.Style.FILL);
    }

    /**
     * Resets the flags so the next draw runs phase one again; sets kept from an earlier run are
     * restarted rather than rebuilt, since only stop() nulls them.
     */
    public void restart() {
        running = true;
        expanding = true;
        pulsing = false;
        invalidate();
    }

    /**
     * Cancels and drops both sets, so the next restart() builds fresh ones; with running false,
     * only the static parts are drawn.
     */
    public void stop() {
        running = false;
        expanding = false;
        pulsing = false;
        if (phaseOneSet != null) {
            phaseOneSet.cancel();
            phaseOneSet = null;
        }
        if (phaseTwoSet != null) {
            phaseTwoSet.cancel();
            phaseTwoSet = null;
        }

        invalidate();
    }

    private void drawIcon(Canvas canvas) {
        // The static tracks come first, so the pulse ovals drawn next cover them and the inner
        // disc and stem drawn last stay on top.
        canvas.drawArc(outerRect, startAngle, sweepAngle, false, trackPaint);
        canvas.drawArc(middleRect, startAngle, sweepAngle, false, midTrackPaint);

        if (running) {
            if (expanding) {
                // Created once per run; without the null check, each frame would build and start
                // another set.
                if (phaseOneSet == null) {
                    phaseOneSet = new AnimatorSet();

                    ValueAnimator colorAnimator = createFloatAnimator(new ColorEvaluator(),
                            new ValueAnimator.AnimatorUpdateListener() {
                                @Override
                                public void onAnimationUpdate(ValueAnimator animation) {
                                    // ColorEvaluator yields a colour string, so the value is
                                    // parsed back into a colour for the fill paint.
                                    String color = String.valueOf(animation.getAnimatedValue());
                                    pulsePaint.setColor(Color.parseColor(color));
                                }
                            }, 198.9f, 45.9f);

                    ValueAnimator arcAnimator = createRectAnimator(new ValueAnimator.AnimatorUpdateListener() {
                        @Override
                        public void onAnimationUpdate(ValueAnimator animation) {
                            expandingArc = (RectF) animation.getAnimatedValue();
                            // Only the rectangle listener invalidates, which keeps frames coming
                            // for the whole phase; the colour listener relies on it.
                            invalidate();
                        }
                    }, innerRect, outerRect);

                    phaseOneSet.setInterpolator(new AccelerateDecelerateInterpolator());
                    phaseOneSet.playTogether(colorAnimator, arcAnimator);
                    // On completion the flags switch to phase two, and the invalidate lets the
                    // next draw create phaseTwoSet.
                    phaseOneSet.addListener(new AnimListenerAdapter() {
                        @Override
                        public void onAnimationDone(Animator animation) {
                            expanding = false;
                            pulsing = true;
                            invalidate();
                        }
                    });

                    // A duration set on the AnimatorSet applies to both child animators.
                    phaseOneSet.setDuration(1200);
                }

                // Started from the first frame; later frames only draw the current oval while it
                // runs.
                if (!phaseOneSet.isRunning())
                    phaseOneSet.start();

                // Filled with pulsePaint, whose colour the parallel animator keeps changing.
                if (expandingArc != null)
                    canvas.drawArc(expandingArc, startAngle, sweepAngle, false, pulsePaint);
            }

            if (pulsing) {
                if (phaseTwoSet == null) {
                    phaseTwoSet = new AnimatorSet();

                    // Four values make three segments, and ColorEvaluator is applied between each
                    // neighbouring pair, so the computed number rises, falls partway and then
                    // returns to zero.
                    ValueAnimator colorAnimator = createAnimator(new ColorEvaluator(),
                            new ValueAnimator.AnimatorUpdateListener() {
                                @Override
                                public void onAnimationUpdate(ValueAnimator animation) {
                                    String color = String.valueOf(animation.getAnimatedValue());
                                    highlightPaint.setColor(Color.parseColor(color));
                                }
                            }, 0.0f, 102.0f, 30.599998f, 0.0f);

                    // Grows from one strokeWidth outside the outer ring to maxRect, which reaches
                    // every corner of the view.
                    ValueAnimator pulseAnimator = createRectAnimator(new ValueAnimator.AnimatorUpdateListener() {
                        @Override
                        public void onAnimationUpdate(ValueAnimator animation) {
                            pulseArc = (RectF) animation.getAnimatedValue();
                            invalidate();
                        }
                    }, glowRect, maxRect);

                    phaseTwoSet.setInterpolator(new AccelerateDecelerateInterpolator());
                    phaseTwoSet.playTogether(colorAnimator, pulseAnimator);
                    phaseTwoSet.addListener(new AnimListenerAdapter() {
                        @Override
                        public void onAnimationDone(Animator animation) {
                            // With all flags off the animation stops; the listener is told after
                            // the state is final, and the invalidate redraws only the static
                            // parts.
                            expanding = false;
                            pulsing = false;
                            running = false;
                            if (animListener != null)
                                animListener.onAnimationDone(animation);
                            invalidate();
                        }
                    });

                    phaseTwoSet.setDuration(1800);
                }

                if (!phaseTwoSet.isRunning())
                    phaseTwoSet.start();

                if (pulseArc != null)
                    canvas.drawArc(pulseArc, startAngle, sweepAngle, false, highlightPaint);
            }
        }

        // Drawn after the pulses so the disc stays solid over them.
        canvas.drawArc(innerRect, startAngle, sweepAngle, false, innerPaint);

        // The stem path is rebuilt on every frame as a closed triangle with its apex stemOffset
        // above the disc centre.
        stemPath.reset();
        stemPath.moveTo(centerX, centerY - stemOffset);
        stemPath.lineTo(centerX - stemLeft, centerY + stemHeight);
        stemPath.lineTo(centerX + stemRight, centerY + stemHeight);
        stemPath.close();
        canvas.drawPath(stemPath, stemPaint);
    }

    private void initRects() {
        //外环
        outerRect = new RectF();
        // width / 2 is integer division, so for an odd width the rings sit half a pixel left of
        // centerX.
        outerRect.left = width / 2 - outerRadius;
        outerRect.top = centerY - outerRadius;
        outerRect.right = width / 2 + outerRadius;
        outerRect.bottom = centerY + outerRadius;

        //中环
        middleRect = new RectF();
        middleRect.left = outerRect.left + strokeWidth;
        middleRect.top = outerRect.top + strokeWidth;
        middleRect.right = outerRect.right - strokeWidth;
        middleRect.bottom = outerRect.bottom - strokeWidth;

        //内环
        innerRect = new RectF();
        innerRect.left = middleRect.left + ringInset;
        innerRect.top = middleRect.top + ringInset;
        innerRect.right = middleRect.right - ringInset;
        innerRect.bottom = middleRect.bottom - ringInset;

        //glow可理解为放大一个strokeWidth的外环
        glowRect = new RectF();
        glowRect.left = outerRect.left - strokeWidth;
        glowRect.top = outerRect.top - strokeWidth;
        glowRect.right = outerRect.right + strokeWidth;
        glowRect.bottom = outerRect.bottom + strokeWidth;

        //最大动画范围限制
        maxRect = new RectF();
        maxRect.left = centerX - maxRadius;
        maxRect.top = centerY - maxRadius;
        maxRect.right = centerX + maxRadius;
        maxRect.bottom = centerY + maxRadius;

        stemPath = new Path();
    }

    /**
     * Distance from the centre, one third down, to a bottom corner, so maxRect covers the whole
     * view. Integer division happens before the float conversion. Example: 300×600 gives dy 400,
     * dx 150 and a radius of about 427.2.
     */
    private float getMaxRadius() {
        float dy = height * 2 / 3;
        float dx = width / 2;
        return (float) Math.sqrt(dy * dy + dx * dx);
    }

    /**
     * The two floats are boxed as Float objects, which ColorEvaluator later unboxes.
     */
    private ValueAnimator createFloatAnimator(TypeEvaluator evaluator,
                                              ValueAnimator.AnimatorUpdateListener listener,
                                              float start, float end) {
        ValueAnimator animator = ValueAnimator.ofObject(evaluator, start, end);
        animator.addUpdateListener(listener);
        return animator;
    }

    /**
     * Takes any number of keyframe values; with more than two, the evaluator runs between each
     * neighbouring pair.
     */
    private ValueAnimator createAnimator(TypeEvaluator evaluator,
                                         ValueAnimator.AnimatorUpdateListener listener,
                                         Object... values) {
        ValueAnimator animator = ValueAnimator.ofObject(evaluator, values);
        animator.addUpdateListener(listener);
        return animator;
    }

    private ValueAnimator createRectAnimator(ValueAnimator.AnimatorUpdateListener listener,
                                             RectF start, RectF end) {
        ValueAnimator animator = ValueAnimator.ofObject(new RectEvaluator(), start, end);
        animator.addUpdateListener(listener);
        return animator;
    }

    private class RectEvaluator implements TypeEvaluator {
        @Override
        public Object evaluate(float fraction, Object startValue, Object endValue) {
            RectF startRect = (RectF) startValue;
            RectF endRect = (RectF) endValue;
            return interpolate(fraction, startRect, endRect);
        }

        public RectF interpolate(float fraction, RectF startRect, RectF endRect) {

            RectF rect = new RectF();
            // Each edge moves linearly, and the rectangle is then widened by strokeWidth / 2,
            // integer-halved, on every side. Example: with strokeWidth 40 px and fraction 0.5
            // between lefts 100 and 60, the left is 80 - 20 = 60.
            rect.left = startRect.left + fraction * (endRect.left - startRect.left) - strokeWidth / 2;
            rect.top = startRect.top + fraction * (endRect.top - startRect.top) - strokeWidth / 2;
            rect.right = startRect.right + fraction * (endRect.right - startRect.right) + strokeWidth / 2;
            rect.bottom = startRect.bottom + fraction * (endRect.bottom - startRect.bottom) + strokeWidth / 2;

            return rect;
        }
    }

    private class ColorEvaluator implements TypeEvaluator {
        @Override
        public Object evaluate(float fraction, Object startValue, Object endValue) {
            float start = (float) startValue;
            float end = (float) endValue;
            // The interpolated number is truncated before conversion. Example: from 198.9 to 45.9
            // at fraction 0.5 gives (int) 122.4 = 122, which is passed to SignalUtils.toHexByte
            // and followed by the fixed suffix.
            String prefix = "#" + SignalUtils.toHexByte((int) (start + fraction * (end - start)));
            String suffix = "aad5ac";

            return prefix + suffix;
        }
    }

    /**
     * Receives onAnimationDone once phase two finishes; may be null.
     */
    public void setAnimListener(AnimListenerAdapter animListener) {
        this.animListener = animListener;
    }
}
