/*
 * Records each tour's chaining progress (visited stops, score, collected bag objects and clues) in
 * the default SharedPreferences, under keys made of a fixed name plus the tour id, with lists
 * stored as Gson JSON. visitStop is the main entry point: it skips stops already visited and
 * bag-item stops, then records the stop, adds its score and stores the bag items its outgoing
 * connections lead to. Score gains and new items can queue bubbles on BubbleManager.instance,
 * which then broadcasts an update. resetTour empties all four stores, and restartTour calls it
 * before starting the tour again.
 */
package com.aldenor.orpheodroidui.scenarios;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.google.gson.Gson;
import com.aldenor.orpheodroidcontroller.managers.theme.ThemeManager;
import com.aldenor.orpheodroidcontroller.managers.tourml.TourMLManager;
import com.aldenor.orpheodroidcontroller.managers.translation.TranslationManager;
import com.aldenor.orpheodroidmodel.tourml.Asset;
import com.aldenor.orpheodroidmodel.tourml.Connection;
import com.aldenor.orpheodroidmodel.tourml.Stop;
import com.aldenor.orpheodroidmodel.tourml.Tour;
import com.aldenor.orpheodroidui.R;
import com.aldenor.orpheodroidui.menu.fragments.map.Marker;
import com.aldenor.orpheodroidui.presenters.AssetPresenter;
import com.aldenor.orpheodroidui.presenters.TourPresenter;
import com.aldenor.orpheodroidui.scenarios.score.ScoreActivity;
import com.aldenor.orpheodroidui.stop.StopIntentFactory;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

public class ScenarioManager {
    private static final String LOG_TAG = ScenarioManager.class.getSimpleName();

    private static final String PREF_VISITED_STOPS = "visited_stops";

    private static final String PREF_SCORE = "score";
    private static final String PREF_BAG_OBJECTS = "bag_objects";
    private static final String PREF_BAG_INDICES = "bag_indices";

    public static final String EXTRA_STACK = "stack";

    /**
     * Only the exact lowercase string "true" turns chaining on; any other value, or no property at
     * all, means false.
     */
    public static boolean hasChaining(Tour tour) {
        return "true".equals(TourMLManager.getInstance().getProperty(tour, "tour_poi_chaining"));
    }

    public static void visitStop(Context context, Tour tour, Stop stop) {
        String tourId = tour.getId();
        Log.d(LOG_TAG, "visitStop(" + tourId + ", " + stop.getId() + ")");

        // The visited check comes first so that calling visitStop again for the same stop never
        // adds its score, items or bubbles a second time.
        if (isVisited(context, tourId, stop.getId())) {
            return;
        }

        // Returning here also means a bag item is never added to the visited list, so isVisited
        // stays false for it.
        if (isBagItem(stop)) {
            // we don't want to add bag items to the visited list
            return;
        }

        addToVisited(context, tourId, stop.getId());
        // getStopScore gives 0 for a missing or unparsable score, and addToScore returns at 0
        // without saving or pushing a bubble.
        addToScore(context, tour, getStopScore(stop));
        // Each list holds destinations of this stop's connections whose poi_bag_type is "objet" or
        // "indice"; items already held are removed before saving.
        addToBagObjects(context, tour, getStopItems(tour, stop, "objet"));
        addToBagIndices(context, tour, getStopItems(tour, stop, "indice"));
    }

    public static boolean isVisited(Context context, String tourId, String stopId) {
        List<String> visitedStops = getVisistedStopIds(context, tourId);
        return visitedStops.contains(stopId);
    }

    public static void resetTour(Context context, String tourId) {
        Log.d(LOG_TAG, "resetTour(" + tourId + ")");

        // Empty JSON lists are written instead of removing the keys; fetchList reads both cases as
        // an empty list.
        saveList(context, getVisitedStopsKey(tourId), new ArrayList<>());
        setScore(context, tourId, 0);
        saveList(context, getBagObjectsKey(tourId), new ArrayList<>());
        saveList(context, getBagIndicesKey(tourId), new ArrayList<>());
    }

    public static boolean isTourStarted(Context context, String tourId) {
        List<String> visitedStops = getVisistedStopIds(context, tourId);
        // More than one visited stop is needed, so a tour with exactly one recorded visit still
        // counts as not started.
        return visitedStops.size() > 1;
    }

    public static boolean isBagItem(Stop stop) {
        // Any non-empty poi_bag_type marks a bag item, not only "objet" or "indice".
        return !TextUtils.isEmpty(TourMLManager.getInstance().getProperty(stop, "poi_bag_type"));
    }

