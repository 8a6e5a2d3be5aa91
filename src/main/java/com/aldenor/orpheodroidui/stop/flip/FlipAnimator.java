package com.aldenor.orpheodroidui.stop.flip;

import android.graphics.Camera;
import android.graphics.Matrix;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.Transformation;

/**
 * Turns a two-faced card half a turn around its vertical axis: the first half shows fromView, at
 * the edge-on point it is hidden and toView shown, the second half finishes the turn on toView.
 * Run it on the layout holding both views.
 */
public class FlipAnimator extends Animation {

    private static final long DURATION = 500;

    private final View fromView;
    private final View toView;
    private final float centerX;
    private final float centerY;
    private boolean forward = true;
    private Camera camera;

    public FlipAnimator(View fromView, View toView, int centerX, int centerY) {
        this.fromView = fromView;
        this.toView = toView;
        this.centerX = centerX;
        this.centerY = centerY;

        setDuration(DURATION);
        // Not kept after the end; at time 1 the angle is back to 0, with toView showing.
        setFillAfter(false);
        setInterpolator(new AccelerateDecelerateInterpolator());
    }

    /**
     * Turns the card the other way round; the faces swap just the same.
     */
    public void reverse() {
        forward = false;
    }

    @Override
    public void initialize(int width, int height, int parentWidth, int parentHeight) {
        super.initialize(width, height, parentWidth, parentHeight);
        // Created at each initialize, so every run has its own Camera.
        camera = new Camera();
    }

    @Override
    protected void applyTransformation(float interpolatedTime, Transformation t) {
        // At 0.25 fromView is at 45 degrees; at 0.75 toView is at 135 - 180 = -45; at the end it
        // is at 0.
        float degrees = 180f * interpolatedTime;
        // Past the edge-on point the other face is shown, turned back by half a turn so it is not
        // mirrored.
        if (interpolatedTime >= 0.5f) {
            degrees -= 180f;
            // Set on every frame past the half, not just once.
            fromView.setVisibility(View.GONE);
            toView.setVisibility(View.VISIBLE);
        }
        if (!forward)
            degrees = -degrees;

        Matrix matrix = t.getMatrix();
        camera.save();
        camera.rotateY(degrees);
        camera.getMatrix(matrix);
        camera.restore();

        // Turns about (centerX, centerY) rather than the top-left corner: moved there, rotated,
        // moved back.
        matrix.preTranslate(-centerX, -centerY);
        matrix.postTranslate(centerX, centerY);
    }
}
