/*
 * A collapsible column of floor buttons for a tour map. setStop reads the current stop's
 * "map_floor_index" property; without one, both the trigger and the floor list are hidden and
 * nothing is built. Otherwise it builds one FloorSelectorItem per map-view stop that has a floor
 * index, ordered from the highest index down, marks the current stop's floor as selected, and
 * sends clicks to the registered listener. A boolean resource decides whether the list is always
 * shown or opened and closed by the trigger button, which calls toggle to flip isExpanded and the
 * visibility of every item in items.
 */
package com.aldenor.orpheodroidui.menu.fragments.map.tileview;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.aldenor.orpheodroidcontroller.managers.theme.ThemeManager;
import com.aldenor.orpheodroidcontroller.managers.tourml.TourMLManager;
import com.aldenor.orpheodroidmodel.tourml.Stop;
import com.aldenor.orpheodroidmodel.tourml.Tour;
import com.aldenor.orpheodroidui.R;
import com.aldenor.orpheodroidutils.ImageFactory;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class FloorSelector extends FrameLayout {

    /**
     * Shared by setStop and toggle. setStop forces it to true in always-expanded mode; otherwise
     * it starts false, so the items are created hidden until the trigger is pressed.
     */
    protected boolean isExpanded = false;

    /**
     * Read once from resources in the constructor and fixed for the life of the view.
     */
    private final boolean alwaysExpanded;

    /**
     * Every item that setStop builds, kept so that toggle can show or hide them. The shown code
     * only appends to this list and never removes from it.
     */
    private List<FloorSelectorItem> items = new ArrayList<>();

    private FloorSelectorListener listener;

    public interface FloorSelectorListener {

        void onFloorClicked(Stop stop);

    }

    public FloorSelector(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Inflates with attachToRoot set to true, so the trigger and the floors layout that
        // setStop looks up are children of this view.
        LayoutInflater.from(context).inflate(R.layout.floor_selector, this, true);
        this.alwaysExpanded = context.getResources().getBoolean(R.bool.map_floor_selector_always_expanded);
    }

    public int getSize() {
        return items.size();
    }

    public void setListener(FloorSelectorListener listener) {
        this.listener = listener;
    }

    public void setStop(Tour tour, Stop stop) {
        FloorSelectorItem trigger = (FloorSelectorItem) findViewById(R.id.floor_selector_trigger);
        LinearLayout floorsLayout = (LinearLayout) findViewById(R.id.floor_selector_floors);

        // The value is later parsed with Integer.parseInt, so a non-numeric index throws
        // NumberFormatException.
        String indexStr = TourMLManager.getInstance().getProperty(stop, "map_floor_index");
        if (indexStr == null) {
            trigger.setVisibility(GONE);
            floorsLayout.setVisibility(GONE);
            return;
        }

        // In always-expanded mode the trigger is hidden and isExpanded is set before the loop, so
        // every item is created visible.
        if (alwaysExpanded) {
            trigger.setVisibility(GONE);
            isExpanded = true;
        } else {
            trigger.setVisibility(VISIBLE);
            trigger.setOnClickListener((view) -> this.toggle());
            trigger.setIconVisible(true);
        }

        // Relies on the floors layout having a LayoutTransition; getLayoutTransition returns null
        // when the layout does not animate layout changes.
        floorsLayout.getLayoutTransition().setDuration(500);
        floorsLayout.setPadding(0, 0, 0, alwaysExpanded ? 0 : (int) ImageFactory.convertDpToPixel(getContext(), 20));
        trigger.setIndex(Integer.parseInt(indexStr));

        // A tour-level colour wins over the theme colour, which itself falls back to black.
        Integer color = TourMLManager.getInstance().getColorProperty(tour, "tour_map_floor_selector_color");
        if (color == null) {
            color = ThemeManager.getInstance().getColor("theme_map_floor_selector_color", Color.BLACK);
        }
        // Same RGB as color, but with the alpha taken from a resource. For example, colour
        // 0xFF336699 with an alpha of 128 gives 0x80336699. It is used only for unselected items
        // in always-expanded mode.
        int otherColor = Color.argb(
                getResources().getInteger(R.integer.floor_selector_selected_item_alpha),
                Color.red(color),
                Color.green(color),
                Color.blue(color));

        trigger.setColor(color);

        // Entries arrive in descending floor order, so floors 0, 2 and 1 are added as 2, 1, 0 from
        // the top.
        Map<Integer, Stop> floorMaps = getFloorMaps(tour);
        for (Map.Entry<Integer, Stop> entry : floorMaps.entrySet()) {

            Stop s = entry.getValue();

            FloorSelectorItem item = new FloorSelectorItem(getContext());
            item.setIndex(entry.getKey());

            // Selection is a case-insensitive comparison of stop ids.
            boolean isSelected = s.getId().equalsIgnoreCase(stop.getId());
            item.setBold(isSelected);
            item.setColor(this.alwaysExpanded && !isSelected ? otherColor : color);
            // Each lambda captures its own stop. The listener is read when the click happens, so
            // setListener may be called after setStop.
            item.setOnClickListener((view) -> {
                if (this.listener != null) {
                    this.listener.onFloorClicked(s);
                }
            });
            item.setVisibility(isExpanded ? VISIBLE : GONE);
            // The icon appears only on the selected item in always-expanded mode; in collapsible
            // mode the trigger shows it instead.
            item.setIconVisible(isSelected && alwaysExpanded);
            item.setTextSize(12);

            // Each item is a 35dp square with a 5dp gap below it.
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                    (int) ImageFactory.convertDpToPixel(getContext(), 35),
                    (int) ImageFactory.convertDpToPixel(getContext(), 35));
            lp.setMargins(0, 0, 0, (int) ImageFactory.convertDpToPixel(getContext(), 5));
            item.setLayoutParams(lp);
            items.add(item);
            floorsLayout.addView(item);
        }

        // In collapsible mode a 25dp empty TextView is appended after the floor items.
        if (!alwaysExpanded) {
            TextView dummy = new TextView(getContext());
            dummy.setLayoutParams(new LinearLayout.LayoutParams(
                    (int) ImageFactory.convertDpToPixel(getContext(), 25),
                    (int) ImageFactory.convertDpToPixel(getContext(), 25)));
            floorsLayout.addView(dummy);
        }

    }

    private void toggle() {
        // Flips the state and applies it to every item built so far; the trigger itself is not
        // touched.
        isExpanded = !isExpanded;
        for (FloorSelectorItem item : items) {
            item.setVisibility(isExpanded ? VISIBLE : GONE);
        }
    }

    private Map<Integer, Stop> getFloorMaps(Tour tour) {
        List<Stop> stops = TourMLManager.getInstance().getStopsByView(tour, "map");
        // Uses a reverse-ordered TreeMap, so keys come out highest first. Two stops with the same
        // index collapse to one entry: the stop put later replaces the earlier one.
        Map<Integer, Stop> floorMaps = new TreeMap<>(Collections.reverseOrder());
        for (Stop s : stops) {
            String indexStr = TourMLManager.getInstance().getProperty(s, "map_floor_index");
            // Map stops without a floor index are left out of the selector.
            if (indexStr != null) {
                floorMaps.put(Integer.parseInt(indexStr), s);
            }
        }
        return floorMaps;
    }

}
