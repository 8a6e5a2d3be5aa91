/*
 * Builds the tab content for a menu. Each tab stop's tab_type property chooses an icon in
 * getDefaultTabIcon and a MenuFragment in getTabFragment. Each fragment is configured with the tab
 * stop's first next stop in the current tour, whose id goes into the STOP_ID argument.
 * getTabsFragment drops tabs that have no next stop. Most fragment classes are named by string
 * resources and created through Fragment.instantiate.
 */
package com.aldenor.orpheodroidui.menu.tab;

import android.content.Context;
import android.os.Bundle;

import androidx.fragment.app.Fragment;

import com.mapbox.mapboxsdk.Mapbox;
import com.aldenor.orpheodroidcontroller.managers.theme.ThemeManager;
import com.aldenor.orpheodroidcontroller.managers.tourml.TourMLManager;
import com.aldenor.orpheodroidmodel.tourml.Stop;
import com.aldenor.orpheodroidmodel.tourml.Tour;
import com.aldenor.orpheodroidui.R;
import com.aldenor.orpheodroidui.menu.MenuFragment;
import com.aldenor.orpheodroidui.menu.fragments.news.StopNewsFragment;
import com.aldenor.orpheodroidui.menu.fragments.unknown.StopUnknownFragment;
import com.aldenor.orpheodroidui.scenarios.bag.BagMenuFragment;
import com.aldenor.orpheodroidui.scenarios.score.ScoreMenuFragment;
import com.aldenor.orpheodroidui.scenarios.timeline.TimelineMenuFragment;

import java.util.ArrayList;
import java.util.List;

/**
 * The MenuTabFactory let as choose correct fragment and icon
 */
public class MenuTabFactory {

    /**
     * Tab types for the scenario fragments, matched ignoring case; getDefaultTabIcon has no branch
     * for them, so they get the fallback icon.
     */
    private static final String TAB_MENU_SCORE = "score";
    private static final String TAB_MENU_BAG = "bag";
    private static final String TAB_MENU_TIMELINE = "timeline";

    public static int getDefaultTabIcon(Stop s){

        // Matching ignores case, so "QRCode" and "qrcode" pick the same icon.
        String tabType = TourMLManager.getInstance().getProperty(s, "tab_type");

        // A missing or unrecognised type falls back to a platform radio-button drawable.
        if (tabType == null)
            return android.R.drawable.radiobutton_off_background;

        // Map
        else if (tabType.equalsIgnoreCase("map") || tabType.equalsIgnoreCase("mapbox") || tabType.equalsIgnoreCase("mapnextgen"))
            return R.drawable.tab_map_on;

            // List
        else if (tabType.equalsIgnoreCase("list"))
            return R.drawable.tab_list_on;

        else if (tabType.equalsIgnoreCase("grid"))
            return R.drawable.tab_list_on;

            // Post
        else if (tabType.equalsIgnoreCase("poi html") || tabType.equalsIgnoreCase("poi url"))
            return R.drawable.tab_info_on;

        else if (tabType.equalsIgnoreCase("keyboard"))
            return R.drawable.tab_keyboard_on;
            // QRCode
        else if (tabType.equalsIgnoreCase("qrcode_view") || tabType.equalsIgnoreCase("qrcode"))
            return R.drawable.tab_qrcode_on;


        else return android.R.drawable.radiobutton_off_background;

    }

    /**
     * Generate the fragment list which will be matched to the tabs
     *
     * @param stops The poi list associated to the tab
     * @return A fragment list
     */
    public static List<MenuFragment> getTabsFragment(Context context, List<Stop> stops) {

        // The result can be shorter than stops when some stops have no next stop, so a tab's
        // position need not equal its index in stops.
        List<MenuFragment> tabs = new ArrayList<>();

        for (Stop s : stops) {
            MenuFragment frag = getTabFragment(context, s);
            if (frag != null) {
                tabs.add(frag);
            }
        }

        return tabs;
    }

