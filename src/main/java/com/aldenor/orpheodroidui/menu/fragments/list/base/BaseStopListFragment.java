/*
 * Shows the stops that follow the current stop of a tour as a scrolling list, and lets the user
 * step down into nested list stops and back up again. onCreateView builds the adapter, layout
 * manager and margin decoration through abstract hooks, then loads the background image and
 * colour. It fills the list once a tour and a stop are set. updateList reads colours, keycode
 * display, sort order, centring and thumbnail format from the stop's properties, with theme
 * fallbacks, and hands them with the stop list to ListAdapter.initWith. Clicking a list-type stop
 * makes it mOpenStop's replacement as mStop, pushes it onto backStackStops and refreshes in place,
 * while the action bar's back button pops that trail.
 */
package com.aldenor.orpheodroidui.menu.fragments.list.base;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.LayoutAnimationController;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.aldenor.orpheodroidcontroller.download.bg.DownloadAsset;
import com.aldenor.orpheodroidcontroller.download.bg.DownloadAssetHandler;
import com.aldenor.orpheodroidcontroller.download.bg.DownloadManager;
import com.aldenor.orpheodroidcontroller.managers.theme.ThemeManager;
import com.aldenor.orpheodroidcontroller.managers.tourml.TourMLManager;
import com.aldenor.orpheodroidcontroller.persistence.PersistenceHandler;
import com.aldenor.orpheodroidmodel.SourceDB;
import com.aldenor.orpheodroidmodel.tourml.Asset;
import com.aldenor.orpheodroidmodel.tourml.Property;
import com.aldenor.orpheodroidmodel.tourml.PropertySet;
import com.aldenor.orpheodroidmodel.tourml.Source;
import com.aldenor.orpheodroidmodel.tourml.Stop;
import com.aldenor.orpheodroidui.R;
import com.aldenor.orpheodroidui.menu.IMenuActivity;
import com.aldenor.orpheodroidui.menu.MenuFragment;
import com.aldenor.orpheodroidui.menu.fragments.list.ListAdapter;
import com.aldenor.orpheodroidui.menu.fragments.list.ListThumbnailFormat;
import com.aldenor.orpheodroidui.navigation.IBrateriaActionBar;
import com.aldenor.orpheodroidui.stop.StopLauncher;
import com.aldenor.orpheodroidutils.ImageFactory;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public abstract class BaseStopListFragment extends MenuFragment {

    protected static final String PROPERTY_ITEM_CENTER_TEXT = "list_item_center_text";

    protected ImageView mBackground;
    protected RecyclerView listView;
    protected ListAdapter listAdapter;

    /**
     * Trail of list stops the user has stepped through, starting with the stop this fragment first
     * showed; the action bar's back handler pops its last entry.
     */
    private List<Stop> backStackStops = new ArrayList<>();

    protected RelativeLayout mLayout;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        View view = inflater.inflate(R.layout.stop_list, container, false);
        mLayout = view.findViewById(R.id.list_layout);

        mBackground = view.findViewById(R.id.list_background_imageview);

        //configure ListAdapter
        listAdapter = buildAdapter();
        // Row clicks go to onListItemClicked, which decides between stepping into a nested list
        // and opening the stop.
        listAdapter.setOnItemClickListener(this::onListItemClicked);

        //configure RecyclerView
        listView = view.findViewById(R.id.list_listview);
        listView.setLayoutManager(buildLayoutManager());
        listView.addItemDecoration(buildMarginItemDecoration());
        listView.setAdapter(listAdapter);

        // A background image set on the stop itself takes priority; the theme's image is used only
        // when the stop has no list_bg_image asset.
        Asset asset = TourMLManager.getInstance().getAsset(mTour, mStop, "list_bg_image");
        if (asset != null) {

            DownloadManager.getInstance().downloadAsset(getActivity(), asset, dataPersistence, new DownloadAssetHandler() {
                @Override
                public void onDownloadedAsset(DownloadAsset asset) {
                    // Only the first source of the downloaded asset is used.
                    Source source = asset.getAsset().getSourceList().get(0);
                    if (source != null && source.getUri() != null) {

                        // The activity check covers a download that finishes after the fragment
                        // has left its activity; otherwise the image is set on the UI thread.
                        if (getActivity() != null) {
                            getActivity().runOnUiThread(() ->
                                updateBackgroundImage(source.getUri())
                            );
                        }
                    }
                }
            });
        } else if (ThemeManager.getInstance().getAssetUri("theme_list_bg_image") != null) {
            updateBackgroundImage(ThemeManager.getInstance().getAssetUri("theme_list_bg_image"));
        }

        // The background colour comes from the stop's list_bg_color, else from the theme colour,
        // else white.
        Integer bgColor = TourMLManager.getInstance().getColorProperty(mStop, "list_bg_color");
        if (bgColor == null) {
            bgColor = ThemeManager.getInstance().getColor("theme_list_bg_color", Color.WHITE);
        }

        mBackground.setBackgroundColor(bgColor);

        // Without both a tour and a stop, the list stays empty until updateList is called later.
        if (mTour != null && mStop != null) {
            updateList();
        }

        return view;
    }

    /**
     * Provide a configuration for add item margin on {@link this#listView}
     *
     * @return a {@link MarginItemDecoration}
     */
    protected abstract MarginItemDecoration buildMarginItemDecoration();

    @Override
    public void onDestroy() {
        super.onDestroy();
        // clear does nothing in this class, so this call matters only for subclasses that override
        // it.
        clear();
    }

    @Override
    public void clear() {

    }

    @Override
    public void refresh() {
        updateActionBar();

        // Redrawing is opt-in through a boolean resource, and it is skipped when the fragment is
        // not added, since getResources needs an attached fragment.
        if (isAdded() && getResources().getBoolean(R.bool.menu_force_fragments_redraw_layout)) {
            if (mLayout != null) {
                // A zero delay still defers requestLayout to a later pass of the UI message queue
                // instead of running it inside refresh.
                mLayout.postDelayed(() -> mLayout.requestLayout(), 0);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Google analytics
        if (getActivity() != null)
            FirebaseAnalytics.getInstance(getActivity()).setCurrentScreen(getActivity(), getResources().getString(R.string.analytics_screen_list), getResources().getString(R.string.analytics_screen_list));


        updateActionBar();
    }

    @Override
    protected void updateActionBar() {
        super.updateActionBar();

        // The action bar is shared, so it is changed only while this fragment is the one on show.
        if (brateriaActivityCallback == null)
            return;

        if (!brateriaActivityCallback.isCurrentFragment(this)) {
            return;
        }

        IBrateriaActionBar actionBar = brateriaActivityCallback.getBrateriaActionBar();

        // First display the back button if it is not the root list view
        if (backStackStops.size() <= 1) {
            if (getActivity() != null && !getActivity().isTaskRoot()) {
                actionBar.displayBack(true);

                actionBar.setOnClickBackListener(v -> {
                    getActivity().finish();
                });
            } else {
                actionBar.displayBack(false);
            }

        } else {
            actionBar.displayBack(true);
            // Back pops one level: with a trail [A, B, C], mStop becomes B and C is removed,
            // leaving [A, B]. updateList then finds B already present and does not add it again,
            // and it calls updateActionBar, which binds this handler afresh.
            actionBar.setOnClickBackListener(v -> {
                mStop = backStackStops.get(backStackStops.size() - 2);
                // Removing by object removes the first equal entry, which is the last one here
                // because updateList never stores a stop twice.
                backStackStops.remove(backStackStops.get(backStackStops.size() - 1));
                updateDataMenuFragment();
                updateList();
            });
        }
    }

    public void updateList() {

        int defaultListBackgroundColor = getResources().getColor(R.color.list_item_bg);
        int listTextColor = getResources().getColor(R.color.list_item_text);

        // Add current stop to back stack stops
        if (!backStackStops.contains(mStop)) {
            backStackStops.add(mStop);
        }

        // Get list text color
        if (TourMLManager.getInstance().getColorProperty(mStop, "list_item_text_color") != null) {
            listTextColor = TourMLManager.getInstance().getColorProperty(mStop, "list_item_text_color");
        } else if (TourMLManager.getInstance().getColorProperty(mStop, "list_text_color") != null) {
            listTextColor = TourMLManager.getInstance().getColorProperty(mStop, "list_text_color");
        } else if (ThemeManager.getInstance().getProperty("theme_list_item_text_color") != null) {
            listTextColor = (int) ThemeManager.getInstance().getProperty("theme_list_item_text_color");
        } else if (ThemeManager.getInstance().getProperty("theme_listitem_text_color") != null) {
            listTextColor = (int) ThemeManager.getInstance().getProperty("theme_listitem_text_color");
        }

        // Get background color
        if (ThemeManager.getInstance().getProperty("theme_list_item_bg_color") != null) {
            defaultListBackgroundColor = (int) ThemeManager.getInstance().getProperty("theme_list_item_bg_color");
        }

        if (ThemeManager.getInstance().getProperty("theme_listitem_bg_color") != null) {
            defaultListBackgroundColor = (int) ThemeManager.getInstance().getProperty("theme_listitem_bg_color");
        }

        // A list_item_bg_color on the stop overrides both theme values.
        Integer listItemBgColor = TourMLManager.getInstance().getColorProperty(mStop, "list_item_bg_color");

        if (listItemBgColor == null) {

            listItemBgColor = defaultListBackgroundColor;
        }

        boolean displayCode = false;
        boolean sortByCode = false;

        PropertySet propertySet = mStop.getPropertySet();
        if (propertySet != null && mStop.getPropertySet().getList() != null) {
            List<Property> ps = mStop.getPropertySet().getList();
            // Property names match regardless of case, and when a name repeats the last value
            // wins; Boolean.parseBoolean turns anything but "true", in any case, into false.
            for (Property p : ps) {
                if (p.getName() != null && p.getProperty() != null) {
                    if (p.getName().equalsIgnoreCase("list_display_keycode")) {
                        displayCode = Boolean.parseBoolean(p.getProperty());
                    } else if (p.getName().equalsIgnoreCase("list_sort_by_keycode")) {
                        sortByCode = Boolean.parseBoolean(p.getProperty());
                    }
                }
            }
        }

        List<Stop> stops = buildStopList();
        // Sorting happens in place, on the list that buildStopList returned.
        if (sortByCode) {
            stops = orderStopByCode(stops);
        }

        listView.clearAnimation();
        AnimationSet set = new AnimationSet(true);

        // Each row starts one parent width to the right and slides into its place over 300 ms.
        Animation animation = new TranslateAnimation(
                Animation.RELATIVE_TO_PARENT, +1.0f, Animation.RELATIVE_TO_PARENT, 0.0f,
                Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, 0.0f
        );
        animation.setDuration(300);
        set.addAnimation(animation);
        // A delay of 0.5 starts each row half an animation later than the one before, so with 300
        // ms the second row starts at 150 ms and the third at 300 ms.
        LayoutAnimationController controller =
                new LayoutAnimationController(set, 0.5f);
        listView.setLayoutAnimation(controller);

        // Centring is on only when the stop's list_item_center_text property equals "true",
        // ignoring case; a missing property leaves it off.
        boolean centerText = "true".equalsIgnoreCase(TourMLManager.getInstance().getProperty(mStop, PROPERTY_ITEM_CENTER_TEXT));

        // The thumbnail format is read from the stop being shown, so all of its rows share one
        // format.
        listAdapter.initWith(stops, displayCode, centerText, listItemBgColor, listTextColor, getThumbnailFormat(mStop));
        // Called after the list changes so the back button matches the new depth of
        // backStackStops.
        updateActionBar();
    }

    /**
     * Returns the adapter's own list, which is already in keycode order when sorting was on.
     */
    public List<Stop> getStops() {
        return listAdapter.getStops();
    }

    /**
     * Subclasses can override this to show a different set; by default it returns the stops that
     * follow mStop in mTour.
     */
    protected List<Stop> buildStopList() {
        return TourMLManager.getInstance().getNextStops(mTour, mStop);
    }

    protected void openStop(Stop stop) {
        // A null stop or a detached fragment opens nothing and logs nothing.
        if (stop != null) {
            if (getActivity() != null) {
                // A menu activity opens the stop itself; any other activity goes through
                // StopLauncher.
                if (getActivity() instanceof IMenuActivity) {
                    ((IMenuActivity) getActivity()).openStop(mTour, stop, false, false);
                } else {
                    StopLauncher.openStop(getActivity(), stop, mTour);
                }

                // Google analytics
                Bundle bundle = new Bundle();
                // The analytics event records the tour language, the stop's analytics title and
                // the list screen as the place it was opened from.
                bundle.putString(getResources().getString(R.string.analytics_parameter_tour_locale), mTour.getLang());
                bundle.putString(getResources().getString(R.string.analytics_parameter_poi_title), stop.getGATitle());
                bundle.putString(getResources().getString(R.string.analytics_parameter_poi_opened_from), getResources().getString(R.string.analytics_screen_list));

                FirebaseAnalytics.getInstance(getActivity()).logEvent(getResources().getString(R.string.analytics_event_select_poi), bundle);
            }
        }
    }

    protected void updateBackgroundImage(String uri) {
        // The image is looked up as a stored source by its URI; a missing record, or a file that
        // does not decode, leaves the current image in place.
        dataPersistence.getSourceByUri(uri, new PersistenceHandler() {
            @Override
            public void onSuccessLoadSource(SourceDB sourceDb) {
                if (sourceDb != null) {
                    Bitmap bitmap = ImageFactory.createBitmapFromFilePath(getContext(), sourceDb.getFilePath());
                    if (bitmap != null) {
                        mBackground.setImageBitmap(bitmap);
                    }
                }
            }
        });
    }

    /**
     * Sorts the given list in place by numeric keycode and returns that same list.
     */
    protected List<Stop> orderStopByCode(List<Stop> stops) {
        Collections.sort(stops, new Comparator<Stop>() {
            @Override
            public int compare(Stop o1, Stop o2) {
                int code1 = getCode(o1);
                int code2 = getCode(o2);

                if (code1 == code2) {
                    return 0;
                } else if (code1 < code2) {
                    return -1;
                } else {
                    return 1;
                }
            }

            // Stops with none of the keycode, poi_keycode or poi_code properties get -1, so they
            // come before stops with codes of 0 or more: codes 12, none, 3 sort as none, 3, 12.
            // Collections.sort is stable, so equal codes keep their order.
            private Integer getCode(Stop stop) {
                String keycodeStr = TourMLManager.getInstance().getProperty(stop, Arrays.asList("keycode", "poi_keycode", "poi_code"));
                if (keycodeStr != null) {
                    return Integer.parseInt(keycodeStr);
                }
                return -1;
            }
        });
        return stops;
    }

    protected void onListItemClicked(Stop stop) {
        // Stops whose view is List, Group or List Item, ignoring case, are nested lists and
        // replace the current list; any other stop is opened.
        if (stop.getView().equalsIgnoreCase("List") || stop.getView().equalsIgnoreCase("Group") || stop.getView().equalsIgnoreCase("List Item")) {
            mStop = stop;
            updateDataMenuFragment();
            updateList();
        } else {
            openStop(stop);
        }
    }

    /**
     * The format comes from the stop's list_thumbnail_type or list_item_thumbnail_type, else from
     * the theme's theme_list_thumbnail_type, else it is LeftAlign.
     */
    protected ListThumbnailFormat getThumbnailFormat(Stop stop) {
        String format = TourMLManager.getInstance().getProperty(stop, Arrays.asList("list_thumbnail_type", "list_item_thumbnail_type"));
        if (format == null) {
            format = ThemeManager.getInstance().getPropertyString("theme_list_thumbnail_type");
        }

        // valueOf needs the exact constant name, such as FullWidthFixedHeight; any other string
        // makes it throw IllegalArgumentException.
        if (format == null) return ListThumbnailFormat.LeftAlign;
        else return ListThumbnailFormat.valueOf(format);
    }

    /**
     * Subclasses supply the adapter, layout manager and margin decoration that onCreateView wires
     * into the RecyclerView.
     */
    protected abstract ListAdapter buildAdapter();

    protected abstract RecyclerView.LayoutManager buildLayoutManager();
}
