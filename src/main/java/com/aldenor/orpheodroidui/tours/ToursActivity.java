/*
 * Builds the tour chooser screen. initActivity reads the intent's optional "tours" id filters, and
 * getToursToDisplay narrows the current application's tours by language, skip list, filter,
 * visibility and a hide property. initUI then themes the background, sorts the result by
 * tour_index and hands it to initListView. When exactly one tour survives, the details screen may
 * be opened instead. The RecyclerView and its TourAdapter are created in initListView and resized
 * once the first layout pass gives real dimensions, so updateRecyclerItemSize relies on both
 * fields already being set; the remaining overrides log the screen to Firebase Analytics and, in
 * visioguide mode, close system dialogs when focus is lost.
 */
package com.aldenor.orpheodroidui.tours;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.ViewTreeObserver;
import android.widget.ImageView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.aldenor.orpheodroidcontroller.managers.theme.ThemeManager;
import com.aldenor.orpheodroidcontroller.managers.tourml.TourMLManager;
import com.aldenor.orpheodroidcontroller.managers.translation.TranslationManager;
import com.aldenor.orpheodroidcontroller.persistence.IDataPersistence;
import com.aldenor.orpheodroidcontroller.persistence.PersistenceHandler;
import com.aldenor.orpheodroidcontroller.persistence.files.DataFilesPersistence;
import com.aldenor.orpheodroidmodel.SourceDB;
import com.aldenor.orpheodroidmodel.tourml.AssetRef;
import com.aldenor.orpheodroidmodel.tourml.extended.Application;
import com.aldenor.orpheodroidmodel.tourml.extended.TourRef;
import com.aldenor.orpheodroidui.BrateriaApplication;
import com.aldenor.orpheodroidui.R;
import com.aldenor.orpheodroidui.managers.VisioguideManager;
import com.aldenor.orpheodroidui.navigation.NavigationViewActivity;
import com.aldenor.orpheodroidui.presenters.TourPresenter;
import com.aldenor.orpheodroidutils.ImageFactory;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * Activity displaying the list of tours available in the current language.
 *
 */
public class ToursActivity extends NavigationViewActivity
{
    /**
     * Created in initActivity before initUI runs, because initUI uses it to load the theme
     * background image.
     */
    private IDataPersistence dataPersistence;

    /**
     * Both this field and tourAdapter are set in initListView, and the layout listener in
     * updateRecyclerItemSize reads them, so that listener must be registered after they exist.
     */
    protected RecyclerView recyclerView;
    protected TourAdapter tourAdapter;
    private ImageView background;