    public static boolean hasMapMarker(Tour tour, Stop stop) {
        // Markers are "marker" assets of the tour's map stop; a stop has one when an asset's
        // poi_reference equals its id.
        Stop mapStop = findMapStop(tour);
        if (mapStop != null) {
            List<Asset> markers = TourMLManager.getInstance().getAssets(tour, mapStop, "marker");
            for (Asset marker : markers) {
                String poiReference = TourMLManager.getInstance().getProperty(marker, "poi_reference");
                if (stop.getId().equals(poiReference)) {
                    return true;
                }
            }
        }
        return false;
    }

    public static Stop findScoreStop(Tour tour) {
        return findStopByType(tour, "score");
    }

    public static Stop findBagStop(Tour tour) {
        return findStopByType(tour, "bag");
    }

    public static List<String> getVisistedStopIds(Context context, String tourId) {
        return fetchList(context, getVisitedStopsKey(tourId));
    }

    /**
     * Picks the marker whose stop comes latest in the visited list, which is in visit order. The
     * first intro marker seen is taken as a fallback even when unvisited. Example: visited [A, C],
     * markers B (intro), A, C: B is taken with i = -1, A (index 0) replaces it, then C (index 1)
     * wins. With no intro marker and no visited marker, the result is null.
     */
    public static Marker findLatestVisited(Context context, Tour tour, Collection<Marker> markers) {
        List<String> visitedStops = getVisistedStopIds(context, tour.getId());
        int i = -1;
        Marker latestVisited = null;
        for (Marker marker : markers) {
            if (latestVisited == null && isIntro(tour, marker.stop.getId())) {
                latestVisited = marker;
                i = visitedStops.indexOf(marker.stop.getId());
            }
            if (visitedStops.indexOf(marker.stop.getId()) > i) {
                latestVisited = marker;
                i = visitedStops.indexOf(marker.stop.getId());
            }
        }
        return latestVisited;
    }

    public static boolean isIntro(Tour tour, String stopId) {
        String keycode = TourMLManager.getInstance().getProperty(tour, "tour_poi_introduction_keycode");
        Stop stop = TourMLManager.getInstance().getStopById(tour, stopId);
        String keycodeStop = TourMLManager.getInstance().getProperty(stop, "keycode");
        // A null tour keycode never matches, even when the stop has no keycode either.
        return keycode != null && Objects.equals(keycode, keycodeStop);
    }

    public static boolean isLatestVisited(Context context, Tour tour, String stopId, Collection<Marker> markers) {
        Marker marker = findLatestVisited(context, tour, markers);
        if (marker == null || marker.stop == null) {
            return false;
        }
        return stopId.equals(marker.stop.getId());
    }

    public static String getLastVisitedStopId(Context context, String tourId) {
        List<String> visistedStops = fetchList(context, getVisitedStopsKey(tourId));
        // addToList appends, so the last element is the most recently visited stop; null when
        // nothing is recorded.
        return visistedStops.size() > 0
                ? visistedStops.get(visistedStops.size() - 1)
                : null;
    }

    public static int getScore(Context context, String tourId) {
        return getPrefs(context).getInt(getScoreKey(tourId), 0);
    }

