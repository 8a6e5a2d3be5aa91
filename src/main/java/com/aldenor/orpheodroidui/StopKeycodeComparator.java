package com.aldenor.orpheodroidui;

import com.aldenor.orpheodroidcontroller.managers.tourml.TourMLManager;
import com.aldenor.orpheodroidmodel.tourml.Stop;

import java.util.Comparator;

/**
 * Orders stops by their "keycode" property, then by id, so that distinct stops never compare
 * equal. Null stops and stops without a keycode or id come first.
 */
public class StopKeycodeComparator implements Comparator<Stop> {

    @Override
    public int compare(Stop stop1, Stop stop2) {
        // Null stops sort first, and two nulls compare equal so that the order stays consistent.
        if (stop1 == null || stop2 == null) {
            return stop1 == stop2 ? 0 : (stop1 == null ? -1 : 1);
        }
        int result = compareNullFirst(TourMLManager.getInstance().getIntProperty(stop1, "keycode"),
                TourMLManager.getInstance().getIntProperty(stop2, "keycode"));
        // Equal or both missing keycodes fall back to the id, so two distinct stops only tie when
        // their ids are equal.
        return result != 0 ? result : compareNullFirst(stop1.getId(), stop2.getId());
    }

    private static <T extends Comparable<T>> int compareNullFirst(T value1, T value2) {
        if (value1 == null || value2 == null) {
            // Two nulls are equal; one null alone is smaller, e.g. (null, 3) gives -1.
            return value1 == value2 ? 0 : (value1 == null ? -1 : 1);
        }
        return value1.compareTo(value2);
    }
}
