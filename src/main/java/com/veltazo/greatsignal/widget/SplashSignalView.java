/*
 * Draws a radar bitmap centred horizontally with three concentric arc rings beside it, fading each
 * ring in with its own ValueAnimator. start() moves the state to the first ring. onDraw then
 * creates the current state's animator if needed and starts it. A threshold listener on rings one
 * and two advances the state, so the next ring begins while the previous one is still fading. The
 * last ring's end listener loops back to ring one once, giving two passes, and the animators
 * change the shared paints' colours that onDraw strokes the arcs with.
 */
package com.veltazo.greatsignal.widget;

import android.animation.Animator;
import android.animation.TypeEvaluator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.support.annotation.ColorInt;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.View;

import com.veltazo.greatsignal.R;
import com.veltazo.greatsignal.animation.AnimListenerAdapter;
import com.veltazo.greatsignal.animation.ThresholdAnimatorListener;
import com.veltazo.greatsignal.utils.SignalUtils;

import java.util.Locale;

public class SplashSignalView extends View {

    /**
     * IDLE draws only the bitmap; each DRAW_SIGNAL_n state draws rings 1 through n and makes sure
     * ring n's animator is running.
     */
    private enum State {
        IDLE,
        DRAW_SIGNAL_1, DRAW_SIGNAL_2, DRAW_SIGNAL_3
    }

    private State state = State.IDLE;
    /**
     * Starting colours of the three ring paints before any animator overwrites them: all white
     * with decreasing alpha, the outermost ring faintest.
     */
    private @ColorInt
    static final int[] signalColors = {
            0xB3FFFFFF, 0x99FFFFFF, 0x80FFFFFF
    };

    private Bitmap radarBitmap;
    private Paint bitmapPaint;

    private Paint signalPaint1, signalPaint2, signalPaint3;
    private RectF arcRects[];

    /**
     * Fraction handed to ThresholdAnimatorListener for rings 1 and 2, at which the next ring's
     * state is entered.
     */
    private float threshold = 0.2f;
    /**
     * Counts how many times ring 3's animation has ended; start() resets it.
     */
    private int cycleCount = 0;

    private ValueAnimator animator1, animator2, animator3;
    private float[] animFrom, animTo;

    private int viewWidth, viewHeight;
    private int bitmapWidth, bitmapHeight;
    private int offsetY;
    private int strokeWidth, ringSpacing;

    public SplashSignalView(Context context) {
        super(context);
        init();
    }

    public SplashSignalView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        viewWidth = w;
        viewHeight = h;
        // radarBitmap is decoded in init(), which every constructor runs, so its size is readable
        // here; the ring rectangles depend on both view and bitmap size and are rebuilt on each
        // resize.
        bitmapWidth = radarBitmap.getWidth();
        bitmapHeight = radarBitmap.getHeight();

        updateArcRects();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // The left edge sits half the bitmap width left of the view centre, centring it
        // horizontally; integer division drops the odd pixel.
        canvas.drawBitmap(radarBitmap, viewWidth / 2 - bitmapWidth / 2, offsetY, bitmapPaint);

        if (state == State.IDLE) return;

        if (state == State.DRAW_SIGNAL_1) {
            // Animators are built on the first draw in each state and reused on later passes, so
            // each ring keeps a single animator.
            if (animator1 == null) {
                animator1 = createAnimator(animFrom[0], animTo[0], 800, new AnimListenerAdapter() {
                    @Override
                    public void onAnimationDone(Animator animation) {
                    }
                }, signalPaint1);
                animator1.addUpdateListener(new ThresholdAnimatorListener(threshold) {
                    @Override
                    public void onProgress(ValueAnimator animation) {
                    }

                    @Override
                    public void onThresholdReached(ValueAnimator animation) {
                        // Advancing before ring 1 finishes overlaps the fades; invalidate makes
                        // onDraw create and start ring 2's animator.
                        state = State.DRAW_SIGNAL_2;
                        invalidate();
                    }
                });
            }
            // onDraw runs on every animation frame, so start only when not already running; on the
            // second pass the finished animator restarts from the beginning.
            if (!animator1.isRunning()) {
                animator1.start();
            }
            // Android measures angles clockwise from 3 o'clock, so starting at -25 and sweeping
            // -45 draws the arc from 25 to 70 degrees above the horizontal on the right.
            canvas.drawArc(arcRects[0], -25, -45, false, signalPaint1);
        }

