/*
 * Markers are placed by pixel x and y of the content at scale 1, with no coordinate bounds to
 * translate them through and no marker tap listener, paths, hot spots or callouts, all of which
 * the library's TileView offers.
 */
package com.qozix.tileview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.qozix.tileview.graphics.BitmapProvider;
import com.qozix.tileview.markers.MarkerLayout;
import com.qozix.tileview.tiles.Tile;
import com.qozix.tileview.widgets.ZoomPanLayout;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Replacement for TileView (com.qozix, not served): a ZoomPanLayout that draws, for the detail
 * level nearest above the current scale, the visible 256 px tiles its BitmapProvider gives
 * (fetched off the main thread), with markers placed at map x/y above them. Tiles appear at once
 * (no fade transitions).
 */
public class TileView extends ZoomPanLayout {

    /** Detail levels by scale, each with the data its tiles get. */
    private final TreeMap<Float, Object> detailLevels = new TreeMap<>();
    private final TileLayer tileLayer;
    private final MarkerLayout markerLayout;
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    private BitmapProvider bitmapProvider;
    private boolean shouldRenderWhilePanning;
    private boolean panning;
    private boolean paused;

    public TileView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public TileView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        tileLayer = new TileLayer(context);
        addView(tileLayer);
        markerLayout = new MarkerLayout(context);
        addView(markerLayout);
    }

    public void setBitmapProvider(BitmapProvider bitmapProvider) {
        this.bitmapProvider = bitmapProvider;
        tileLayer.clear();
    }

    public void addDetailLevel(float scale, Object data) {
        detailLevels.put(scale, data);
        tileLayer.clear();
    }

    /**
     * The flag is ignored; in the library it turns the fade-in of newly drawn tiles on or off.
     */
    public void setTransitionsEnabled(boolean enabled) {
    }

    public void setShouldRenderWhilePanning(boolean shouldRender) {
        shouldRenderWhilePanning = shouldRender;
    }

    public View addMarker(View view, double x, double y, Float anchorX, Float anchorY) {
        return markerLayout.addMarker(view, x, y, anchorX, anchorY);
    }

    public void removeMarker(View view) {
        markerLayout.removeView(view);
    }

    @Override
    public void onScaleChanged(float currentScale, float previousScale) {
        markerLayout.setScale(currentScale);
        tileLayer.invalidate();
    }

    public void pause() {
        paused = true;
    }

    public void resume() {
        paused = false;
        tileLayer.invalidate();
    }

    public void destroy() {
        paused = true;
        executor.shutdownNow();
        tileLayer.clear();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int action = event.getActionMasked();
        panning = action == MotionEvent.ACTION_MOVE;
        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) tileLayer.invalidate();
        return super.onTouchEvent(event);
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        tileLayer.invalidate();
    }

    /**
     * Draws the visible tiles of one detail level; its bitmaps are dropped when the level changes.
     */
    private class TileLayer extends View {

        private final Map<String, Bitmap> bitmaps = new HashMap<>();
        private final Set<String> requested = new HashSet<>();
        private Float level;

        TileLayer(Context context) {
            super(context);
        }

        void clear() {
            bitmaps.clear();
            requested.clear();
            level = null;
            invalidate();
        }

        @Override
        protected void onDraw(Canvas canvas) {
            if (bitmapProvider == null || detailLevels.isEmpty()) return;
            float scale = getScale();
            Float levelScale = detailLevels.ceilingKey(scale);
            if (levelScale == null) levelScale = detailLevels.lastKey();
            if (!levelScale.equals(level)) {
                bitmaps.clear();
                requested.clear();
                level = levelScale;
            }
            Object data = detailLevels.get(levelScale);
            // Level pixels per view pixel.
            float factor = levelScale / scale;
            int levelWidth = (int) Math.ceil(getWidth() * factor);
            int levelHeight = (int) Math.ceil(getHeight() * factor);
            int firstColumn = (int) (TileView.this.getScrollX() * factor) / Tile.SIZE;
            int firstRow = (int) (TileView.this.getScrollY() * factor) / Tile.SIZE;
            int lastColumn = Math.min((int) ((TileView.this.getScrollX() + TileView.this.getWidth()) * factor) / Tile.SIZE,
                    (levelWidth - 1) / Tile.SIZE);
            int lastRow = Math.min((int) ((TileView.this.getScrollY() + TileView.this.getHeight()) * factor) / Tile.SIZE,
                    (levelHeight - 1) / Tile.SIZE);
            boolean fetch = !paused && (!panning || shouldRenderWhilePanning);
            Rect destination = new Rect();
            for (int row = firstRow; row <= lastRow; row++) {
                for (int column = firstColumn; column <= lastColumn; column++) {
                    String key = column + "-" + row;
                    Bitmap bitmap = bitmaps.get(key);
                    if (bitmap != null) {
                        destination.set((int) (column * Tile.SIZE / factor), (int) (row * Tile.SIZE / factor),
                                (int) ((column + 1) * Tile.SIZE / factor), (int) ((row + 1) * Tile.SIZE / factor));
                        canvas.drawBitmap(bitmap, null, destination, null);
                    } else if (fetch && requested.add(key)) {
                        fetchTile(new Tile(column, row, data), key, levelScale);
                    }
                }
            }
        }

        private void fetchTile(Tile tile, String key, Float levelScale) {
            final BitmapProvider provider = bitmapProvider;
            final Context context = getContext();
            if (executor.isShutdown()) return;
            executor.execute(() -> {
                Bitmap bitmap = provider.getBitmap(tile, context);
                post(() -> {
                    if (!levelScale.equals(level)) return;
                    if (bitmap == null) return;
                    bitmaps.put(key, bitmap);
                    invalidate();
                });
            });
        }
    }
}
