/*
 * Lists the tour's visited stops, restricted to the stops the parent list would show, in reverse
 * order of the stored visited ids. Disabled text and background colors are read from stop
 * properties once the view exists. The adapter applies them to every row except the first, so only
 * the last stored visited stop keeps its normal look. The list is rebuilt on every resume, so
 * stops visited while this screen was hidden appear on return.
 */
package com.aldenor.orpheodroidui.scenarios.timeline;

import android.os.Bundle;
import android.view.View;

import com.aldenor.orpheodroidcontroller.managers.tourml.TourMLManager;
import com.aldenor.orpheodroidmodel.tourml.Stop;
import com.aldenor.orpheodroidui.menu.fragments.list.ListAdapter;
import com.aldenor.orpheodroidui.menu.fragments.list.StopListFragment;
import com.aldenor.orpheodroidui.menu.fragments.list.viewholder.BaseItemViewHolder;
import com.aldenor.orpheodroidui.scenarios.ScenarioManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class TimelineMenuFragment extends StopListFragment {

    public static final String TYPE = "timeline";

    private Integer disabledTextColor;
    private Integer disabledBgColor;

    private final TourMLManager tourMLManager = TourMLManager.getInstance();

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Either color stays null when its property is absent; the adapter then leaves that color
        // as it is.
        disabledTextColor = tourMLManager.getColorProperty(mStop, "list_item_disabled_text_color");
        disabledBgColor = tourMLManager.getColorProperty(mStop, "list_item_disabled_bg_color");
    }

    @Override
    public void onResume() {
        super.onResume();
        updateList();
    }

    @Override
    protected List<Stop> buildStopList() {
        List<Stop> list = super.buildStopList();

        List<Stop> visitedStops = new ArrayList<>();
        List<String> visitedIds = ScenarioManager.getVisistedStopIds(getContext(), mTour.getId());
        for (String visitedId : visitedIds) {
            Stop stop = tourMLManager.getStopById(mTour, visitedId);

            // An empty parent list acts as no filter; otherwise a stop must also be in it.
            // Example: parent list [A, B] and visited ids [A, C, B] keep [A, B], which the
            // reversal turns into [B, A]. Ids with no matching stop are skipped.
            if ( stop != null && (list.isEmpty() || list.contains(stop)) ) {
                visitedStops.add(stop);
            }
        }

        Collections.reverse(visitedStops);
        return visitedStops;
    }

    @Override
    protected ListAdapter buildAdapter() {
        // Without a context no adapter can be built, so null is returned.
        if ( getContext() == null ) {
            return null;
        }

        return new ListAdapter(getContext(), this.dataPersistence) {

            @Override
            public void onBindViewHolder(BaseItemViewHolder holder, int position) {
                super.onBindViewHolder(holder, position);

                // Row 0 keeps the adapter's own styling; each later row gets whichever disabled
                // colors are set.
                if ( position != 0 ) {
                    if ( disabledTextColor != null ) {
                        holder.text.setTextColor(disabledTextColor);
                    }
                    if ( disabledBgColor != null ) {
                        holder.itemView.setBackgroundColor(disabledBgColor);
                    }
                }
            }
        };
    }

    @Override
    public void clear() {

    }

    @Override
    public void refresh() {

    }
}
