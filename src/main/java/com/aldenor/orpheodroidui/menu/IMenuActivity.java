package com.aldenor.orpheodroidui.menu;

import com.aldenor.orpheodroidmodel.tourml.Stop;
import com.aldenor.orpheodroidmodel.tourml.Tour;

/**
 * Host of the menu fragments, which opens the stops they choose.
 */
public interface IMenuActivity {

    /**
     * @return true when the stop was shown
     */
    boolean openStop(Tour tour, Stop stop, boolean isIntro, boolean isTriggered);
}
