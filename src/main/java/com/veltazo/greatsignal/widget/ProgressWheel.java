/*
 * Draws a white progress ring that sweeps closed and then strokes a two-part tick inside it,
 * telling a listener when the tick is done. start() resets everything and, after a 20 ms delay,
 * runs a 1.5 s sweep animator. Each animator's end listener advances the shared state field and
 * invalidates. drawWheel then sees the new state and lazily builds and starts the next stage's
 * animator. Update listeners write sweepAngle or animPoint, which drawWheel reads on the next
 * frame, and arcBounds is built from the size recorded by onSizeChanged on the first non-idle
 * draw.
 */
package com.veltazo.greatsignal.widget;

import android.animation.Animator;
import android.animation.TypeEvaluator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.RectF;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.DecelerateInterpolator;

import com.veltazo.greatsignal.R;
import com.veltazo.greatsignal.activity.TickListener;
import com.veltazo.greatsignal.utils.SignalUtils;

/**
 * 进度圈
 */

public class ProgressWheel extends View {

    /**
     * Notified once the second tick stroke finishes animating; may be null, in which case the
     * finish is silent.
     */
    private TickListener tickListener;

    /**
     * Used only by start() to defer the first stage by 20 ms; it is tied to the thread that
     * constructs the view.
     */
    private Handler handler;

    /**
     * Content size inside the padding, set by onSizeChanged; used for arcBounds and for the tick's
     * end point.
     */
    private int width, height;

    private Paint fillPaint, arcPaint, linePaint;
    /**
     * Pixel widths converted from 2 dp for the ring and 4 dp for the tick strokes.
     */
    private int strokeWidth, lineWidth;

    /**
     * Drives drawWheel: it moves from DRAW_PROGRESS to DRAW_LINES_1, DRAW_LINES_2 and IDLE as each
     * animator ends, and reset() forces IDLE.
     */
    private SpinnerState state;

    /**
     * Only ever set to 0, so the ring always begins at Canvas angle 0, the 3 o'clock position.
     */
    private float startAngle;
    /**
     * Degrees of ring drawn, from 0 to 360, written by the progress animator.
     */
    private float sweepAngle;

    /**
     * Null until needed; the two line animators are created lazily inside drawWheel, and reset()
     * drops all three.
     */
    private ValueAnimator progressAnimator, line1Animator, line2Animator;

    /**
     * Tick geometry: startPoint to midPoint is the first stroke and midPoint to endPoint the
     * second, while animPoint is the moving tip of the stroke in progress.
     */
    private Point startPoint, midPoint, endPoint, animPoint;

    /**
     * Built once on the first non-idle draw and then reused, so later size changes do not resize
     * the ring.
     */
    private RectF arcBounds;

    public ProgressWheel(Context context) {
        super(context);
        init();
    }

    public ProgressWheel(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        width = w - getPaddingLeft() - getPaddingRight();
        height = h - getPaddingBottom() - getPaddingTop();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Nothing is drawn in IDLE, which is both the state after reset() and the state after the
        // tick completes.
        if (state != SpinnerState.IDLE)
            drawWheel(canvas);
    }

    private void init() {
        //属性初始化
        handler = new Handler();

        startAngle = 0f;
        sweepAngle = 0f;
        // Starts in DRAW_PROGRESS with a zero sweep, so before start() the wheel draws an empty
        // arc rather than being idle.
        state = SpinnerState.DRAW_PROGRESS;

        Context context = getContext();
        strokeWidth = dpToPx(context, 2f);
        lineWidth = dpToPx(context, 4f);

        //初始化画笔
        initPaints();
    }

    private void initPaints() {
        fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        fillPaint.setStyle(Paint.Style.FILL);
        fillPaint.setColor(Color.WHITE);
        fillPaint.setStrokeCap(Paint.Cap.ROUND);

        arcPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        arcPaint.setColor(Color.WHITE);
        arcPaint.setStrokeWidth(strokeWidth);
        arcPaint.setStyle(Paint.Style.STROKE);
        arcPaint.setStrokeCap(Paint.Cap.ROUND);

        linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        // The tick colour comes from a resource, while the ring colour is fixed white.
        linePaint.setColor(getResources().getColor(R.color.color_white));
        linePaint.setStyle(Paint.Style.FILL);
        linePaint.setStrokeCap(Paint.Cap.ROUND);
        linePaint.setStrokeWidth(lineWidth);

        // Fresh points on every call, so reset() also returns animPoint to (0, 0).
        startPoint = new Point();
        midPoint = new Point();
        endPoint = new Point();
        animPoint = new Point();
    }

    private int dpToPx(Context context, float dp) {
        return SignalUtils.dpToPx(context, dp);
    }

