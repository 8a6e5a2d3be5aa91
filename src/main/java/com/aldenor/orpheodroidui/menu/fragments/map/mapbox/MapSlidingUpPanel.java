/*
 * Shows a bottom sliding panel listing the stops that follow a focused stop, with a header and an
 * empty-state message, and forwards panel slide events and item taps to listeners. Construction
 * inflates the layout and finds its views. initWith must then attach the SlidingUpPanelLayout, on
 * which this view registers as slide listener, before updateContent or setPanelVisible are used.
 * updateContent rebuilds the list, colors and texts from the tour and stop. It then expands the
 * panel when there is something to show, or collapses it and locks touch otherwise.
 */
package com.aldenor.orpheodroidui.menu.fragments.map.mapbox;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.aldenor.orpheodroidcontroller.managers.theme.ThemeManager;
import com.aldenor.orpheodroidcontroller.managers.tourml.TourMLManager;
import com.aldenor.orpheodroidcontroller.managers.translation.TranslationManager;
import com.aldenor.orpheodroidcontroller.persistence.IDataPersistence;
import com.aldenor.orpheodroidmodel.tourml.Asset;
import com.aldenor.orpheodroidmodel.tourml.Stop;
import com.aldenor.orpheodroidmodel.tourml.Tour;
import com.aldenor.orpheodroidui.R;
import com.aldenor.orpheodroidui.menu.fragments.map.tileview.maplist.MapListItemView;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;

import java.util.List;

public class MapSlidingUpPanel extends FrameLayout implements SlidingUpPanelLayout.PanelSlideListener {

    /**
     * Receives the Stop behind a tapped list item; it is set through setOnItemClickListener, and
     * taps are dropped while none is set.
     */
    public interface OnItemClickListener {
        void onItemClick(Stop item);
    }

    /**
     * Every constructor calls init, so the child views exist before any setter runs.
     */
    public MapSlidingUpPanel(Context context) {
        super(context);

        init();
    }

    public MapSlidingUpPanel(Context context, AttributeSet attrs) {
        super(context, attrs);

        init();
    }

    public MapSlidingUpPanel(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        init();
    }

    private TextView listHeaderText;
    private LinearLayout viewPager;
    private HorizontalScrollView listScrollView;
    private TextView textViewNoContent;

    private SlidingUpPanelLayout slidingPanelContainer;
    /**
     * Optional outside listener to which onPanelSlide and onPanelStateChanged pass events on.
     */
    private SlidingUpPanelLayout.PanelSlideListener panelSlideListener;

    private OnItemClickListener onItemClickListener;

    /**
     * Starts collapsed with touch enabled; updateContent later changes both depending on content.
     */
    public void initWith(SlidingUpPanelLayout slidingPanelContainer) {
        this.slidingPanelContainer = slidingPanelContainer;

        this.slidingPanelContainer.setCoveredFadeColor(Color.TRANSPARENT);
        this.slidingPanelContainer.setTouchEnabled(true);

        // Init sliding layout
        this.slidingPanelContainer.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
        this.slidingPanelContainer.setBackgroundColor(Color.WHITE);
        this.slidingPanelContainer.addPanelSlideListener(this);
    }

    public void updateContent(Tour tour, Stop newFocusStop, IDataPersistence datapersistence) {
        // Fails early because the panel-state changes at the end need the container.
        if (slidingPanelContainer == null) {
            throw new NullPointerException("slidingPanelContainer should be initialised first using initWith(SlidingUpPanelLayout)");
        }

        // Clears the previous stop's items and scrolls back so the new list begins at its first
        // item.
        viewPager.removeAllViews();
        listScrollView.scrollTo(0, 0);

        // Color background
        Integer background = TourMLManager.getInstance().getColorProperty(newFocusStop, "list_bg_color");
        // The panel background comes from the stop's list_bg_color, or white when the stop has
        // none.
        if (background == null)
            background = Color.WHITE;
        this.setBackgroundColor(background.intValue());

        // Text
        String listHeader = TranslationManager.getInstance().getTranslationForDefaultLocale(getContext(), "stop_maplist_default_list_header");
        // Header text falls back from the translation to the bundled string resource; whenever a
        // stop is given, the stop title below overwrites it.
        if (listHeader == null || listHeader.isEmpty()) {
            listHeader = getResources().getText(R.string.map_list_text_header).toString(); // Default text value
        }
        listHeaderText.setText(listHeader);

        // Background
        listHeaderText.setBackgroundColor(getListHeaderBackgroundColor(tour, newFocusStop));

        // Add content
        List<Stop> listItemNear = TourMLManager.getInstance().getNextStops(tour, newFocusStop);
        // Items are only added when a focus stop exists; without one the list stays empty.
        if (newFocusStop != null) {
            // Header text color is the stop's list_item_text_color, else the theme's, else white.
            Integer headerTextColor = TourMLManager.getInstance().getColorProperty(newFocusStop, "list_item_text_color");
            if(headerTextColor == null)
                headerTextColor = ThemeManager.getInstance().getColor("theme_list_item_text_color", Color.WHITE);
            listHeaderText.setTextColor(headerTextColor.intValue());
            listHeaderText.setText(newFocusStop.getTitle());

            // Fill it with the list near
            for (Stop item : listItemNear) {
                Asset thumbnail = TourMLManager.getInstance().getAsset(tour, item, "poi_thumbnail");
                MapListItemView mapListItemView = new MapListItemView(getContext());
                // The lambda captures this iteration's item, so each view reports its own Stop.
                mapListItemView.setOnClickListener(v -> onItemClicked(item));
                mapListItemView.initWith(thumbnail, item.getTitle(), datapersistence);
                viewPager.addView(mapListItemView);
            }
        }

        // Reset first so the visibility check below only sees a message set in this call.
        textViewNoContent.setVisibility(GONE);

        // With no next stops, a stop whose view is "list item" shows the empty message and the
        // panel expands; any other case collapses the panel and disables touch so it cannot be
        // dragged open.
        if (listItemNear.isEmpty()) {
            if (newFocusStop != null && (newFocusStop.getView().equalsIgnoreCase("list item"))) {
                String noContentText = TranslationManager.getInstance().getTranslationForDefaultLocale(getContext(), "stop_maplist_empty");
                textViewNoContent.setText(noContentText);
                textViewNoContent.setVisibility(VISIBLE);
            }
            if (textViewNoContent.getVisibility() == GONE) {
                slidingPanelContainer.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
                slidingPanelContainer.setTouchEnabled(false);
            } else {
                slidingPanelContainer.setTouchEnabled(true);
                slidingPanelContainer.setPanelState(SlidingUpPanelLayout.PanelState.EXPANDED);
                // Reports a full slide offset of 1 to the forwarded listener directly, matching
                // the expanded state.
                this.onPanelSlide(slidingPanelContainer, 1);
            }
        } else {
            slidingPanelContainer.setTouchEnabled(true);
            slidingPanelContainer.setPanelState(SlidingUpPanelLayout.PanelState.EXPANDED);
            this.onPanelSlide(slidingPanelContainer, 1);
        }
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.onItemClickListener = listener;
    }

