/*
 * Reads a tour's triggering properties once, in the constructor, into plain fields that the
 * getters then return unchanged. Only the debug flag is set afterwards, by callers. The three
 * single-valued rules come through TourMLManager. The per-keycode chaining lists are parsed here
 * from each property whose name starts with the chaining prefix, giving a map from a keycode to
 * the keycodes allowed after it.
 */
package com.aldenor.orpheodroidui.triggering;

import com.aldenor.orpheodroidcontroller.managers.tourml.TourMLManager;
import com.aldenor.orpheodroidmodel.tourml.Property;
import com.aldenor.orpheodroidmodel.tourml.Tour;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Triggering rules of a tour, read from its properties:
 * <ul>
 * <li>tour_trigger_skip_upper_keycodes: keycodes above this value never trigger</li>
 * <li>tour_trigger_chaining (true/false): stops trigger only in keycode sequence</li>
 * <li>tour_trigger_max_first_keycode: highest keycode allowed before anything was played</li>
 * <li>tour_trigger_chaining_next_K = "a,b": keycodes allowed after K was the highest played
 * (instead of K+1)</li>
 * </ul>
 */
public class TriggeringConfiguration {

    private static final String PROPERTY_SKIP_UPPER_KEYCODES = "tour_trigger_skip_upper_keycodes";
    private static final String PROPERTY_CHAINING = "tour_trigger_chaining";
    private static final String PROPERTY_MAX_FIRST_KEYCODE = "tour_trigger_max_first_keycode";
    private static final String PROPERTY_CHAINING_NEXT_PREFIX = "tour_trigger_chaining_next_";

    /**
     * Not read from the tour; stays false until setDebugModeEnabled is called.
     */
    private boolean debugModeEnabled;
    /**
     * Kept as the raw property text, not parsed; null when the tour is null.
     */
    private String skipUpperKeycodes;
    private boolean chainingEnabled;
    private Integer maxFirstKeycode;
    private Map<Integer, List<Integer>> chainingNextAllowedKeycodes = new HashMap<>();

    public TriggeringConfiguration(Tour tour) {
        // With no tour every field keeps its default: null rules, chaining off and an empty map.
        if (tour == null) {
            return;
        }
        TourMLManager tourMLManager = TourMLManager.getInstance();
        skipUpperKeycodes = tourMLManager.getProperty(tour, PROPERTY_SKIP_UPPER_KEYCODES);
        chainingEnabled = tourMLManager.isProperty(tour, PROPERTY_CHAINING);
        maxFirstKeycode = TourMLManager.parseInteger(tourMLManager.getProperty(tour, PROPERTY_MAX_FIRST_KEYCODE));

        if (tour.getTourMetaData() == null || tour.getTourMetaData().getPropertySet() == null
                || tour.getTourMetaData().getPropertySet().getList() == null) {
            return;
        }
        for (Property property : tour.getTourMetaData().getPropertySet().getList()) {
            if (property.getName() == null || !property.getName().startsWith(PROPERTY_CHAINING_NEXT_PREFIX)) {
                continue;
            }
            // The keycode is the rest of the name, so tour_trigger_chaining_next_12 gives 12;
            // names whose rest makes parseInteger give null are skipped.
            Integer keycode = TourMLManager.parseInteger(property.getName().substring(PROPERTY_CHAINING_NEXT_PREFIX.length()));
            if (keycode == null || property.getProperty() == null) {
                continue;
            }
            List<Integer> nextKeycodes = new ArrayList<>();
            // Entries for which parseInteger gives null are dropped, so if only x fails, "7,x,9"
            // gives [7, 9]; a value with no parsable entry still stores an empty list.
            for (String next : property.getProperty().split(",")) {
                Integer nextKeycode = TourMLManager.parseInteger(next);
                if (nextKeycode != null) {
                    nextKeycodes.add(nextKeycode);
                }
            }
            // A later property with the same keycode replaces the earlier list.
            chainingNextAllowedKeycodes.put(keycode, nextKeycodes);
        }
    }

    public boolean isDebugModeEnabled() {
        return debugModeEnabled;
    }

    public void setDebugModeEnabled(boolean debugModeEnabled) {
        this.debugModeEnabled = debugModeEnabled;
    }

    public String getSkipUpperKeycodes() {
        return skipUpperKeycodes;
    }

    public boolean isChainingEnabled() {
        return chainingEnabled;
    }

    public Integer getMaxFirstKeycode() {
        return maxFirstKeycode;
    }

    /** Never null; keyed by the highest keycode played. */
    public Map<Integer, List<Integer>> getChainingNextAllowedKeycodes() {
        // Returns the live map, so a change made by one caller is seen by every later reader.
        return chainingNextAllowedKeycodes;
    }
}
