/*
 * Scale and scroll change only at once, with no animated slides or scale changes and no zoom-pan
 * listeners to notify, unlike the library's ZoomPanLayout.
 */
package com.qozix.tileview.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;

/**
 * Replacement for TileView's ZoomPanLayout (the library is not served): lays its children out at
 * the content size times the scale, pans by scrolling (drag) and zooms around the fingers (pinch),
 * within scale limits and a minimum scale that fills or fits the view.
 */
public class ZoomPanLayout extends ViewGroup {

    /**
     * The library's enum also has NONE, which leaves only the set limits; here the minimum scale
     * always fills or fits the view once both the view and the content size are known.
     */
    public enum MinimumScaleMode { FILL, FIT }

    private int baseWidth;
    private int baseHeight;
    private float scale = 1;
    private float minScale = 0;
    private float maxScale = 1;
    private MinimumScaleMode minimumScaleMode = MinimumScaleMode.FILL;
    private final ScaleGestureDetector scaleGestureDetector;
    private final GestureDetector gestureDetector;

    public ZoomPanLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        scaleGestureDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                float previousScale = scale;
                setScale(scale * detector.getScaleFactor());
                float ratio = scale / previousScale;
                scrollTo((int) ((getScrollX() + detector.getFocusX()) * ratio - detector.getFocusX()),
                        (int) ((getScrollY() + detector.getFocusY()) * ratio - detector.getFocusY()));
                return true;
            }
        });
        // Only drags are handled, so a drag stops when the finger lifts and a double tap does
        // nothing, whereas the library's ZoomPanLayout keeps a fling going and zooms in on a
        // double tap.
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                scrollBy((int) distanceX, (int) distanceY);
                return true;
            }
        });
    }

    public void setSize(int width, int height) {
        baseWidth = width;
        baseHeight = height;
        setScale(scale);
        requestLayout();
    }

    public float getScale() {
        return scale;
    }

    public void setScaleLimits(float min, float max) {
        minScale = min;
        maxScale = max;
        setScale(scale);
    }

    public void setMinimumScaleMode(MinimumScaleMode mode) {
        minimumScaleMode = mode;
        setScale(scale);
    }

    /**
     * The scale is kept within the limits and, once the view is measured, no smaller than the
     * minimum scale mode asks.
     */
    public void setScale(float newScale) {
        float min = minScale;
        if (getWidth() > 0 && getHeight() > 0 && baseWidth > 0 && baseHeight > 0) {
            float widthRatio = (float) getWidth() / baseWidth;
            float heightRatio = (float) getHeight() / baseHeight;
            if (minimumScaleMode == MinimumScaleMode.FILL) min = Math.max(min, Math.max(widthRatio, heightRatio));
            if (minimumScaleMode == MinimumScaleMode.FIT) min = Math.max(min, Math.min(widthRatio, heightRatio));
        }
        float constrained = Math.max(min, Math.min(maxScale, newScale));
        if (constrained == scale) return;
        float previousScale = scale;
        scale = constrained;
        onScaleChanged(scale, previousScale);
        requestLayout();
        scrollTo(getScrollX(), getScrollY());
        invalidate();
    }

    public void onScaleChanged(float currentScale, float previousScale) {
    }

    protected int getScaledWidth() {
        return (int) (baseWidth * scale);
    }

    protected int getScaledHeight() {
        return (int) (baseHeight * scale);
    }

    public void scrollToAndCenter(double x, double y) {
        scrollTo((int) (x * scale - getWidth() / 2.0), (int) (y * scale - getHeight() / 2.0));
    }

    @Override
    public void scrollTo(int x, int y) {
        super.scrollTo(Math.max(0, Math.min(x, getScaledWidth() - getWidth())),
                Math.max(0, Math.min(y, getScaledHeight() - getHeight())));
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        setScale(scale);
        scrollTo(getScrollX(), getScrollY());
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED
                ? getScaledWidth() : MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.UNSPECIFIED
                ? getScaledHeight() : MeasureSpec.getSize(heightMeasureSpec);
        setMeasuredDimension(width, height);
    }

    /**
     * Children are measured here, at the content size times the scale: the scale may change on the
     * view's first size (onSizeChanged), inside this very layout pass.
     */
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int childWidthSpec = MeasureSpec.makeMeasureSpec(getScaledWidth(), MeasureSpec.EXACTLY);
        int childHeightSpec = MeasureSpec.makeMeasureSpec(getScaledHeight(), MeasureSpec.EXACTLY);
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            child.measure(childWidthSpec, childHeightSpec);
            child.layout(0, 0, getScaledWidth(), getScaledHeight());
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        scaleGestureDetector.onTouchEvent(event);
        if (!scaleGestureDetector.isInProgress()) gestureDetector.onTouchEvent(event);
        return true;
    }
}
