package com.aldenor.orpheodroidui.stop.poimap;

import com.aldenor.orpheodroidui.menu.fragments.map.Marker;
import com.aldenor.orpheodroidui.menu.fragments.map.tileview.StopMapFragment;

/**
 * A map fragment displaying markers.
 *
 * The code to load the map and to place the markers on the map is in the parent class StopMapFragment.
 * This fragment defines which of the markers are clickable and visible.
 */
public class StopPoiMapFragment extends StopMapFragment {


    /**
     * Callback defining marker clickable. All markers are clickable.
     *
     * @param marker : the marker we want to define clickable
     * @return true if clickable
     */
    @Override
    protected boolean isMarkerClickable(Marker marker) {
        // No marker is excluded from clicks.
        return true;
    }

    /**
     * Callback defining marker visible. All markers are visible.
     *
     * @param marker : the marker we want to define visible
     * @return true if visible
     */
    @Override
    protected boolean isMarkerVisible(Marker marker) {
        // No marker is filtered out.
        return true;
    }
}
