/*
 * Each call loads the whole Favorites object from the JSON in preferences, edits its map from tour
 * id to stop ids, and writes it back, so the presenter keeps no state between calls. A stop counts
 * as a favorite if its id is in any tour's list. Adding skips ids already present, and removing
 * drops a tour's entry once its list is empty.
 */
package com.aldenor.orpheodroidui.presenters;

import android.content.Context;
import android.content.SharedPreferences;

import com.aldenor.orpheodroidmodel.tourml.Stop;
import com.aldenor.orpheodroidmodel.tourml.Tour;
import com.aldenor.orpheodroidui.BrateriaApplication;
import com.aldenor.orpheodroidui.favorites.Favorites;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;

/**
 * Adds and removes favorite stops, kept as JSON under "favorites" in the app's shared preferences
 * (read back by FavoritesActivity).
 */
public class FavoritePresenter {

    private static final String KEY_FAVORITES = "favorites";

    public boolean isStopAlreadyInFavorites(Context context, Stop stop) {
        for (List<String> stopIds : load(context).getStopsByTour().values()) {
            // Null lists that might come from the stored JSON are skipped rather than
            // dereferenced.
            if (stopIds != null && stopIds.contains(stop.getId())) {
                return true;
            }
        }
        return false;
    }

    public void addStopToFavorites(Context context, Tour tour, Stop stop) {
        Favorites favorites = load(context);
        List<String> stopIds = favorites.getStopsByTour().get(tour.getId());
        if (stopIds == null) {
            stopIds = new ArrayList<>();
            favorites.getStopsByTour().put(tour.getId(), stopIds);
        }
        // Adding "s1" twice to the same tour still leaves ["s1"].
        if (!stopIds.contains(stop.getId())) {
            stopIds.add(stop.getId());
        }
        save(context, favorites);
    }

    public void removeStopFromFavorites(Context context, Tour tour, Stop stop) {
        Favorites favorites = load(context);
        List<String> stopIds = favorites.getStopsByTour().get(tour.getId());
        if (stopIds != null) {
            stopIds.remove(stop.getId());
            // Empty lists are never stored, so each tour key that remains has at least one stop.
            if (stopIds.isEmpty()) {
                favorites.getStopsByTour().remove(tour.getId());
            }
        }
        save(context, favorites);
    }

    private SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences(BrateriaApplication.SHARED_PREF_FILE, Context.MODE_PRIVATE);
    }

    private Favorites load(Context context) {
        // With nothing stored, the default null string makes Gson return null, and a new empty
        // Favorites is used.
        Favorites favorites = new Gson().fromJson(getPreferences(context).getString(KEY_FAVORITES, null), Favorites.class);
        return favorites != null ? favorites : new Favorites();
    }

    private void save(Context context, Favorites favorites) {
        // apply updates the in-memory preferences at once and writes to disk later, so the next
        // load already sees the change.
        getPreferences(context).edit().putString(KEY_FAVORITES, new Gson().toJson(favorites)).apply();
    }
}