    @Override
    protected void initActivity(final Application application, final Bundle savedInstanceState)
    {
        setContentView(R.layout.tours);
        actionBar.setTitle(TranslationManager.getInstance().getTranslationForDefaultLocale(ToursActivity.this, "title_tours"));

        dataPersistence = new DataFilesPersistence(this);
        navigationView = initNavigationView(R.id.navigation_view, R.id.drawer_layout);

        final String applicationId = TranslationManager.getInstance().getTranslationForDefaultLocale(getApplicationContext(), "application_id");
        final String[] sourceServer = getResources().getStringArray(R.array.default_server_uris);

        // Show the scan entry when no application or server is configured
        if (applicationId == null || applicationId.length() == 0 || sourceServer.length == 0)
        {
            actionBar.displayScan(true);
        }

        // Defaults to no filters; getStringArrayExtra can still yield null, which
        // getToursToDisplay treats the same as an empty array.
        String[] filters = new String[0];
        if (getIntent() != null && getIntent().hasExtra("tours"))
        {
            filters = getIntent().getStringArrayExtra("tours");
        }

        List<TourRef> visibleTours = getToursToDisplay(filters);

        // With a single tour, open its details directly when configured to or when it has an image
        if (visibleTours.size() == 1)
        {
            boolean hasImage = false;
            // Only the first tour's assets are scanned, and a null asset list simply leaves
            // hasImage false.
            List<AssetRef> assetRefList = visibleTours.get(0).getAssetRefList();

            if (assetRefList != null)
            {
                for (final AssetRef assetRef : assetRefList)
                {
                    // Compared as "image".equals(usage), so an asset with a null usage is skipped.
                    if ("image".equals(assetRef.getUsage()))
                    {
                        hasImage = true;
                        break;
                    }
                }
            }

            if (getResources().getBoolean(R.bool.tours_details_if_only_one) || hasImage)
            {
                // This finishes the list screen and starts the details screen; initActivity still
                // continues below and builds the list.
                startTourDetailsActivity(visibleTours.get(0));
            }
        }
        initUI(visibleTours);

        // Phones are held in the user's portrait orientation, while tablets are not restricted
        // here.
        if (!getResources().getBoolean(R.bool.isTablet))
        {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER_PORTRAIT);
        }
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        // The same string is passed as both the screen name and the screen class override.
        FirebaseAnalytics.getInstance(this)
                .setCurrentScreen(this,
                                  getResources().getString(R.string.analytics_screen_choose_tour),
                                  getResources().getString(R.string.analytics_screen_choose_tour));
    }

    @Override
    public void onWindowFocusChanged(final boolean hasFocus)
    {
        super.onWindowFocusChanged(hasFocus);

        // Losing focus is what happens when a system dialog such as the power menu opens over the
        // activity, and broadcasting ACTION_CLOSE_SYSTEM_DIALOGS dismisses it again.
        boolean mIsVisioguide = VisioguideManager.isVisioguide(this);
        if (mIsVisioguide && getResources().getBoolean(R.bool.visio_disable_power_button) && !hasFocus)
        {
            // Close every kind of system dialog
            final Intent closeDialog = new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
            sendBroadcast(closeDialog);
        }
    }

    /**
     * Returns the list of tour that have to be displayed
     * if @filter param is set, check if filters match tour ids
     *
     * @return the list of tour ref that have to be displayed
     */
    protected List<TourRef> getToursToDisplay(final String[] filter)
    {
        // The checks run in order: language, then skip list, then id filter, then visibility and
        // the hide property. Any failing check moves on to the next tour, and the result keeps the
        // application's tour order.
        final Application application = TourMLManager.getInstance().getCurrentApplication();

        final String[] skipTourIds = getResources().getStringArray(R.array.tours_skip_tour_ids);
        final List<TourRef> visibleTours = new ArrayList<>();

        for (final TourRef tourRef : application.getTourRefList())
        {
            // Tour lang does not match lang -> go to next tour.
            if (!tourRef.getLang().equals(((BrateriaApplication) getApplicationContext()).getLanguage().getLang())) {
                continue;
            }

            boolean skip = false;

            // Skip the tour if it is in the skip list.
            for (final String id : skipTourIds)
            {
                // Skip ids must equal the tour id exactly, and null entries in the array are
                // ignored.
                if (id != null && id.equals(tourRef.getId()))
                {
                    skip = true;
                    break;
                }
            }

            // If tour skipped go to next tour.
            if (skip) {
                continue;
            }

            // Skip the tour if he does no match a filter.
            if (filter != null && filter.length > 0)
            {
                boolean contains = false;
                for (String filterValue : filter)
                {
                    // Unlike the skip list, a filter matches any tour whose id contains it, so
                    // filter "park" keeps both "park" and "city-park-2". A tour is kept as soon as
                    // any one filter matches.
                    if (filterValue != null && tourRef.getId().contains(filterValue))
                    {
                        contains = true;
                        break;
                    }
                }
                if (!contains) {
                    continue;
                }
            }

            // Only the exact string "true" hides the tour, and a missing property falls back to
            // "false".
            String hideFromList = "false";
            hideFromList =
                    TourMLManager.getInstance().getProperty(tourRef, "tour_hide_from_default_list", hideFromList);

            if (TourMLManager.getInstance().isTourVisible(tourRef) && !hideFromList.equals("true"))
            {
                visibleTours.add(tourRef);
            }
        }

        return visibleTours;
    }

    private void startTourDetailsActivity(final TourRef tourRef)
    {
        // The list activity is finished before the details activity is launched, so Back from the
        // details does not return to this list.
        finish();
        boolean mIsVisioguide = VisioguideManager.isVisioguide(this);
        final TourPresenter tourPresenter = new TourPresenter();
        tourPresenter.startTourActivity(this, tourRef.getId(), false, mIsVisioguide);
    }

    /**
     * This method update the size of the item used into the list (Recycler view)
     * This method have to be called after the list view was initialized
     */
    private void updateRecyclerItemSize()
    {
        // Sizes are read on the first global layout, when the RecyclerView has a real width and
        // height. The listener removes itself first so that the computation runs only once.
        recyclerView.getViewTreeObserver()
                    .addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener()
                    {
                        @Override
                        public void onGlobalLayout()
                        {
                            recyclerView.getViewTreeObserver()
                                        .removeOnGlobalLayoutListener(this);

                            // maxSize is the longer side of the list, whichever dimension that is.
                            final float maxSize = Math.max(recyclerView.getWidth(), recyclerView.getHeight());
                            final int margin;

                            final int itemSize;
                            if (tourAdapter.getItemCount() != 0)
                            {
                                int maxItem;
                                // Up to three tours share the longer side equally, and margin
                                // keeps the rounding remainder. With 3 tours and 1000 px, itemSize
                                // is 333 and margin is 1000 - 999 = 1; with 2 tours they are 500
                                // and 0.
                                if (tourAdapter.getItemCount() <= 3)
                                {
                                    maxItem = tourAdapter.getItemCount();
                                    final float fraction = 1.f / maxItem;
                                    itemSize = (int) (fraction * maxSize);
                                    margin = (int) (maxSize - itemSize * maxItem);
                                }
                                else
                                {
                                    // Beyond three tours, each item takes tours_item_size percent
                                    // of the longer side; for example, a value of 40 gives 400 px
                                    // out of 1000.
                                    itemSize = (int) (maxSize * (getResources().getInteger(R.integer.tours_item_size) / 100f));
                                    margin = 0;
                                }
                            }
                            else
                            {
                                // With no tours, the size is simply the full longer side and there
                                // is no margin.
                                itemSize = (int) maxSize;
                                margin = 0;
                            }
                            tourAdapter.updateItemSize(itemSize, margin);
                        }
                    });
    }

    /**
     * Manage the initialisation of the UI of this Activity
     *
     * @param tours The list of tours to bind to the adapter
     */
    protected void initUI(final List<TourRef> tours)
    {
        background = (ImageView) findViewById(R.id.tours_background);

        // The theme color is applied first. A theme image, if configured, is drawn over it once
        // its local file is found, and a null source or an undecodable bitmap leaves only the
        // color.
        final Integer backgroundColorInteger = ThemeManager.getInstance().getProperty("theme_tour_bg_color");
        if (backgroundColorInteger != null)
        {
            background.setBackgroundColor(backgroundColorInteger);
        }

        if (ThemeManager.getInstance().getAssetUri("theme_tour_bg_image") != null)
        {
            dataPersistence.getSourceByUri(ThemeManager.getInstance().getAssetUri("theme_tour_bg_image"), new PersistenceHandler()
            {
                @Override
                public void onSuccessLoadSource(SourceDB sourceDB)
                {
                    if (sourceDB == null)
                    {
                        return;
                    }
                    final Bitmap backgroundBitmap = ImageFactory.createBitmapFromFilePath(ToursActivity.this, sourceDB.getFilePath());
                    if (backgroundBitmap != null) {
                        background.setImageBitmap(backgroundBitmap);
                    }
                }
            });
        }

        // Tours are ordered by their numeric tour_index property, and a missing index counts as
        // -1, so such tours sort before indexed ones. For example, "2" and "10" compare as
        // numbers, giving 2 before 10. The sort reorders the caller's list in place.
        Collections.sort(tours, (o1, o2) -> {
            String sIndex1 = TourMLManager.getInstance().getProperty(o1, "tour_index", "-1");
            String sIndex2 = TourMLManager.getInstance().getProperty(o2, "tour_index", "-1");

            if (sIndex1.equals(sIndex2)) {
                return 0;
            }
            return Integer.parseInt(sIndex1) > Integer.parseInt(sIndex2) ? 1 : -1;
        });

        initListView(tours);
    }

    /**
     * Method for initialization of a layout to display the list of element.
     * in this case, it's a recycler view
     *
     * @param items List of tour to display (should contains at least 1 item)
     */
    protected void initListView(final List<TourRef> items)
    {
        // The direction follows the current configuration and is passed to both the adapter and
        // the layout manager.
        final int orientation;

        // In landscape mode : items are placed horizontally.
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
        {
            orientation = LinearLayoutManager.HORIZONTAL;
        }
        // In portrait mode : items are placed vertically.
        else
        {
            orientation = LinearLayoutManager.VERTICAL;
        }

        tourAdapter = new TourAdapter(items, orientation);

        recyclerView = (RecyclerView) findViewById(R.id.tours_recycler_view);
        // Fixed size tells the RecyclerView that adapter changes do not alter its own dimensions.
        recyclerView.setHasFixedSize(true);

        LinearLayoutManager layoutManager = new LinearLayoutManager(this, orientation, false);
        recyclerView.setLayoutManager(layoutManager);

        recyclerView.setAdapter(tourAdapter);
        
        // Called last because its layout listener reads tourAdapter and recyclerView, which are
        // set just above.
        updateRecyclerItemSize();
    }

}