    /**
     * Sets IDLE first so onDraw draws nothing, then stops and drops every animator, so start()
     * begins from a blank wheel. Their listeners go first, so a cancel moves to no later stage.
     */
    public void reset() {
        state = SpinnerState.IDLE;

        if (progressAnimator != null && progressAnimator.isRunning()) {
            progressAnimator.removeAllListeners();
            progressAnimator.cancel();
        }
        // Nulled even when not running, so the next run builds new animators instead of reusing
        // finished ones; the same holds for both line animators below.
        progressAnimator = null;

        if (line1Animator != null && line1Animator.isRunning()) {
            line1Animator.removeAllListeners();
            line1Animator.cancel();
        }
        line1Animator = null;

        if (line2Animator != null && line2Animator.isRunning()) {
            line2Animator.removeAllListeners();
            line2Animator.cancel();
        }
        line2Animator = null;

        // Rebuilds the paints and tick points, discarding any point objects held from the last
        // run.
        initPaints();
        invalidate();
    }

    public void start() {
        //Reset state
        reset();
        // Drops any runnable still pending from an earlier start(), so calling start() twice
        // within 20 ms yields a single progress animator.
        handler.removeCallbacksAndMessages(null);
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Re-enters DRAW_PROGRESS after reset() set IDLE; frames drawn during the 20 ms
                // gap show nothing.
                state = SpinnerState.DRAW_PROGRESS;

                progressAnimator = ValueAnimator.ofFloat(0, 360);
                progressAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(ValueAnimator animation) {
                        sweepAngle = (float) animation.getAnimatedValue();
                        // The last frame skips invalidate; the end listener's invalidate redraws
                        // instead, after it has switched to DRAW_LINES_1.
                        if (animation.getAnimatedFraction() != 1f)
                            invalidate();
                    }
                });
                // The ring sweeps fast at first and slows toward 360 over 1.5 s.
                progressAnimator.setInterpolator(new DecelerateInterpolator());
                progressAnimator.setDuration(1500);
                progressAnimator.addListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        // Hands control to drawWheel, which creates and starts line1Animator on
                        // the next frame it draws in this state.
                        state = SpinnerState.DRAW_LINES_1;
                        invalidate();
                    }

                    @Override
                    public void onAnimationCancel(Animator animation) {

                    }

                    @Override
                    public void onAnimationRepeat(Animator animation) {

                    }
                });

                progressAnimator.start();
            }
        }, 20);
    }

    private void drawWheel(Canvas canvas) {
        // Bounds are computed once from the padding and the padded size; for example, with no
        // padding and a 200×200 view they are (0, 0, 200, 200).
        if (arcBounds == null) {
            arcBounds = new RectF();
            arcBounds.left = 0 + getPaddingLeft() + getPaddingRight();
            arcBounds.top = 0 + getPaddingTop() + getPaddingBottom();
            arcBounds.right = width;
            arcBounds.bottom = height;
        }
        // Recomputed every frame from the current arcBounds, so the three points stay matched to
        // the ring being drawn.
        updatePoints();

        switch (state) {
            case DRAW_PROGRESS:
                canvas.drawArc(arcBounds, startAngle, sweepAngle, false, arcPaint);
                break;
            case DRAW_LINES_1:
                // The null check keeps one animator per run; without it, every frame would build
                // and start a new one.
                if (line1Animator == null) {
                    line1Animator = createPointAnimator(new ValueAnimator.AnimatorUpdateListener() {
                        @Override
                        public void onAnimationUpdate(ValueAnimator animation) {
                            // Replaces animPoint with the evaluator's new Point; when this stage
                            // ends it holds midPoint's coordinates, which line2Animator then takes
                            // as its start.
                            animPoint = (Point) animation.getAnimatedValue();
                            if (animation.getAnimatedFraction() != 1f)
                                invalidate();
                        }
                    }, startPoint, midPoint);
                    line1Animator.setDuration(100);
                    line1Animator.addListener(new Animator.AnimatorListener() {
                        @Override
                        public void onAnimationStart(Animator animation) {

                        }

                        @Override
                        public void onAnimationEnd(Animator animation) {
                            state = SpinnerState.DRAW_LINES_2;
                            invalidate();
                        }

                        @Override
                        public void onAnimationCancel(Animator animation) {

                        }

                        @Override
                        public void onAnimationRepeat(Animator animation) {

                        }
                    });
                }
                // Started on the first frame in this state; later frames only redraw while it
                // runs, and its end listener changes the state before this line could run again.
                if (!line1Animator.isRunning()) line1Animator.start();
                // The full ring stays visible under the tick; any Throwable from these draws is
                // printed and the frame simply ends.
                try {
                    canvas.drawArc(arcBounds, startAngle, sweepAngle, false, arcPaint);
                    canvas.drawLine(startPoint.x, startPoint.y,
                            animPoint.x, animPoint.y,
                            linePaint);
                } catch (Throwable e) {
                    e.printStackTrace();
                }
                break;
            case DRAW_LINES_2:
                // Built from animPoint as it stands once the first stroke has finished, so the
                // second stroke continues from where the first stopped.
                if (line2Animator == null) {
                    line2Animator = createPointAnimator(new ValueAnimator.AnimatorUpdateListener() {
                        @Override
                        public void onAnimationUpdate(ValueAnimator animation) {
                            animPoint = (Point) animation.getAnimatedValue();
                            if (animation.getAnimatedFraction() != 1f)
                                invalidate();
                        }
                    }, animPoint, endPoint);
                    // The second stroke runs 150 ms against the first's 100 ms; neither sets an
                    // interpolator, so ValueAnimator's default applies.
                    line2Animator.setDuration(150);
                    line2Animator.addListener(new Animator.AnimatorListener() {
                        @Override
                        public void onAnimationStart(Animator animation) {

                        }

                        @Override
                        public void onAnimationEnd(Animator animation) {
                            // No invalidate follows, so the finished tick stays on screen until
                            // something else triggers a redraw, which in IDLE draws nothing.
                            state = SpinnerState.IDLE;
                            if (tickListener != null)
                                tickListener.onTick();
                        }

                        @Override
                        public void onAnimationCancel(Animator animation) {

                        }

                        @Override
                        public void onAnimationRepeat(Animator animation) {

                        }
                    });
                }
                if (!line2Animator.isRunning())
                    line2Animator.start();

                try {
                    // Both strokes are drawn: the first fixed at full length and the second
                    // growing toward animPoint.
                    canvas.drawArc(arcBounds, startAngle, sweepAngle, false, arcPaint);

                    canvas.drawLine(startPoint.x, startPoint.y,
                            midPoint.x, midPoint.y,
                            linePaint);

                    canvas.drawLine(midPoint.x, midPoint.y,
                            animPoint.x, animPoint.y,
                            linePaint);
                } catch (Throwable e) {
                    e.printStackTrace();
                }

                break;
            default:
                break;
        }
    }

    private ValueAnimator createPointAnimator(ValueAnimator.AnimatorUpdateListener listener,
                                              Point start, Point end) {
        // ofObject keeps the given Point objects as keyframes, and PointEvaluator builds each
        // in-between point from them.
        ValueAnimator animator = ValueAnimator.ofObject(new PointEvaluator(), start, end);
        animator.addUpdateListener(listener);
        return animator;
    }

    /**
     * The start and middle points follow the arc centre, while endPoint is scaled from the padded
     * width and height. Example with no padding and a 200×200 view: the centre is (100, 100), so
     * startPoint is (50 minus 4 dp, 100 plus 1 dp), midPoint is (80, 150) and endPoint is (160
     * plus 2 dp, 60).
     */
    private void updatePoints() {
        int centerX = (int) arcBounds.centerX();
        int centerY = (int) arcBounds.centerY();
        int startX = centerX / 2 - dpToPx(getContext(), 4);
        int startY = centerY + dpToPx(getContext(), 1);
        startPoint.set(startX, startY);

        int midX = (int) (centerX * 0.8);
        int midY = centerY + centerY / 2;
        midPoint.set(midX, midY);

        int endX = (int) (width * 0.8) + dpToPx(getContext(), 2);
        int endY = (int) (height * 0.3);
        endPoint.set(endX, endY);
    }

    public void setTickListener(TickListener tickListener) {
        this.tickListener = tickListener;
    }

    /**
     * Interpolates x and y linearly and truncates them to int. Example: from (10, 20) to (30, 60)
     * at fraction 0.25 gives (15, 30).
     */
    private class PointEvaluator implements TypeEvaluator {
        @Override
        public Object evaluate(float fraction, Object startValue, Object endValue) {
            Point startPoint = (Point) startValue;
            Point endPoint = (Point) endValue;

            Point point = new Point();
            point.x = (int) (startPoint.x + (endPoint.x - startPoint.x) * fraction);
            point.y = (int) (startPoint.y + (endPoint.y - startPoint.y) * fraction);

            return point;
        }
    }

    /**
     * Stages in the order they are entered after start(): the delayed runnable sets DRAW_PROGRESS,
     * and each animator end listener moves to the next stage.
     */
    private enum SpinnerState {
        /**
         * The spinner is still waiting to be started.
         */
        IDLE,

        /**
         * Draw the progress.
         */
        DRAW_PROGRESS,

        /**
         * Draw the checkmark moving from the left end to the middle
         */
        DRAW_LINES_1,

        /**
         * Draw the checkmark moving from the middle to the right end
         */
        DRAW_LINES_2
    }
}
