/*
 * Shows the user's favorite stops as a list and opens the one tapped. On each resume it reads a
 * JSON record from the shared preferences file, walks its tour id to stop id lists, loads each
 * tour through the file persistence and builds one FavoritesItem per stop found. It then refills
 * the adapter from that list. Rows are added to the adapter in the order of favoritesItems, so a
 * click position indexes that list directly. Opening a stop first makes the favorite's tour the
 * current one.
 */
package com.aldenor.orpheodroidui.favorites;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.gson.Gson;
import com.aldenor.orpheodroidcontroller.download.bg.DownloadAsset;
import com.aldenor.orpheodroidcontroller.download.bg.DownloadAssetHandler;
import com.aldenor.orpheodroidcontroller.download.bg.DownloadManager;
import com.aldenor.orpheodroidcontroller.managers.tourml.TourMLManager;
import com.aldenor.orpheodroidcontroller.managers.translation.TranslationManager;
import com.aldenor.orpheodroidcontroller.persistence.PersistenceHandler;
import com.aldenor.orpheodroidcontroller.persistence.files.DataFilesPersistence;
import com.aldenor.orpheodroidmodel.SourceDB;
import com.aldenor.orpheodroidmodel.tourml.Asset;
import com.aldenor.orpheodroidmodel.tourml.Source;
import com.aldenor.orpheodroidmodel.tourml.Stop;
import com.aldenor.orpheodroidmodel.tourml.Tour;
import com.aldenor.orpheodroidmodel.tourml.extended.Application;
import com.aldenor.orpheodroidui.BrateriaApplication;
import com.aldenor.orpheodroidui.R;
import com.aldenor.orpheodroidui.navigation.NavigationViewActivity;
import com.aldenor.orpheodroidui.stop.StopIntentFactory;
import com.aldenor.orpheodroidutils.ImageFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class FavoritesActivity extends NavigationViewActivity {

    // ListView

    private FavoritesAdapter favoriteAdapter;

    // Persistence
    private DataFilesPersistence dataPersistence;

    /**
     * Rebuilt on each resume; row positions in the adapter match indexes in this list, which
     * onItemClicked relies on.
     */
    private List<FavoritesItem> favoritesItems;


    /**
     * {@inheritDoc}
     */
    @Override
    protected void initActivity(Application currentApplication, Bundle savedInstanceState) {
        // The layout must be set before the navigation view and list are looked up by id below.
        this.setContentView(R.layout.favorites);

        // We hide the home button
        actionBar.displayHome(false);
        actionBar.setTitle(TranslationManager.getInstance().getTranslationForDefaultLocale(this, "title_favorites"));

        // Init navigation view
        super.initNavigationView(R.id.navigation_view, R.id.drawer_layout);

        // init adapter
        this.favoriteAdapter = new FavoritesAdapter(this);

        // init listview
        ListView list = findViewById(R.id.favorites_list);
        list.setAdapter(this.favoriteAdapter);
        list.setOnItemClickListener((parent, view, position, id) -> onItemClicked(parent, view, position, id));

        // init persistence
        this.dataPersistence = new DataFilesPersistence(this);
    }


    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume, so favorites added or removed while this screen was paused show up
        // on return.
        updateFavoriteItems();

        FirebaseAnalytics.getInstance(this).setCurrentScreen(this,
                getResources().getString(R.string.analytics_screen_favorites),
                getResources().getString(R.string.analytics_screen_favorites));
    }


    /**
     * Update the favorite items list
     */
    private void updateFavoriteItems() {
        this.favoritesItems = new ArrayList<>();

        SharedPreferences sharedPref = getSharedPreferences(BrateriaApplication.SHARED_PREF_FILE, Context.MODE_PRIVATE);
        String json = sharedPref.getString("favorites", null);
        // Gson returns null for a null string, so a missing "favorites" key ends here with no
        // items built.
        Favorites favorites  = new Gson().fromJson(json, Favorites.class);
        //if there are no favorites, returns
        if(favorites == null)
            return;
        // Maps tour id to that tour's favorite stop ids; for example {"t1": ["s3", "s7"]} yields
        // two items, both from tour t1.
        HashMap<String, List<String>> stopsByTour = favorites.getStopsByTour();
        if(stopsByTour == null)
            return;
        Iterator iterator = stopsByTour.entrySet().iterator();

        while(iterator.hasNext()) {

            Map.Entry<String, List<String>> entry = (Map.Entry)iterator.next();
            List<String> stopsId = entry.getValue();
            // A tour entry with a null stop list contributes nothing and the loop moves on.
            if(stopsId == null)
                continue;
            for (String stopId : stopsId) {
                String tourId = entry.getKey();
                // The tour is loaded once per stop id, so a tour with two favorites is loaded
                // twice.
                dataPersistence.getTourById(tourId, new PersistenceHandler() {
                    @Override
                    public void onSuccessLoadTour(Tour tour) {
                        final String asset_usages[] = {"poi_thumbnail", "list_item_image"};
                        List<String> assetUsages = new ArrayList<>();
                        assetUsages.add(asset_usages[0]);
                        assetUsages.add(asset_usages[1]);
                        // The stored stop id is resolved against the freshly loaded tour.
                        Stop stop = TourMLManager.getInstance().getStopById(tour, stopId);

                        // A stored id with no matching stop in the tour produces no row.
                        if (stop == null) return;

                        final FavoritesItem item = new FavoritesItem();
                        item.title = stop.getTitle();
                        // Artist and date come from stop properties and may be null; the adapter
                        // hides the matching text view in that case.
                        item.artiste = TourMLManager.getInstance().getProperty(stop, "cartel_author");
                        item.date = TourMLManager.getInstance().getProperty(stop, "cartel_date");
                        item.tour = tour;
                        item.stop = stop;
                        Asset asset = TourMLManager.getInstance().getAsset(tour, stop, assetUsages);
                        // The image is filled in from the download callback, after the item object
                        // has been created.
                        DownloadManager.getInstance().downloadAsset(FavoritesActivity.this, asset, dataPersistence, new DownloadAssetHandler() {
                            @Override
                            public void onDownloadedAsset(DownloadAsset downloadAsset) {

                                // Only the first source of the downloaded asset is used for the
                                // thumbnail.
                                Source source = downloadAsset.getAsset().getSourceList().get(0);
                                if (source == null) return;
                                if (source.getUri() != null) {
                                    dataPersistence.getSourceByUri(source.getUri(), new PersistenceHandler() {
                                        @Override
                                        public void onSuccessLoadSource(SourceDB sourceDB) {
                                            if (sourceDB != null) {
                                                // Sets the bitmap on the item already built above;
                                                // the adapter reads item.image when it next draws
                                                // the row.
                                                item.image = ImageFactory.createBitmapFromFilePath(FavoritesActivity.this, sourceDB.getFilePath());
                                            }
                                        }
                                    });
                                }
                            }
                        });

                        // The item is added whether or not an image is found, so a row can show
                        // without a picture.
                        favoritesItems.add(item);
                    }
                });

            }



        }

        // Clear, refill in list order, then notify, so adapter positions line up with
        // favoritesItems.
        favoriteAdapter.clear();
        favoriteAdapter.addAll(favoritesItems);
        favoriteAdapter.notifyDataSetChanged();
    }

    private void onItemClicked(AdapterView<?> parent, final View view, int position, long id) {
        // Valid because the adapter was filled from this same list in the same order.
        FavoritesItem item = this.favoritesItems.get(position);

        // Captured before the switch below so its id can be handed to the stop screen.
        Tour currentTour = TourMLManager.getInstance().getCurrentTour();
        // The stop screen works against the current tour, so the favorite's own tour is made
        // current first.
        TourMLManager.getInstance().setCurrentTour(item.tour, this);


        final Stop stop = item.stop;
        final Intent intent = StopIntentFactory.createStopActivityIntent(this, stop);
        // When no intent can be built for the stop, nothing is started or logged.
        if (intent != null) {

            // Send the current tour id to the next activity to restore it later
            intent.putExtra("NavigationViewActivity.EXTRA_RESTORE_TOUR_ID",
                    (currentTour != null) ? currentTour.getId() : "");

            startActivity(intent);

            // Log analytics event
            Bundle bundle = new Bundle();
            // The analytics event records the tour language, the stop's analytics title and the
            // list screen as where it was opened from.
            bundle.putString(getResources().getString(R.string.analytics_parameter_tour_locale),
                    item.tour.getLang());
            bundle.putString(getResources().getString(R.string.analytics_parameter_poi_title),
                    stop.getGATitle());
            bundle.putString(getResources().getString(R.string.analytics_parameter_poi_opened_from),
                    getResources().getString(R.string.analytics_screen_list));
            FirebaseAnalytics.getInstance(this).logEvent(
                    getResources().getString(R.string.analytics_event_select_poi), bundle);
        }

    }


}
