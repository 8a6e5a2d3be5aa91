package com.aldenor.orpheodroidui.favorites;

import java.util.HashMap;
import java.util.List;

/**
 * The favorite stops, saved as JSON in the shared preferences: stop ids by tour id.
 */
public class Favorites {

    /**
     * Starts empty; the getter returns this map itself, not a copy.
     */
    private HashMap<String, List<String>> stopsByTour = new HashMap<>();

    public HashMap<String, List<String>> getStopsByTour() {
        return stopsByTour;
    }
}
