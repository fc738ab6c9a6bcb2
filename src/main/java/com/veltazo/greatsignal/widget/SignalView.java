/*
 * Draws a radar bitmap at the bottom left, a satellite bitmap at the top right and a filled dome
 * along the bottom edge, and, while running, three arcs that grow outward from the radar toward
 * the upper right. Two AnimatorSets, scan and echo, each run a 3000 ms pass that moves the three
 * ring rectangles from startRects to endRects and fades their alpha from baseAlphas up to
 * peakAlphas and back; each one's threshold callback (set at 0.85) turns the other's flag on
 * unless stopping, so passes overlap and repeat. onDraw does the driving: drawRings starts
 * whichever set its flags name if it is not running, and the update listeners store the new
 * rectangles and invalidate. requestStop lets the current pass end and then reports through
 * OnSignalFinishListener, startFinish fades the last drawn rings out over 1000 ms, stop cuts
 * everything at once, and restart rebuilds paints and then posts run() to rebuild geometry and
 * animators.
 */
package com.veltazo.greatsignal.widget;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.TypeEvaluator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.LinearInterpolator;

import com.veltazo.greatsignal.R;
import com.veltazo.greatsignal.animation.AnimListenerAdapter;
import com.veltazo.greatsignal.animation.ThresholdAnimatorListener;
import com.veltazo.greatsignal.app.ConnectionState;
import com.veltazo.greatsignal.utils.SignalUtils;
import com.veltazo.greatsignal.utils.server.VpnConnectionManager;
import com.veltazo.lib.SignalService;

/**
 * Implements Runnable so restart() can post this view to its own handler; run() then rebuilds the
 * ring geometry and both animator sets.
 */
public class SignalView extends View implements Runnable {
    private static final String TAG = SignalView.class.getSimpleName();

    private Context context;
    private int viewWidth;
    private int viewHeight;

    /**
     * Gap between the left and bottom edges and the radar bitmap, which is drawn at
     * (radarMarginLeft, viewHeight - radarHeight - radarMarginBottom).
     */
    private int radarMarginLeft;
    private int radarMarginBottom;

    /**
     * Gap from the right and top edges to the satellite bitmap, which drawBackground pins to the
     * top right corner.
     */
    private int satelliteMarginRight;
    private int satelliteMarginTop;

    /**
     * Set by computeRingIndex, not by the plain division in computeRings; buildRingRects uses it
     * as the number of ringSpacing steps each ring grows by in one pass.
     */
    private int ringCount;
    /**
     * Distance between neighbouring rings, 60 dp; also the unit of each ring's growth.
     */
    private int ringSpacing;
    private int strokeWidth;
    /**
     * How far the filled dome rises above the bottom edge, 36 dp; also the height fed to
     * computeArcRadius.
     */
    private int baseRadius;
    /**
     * Cached from radarBitmap in computeRings; computeMaxRadius reads them, so computeRings must
     * set them before calling it.
     */
    private int radarWidth;
    private int radarHeight;
    /**
     * Radius of the dome's circle, derived from viewWidth and baseRadius in onSizeChanged.
     */
    private int arcRadius;

    /**
     * Space the bitmaps take at the top and bottom, exposed so callers can place other content
     * between them; zero until the first onSizeChanged.
     */
    private int adContainerMarginTop;
    private int adContainerMarginBottom;

    private Bitmap radarBitmap;
    private Bitmap satelliteBitmap;

    /**
     * Paints for the fade-out; their colour is replaced every frame by createFinishAnimator's
     * update listener.
     */
    Paint finishArcPaint1;
    Paint finishArcPaint2;
    Paint finishArcPaint3;

    private Paint bitmapPaint;
    private Paint trackPaint;

    /**
     * Paints for the scan pass (1-3) and the echo pass (4-6); each set animates only its own three
     * paints, so overlapping passes fade independently.
     */
    Paint scanArcPaint1;
    Paint scanArcPaint2;
    Paint scanArcPaint3;
    Paint echoArcPaint4;
    Paint echoArcPaint5;
    Paint echoArcPaint6;

    /**
     * Bounds of the dome's full circle; null until onSizeChanged runs.
     */
    private RectF arcBounds = null;

    /**
     * Starting colours for rings 0, 1 and 2, white with falling alpha; the animations overwrite
     * them with signalPaintColor at an animated alpha.
     */
    private static final int[] ringColors = {0xB3FFFFFF, 0x99FFFFFF, 0x80FFFFFF};
    /**
     * Alpha keyframes, rebuilt by setupPaints: each pass fades its rings from baseAlphas to
     * peakAlphas and back. currentAlphas holds the paint alphas last seen while a pass ran, which
     * the finish fade starts from.
     */
    private float[] baseAlphas;
    private float[] peakAlphas;
    float[] currentAlphas;

    /**
     * Latest animated frames of the scan and echo passes; null means that pass draws nothing until
     * its next update, which is how start, requestStop and stop blank the rings.
     */
    RectF[] scanRects = null;
    RectF[] echoRects = null;