    private static MenuFragment getTabFragment(Context context, Stop s) {

        MenuFragment fragment = null;

        // Get the stop tab type property
        String type = TourMLManager.getInstance().getProperty(s, "tab_type");

        // The tour comes from TourMLManager rather than from the caller, so the current tour must
        // be set before tabs are built.
        Tour tour = TourMLManager.getInstance().getCurrentTour();
        List<Stop> stopList = TourMLManager.getInstance().getNextStops(tour, s);

        // No tab when the stop has no next stop
        Stop nextStop = null;
        if (stopList != null && !stopList.isEmpty()) {
            nextStop = stopList.get(0);
        }
        // A stop with no next stop yields no tab at all, even when its type is known.
        if (nextStop == null)
            return null;

        // A null type still produces a tab, using StopUnknownFragment.
        if (type == null) {
            fragment = (MenuFragment) Fragment.instantiate(context, StopUnknownFragment.class.getName());
        }
        else if (type.equalsIgnoreCase("MapNextGen")) {
            // The class name comes from a string resource, which must name a MenuFragment subclass
            // for the cast to succeed.
            fragment = (MenuFragment) Fragment.instantiate(context, context.getResources().getString(R.string.fragment_map_nextgen));
        } else if (type.equalsIgnoreCase("map") || type.equalsIgnoreCase("mapbox")) {
            List<String> mapProperties = new ArrayList<>();
            mapProperties.add("map_mapbox_ID");
            mapProperties.add("mapbox_uuid");
            // The Mapbox fragment is chosen when getProperty returns a value for the next stop
            // under the map_mapbox_ID / mapbox_uuid key list; otherwise a plain map or map-list
            // fragment is used.
            if(null != TourMLManager.getInstance().getProperty(nextStop, mapProperties)){
                // Initialize Mapbox before the fragment is attached to the context
                String tokenFromResource = context.getResources().getString(R.string.mapbox_access_token);
                // The theme setting settings_mapbox_access_token, when present, overrides the
                // token stored in resources.
                Mapbox.getInstance(context, ThemeManager.getInstance().getPropertyString("settings_mapbox_access_token") != null ? ThemeManager.getInstance().getPropertyString("settings_mapbox_access_token") : tokenFromResource);

                fragment =  (MenuFragment) Fragment.instantiate(context, context.getResources().getString(R.string.fragment_mapbox));

            }
            else {
                // The map_open_list_on_map flag on the next stop selects the combined map-and-list
                // fragment.
                if(TourMLManager.getInstance().isProperty(nextStop, "map_open_list_on_map"))
                    fragment =  (MenuFragment) Fragment.instantiate(context, context.getResources().getString(R.string.fragment_map_list));
                else
                    fragment =  (MenuFragment) Fragment.instantiate(context, context.getResources().getString(R.string.fragment_map));
                }

        } else if (type.equalsIgnoreCase("list")) {
            fragment = (MenuFragment) Fragment.instantiate(context, context.getResources().getString(R.string.fragment_list));


        } else if (type.equalsIgnoreCase("grid")){
            fragment = (MenuFragment) Fragment.instantiate(context, context.getResources().getString(R.string.fragment_grid));

        }else if (type.equalsIgnoreCase("poi html") || type.equalsIgnoreCase("poi url")) {

            fragment = (MenuFragment) Fragment.instantiate(context, StopNewsFragment.class.getName());


        } else if (type.equalsIgnoreCase("keyboard")) {

            fragment = (MenuFragment) Fragment.instantiate(context, context.getResources().getString(R.string.fragment_keyboard));

        } else if (type.equalsIgnoreCase("qrcode_view") || type.equalsIgnoreCase("qrcode")) {

            fragment = (MenuFragment) Fragment.instantiate(context, context.getResources().getString(R.string.fragment_qrcode));

        } else if (type.equalsIgnoreCase(TAB_MENU_SCORE)){

            fragment = (MenuFragment) Fragment.instantiate(context, ScoreMenuFragment.class.getName());

        } else if (type.equalsIgnoreCase(TAB_MENU_BAG)) {

            fragment = (MenuFragment) Fragment.instantiate(context, BagMenuFragment.class.getName());

        } else if (type.equalsIgnoreCase(TAB_MENU_TIMELINE)) {

            fragment = (MenuFragment) Fragment.instantiate(context, TimelineMenuFragment.class.getName());
        } else {
            // Unknown type strings also get StopUnknownFragment, so every path sets fragment
            // before the arguments are attached.
            fragment = (MenuFragment) Fragment.instantiate(context, StopUnknownFragment.class.getName());
        }

        Bundle bundle = new Bundle();
        // The fragment receives the next stop's id, not the tab stop's id; the tab stop only
        // supplies the type.
        bundle.putString("STOP_ID", nextStop.getId());
        fragment.setArguments(bundle);

        // The instance is kept across activity recreation, together with its arguments.
        fragment.setRetainInstance(true);
        return fragment;
    }
}