    public void setPanelSlideListener(SlidingUpPanelLayout.PanelSlideListener newPanelSlideListener) {
        this.panelSlideListener = newPanelSlideListener;
    }

    /**
     * Works only after init has inflated the header. The height is in pixels as LayoutParams store
     * it, and getHeaderHeight reads it back, so a MATCH_PARENT or WRAP_CONTENT header returns that
     * negative constant.
     */
    public void setHeaderHeight(int newHeaderHeight) {
        ViewGroup.LayoutParams params = listHeaderText.getLayoutParams();
        params.height = newHeaderHeight;
        listHeaderText.setLayoutParams(params);
    }

    public int getHeaderHeight() {
        return listHeaderText.getLayoutParams().height;
    }

    /**
     * Showing puts the panel in its collapsed state, not expanded; hiding uses HIDDEN. Needs
     * initWith first.
     */
    public void setPanelVisible(boolean visible) {
        if (visible) {
            slidingPanelContainer.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
        } else {
            slidingPanelContainer.setPanelState(SlidingUpPanelLayout.PanelState.HIDDEN);
        }
    }

    /**
     * Inflates into this view with attach set to true, so findViewById finds the children on this
     * FrameLayout.
     */
    private void init() {
        LayoutInflater.from(getContext()).inflate(R.layout.view_map_slidingup_panel, this, true);

        listHeaderText = findViewById(R.id.map_list_txt_header);
        viewPager = findViewById(R.id.map_list_viewpager);
        textViewNoContent = findViewById(R.id.map_list_txt_no_content);
        listScrollView = findViewById(R.id.map_list_scrollview);
    }

    private void onItemClicked(Stop stop) {
        if (onItemClickListener == null) {
            return;
        }

        onItemClickListener.onItemClick(stop);
    }

    /**
     * E.g. a stop without either color property, in a tour that has a tour_color, uses tour_color;
     * the theme keys are only read when the tour has no tour_color either.
     */
    private Integer getListHeaderBackgroundColor(Tour tour, Stop stop) {
        // Header background color, in priority:
        //   1. do we have a list_item_bg_color or list_bg_color attribute on stop
        //   2. otherwise, get the tour_color set by tour
        //   3. otherwise, get the list item background color from the theme
        //   4. otherwise, default black
        Integer bgColor = TourMLManager.getInstance().getColorProperty(stop, "list_item_bg_color");
        if (bgColor == null) {
            bgColor = TourMLManager.getInstance().getColorProperty(stop, "list_bg_color");
        }
        if (bgColor == null) {
            bgColor = TourMLManager.getInstance().getColorProperty(tour, "tour_color");
        }
        // get the background color from the theme
        if (bgColor == null) {
            // Two theme key spellings are tried, with and without the underscore in listitem; the
            // first one set wins.
            if (ThemeManager.getInstance().getProperty("theme_list_item_bg_color") != null) {
                bgColor = ThemeManager.getInstance().getProperty("theme_list_item_bg_color");
            } else if (ThemeManager.getInstance().getProperty("theme_listitem_bg_color") != null) {
                bgColor = ThemeManager.getInstance().getProperty("theme_listitem_bg_color");
            }
        }
        // fallback default header
        if (bgColor == null) {
            bgColor = Color.BLACK;
        }

        return bgColor;
    }

    /* Panel slide listener method overrides */

    @Override
    public void onPanelSlide(View panel, float slideOffset) {
        if (this.panelSlideListener != null) {
            this.panelSlideListener.onPanelSlide(panel, slideOffset);
        }
    }

    @Override
    public void onPanelStateChanged(View panel, SlidingUpPanelLayout.PanelState previousState, SlidingUpPanelLayout.PanelState newState) {
        if (this.panelSlideListener != null) {
            this.panelSlideListener.onPanelStateChanged(panel, previousState, newState);
        }
    }
}