    /**
     * running gates all ring drawing; stopping makes the current pass the last; scanActive and
     * echoActive tell drawRings which sets to start and draw.
     */
    boolean running = false;
    boolean stopping = false;
    boolean scanActive = false;
    boolean echoActive = false;

    /**
     * finishing switches drawRings to the fade-out; finishRects is the frame of whichever set
     * updated last while running, and is what the fade draws.
     */
    boolean finishing = false;
    RectF[] finishRects = null;
    /**
     * Built lazily in drawRings and kept until restart sets it to null.
     */
    private Animator finishAnimator;
    OnSignalFinishListener finishListener;

    private OnSizeChangeListener sizeChangeListener;

    /**
     * Ring rectangles at the start and end of a pass, rebuilt by buildRingRects; each animator set
     * is given the arrays that exist when it is created, so the sets are rebuilt after these
     * change, as run() does.
     */
    private RectF[] startRects;
    private RectF[] endRects;

    private AnimatorSet scanAnimator;
    private AnimatorSet echoAnimator;

    /**
     * RGB hex digits without '#'; ColorArrayEvaluator puts an alpha before it and Color.parseColor
     * reads the result, throwing IllegalArgumentException on a string it cannot parse.
     */
    private String signalPaintColor = "FFFFFF";

    /**
     * Created with no Looper argument, so it posts to the looper of the thread that constructs the
     * view.
     */
    private Handler handler;

    public SignalView(Context context) {
        super(context);
        init();
    }

    public SignalView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    /**
     * Rings are recomputed first because createScanSet and createEchoSet take startRects, endRects
     * and the alpha arrays as they are now; the old sets are cancelled so they stop writing the
     * shared frame fields.
     */
    @Override
    public void run() {
        computeRings();
        if (null != scanAnimator) {
            scanAnimator.cancel();
        }
        if (null != echoAnimator) {
            echoAnimator.cancel();
        }
        scanAnimator = createScanSet();
        echoAnimator = createEchoSet();
        // While the connection manager still reports connecting, the pulse resumes with a fresh
        // scan pass; the next draw starts the new scanAnimator.
        if (VpnConnectionManager.getInstance().isConnecting()) {
            running = true;
            scanActive = true;
            echoActive = false;
            scanRects = null;
            echoRects = null;
        } else if (VpnConnectionManager.getInstance().getState() == ConnectionState.CONNECTING &&
                !SignalService.isConnected()) {
            // Reached when the state reads CONNECTING but isConnecting() was false and
            // SignalService reports no connection; the state is reset to IDLE and the rings stay
            // stopped.
            VpnConnectionManager.getInstance().setState(ConnectionState.IDLE);
        }
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    /**
     * Recomputes the dome and the ad margins for the new size, then notifies the size listener so
     * it reads current values.
     */
    @Override
    public void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        viewWidth = w;
        viewHeight = h;
        arcRadius = computeArcRadius();
        // The circle spans arcRadius either side of the centre, its top sits baseRadius above the
        // bottom, and its bottom is top plus the diameter. With viewWidth 1080 and baseRadius 108,
        // arcRadius is 1404, the centre lies 1296 below the bottom edge, and the circle crosses
        // the bottom edge exactly 540 either side of the middle.
        arcBounds = new RectF();
        arcBounds.left = (viewWidth / 2 - arcRadius);
        arcBounds.top = (viewHeight - baseRadius);
        arcBounds.right = (viewWidth + arcRadius - viewWidth / 2);
        arcBounds.bottom = ((viewHeight + arcRadius - baseRadius) + arcRadius);

        // Both bitmaps are decoded in init, which each constructor runs first.
        adContainerMarginTop = satelliteMarginTop + satelliteBitmap.getHeight();
        adContainerMarginBottom = radarMarginBottom + radarBitmap.getHeight();
        if (null != sizeChangeListener) {
            sizeChangeListener.onSizeChanged();
        }
    }

