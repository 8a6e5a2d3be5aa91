/*
 * Markers take no taps here, while the library's MarkerLayout reports a tapped marker to a tap
 * listener.
 */
package com.qozix.tileview.markers;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

/**
 * Replacement for TileView's MarkerLayout (the library is not served): places each marker view at
 * its map x/y times the scale, shifted by its anchor (a fraction of its own size).
 */
public class MarkerLayout extends ViewGroup {

    private float scale = 1;

    public MarkerLayout(Context context) {
        super(context);
        setClipChildren(false);
    }

    public void setScale(float scale) {
        this.scale = scale;
        requestLayout();
    }

    /**
     * A null anchor always becomes -0.5 and -1 here; in the library these defaults can be changed
     * with setMarkerAnchorPoints.
     */
    public View addMarker(View view, double x, double y, Float anchorX, Float anchorY) {
        view.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, x, y,
                anchorX == null ? -0.5f : anchorX, anchorY == null ? -1f : anchorY));
        addView(view);
        return view;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        measureChildren(widthMeasureSpec, heightMeasureSpec);
        setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), MeasureSpec.getSize(heightMeasureSpec));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == GONE) continue;
            LayoutParams params = (LayoutParams) child.getLayoutParams();
            int width = child.getMeasuredWidth();
            int height = child.getMeasuredHeight();
            int left = (int) (params.x * scale + params.anchorX * width);
            int top = (int) (params.y * scale + params.anchorY * height);
            child.layout(left, top, left + width, top + height);
        }
    }

    public static class LayoutParams extends ViewGroup.LayoutParams {

        public double x;
        public double y;
        public float anchorX;
        public float anchorY;

        public LayoutParams(int width, int height, double x, double y, float anchorX, float anchorY) {
            super(width, height);
            this.x = x;
            this.y = y;
            this.anchorX = anchorX;
            this.anchorY = anchorY;
        }
    }
}
