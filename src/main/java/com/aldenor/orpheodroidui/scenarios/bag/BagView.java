/*
 * Builds the bag screen from the stop ids that ScenarioManager recorded for the tour. setStop
 * clears the vertical content, then adds either one empty view or up to two sections, objects
 * before clues. Each section is a header followed by one item view per stop id, in list order.
 */
package com.aldenor.orpheodroidui.scenarios.bag;

import android.content.Context;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import com.aldenor.orpheodroidmodel.tourml.Stop;
import com.aldenor.orpheodroidmodel.tourml.Tour;
import com.aldenor.orpheodroidui.scenarios.ScenarioManager;

import java.util.List;

/**
 * The bag of a tour: the objects, then the clues collected so far, each under its section header,
 * or the bag stop's empty text when nothing was collected.
 */
public class BagView extends ScrollView {

    /**
     * The scroll view's only child, which holds every row; it wraps its height so the scroll view
     * has something to scroll.
     */
    private final LinearLayout content;

    public BagView(Context context) {
        super(context);

        content = new LinearLayout(context);
        content.setOrientation(LinearLayout.VERTICAL);
        addView(content, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    public void setStop(Tour tour, Stop bagStop) {
        // Calling setStop again rebuilds the whole list instead of adding to it.
        content.removeAllViews();

        List<String> objects = ScenarioManager.getBagObjects(getContext(), tour.getId());
        List<String> indices = ScenarioManager.getBagIndices(getContext(), tour.getId());

        // The empty text appears only when both lists are empty; if just one list has items,
        // addSection skips the other, so no header is shown without items.
        if (objects.isEmpty() && indices.isEmpty()) {
            BagEmptyView emptyView = new BagEmptyView(getContext(), null);
            emptyView.setStop(bagStop);
            content.addView(emptyView);
            return;
        }

        addSection(tour, bagStop, BagSectionHeaderView.Type.OBJECTS, objects);
        addSection(tour, bagStop, BagSectionHeaderView.Type.INDICES, indices);
    }

    private void addSection(Tour tour, Stop bagStop, BagSectionHeaderView.Type type, List<String> stopIds) {
        if (stopIds.isEmpty()) {
            return;
        }

        BagSectionHeaderView header = new BagSectionHeaderView(getContext(), null);
        header.setStop(bagStop, type);
        content.addView(header);

        for (String stopId : stopIds) {
            BagItemView item = new BagItemView(getContext(), null);
            item.setStop(tour, stopId);
            content.addView(item);
        }
    }
}
