package com.qozix.tileview.graphics;

import android.content.Context;
import android.graphics.Bitmap;

import com.qozix.tileview.tiles.Tile;

/**
 * Replacement for TileView's BitmapProvider (the library is not served): gives a tile's bitmap,
 * called off the main thread; null leaves the tile blank.
 */
public interface BitmapProvider {

    Bitmap getBitmap(Tile tile, Context context);
}
