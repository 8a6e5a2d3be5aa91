/*
 * Holds what one favorites row shows, with the tour and stop it belongs to. Fields are
 * package-private and filled within the package.
 */
package com.aldenor.orpheodroidui.favorites;

import android.graphics.Bitmap;

import com.aldenor.orpheodroidmodel.tourml.Stop;
import com.aldenor.orpheodroidmodel.tourml.Tour;

/**
 * One row of the favorites list.
 */
public class FavoritesItem {
    String title;
    String artiste;
    String date;
    Tour tour;
    Stop stop;
    Bitmap image;
}