    public static void styleChainingButton(Context context, Tour tour, Stop stop, TextView button) {
        // getFirstAvailableColor treats 0 as unset, so the stop's chaining colour wins over the
        // theme colour, which wins over the app default.
        int bgcolor = getFirstAvailableColor(
                getColor(TourMLManager.getInstance().getProperty(stop, "chaining_bg_color")),
                ThemeManager.getInstance().getColor("theme_tour_bg_color", 0),
                context.getResources().getColor(R.color.background_default));

        // setBackgroundTintList exists from API 21; older versions replace the background with a
        // flat colour instead of tinting it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            button.setBackgroundTintList(ColorStateList.valueOf(bgcolor));
        } else {
            button.setBackgroundColor(bgcolor);
        }
        // Text colour falls back from chaining_fg_color to poi_color, then tour_color, then the
        // app default.
        button.setTextColor(getFirstAvailableColor(
                getColor(TourMLManager.getInstance().getProperty(stop, "chaining_fg_color")),
                getColor(TourMLManager.getInstance().getProperty(stop, "poi_color")),
                getColor(TourMLManager.getInstance().getProperty(tour, "tour_color")),
                context.getResources().getColor(R.color.app_default_text_color)));
    }

    public static List<String> getBagObjects(Context context, String tourId) {
        return fetchList(context, getBagObjectsKey(tourId));
    }

    public static List<String> getBagIndices(Context context, String tourId) {
        return fetchList(context, getBagIndicesKey(tourId));
    }

    public static void confirmRestartTour(Context context, Tour tour) {
        new AlertDialog.Builder(context)
                .setMessage(TranslationManager.getInstance().getTranslationForDefaultLocale(context, "chaining_restart"))
                .setNegativeButton(R.string.ui_no, (dialog, which) -> dialog.dismiss())
                .setPositiveButton(R.string.ui_yes, (dialog, which) -> {
                    restartTour(context, tour);
                })
                .show();
    }

    private static void restartTour(Context context, Tour tour) {
        // reset various chaining dimensions
        ScenarioManager.resetTour(context, tour.getId());

        TourPresenter tourPresenter = new TourPresenter();
        // When called from ScoreActivity, it is finished so it does not stay in the back stack
        // beneath the restarted tour.
        if (context instanceof ScoreActivity) {
            ((ScoreActivity) context).finish();
        }
        tourPresenter.startTourDirectly(context, tour, true);
    }

    private static void addToList(Context context, String key, Collection<String> list) {
        // Empty input skips the read and write; elements are appended without removing duplicates,
        // so callers filter them first.
        if (list.size() > 0) {
            List<String> fetchedList = fetchList(context, key);
            fetchedList.addAll(list);
            saveList(context, key, fetchedList);
        }
    }

    private static void setScore(Context context, String tourId, int score) {
        Log.d(LOG_TAG, "setScore(" + tourId + ", " + score + ")");
        getPrefs(context)
                .edit()
                .putInt(getScoreKey(tourId), score)
                .apply();
    }

    private static void addToVisited(Context context, String tourId, String stopId) {
        addToList(context, getVisitedStopsKey(tourId), Collections.singleton(stopId));
    }

    private static void addToBagObjects(Context context, Tour tour, List<String> stopIds) {
        Drawable bitmap = ContextCompat.getDrawable(context, R.drawable.title_bag);
        // don't broadcast items if they already exist
        stopIds.removeAll(ScenarioManager.getBagObjects(context, tour.getId()));

        // stopIds is filtered in place, so both the saved list and the bubbles cover only newly
        // found items.
        addToList(context, getBagObjectsKey(tour.getId()), stopIds);

        pushBubbles(context, tour, stopIds, bitmap);
    }

    private static void addToBagIndices(Context context, Tour tour, List<String> stopIds) {
        Drawable bitmap = ContextCompat.getDrawable(context, R.drawable.title_clue);
        // don't broadcast items if they already exist
        stopIds.removeAll(ScenarioManager.getBagIndices(context, tour.getId()));

        addToList(context, getBagIndicesKey(tour.getId()), stopIds);

        pushBubbles(context, tour, stopIds, bitmap);
    }

    /**
     * Only items with an "image" asset get a bubble; the others are saved silently. The bubble
     * shows the passed title icon, not the loaded bitmap, and is pushed from the
     * getBitmapFromAsset callback.
     */
    private static void pushBubbles(Context context, Tour tour, List<String> stopIds, Drawable image) {
        for (String stopId : stopIds) {
            Stop stop = TourMLManager.getInstance().getStopById(tour, stopId);
            Asset asset = TourMLManager.getInstance().getAsset(tour, stop, "image");
            if (asset != null) {
                new AssetPresenter().getBitmapFromAsset(context, asset, bitmap -> {
                    // The cast requires callers to pass an Activity as context.
                    Intent intent = StopIntentFactory.createStopActivityIntent((Activity) context, stop);
                    intent.putExtra(EXTRA_STACK, true);

                    BubbleManager.instance.push(context, stop.getTitle(), image, intent);
                });
            }
        }
    }

    /**
     * Connections match on source id ignoring case; missing destination stops are skipped and each
     * destination id appears once. The returned list is new and mutable, which the addToBag
     * methods rely on when they remove entries.
     */
    private static List<String> getStopItems(Tour tour, Stop stop, String itemType) {
        TourMLManager tourMLManager = TourMLManager.getInstance();

        List<String> items = new ArrayList<>();

        List<Connection> connectionList = tour.getConnectionList();
        for (Connection connection : connectionList) {
            if (connection.getSrcId().equalsIgnoreCase(stop.getId())) {
                Stop dest = tourMLManager.getStopById(tour, connection.getDestId());
                if (dest == null) {
                    continue;
                }
                String itemTypeDest = tourMLManager.getProperty(dest, "poi_bag_type");
                if (TextUtils.equals(itemTypeDest, itemType)
                        && !items.contains(dest.getId())) {
                    items.add(dest.getId());
                }
            }
        }

        return items;
    }

    public static void addToScore(Context context, Tour tour, int score) {
        String tourId = tour.getId();
        Log.d(LOG_TAG, "addToScore(" + tourId + ", " + score + ")");
        // Zero changes nothing and shows no bubble; negative values are still applied to the
        // total.
        if (score == 0) {
            return;
        }
        setScore(context, tourId, getScore(context, tourId) + score);

        Drawable bitmap = ContextCompat.getDrawable(context, R.drawable.title_score);

        Stop stop = findScoreStop(tour);
        // Clicking the score bubble opens ScoreActivity for the tour's stop whose view is "score".
        Intent intent = ScoreActivity.createIntent(context, stop.getId());
        // The bubble shows the amount gained, not the new total: adding 3 with unit "point" reads
        // "3 points".
        BubbleManager.instance.push(
                context,
                formatScore(stop, score),
                bitmap,
                intent);
    }

    private static List<String> fetchList(Context context, String key) {
        // A missing key gives null, which Gson turns into null; that is replaced by a new list so
        // callers always get one they can add to.
        String str = getPrefs(context).getString(key, null);
        //noinspection unchecked
        List<String> list = new Gson().fromJson(str, List.class);

        if (list == null) {
            list = new ArrayList<>();
        }

        return list;
    }

    private static void saveList(Context context, String key, List<String> list) {
        // apply() writes to disk in the background, but the in-memory preferences change at once,
        // so a following fetchList sees the new list.
        getPrefs(context)
                .edit()
                .putString(key, new Gson().toJson(list))
                .apply();
    }

    private static SharedPreferences getPrefs(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    /**
     * For tour id "12" this gives "visited_stops_12"; the other key helpers follow the same
     * pattern.
     */
    private static String getVisitedStopsKey(String tourId) {
        return PREF_VISITED_STOPS + "_" + tourId;
    }

    private static String getScoreKey(String tourId) {
        return PREF_SCORE + "_" + tourId;
    }

    private static String getBagObjectsKey(String tourId) {
        return PREF_BAG_OBJECTS + "_" + tourId;
    }

    private static String getBagIndicesKey(String tourId) {
        return PREF_BAG_INDICES + "_" + tourId;
    }

    private static int getColor(String color) {
        // The property must hold a decimal integer; null maps to 0, which the colour fallback
        // treats as unset.
        return color == null ? 0 : Integer.parseInt(color);
    }

    private static int getFirstAvailableColor(int... colors) {
        for (int color : colors) {
            if (color != 0) {
                return color;
            }
        }

        // Returns 0 only when every candidate is 0.
        return 0;
    }

    private static Stop findMapStop(Tour tour) {
        // A "map" stop is preferred; "mapbox" is used only when none exists.
        Stop stop = findStopByType(tour, "map");
        if (stop == null) {
            stop = findStopByType(tour, "mapbox");
        }

        return stop;
    }

    public static String formatScore(Stop scoreStop, int score) {
        TourMLManager tourMLManager = TourMLManager.getInstance();
        String unit = tourMLManager.getProperty(scoreStop, "score_unit");
        String unitPlural = tourMLManager.getProperty(scoreStop, "score_unit_plural");
        String text;
        // Scores of 1 or less, including 0 and negatives, use the singular unit; plural falls back
        // to unit plus "s". Example: 5 with unit "point" and no plural gives "5 points"; with no
        // unit at all it gives "5 " with a trailing space.
        if (score <= 1) {
            text = unit != null ? unit : "";
        } else {
            if (unitPlural == null) {
                text = unit != null ? (unit + "s") : "";
            } else {
                text = unitPlural;
            }
        }

        return String.format("%d %s", score, text);
    }

    private static int getStopScore(Stop stop) {
        String strScore = TourMLManager.getInstance().getProperty(stop, "poi_score");

        if (strScore != null) {
            try {
                return Integer.parseInt(strScore);
            } catch (NumberFormatException e) {
                // A malformed score is logged and treated as 0, so the visit still counts.
                Log.w(LOG_TAG, "Failed to parse score", e);
            }
        }
        return 0;
    }

    /**
     * Returns the first stop whose view matches the type ignoring case, or null when none does.
     */
    private static Stop findStopByType(Tour tour, String type) {
        for (Stop stop : tour.getStopList()) {
            if (stop.getView().equalsIgnoreCase(type)) {
                return stop;
            }
        }

        return null;
    }
}