    /**
     * The background is drawn every frame and the rings only while running; drawing the rings is
     * also what starts their animators.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        drawBackground(canvas);
        if (running) {
            drawRings(canvas);
        }
    }

    /**
     * Called from both constructors: converts the fixed dp sizes, creates every Paint and decodes
     * both bitmaps before setupPaints configures the arc paints, which must already exist.
     */
    private void init() {
        context = getContext();
        handler = new Handler();
        radarMarginLeft = dpToPx(context, 16);
        radarMarginBottom = dpToPx(context, 8);
        satelliteMarginRight = dpToPx(context, 32);
        satelliteMarginTop = dpToPx(context, 64);

        ringSpacing = dpToPx(context, 60);
        strokeWidth = dpToPx(context, 12);
        baseRadius = dpToPx(context, 36);

        bitmapPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        trackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        scanArcPaint1 = new Paint(Paint.ANTI_ALIAS_FLAG);
        scanArcPaint2 = new Paint(Paint.ANTI_ALIAS_FLAG);
        scanArcPaint3 = new Paint(Paint.ANTI_ALIAS_FLAG);
        echoArcPaint4 = new Paint(Paint.ANTI_ALIAS_FLAG);
        echoArcPaint5 = new Paint(Paint.ANTI_ALIAS_FLAG);
        echoArcPaint6 = new Paint(Paint.ANTI_ALIAS_FLAG);
        finishArcPaint1 = new Paint(Paint.ANTI_ALIAS_FLAG);
        finishArcPaint2 = new Paint(Paint.ANTI_ALIAS_FLAG);
        finishArcPaint3 = new Paint(Paint.ANTI_ALIAS_FLAG);
        radarBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.img_radar_main);
        satelliteBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.img_satellite);

        setupPaints();
    }

    /**
     * Begins pulsing from a clean slate: flags set for a scan pass, frames cleared so nothing
     * stale is drawn, and both sets cancelled so the next draw starts scanAnimator from its
     * beginning.
     */
    public void start() {
        computeRings();
        running = true;
        scanActive = true;
        echoActive = false;
        stopping = false;

        scanRects = null;
        echoRects = null;
        finishRects = null;

        if (null != scanAnimator) {
            scanAnimator.cancel();
        }
        if (null != echoAnimator) {
            echoAnimator.cancel();
        }
        invalidate();
    }

    /**
     * Soft stop: the threshold callbacks stop switching the other pass on, and the end listener of
     * the pass that finishes clears running and calls finishListener. The frames are cleared so
     * the rings vanish until the running pass's next update. If no pass is running, stopping just
     * stays set until start, stop or restart clears it.
     */
    public void requestStop() {
        stopping = true; // takes effect when the running animation ends
        scanRects = null;
        echoRects = null;
        invalidate();
    }

    /**
     * Hard stop. stopping is cleared before the cancels, so the end listeners that
     * AnimatorSet.cancel runs take the non-stopping branch and never call finishListener; running
     * is already false, so the flags they set draw nothing.
     */
    public void stop() {
        running = false;
        scanActive = false;
        echoActive = false;
        stopping = false;

        scanRects = null;
        echoRects = null;
        finishRects = null;

        if (null != scanAnimator) {
            scanAnimator.cancel();
        }
        if (null != echoAnimator) {
            echoAnimator.cancel();
        }
        computeRings();
        invalidate();
    }

    /**
     * Fades the rings out where they currently are instead of letting a pass finish.
     */
    public void startFinish(){
        if (null != scanAnimator) {
            scanAnimator.cancel();
        }
        if (null != echoAnimator) {
            echoAnimator.cancel();
        }
        // Set after the cancels, since the end listeners those cancels run may set these flags
        // again.
        running = true;
        finishing = true;
        scanActive = false;
        echoActive = false;

        // finishRects is null right after start, stop, restart or a completed fade, before any
        // pass has updated; then there is nothing to fade and the view goes straight to stopped.
        if (null == finishRects) {
            running = false;
            finishing = false;
            scanRects = null;
            echoRects = null;
        }
        invalidate();
    }

    /**
     * Example with radarWidth 300, ringSpacing 180 and maxRadius 900: the first ringCount is 5,
     * computeRingIndex walks radii 900, 720, 540, 360 and 180, none of which fall to the cut-off
     * (right edge at most 240), so it returns 4; buildRingRects then starts the rings at radii
     * 180, 360, 540 and ends them at 900, 1080, 1260.
     */
    private void computeRings() {
        radarWidth = radarBitmap.getWidth();
        radarHeight = radarBitmap.getHeight();

        // The second argument is the distance to the top right corner, which is never below the
        // first (the same horizontal distance), so for a non-negative first argument maxRadius is
        // the horizontal distance from the radar's centre to the right edge.
        int maxRadius = Math.min(viewWidth - radarWidth/2 - radarMarginLeft, (int) computeMaxRadius());
        // This quotient only bounds the loop in computeRingIndex, whose result replaces it.
        ringCount = maxRadius / ringSpacing;

        ringCount = computeRingIndex(maxRadius);
        buildRingRects(maxRadius, ringCount);
    }

    /**
     * Stops drawing at once, rebuilds paints and alpha arrays, then posts run() after 80 ms to
     * rebuild geometry and animators and resume if a connection is in progress.
     */
    public void restart() {
        running = false;
        scanActive = false;
        echoActive = false;
        stopping = false;

        scanRects = null;
        echoRects = null;
        finishRects = null;
        // Built again from the new alpha arrays at the next finish.
        finishAnimator = null;

        setupPaints();

        invalidate();
        handler.postDelayed(this, 80);
    }

    public boolean isRunning() {
        return running;
    }

    /**
     * Also run by restart: replaces trackPaint and the three alpha arrays with new objects and
     * reapplies colour, stroke width and round caps to the nine arc paints. Animators built
     * earlier were given the old alpha arrays, which is why run() rebuilds the sets afterwards.
     */
    public void setupPaints() {
        trackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        trackPaint.setColor(0xFFFFFFFF);
        trackPaint.setStyle(Paint.Style.FILL);

        scanArcPaint1.setColor(ringColors[0]);
        scanArcPaint1.setStyle(Paint.Style.STROKE);
        scanArcPaint1.setStrokeWidth(strokeWidth);
        scanArcPaint1.setStrokeCap(Paint.Cap.ROUND);

        scanArcPaint2.setStyle(Paint.Style.STROKE);
        scanArcPaint2.setColor(ringColors[1]);
        scanArcPaint2.setStrokeWidth(strokeWidth);
        scanArcPaint2.setStrokeCap(Paint.Cap.ROUND);

        scanArcPaint3.setStyle(Paint.Style.STROKE);
        scanArcPaint3.setColor(ringColors[2]);
        scanArcPaint3.setStrokeWidth(strokeWidth);
        scanArcPaint3.setStrokeCap(Paint.Cap.ROUND);

        echoArcPaint4.setColor(ringColors[0]);
        echoArcPaint4.setStyle(Paint.Style.STROKE);
        echoArcPaint4.setStrokeWidth(strokeWidth);
        echoArcPaint4.setStrokeCap(Paint.Cap.ROUND);

        echoArcPaint5.setStyle(Paint.Style.STROKE);
        echoArcPaint5.setColor(ringColors[1]);
        echoArcPaint5.setStrokeWidth(strokeWidth);
        echoArcPaint5.setStrokeCap(Paint.Cap.ROUND);

        echoArcPaint6.setStyle(Paint.Style.STROKE);
        echoArcPaint6.setColor(ringColors[2]);
        echoArcPaint6.setStrokeWidth(strokeWidth);
        echoArcPaint6.setStrokeCap(Paint.Cap.ROUND);

        finishArcPaint1.setColor(ringColors[0]);
        finishArcPaint1.setStyle(Paint.Style.STROKE);
        finishArcPaint1.setStrokeWidth(strokeWidth);
        finishArcPaint1.setStrokeCap(Paint.Cap.ROUND);

        finishArcPaint2.setColor(ringColors[1]);
        finishArcPaint2.setStyle(Paint.Style.STROKE);
        finishArcPaint2.setStrokeWidth(strokeWidth);
        finishArcPaint2.setStrokeCap(Paint.Cap.ROUND);

        finishArcPaint3.setColor(ringColors[2]);
        finishArcPaint3.setStyle(Paint.Style.STROKE);
        finishArcPaint3.setStrokeWidth(strokeWidth);
        finishArcPaint3.setStrokeCap(Paint.Cap.ROUND);

        // Peaks are 70%, 60% and 50% of 255, in line with ringColors' alpha bytes;
        // ColorArrayEvaluator truncates the fractions when it casts to int.
        peakAlphas = new float[3];
        peakAlphas[0] = 178.5f;
        peakAlphas[1] = 153.0f;
        peakAlphas[2] = 127.5f;

        // Each is 0 × 0.7, so every pass starts and ends fully transparent and the finish fade
        // ends transparent too.
        baseAlphas = new float[3];
        baseAlphas[0] = (float) (0x00 * 0.7);
        baseAlphas[1] = (float) (0x00 * 0.7);
        baseAlphas[2] = (float) (0x00 * 0.7);

        // Zero until a running pass writes its paint alphas into it.
        currentAlphas = new float[3];
    }

    /**
     * Walks radii inward from maxRadius in ringSpacing steps and returns the last index whose ring
     * still reaches past 80% of the radar's width, measured from a centre at (radarWidth/2,
     * viewHeight - radarHeight/2); since the right edge is centre plus radius, the cut-off is a
     * radius of about 0.3 × radarWidth. Returns 0 when the field ringCount is 0 or the first ring
     * already fails.
     */
    private int computeRingIndex(int maxRadius) {
        int radius;
        int index = 0;
        RectF outerRect = new RectF();
        for (int i = 0; i < ringCount; i++) {
            radius = maxRadius - ringSpacing * i;
            outerRect.left = radarBitmap.getWidth() / 2 - radius;
            outerRect.top = viewHeight - radius - (radarBitmap.getHeight() / 2);
            outerRect.right = radarBitmap.getWidth() / 2 + radius;
            outerRect.bottom = viewHeight + radius - (radarBitmap.getHeight() / 2);
            if (outerRect.right <= radarWidth * 0.8f) {
                break;
            }
            index = i;
        }
        return index;
    }

    /**
     * Distance from the radar bitmap's drawn centre to the top right corner: dx runs to the right
     * edge and dy up to the top edge.
     */
    private float computeMaxRadius() {
        int dx = viewWidth - radarMarginLeft - (radarWidth  / 2);
        int dy = viewHeight - radarMarginBottom - (radarHeight  / 2);
        return Math.round(Math.sqrt(dx*dx + dy*dy));
    }

    /**
     * Builds three concentric circle bounds around (radarWidth/2, viewHeight - radarHeight/2).
     * Start radii are maxRadius minus ringCount, ringCount-1 and ringCount-2 spacings; end radii
     * are maxRadius, plus one and plus two spacings, so every ring grows by ringCount ×
     * ringSpacing and the three stay one spacing apart. With ringCount 0, start equals end and the
     * rings do not grow. The parameter shadows the field.
     */
    private void buildRingRects(int maxRadius, int ringCount) {
        startRects = new RectF[3];
        RectF front1 = new RectF();
        front1.left = radarBitmap.getWidth() / 2 - (maxRadius - ringSpacing * ringCount);
        front1.top = viewHeight - (maxRadius - ringSpacing * ringCount) - (radarBitmap.getHeight() / 2);
        front1.right = radarBitmap.getWidth() / 2 + (maxRadius - ringSpacing * ringCount);
        front1.bottom = (viewHeight + maxRadius - ringSpacing * ringCount - (radarBitmap.getHeight() / 2));
        startRects[0] = front1;
        RectF front2 = new RectF();
        front2.left = radarBitmap.getWidth() / 2 - (maxRadius - (ringCount - 1) * ringSpacing);
        front2.top = viewHeight - (maxRadius - (ringCount - 1) * ringSpacing) - (radarBitmap.getHeight() / 2);
        front2.right = radarBitmap.getWidth() / 2 + (maxRadius - (ringCount - 1) * ringSpacing);
        front2.bottom = (viewHeight + maxRadius - (ringCount - 1) * ringSpacing - (radarBitmap.getHeight() / 2));
        startRects[1] = front2;
        RectF front3 = new RectF();
        front3.left = radarBitmap.getWidth() / 2 - (maxRadius - (ringCount - 2) * ringSpacing);
        front3.top = viewHeight - (maxRadius - (ringCount - 2) * ringSpacing) - (radarBitmap.getHeight() / 2);
        front3.right = radarBitmap.getWidth() / 2 + (maxRadius - (ringCount - 2) * ringSpacing);
        front3.bottom = (viewHeight + maxRadius - (ringCount - 2) * ringSpacing - (radarBitmap.getHeight() / 2));
        startRects[2] = front3;
        endRects = new RectF[3];
        RectF back1 = new RectF();
        back1.left = radarBitmap.getWidth() / 2 - (maxRadius - ringSpacing * 0);
        back1.top = viewHeight - (maxRadius - ringSpacing * 0) - (radarBitmap.getHeight() / 2);
        back1.right = radarBitmap.getWidth() / 2 + (maxRadius - ringSpacing * 0);
        back1.bottom = (viewHeight + maxRadius - ringSpacing * 0 - (radarBitmap.getHeight() / 2));
        endRects[0] = back1;
        RectF back2 = new RectF();
        back2.left = radarBitmap.getWidth() / 2 - (maxRadius + ringSpacing * 1);
        back2.top = viewHeight - (maxRadius + ringSpacing * 1) - (radarBitmap.getHeight() / 2);
        back2.right = radarBitmap.getWidth() / 2 + (maxRadius + ringSpacing * 1);
        back2.bottom = (viewHeight + maxRadius + ringSpacing * 1 - (radarBitmap.getHeight() / 2));
        endRects[1] = back2;
        RectF back3 = new RectF();
        back3.left = radarBitmap.getWidth() / 2 - (maxRadius + ringSpacing * 2);
        back3.top = viewHeight - (maxRadius + ringSpacing * 2) - (radarBitmap.getHeight() / 2);
        back3.right = radarBitmap.getWidth() / 2 + (maxRadius + ringSpacing * 2);
        back3.bottom = (viewHeight + maxRadius + ringSpacing * 2 - (radarBitmap.getHeight() / 2));
        endRects[2] = back3;
    }

    // Radius of the arc that spans the view's width and rises baseRadius above its bottom.
    private int computeArcRadius() {
        // Chord-and-height formula r = (a² + h²) / 2h with a as half the width and h as
        // baseRadius, written as (a² − h²) / 2h + h in integer arithmetic; for a = 540 and h = 108
        // it gives 279936 / 216 + 108 = 1404.
        return ((viewWidth / 2) * (viewWidth / 2) - baseRadius * baseRadius) / (baseRadius * 2) + baseRadius;
    }

    private int dpToPx(Context context, float dp) {
        return SignalUtils.dpToPx(context, dp);
    }

    /**
     * Linearly interpolates each edge of three rectangles; the top edge's form start - (start -
     * end) × f gives the same value as the others. Returns a new array of new RectF every frame,
     * so a stored frame is not changed by later frames. Both values must hold at least three
     * rectangles.
     */
    private class RectArrayEvaluator implements TypeEvaluator {
        @Override
        public Object evaluate(float fraction, Object startValue, Object endValue) {
            RectF[] start = (RectF[]) startValue;
            RectF[] end = (RectF[]) endValue;
            RectF[] result = new RectF[3];

            RectF rect1 = new RectF();
            rect1.left = start[0].left + (end[0].left - start[0].left) * fraction;
            rect1.top  = start[0].top - (start[0].top - end[0].top) * fraction;
            rect1.right = start[0].right + (end[0].right - start[0].right) * fraction;
            rect1.bottom = start[0].bottom + (end[0].bottom - start[0].bottom) * fraction;
            result[0] = rect1;

            RectF rect2 = new RectF();
            rect2.left = start[1].left + (end[1].left - start[1].left) * fraction;
            rect2.top  = start[1].top - (start[1].top - end[1].top) * fraction;
            rect2.right = start[1].right + (end[1].right - start[1].right) * fraction;
            rect2.bottom = start[1].bottom + (end[1].bottom - start[1].bottom) * fraction;
            result[1] = rect2;

            RectF rect3 = new RectF();
            rect3.left = start[2].left + (end[2].left - start[2].left) * fraction;
            rect3.top  = start[2].top - (start[2].top - end[2].top) * fraction;
            rect3.right = start[2].right + (end[2].right - start[2].right) * fraction;
            rect3.bottom = start[2].bottom + (end[2].bottom - start[2].bottom) * fraction;
            result[2] = rect3;

            return result;
        }
    }

    /**
     * Animator over RectF[] frames with RectArrayEvaluator and a linear interpolator; its duration
     * comes from the AnimatorSet it joins.
     */
    private Animator createValueAnimator(final ValueAnimator.AnimatorUpdateListener listener,
            Object... values) {
        ValueAnimator animator = ValueAnimator.ofObject(new RectArrayEvaluator(), values);
        animator.addUpdateListener(listener);
        animator.setInterpolator(new LinearInterpolator());
        return animator;
    }

    /**
     * General form; null listeners are skipped. With three values, as the colour pulses pass,
     * ValueAnimator spreads them evenly, reaching the middle value halfway through.
     */
    private Animator createListenedAnimator(TypeEvaluator typeEvaluator,
            final ValueAnimator.AnimatorUpdateListener updateListener, Animator.AnimatorListener listener,
            Object... values) {
        ValueAnimator animator = ValueAnimator.ofObject(typeEvaluator, values);
        if (null != updateListener) {
            animator.addUpdateListener(updateListener);
        }
        if (null != listener) {
            animator.addListener(listener);
        }
        animator.setInterpolator(new LinearInterpolator());
        return animator;
    }

    /**
     * Draws the fixed scenery under the rings. The dome is drawn from 0° with a −180° sweep, the
     * circle's upper half, filled because trackPaint uses FILL; only the cap inside the view
     * shows.
     */
    private void drawBackground(Canvas canvas) {
        // draw the radar image at the bottom left
        canvas.drawBitmap(radarBitmap,
                radarMarginLeft,
                viewHeight - radarBitmap.getHeight() - radarMarginBottom,
                bitmapPaint);
        // draw the satellite image at the top right
        canvas.drawBitmap(satelliteBitmap,
                viewWidth - satelliteMarginRight - satelliteBitmap.getWidth(),
                satelliteMarginTop,
                bitmapPaint);
        // draw arc background
        canvas.drawArc(arcBounds, 0, -180, false, trackPaint);
    }

    /**
     * Each frame, creates and starts whichever animator the flags call for if it is not running,
     * then draws the stored frames. Every ring is the same 60° arc, from 15° to 75° above the
     * horizontal, toward the upper right. During a finish only finishRects are drawn.
     */
    private void drawRings(Canvas canvas) {
        if (finishing) {
            if (null == finishAnimator) {
                finishAnimator = createFinishAnimator();
            }
            // The fade's end listener clears finishing before it invalidates, so an ended fade is
            // not started again.
            if (!finishAnimator.isRunning()) {
                finishAnimator.start();
            }
            if (null != finishRects && finishRects.length == 3) {
                canvas.drawArc(finishRects[0], -15, -60, false, finishArcPaint1);
                canvas.drawArc(finishRects[1], -15, -60, false, finishArcPaint2);
                canvas.drawArc(finishRects[2], -15, -60, false, finishArcPaint3);
            }
        } else {
            if (scanActive) {
                if (null == scanAnimator) {
                    scanAnimator = createScanSet();
                }
                // A set that has ended starts again from its beginning here once the other pass's
                // threshold sets scanActive, which is how passes repeat.
                if (!scanAnimator.isRunning()) {
                    scanAnimator.start();
                }
                // Frames are null after a reset until the first update, so nothing is drawn for
                // that gap.
                if (null != scanRects && scanRects.length == 3) {
                    canvas.drawArc(scanRects[0], -15, -60, false, scanArcPaint1);
                    canvas.drawArc(scanRects[1], -15, -60, false, scanArcPaint2);
                    canvas.drawArc(scanRects[2], -15, -60, false, scanArcPaint3);
                }
            }

            if (echoActive) {
                if (null == echoAnimator) {
                    echoAnimator = createEchoSet();
                }
                if (!echoAnimator.isRunning()) {
                    echoAnimator.start();
                }
                if (null != echoRects && echoRects.length == 3) {
                    canvas.drawArc(echoRects[0], -15, -60, false, echoArcPaint4);
                    canvas.drawArc(echoRects[1], -15, -60, false, echoArcPaint5);
                    canvas.drawArc(echoRects[2], -15, -60, false, echoArcPaint6);
                }
            }
        }
    }

    /**
     * Base for every update listener here: passes 0.85 to ThresholdAnimatorListener and leaves
     * onProgress and onThresholdReached empty for subclasses to override.
     */
    class AnimationUpdateListener extends ThresholdAnimatorListener {

        public AnimationUpdateListener() {
            super(0.85f);
        }

        @Override
        public void onProgress(ValueAnimator animation) {
        }

        @Override
        public void onThresholdReached(ValueAnimator animation) {
        }
    }

    /**
     * Empty end listener; subclasses override onAnimationEnd only.
     */
    class AnimationEndListener extends AnimListenerAdapter {
        @Override
        public void onAnimationEnd(Animator animation) {
        }
    }

    /**
     * Builds one scan pass: a rect animator from startRects to endRects and an alpha animator base
     * → peak → base, played together for 3000 ms. Its threshold turns the echo pass on, and its
     * end either hands over to echo or completes a requested stop.
     */
    private AnimatorSet createScanSet() {
        final AnimatorSet set = new AnimatorSet();
        ValueAnimator.AnimatorUpdateListener rectUpdateListener = new AnimationUpdateListener() {
            @Override
            public void onProgress(ValueAnimator animation) {
                scanRects = (RectF[]) animation.getAnimatedValue();
                // Copied to finishRects only while the whole set runs, so the fade starts from the
                // last frame seen during a pass.
                if (set.isRunning()) {
                    finishRects = scanRects;
                }
                // The last frame skips invalidate; the end listener invalidates instead.
                if (animation.getAnimatedFraction() != 1) {
                    invalidate();
                }
            }

            @Override
            public void onThresholdReached(ValueAnimator animation) {
                // Turns the echo pass on before this one ends so rings overlap; skipped during a
                // requested stop so this pass is the last.
                if (!stopping) {
                    echoActive = true;
                    invalidate();
                }
            }
        };
        ValueAnimator.AnimatorUpdateListener colorUpdateListener = new AnimationUpdateListener() {
            @Override
            public void onProgress(ValueAnimator animation) {
                // Each entry is a "#" colour string from ColorArrayEvaluator, parsed back into the
                // matching paint.
                String[] colorArray = (String[]) animation.getAnimatedValue();
                scanArcPaint1.setColor(Color.parseColor(colorArray[0]));
                scanArcPaint2.setColor(Color.parseColor(colorArray[1]));
                scanArcPaint3.setColor(Color.parseColor(colorArray[2]));
                // Alphas are recorded only while the set runs, giving startFinish's fade its
                // starting values.
                if (set.isRunning()) {
                    currentAlphas[0] = scanArcPaint1.getAlpha();
                    currentAlphas[1] = scanArcPaint2.getAlpha();
                    currentAlphas[2] = scanArcPaint3.getAlpha();
                }
            }
            @Override
            public void onThresholdReached(ValueAnimator animation) {
            }
        };
        set.playTogether(
                createValueAnimator(rectUpdateListener, startRects, endRects),
                createListenedAnimator(new ColorArrayEvaluator(), colorUpdateListener, null,
                    baseAlphas, peakAlphas, baseAlphas));
        set.setInterpolator(new LinearInterpolator());
        set.setDuration(3000);
        set.addListener(new AnimationEndListener() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // A normal end hands over to echo; with stopping set, the rings stop, stopping is
                // cleared and finishListener is told. AnimatorSet.cancel also reaches this
                // listener.
                scanActive = false;
                if (!stopping) {
                    echoActive = true;
                } else {
                    running = false;
                    echoActive = false;
                    stopping = false;
                    if (null != finishListener) {
                        finishListener.onSignalFinish();
                    }
                }
                invalidate();
            }
        });

        return set;
    }

    /**
     * Mirror of createScanSet for the echo pass: same rectangles, alphas and 3000 ms duration, but
     * it writes echoRects and echoArcPaint4-6, its threshold turns scanActive back on, and its end
     * hands back to scan.
     */
    private AnimatorSet createEchoSet() {
        final AnimatorSet set = new AnimatorSet();
        ValueAnimator.AnimatorUpdateListener rectUpdateListener = new AnimationUpdateListener() {
            @Override
            public void onProgress(ValueAnimator animation) {
                echoRects = (RectF[]) animation.getAnimatedValue();
                if (set.isRunning()) {
                    finishRects = echoRects;
                }
                if (animation.getAnimatedFraction() != 1) {
                    invalidate();
                }
            }

            @Override
            public void onThresholdReached(ValueAnimator animation) {
                // Closes the loop: drawRings restarts scanAnimator on the next frame.
                if (!stopping) {
                    scanActive = true;
                    invalidate();
                }
            }
        };
        ValueAnimator.AnimatorUpdateListener colorUpdateListener = new AnimationUpdateListener() {
            @Override
            public void onProgress(ValueAnimator animation) {
                String[] colorArray = (String[]) animation.getAnimatedValue();
                echoArcPaint4.setColor(Color.parseColor(colorArray[0]));
                echoArcPaint5.setColor(Color.parseColor(colorArray[1]));
                echoArcPaint6.setColor(Color.parseColor(colorArray[2]));
                if (set.isRunning()) {
                    currentAlphas[0] = echoArcPaint4.getAlpha();
                    currentAlphas[1] = echoArcPaint5.getAlpha();
                    currentAlphas[2] = echoArcPaint6.getAlpha();
                }
            }

            @Override
            public void onThresholdReached(ValueAnimator animation) {
            }
        };
        set.playTogether(
                createValueAnimator(rectUpdateListener, startRects, endRects),
                createListenedAnimator(new ColorArrayEvaluator(), colorUpdateListener, null,
                        baseAlphas, peakAlphas, baseAlphas));
        set.setInterpolator(new LinearInterpolator());
        set.setDuration(3000);
        set.addListener(new AnimationEndListener() {
            @Override
            public void onAnimationEnd(Animator animation) {
                echoActive = false;
                if (!stopping) {
                    scanActive = true;
                } else {
                    // Same stop handling as the scan set, so whichever pass ends first after
                    // requestStop reports the finish.
                    running = false;
                    scanActive = false;
                    stopping = false;
                    if (null != finishListener) {
                        finishListener.onSignalFinish();
                    }
                }
                invalidate();
            }
        });

        return set;
    }

    /**
     * Interpolates three alphas linearly, truncates each to int and builds "#" +
     * SignalUtils.toHexByte(alpha) + signalPaintColor per ring. signalPaintColor is read on every
     * frame, so a colour set through setSignalPaintColor shows at the next update. Example:
     * fraction 0.5 between 0 and 153 gives 76.5, truncated to 76.
     */
    private class ColorArrayEvaluator implements TypeEvaluator {
        @Override
        public Object evaluate(float fraction, Object startValue, Object endValue) {
            float[] start = (float[]) startValue;
            float[] end = (float[]) endValue;
            String[] result = new String[3];

            int alpha1 = (int) (start[0] + (end[0] - start[0]) * fraction);
            int alpha2 = (int) (start[1] + (end[1] - start[1]) * fraction);
            int alpha3 = (int) (start[2] + (end[2] - start[2]) * fraction);

            result[0] = "#" + SignalUtils.toHexByte(alpha1) + signalPaintColor;
            result[1] = "#" + SignalUtils.toHexByte(alpha2) + signalPaintColor;
            result[2] = "#" + SignalUtils.toHexByte(alpha3) + signalPaintColor;

            return result;
        }
    }

    /**
     * One-second fade of the finish paints from currentAlphas down to baseAlphas, invalidating on
     * every frame but the last. Its end listener resets every flag and clears finishRects, leaving
     * the view stopped; it does not call finishListener.
     */
    private Animator createFinishAnimator() {
        final Animator animator = createListenedAnimator(
                new ColorArrayEvaluator(),
                new AnimationUpdateListener() {
                    @Override
                    public void onProgress(ValueAnimator animation) {
                        String[] colorArray = (String[]) animation.getAnimatedValue();
                        finishArcPaint1.setColor(Color.parseColor(colorArray[0]));
                        finishArcPaint2.setColor(Color.parseColor(colorArray[1]));
                        finishArcPaint3.setColor(Color.parseColor(colorArray[2]));
                        if (animation.getAnimatedFraction() != 1) {
                            invalidate();
                        }
                    }

                    @Override
                    public void onThresholdReached(ValueAnimator animation) {
                    }
                },
                null,
                currentAlphas, baseAlphas);
        animator.setInterpolator(new LinearInterpolator());
        animator.setDuration(1000);
        animator.addListener(new AnimationEndListener() {
            @Override
            public void onAnimationEnd(Animator animation) {
                scanActive = false;
                running = false;
                echoActive = false;
                stopping = false;
                finishing = false;
                finishRects = null;
                invalidate();
            }
        });
        return animator;
    }

    public void setOnSignalFinishListener(OnSignalFinishListener listener) {
        this.finishListener = listener;
    }

    public void setOnSizeChangeListener(OnSizeChangeListener listener) {
        this.sizeChangeListener = listener;
    }

    /**
     * Satellite top margin plus its height; zero before the first onSizeChanged.
     */
    public int getAdContainerMarginTop() {
        return adContainerMarginTop;
    }

    /**
     * Radar bottom margin plus its height; zero before the first onSizeChanged.
     */
    public int getAdContainerMarginBottom() {
        return adContainerMarginBottom;
    }

    /**
     * Paints keep their current colour until the next colour update reads the new value.
     */
    public void setSignalPaintColor(String signalPaintColor) {
        this.signalPaintColor = signalPaintColor;
    }

    // Told after a size change, once the ad container margins are set.
    public interface OnSizeChangeListener {
        void onSizeChanged();
    }

    // Told when the rings stop after requestStop().
    public interface OnSignalFinishListener {
        /**
         * stop() clears stopping before it cancels, so it never leads here, and neither does the
         * end of the finish fade.
         */
        void onSignalFinish();
    }
}