        if (state == State.DRAW_SIGNAL_2) {
            if (animator2 == null) {
                animator2 = createAnimator(animFrom[1], animTo[1], 800, new AnimListenerAdapter() {
                    @Override
                    public void onAnimationDone(Animator animation) {
                    }
                }, signalPaint2);
                animator2.addUpdateListener(new ThresholdAnimatorListener(threshold) {
                    @Override
                    public void onProgress(ValueAnimator animation) {
                    }

                    @Override
                    public void onThresholdReached(ValueAnimator animation) {
                        state = State.DRAW_SIGNAL_3;
                        invalidate();
                    }
                });
            }
            if (!animator2.isRunning()) {
                animator2.start();
            }
            // Ring 1 is still drawn with its own paint, which its running animator may still be
            // updating.
            canvas.drawArc(arcRects[0], -25, -45, false, signalPaint1);
            canvas.drawArc(arcRects[1], -25, -45, false, signalPaint2);
        }

        if (state == State.DRAW_SIGNAL_3) {
            if (animator3 == null) {
                animator3 = createAnimator(animFrom[2], animTo[2], 800, new AnimListenerAdapter() {
                    @Override
                    public void onAnimationDone(Animator animation) {
                        // After start() sets the count to 0, the first end makes it 1 and loops
                        // back to ring 1; the second makes it 2, so the state stays DRAW_SIGNAL_3
                        // with all three rings shown.
                        cycleCount++;
                        if (cycleCount <= 1) {
                            // do animation cycle for 2 times
                            state = State.DRAW_SIGNAL_1;
                            invalidate();
                        }
                    }
                }, signalPaint3);
            }
            if (!animator3.isRunning()) {
                animator3.start();
            }
            canvas.drawArc(arcRects[0], -25, -45, false, signalPaint1);
            canvas.drawArc(arcRects[1], -25, -45, false, signalPaint2);
            canvas.drawArc(arcRects[2], -25, -45, false, signalPaint3);
        }
    }

    /**
     * Starts from the first ring, for the two passes the last ring's listener counts.
     */
    public void start() {
        cycleCount = 0;
        state = State.DRAW_SIGNAL_1;
        invalidate();
    }

    private void init() {
        bitmapPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        signalPaint1 = new Paint(Paint.ANTI_ALIAS_FLAG);
        signalPaint2 = new Paint(Paint.ANTI_ALIAS_FLAG);
        signalPaint3 = new Paint(Paint.ANTI_ALIAS_FLAG);

        ringSpacing = dpToPx(getContext(), 20);
        offsetY = dpToPx(getContext(), 160);
        strokeWidth = dpToPx(getContext(), 12);
        // Must be decoded before onSizeChanged, which reads its width and height.
        radarBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.img_radar_main);
        setupPaints();
    }

    /**
     * strokeWidth must already be set, as init() does before calling this; animators already
     * created keep the from and to values they were built with.
     */
    public void setupPaints() {
        signalPaint1.setColor(signalColors[0]);
        signalPaint1.setStyle(Paint.Style.STROKE);
        signalPaint1.setStrokeWidth(strokeWidth);
        signalPaint1.setStrokeCap(Paint.Cap.ROUND);

        signalPaint2.setStyle(Paint.Style.STROKE);
        signalPaint2.setColor(signalColors[1]);
        signalPaint2.setStrokeWidth(strokeWidth);
        signalPaint2.setStrokeCap(Paint.Cap.ROUND);

        signalPaint3.setStyle(Paint.Style.STROKE);
        signalPaint3.setColor(signalColors[2]);
        signalPaint3.setStrokeWidth(strokeWidth);
        signalPaint3.setStrokeCap(Paint.Cap.ROUND);

        // alpha values animated from / to for each ring
        animFrom = new float[3];
        animFrom[0] = 0x00000000;
        animFrom[1] = 0x00000000;
        animFrom[2] = 0x00000000;
        animTo = new float[3];
        // Each ring fades from alpha 0 up to its value here; at fraction 0.5 ring 1 evaluates to 0
        // + 178.5 * 0.5 = 89.25, cut to 89.
        animTo[0] = 178.5F;
        animTo[1] = 153.0F;
        animTo[2] = 127.5F;
    }

    public void updateArcRects() {
        // The inner radius is the bitmap's half diagonal, so the first arc clears the bitmap's
        // corners; a 200 by 100 bitmap gives sqrt(100*100 + 50*50) ≈ 111.8, rounded to 112.
        buildArcRects((int) distance(bitmapWidth / 2, bitmapHeight / 2));
    }

    private void buildArcRects(int r) {
        arcRects = new RectF[3];

        RectF arcRect1 = new RectF();

        // All three rectangles are squares centred on the bitmap's centre, (viewWidth / 2, offsetY
        // + bitmapHeight / 2).
        arcRect1.left = viewWidth / 2 - r;
        arcRect1.top = offsetY + bitmapHeight / 2 - r;
        arcRect1.right = viewWidth / 2 + r;
        arcRect1.bottom = offsetY + bitmapHeight / 2 + r;

        arcRects[0] = arcRect1;

        RectF arcRect2 = new RectF();
        // Each outer ring grows by ringSpacing plus strokeWidth per side; since a stroke straddles
        // its path, that leaves a gap of exactly ringSpacing between neighbouring strokes.
        arcRect2.left = viewWidth / 2 - r - ringSpacing - strokeWidth;
        arcRect2.top = offsetY + bitmapHeight / 2 - r - ringSpacing - strokeWidth;
        arcRect2.right = viewWidth / 2 + r + ringSpacing + strokeWidth;
        arcRect2.bottom = offsetY + bitmapHeight / 2 + r + ringSpacing + strokeWidth;

        arcRects[1] = arcRect2;

        RectF arcRect3 = new RectF();

        arcRect3.left = viewWidth / 2 - r - ringSpacing * 2 - strokeWidth * 2;
        arcRect3.top = offsetY + bitmapHeight / 2 - r - ringSpacing * 2 - strokeWidth * 2;
        arcRect3.right = viewWidth / 2 + r + ringSpacing * 2 + strokeWidth * 2;
        arcRect3.bottom = offsetY + bitmapHeight / 2 + r + ringSpacing * 2 + strokeWidth * 2;

        arcRects[2] = arcRect3;
    }

    private float distance(int a, int b) {
        // Length of the (a, b) vector rounded to the nearest whole pixel.
        return (float) Math.round(Math.sqrt(a * a + b * b));
    }

    /**
     * Interpolates a float alpha by fraction, truncates it to int and formats it through
     * SignalUtils.toHexByte into a "#..FFFFFF" string that createAnimator's update listener parses
     * back into a colour.
     */
    private class ColorEvaluator implements TypeEvaluator {
        @Override
        public Object evaluate(float fraction, Object startValue, Object endValue) {
            float fromValue = (float) startValue;
            int alpha = (int) (fromValue + ((float) endValue - fromValue) * fraction);
            return String.format(Locale.US, "#%sFFFFFF", SignalUtils.toHexByte(alpha));
        }
    }

    private ValueAnimator createAnimator(float fromAlpha, float toAlpha, long duration,
                                         final Animator.AnimatorListener listener, final Paint target) {
        // Both ends are boxed Floats for the evaluator to cast back; getAnimatedValue therefore
        // yields a colour string, not a number.
        ValueAnimator animator = ValueAnimator.ofObject(new ColorEvaluator(), fromAlpha, toAlpha);
        animator.setDuration(duration);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                String paintColor = animation.getAnimatedValue().toString();
                target.setColor(Color.parseColor(paintColor));
                float fraction = animation.getAnimatedFraction();
                // Earlier frames invalidate so the arcs repaint with the new colour; the final
                // frame at fraction 1 requests no redraw.
                if (fraction != 1) {
                    invalidate();
                }
            }
        });
        // The caller's end handler; only ring 3's does work, driving the pass count.
        animator.addListener(listener);
        return animator;
    }

    public static int dpToPx(Context context, float dp) {
        return SignalUtils.dpToPx(context, dp);
    }
}
