/*
 * An 800 ms Animation that flips a view about the horizontal axis through a given pivot, offsets
 * it in depth toward the midpoint, and reports each frame's interpolated time to an optional
 * listener. The Camera is built in initialize, which the framework calls before
 * applyTransformation.
 */
package com.veltazo.greatsignal.app;

import android.graphics.Camera;
import android.graphics.Matrix;
import android.view.animation.Animation;
import android.view.animation.Transformation;

public class FlipAnimation extends Animation {

    private final float pivotX;
    private final float pivotY;
    private final boolean reverse;
    private Camera camera;
    private AnimationListener listener;

    public FlipAnimation(float pivotX, float pivotY, boolean reverse) {
        this.pivotX = pivotX;
        this.pivotY = pivotY;
        this.reverse = reverse;
        this.setDuration(800L);
    }

    @Override
    public void initialize(int width, int height, int parentWidth, int parentHeight) {
        super.initialize(width, height, parentWidth, parentHeight);
        this.camera = new Camera();
    }

    public void setListener(AnimationListener listener) {
        this.listener = listener;
    }

    @Override
    protected void applyTransformation(float interpolatedTime, Transformation t) {
        if (this.listener != null) {
            this.listener.onProgress(interpolatedTime);
        }

        // With reverse the angle sweeps 0 to 180, otherwise 360 to 180. Past halfway 180 is
        // subtracted, so the view is edge-on at the midpoint and ends flat instead of upside down;
        // for example, with reverse at t 0.75, 135 minus 180 gives -45, which reaches 0 at t 1.
        float fromDegrees = 0.0F;
        float toDegrees = 0.0F;
        if (this.reverse) {
            toDegrees = 180.0F;
        } else {
            fromDegrees = 360.0F;
            toDegrees = 180.0F;
        }

        float degrees = fromDegrees + (toDegrees - fromDegrees) * interpolatedTime;
        if (interpolatedTime > 0.5F) {
            degrees -= 180.0F;
        }

        // A triangle rising from 0 at both ends to 155 at t 0.5.
        float depth = (0.5F - Math.abs(interpolatedTime - 0.5F)) * 310.0F;
        Matrix matrix = t.getMatrix();
        this.camera.save();
        this.camera.translate(0.0F, 0.0F, depth);
        this.camera.rotateX(degrees);
        this.camera.getMatrix(matrix);
        this.camera.restore();
        // Moves the pivot to the origin before the camera transform and back after, so the
        // rotation turns about pivotX, pivotY instead of the view's top-left corner.
        matrix.preTranslate(-this.pivotX, -this.pivotY);
        matrix.postTranslate(this.pivotX, this.pivotY);
    }

    /**
     * Gets the interpolated time of every frame. Declared here, it hides Animation's own
     * AnimationListener inside this class.
     */
    public interface AnimationListener {
        void onProgress(float interpolatedTime);
    }
}
