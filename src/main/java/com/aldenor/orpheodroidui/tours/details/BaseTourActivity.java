/*
 * Tour detail screen that reads a tour reference id from the launching intent, fills in the
 * description, image list and duration colour, and then drives one action block (label, icon,
 * progress ring, click action) from a download/access state. When the tour has a Play Store URL
 * the block only opens that link. Otherwise a QR-code lock or an unpaid in-app purchase is checked
 * first, and if neither applies checkUpdate either downloads the tour from a checked server or
 * loads the saved copy, and processTour then picks the state. The state is held in tourDLState,
 * and updateState re-renders the block after each change made by clicks, the asset download
 * handler or purchase broadcasts. Subclasses supply the layout through setContentView, which
 * initActivity calls before any view lookup.
 */
package com.aldenor.orpheodroidui.tours.details;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.text.method.ScrollingMovementMethod;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.geometry.LatLngBounds;
import com.mapbox.mapboxsdk.offline.OfflineManager;
import com.mapbox.mapboxsdk.offline.OfflineRegion;
import com.mapbox.mapboxsdk.offline.OfflineRegionError;
import com.mapbox.mapboxsdk.offline.OfflineRegionStatus;
import com.mapbox.mapboxsdk.offline.OfflineTilePyramidRegionDefinition;
import com.aldenor.blesdk.BleScan;
import com.aldenor.orpheodroidcontroller.download.DownloadHandler;
import com.aldenor.orpheodroidcontroller.download.IDataDownload;
import com.aldenor.orpheodroidcontroller.download.bg.DownloadAssetHandler;
import com.aldenor.orpheodroidcontroller.download.bg.DownloadAssetsTask;
import com.aldenor.orpheodroidcontroller.download.bg.DownloadManager;
import com.aldenor.orpheodroidcontroller.download.tourml.TourMLDownload;
import com.aldenor.orpheodroidcontroller.managers.IAPManager;
import com.aldenor.orpheodroidcontroller.managers.server.ServerHandler;
import com.aldenor.orpheodroidcontroller.managers.server.ServerManager;
import com.aldenor.orpheodroidcontroller.managers.theme.ThemeManager;
import com.aldenor.orpheodroidcontroller.managers.tourml.TourMLManager;
import com.aldenor.orpheodroidcontroller.managers.translation.TranslationManager;
import com.aldenor.orpheodroidcontroller.persistence.PersistenceHandler;
import com.aldenor.orpheodroidcontroller.persistence.files.DataFilesPersistence;
import com.aldenor.orpheodroidmodel.TourState;
import com.aldenor.orpheodroidmodel.tourml.Asset;
import com.aldenor.orpheodroidmodel.tourml.AssetRef;
import com.aldenor.orpheodroidmodel.tourml.Property;
import com.aldenor.orpheodroidmodel.tourml.PropertySet;
import com.aldenor.orpheodroidmodel.tourml.Stop;
import com.aldenor.orpheodroidmodel.tourml.Tour;
import com.aldenor.orpheodroidmodel.tourml.extended.Application;
import com.aldenor.orpheodroidmodel.tourml.extended.Server;
import com.aldenor.orpheodroidmodel.tourml.extended.TourRef;
import com.aldenor.orpheodroidui.BrateriaApplication;
import com.aldenor.orpheodroidui.R;
import com.aldenor.orpheodroidui.menu.fragments.map.mapbox.StopMapBoxFragment;
import com.aldenor.orpheodroidui.menu.trigger.api.BleTriggeringManager;
import com.aldenor.orpheodroidui.navigation.NavigationViewActivity;
import com.aldenor.orpheodroidui.presenters.TourPresenter;
import com.aldenor.orpheodroidui.scenarios.ScenarioManager;
import com.aldenor.orpheodroidui.tours.qrcode.TourQRCodeActivity;
import com.aldenor.orpheodroidutils.Connection;
import com.aldenor.orpheodroidutils.slideshow.Image;
import com.aldenor.orpheodroidutils.ui.CircleProgress;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Subclasses only provide the layout; the state handling, downloads and offline map saving all
 * live here.
 */
public abstract class BaseTourActivity extends NavigationViewActivity {

    protected static final Logger LOG = LoggerFactory.getLogger(BaseTourActivity.class);

    // Tour States (actions or info for a tour)
    protected TourState tourDLState;
    /**
     * Computes a tour's download state from local persistence and starts a tour once its assets
     * are present.
     */
    protected TourPresenter tourPresenter;
    /**
     * Local store used to check whether a tour is saved and its last-modified value, and passed to
     * every tour and asset download.
     */
    protected DataFilesPersistence dataPersistence;

    /**
     * Null when the tour reference has no purchase SKU property; set only when there is no Play
     * Store URL, and read by updateState and the purchase receiver.
     */
    protected String tourInAppPurchaseSku;

    /**
     * Resolved from the intent's tourRefId extra; its id keys the saved tour, the prefs lookup and
     * the download task.
     */
    protected TourRef mTourRef;
    /**
     * Stays null until processTour receives a non-null tour; the play action, offline map saving
     * and asset download all read it.
     */
    protected Tour mTour;
    protected IDataDownload dataDownload;

    /**
     * Key of the JSON metadata stored with an offline map region; its value is the map stop's
     * title.
     */
    protected static final String OFFLINE_JSON_FIELD_REGION_NAME = "OFFLINE_JSON_FIELD_REGION_NAME";
    // Minimum zoom level to download
    protected static final int OFFLINE_MIN_ZOOM_TO_SAVE = 12;
    // Maximum zoom level to download
    protected static final int OFFLINE_MAX_ZOOM_TO_SAVE = 14;

    /**
     * Rebuilt on each initActivity call with the first source URI and description of every asset
     * the tour reference uses as an image.
     */
    protected List<Image> mImages = new ArrayList<>();

    protected ImageView stateImage;
    protected TextView txtState;
    protected TextView txtDuration;
    protected ViewGroup blocStateLayout;
    /**
     * Non-null means the tour is opened as an external app link and no download state is ever set
     * in initActivity.
     */
    protected String tourPlayStoreURL = null;
    /**
     * QR code saved in shared preferences under the tour ref id; it unlocks the tour only when it
     * equals the tour's tour_qrcode property.
     */
    protected String tourQRCode = null;
    protected CircleProgress circleProgress;
    /**
     * Replaced in initActivity by the tour_progress_circle_bg resource colour; used as the
     * progress ring colour.
     */
    protected int tourProgressColor = Color.BLACK;

    /**
     * When false, download callbacks skip only the ring's progress; the percentage text is still
     * updated.
     */
    protected boolean enableCircleProgress = true;

    /**
     * Property names read from the tour reference.
     */
    protected static final String PROPERTY_PLAYSTORE_URL = "tour_playstore_url";

    protected static final String PROPERTY_TOUR_COLOR = "tour_color";
    protected static final String PROPERTY_TOUR_DURATION = "tour_duration";
    protected static final String PROPERTY_DURATION_COLOR = "tour_duration_color";
    protected static final String PROPERTY_TOUR_DISTANCE = "tour_distance";

    /**
     * Order matters: the layout must be set before the findViewById calls, and the views must
     * exist before any state is rendered by updateState or checkUpdate.
     */
    @Override
    protected void initActivity(Application app, Bundle savedInstanceState) {

        //Set content view
        setContentView();

        // Init NavigationView
        initNavigationView(R.id.navigation_view, R.id.drawer_layout);

        TextView txtDescription = findViewById(R.id.tour_description);
        txtState = findViewById(R.id.tour_item_state);
        circleProgress = findViewById(R.id.tour_item_progress_percentage);
        txtDuration = findViewById(R.id.tour_duration);
        blocStateLayout = findViewById(R.id.tour_item_action);
        stateImage = findViewById(R.id.tour_item_state_image);
        // The state icon starts visible; DOWNLOADING clears its image so only the progress ring
        // shows.
        stateImage.setVisibility(View.VISIBLE);

        dataPersistence = new DataFilesPersistence(this);
        dataDownload = new TourMLDownload();

        tourPresenter = new TourPresenter();

        tourProgressColor = getResources().getColor(R.color.tour_progress_circle_bg);

        Intent intent = getIntent();
        String tRef = null;

        // Without a tourRefId extra tRef stays null and no saved QR code is read.
        if (intent.getExtras() != null && intent.getExtras().containsKey("tourRefId")) {
            tRef = intent.getExtras().getString("tourRefId");
        }

        // Saved QR codes are kept in a private preferences file, one entry per tour ref id.
        if (tRef != null){
            // We check in the preferences with the generated tour QRCode in the list of tours
            tourQRCode = getSharedPreferences(TourQRCodeActivity.SHARED_PREF_FILE_TOUR_QRCODE, MODE_PRIVATE).getString(tRef, null);
        }


        txtDescription.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_INSET);

        // Align description to the start unless it should be centered
        if (!getResources().getBoolean(R.bool.tour_center_description)) {
            txtDescription.setGravity(Gravity.START);
        }

        mTourRef = TourMLManager.getInstance().getTourRef(app, tRef);

        // Description
        if (mTourRef.getDescription() != null) {
            // The description is HTML, so it is rendered with its markup instead of raw tags.
            txtDescription.setText(Html.fromHtml(mTourRef.getDescription()));
        }
        // Lets the description scroll inside its own bounds when it is longer than the view.
        txtDescription.setMovementMethod(new ScrollingMovementMethod());

        // Images
        mImages.clear();
        if (mTourRef.getAssetRefList() != null) {
            for (AssetRef assetRef : mTourRef.getAssetRefList()) {
                // Only asset refs whose usage is exactly "image" feed the image list; other usages
                // are ignored.
                if ("image".equals(assetRef.getUsage())) {
                    Asset mAsset = TourMLManager.getInstance().getAsset(app, assetRef.getId());
                    // Only the first source of an asset is taken as the image URI.
                    if ((mAsset.getSourceList() != null) && (mAsset.getSourceList().get(0) != null)) {
                        Image image = new Image();
                        image.uri = mAsset.getSourceList().get(0).getUri();
                        image.description = TourMLManager.getInstance().getProperty(mAsset, "image_description");
                        mImages.add(image);
                    }
                }
            }
        }

        // Duration color
        Integer durationColor = TourMLManager.getInstance().getColorProperty(mTourRef, PROPERTY_DURATION_COLOR);
        // A null colour leaves the colour set by the layout.
        if (durationColor != null) {
            txtDuration.setTextColor(durationColor);
        }

        // On top of all check the tour_playstore_url mTour property
        tourPlayStoreURL = TourMLManager.getInstance().getProperty(mTourRef, PROPERTY_PLAYSTORE_URL);

        // The Play Store branch replaces the whole lock/purchase/download flow: the block shows
        // "open application" and opens the link.
        if (tourPlayStoreURL != null) {
            // Offer to open the application from the Play Store URL
            txtState.setText(TranslationManager.getInstance().getTranslationForDefaultLocale(BaseTourActivity.this, "tour_open_application"));

            blocStateLayout.setOnClickListener(v -> {
                try {
                    Intent intentHtml = new Intent(Intent.ACTION_VIEW, Uri.parse(tourPlayStoreURL));
                    startActivity(intentHtml);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            });
        } else {
            String tourQRCodeProperty = TourMLManager.getInstance().getProperty(mTourRef, "tour_qrcode", null);

            // In-app purchase
            tourInAppPurchaseSku = TourMLManager.getInstance().getProperty(mTourRef, "tour_in_app_purchase_sku", null);

            // The QR lock wins over the purchase gate. Example: property "A" with nothing saved,
            // or saved "B", locks the tour; saved "A" moves on to the purchase check.
            if (tourQRCodeProperty != null && (tourQRCode == null || !tourQRCode.equals(tourQRCodeProperty))) {
                tourDLState = TourState.QRCODE_LOCKED;
                updateState();
            } else if (tourInAppPurchaseSku != null && !IAPManager.shared.isPurchased(tourInAppPurchaseSku)) {
                tourDLState = TourState.PURCHASE_NEEDED;
                updateState();
            } else {
                // Only an unlocked and paid tour reaches the download or load path.
                checkUpdate();
            }
        }

        /*
          Show the scan button when no application id or server is configured
        */
        String appID = TranslationManager.getInstance().getTranslationForDefaultLocale(getApplicationContext(), "application_id");
        String[] serverUris = getResources().getStringArray(R.array.default_server_uris);

        // The scan button is shown when the application id translation is missing or empty, or no
        // default server URI is configured.
        if ((appID == null || appID.length() == 0) || (serverUris.length == 0)) {
            actionBar.displayScan(true);
        }
    }

    /**
     * Display "restart" button in the action bar only if theme is compatible and tour is currently in progress
     */
    @Override
    public void onResume() {
        // Restart is offered only for tours with chaining that ScenarioManager reports as started
        // for mTour's id; otherwise the button is hidden on every resume.
        super.onResume();

        // Analytics
        FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
        mFirebaseAnalytics.setCurrentScreen(this, getResources().getString(R.string.analytics_screen_tour_detail), getResources().getString(R.string.analytics_screen_tour_detail));

        if (ScenarioManager.hasChaining(mTour) && ScenarioManager.isTourStarted(this, mTour.getId())) {
            actionBar.setOnRestartListener(view -> ScenarioManager.confirmRestartTour(BaseTourActivity.this, mTour));
            actionBar.displayRestart(true);
        } else {
            actionBar.displayRestart(false);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Purchase updates are received only between onStart and onStop, so a hidden screen does
        // not re-render.
        LocalBroadcastManager.getInstance(this).registerReceiver(iapReceiver, new IntentFilter(IAPManager.ACTION_UPDATE));
    }

    @Override
    protected void onStop() {
        // The receiver is removed before the superclass stops, matching the registration made
        // after super.onStart.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(iapReceiver);
        super.onStop();
    }

    /**
     * Downloads the tour when it is not saved locally or its last modification date differs,
     * otherwise loads the saved tour.
     */
    private void checkUpdate() {
        // An update is needed when the tour isn't saved or its saved last-modified string differs
        // from the reference's. Example: saved "X" and reference "Y" triggers a download; equal
        // strings load the saved tour.
        boolean isUpdateNeeded = false;
        if (dataPersistence.isTourSaved(mTourRef.getId())) {
            String mTourDate = dataPersistence.getTourLastModified(mTourRef.getId());
            if (!mTourRef.getLastModified().equals(mTourDate)) {
                isUpdateNeeded = true;
            }
        } else {
            isUpdateNeeded = true;
        }

        if (isUpdateNeeded) {
            // A server is checked first; with none available the download-failure dialog is shown
            // and closing it finishes the activity.
            ServerManager.getInstance().checkServers(this, new ServerHandler() {
                @Override
                public void onCheckedServers(Server currentServer) {
                    if (currentServer != null) {
                        // The request URI is the server URI followed directly by the tour
                        // reference path, with no separator added.
                        String requestURI = currentServer.getUri() + mTourRef.getPath();
                        dataDownload.downloadTour(BaseTourActivity.this, requestURI, dataPersistence, new DownloadHandler() {
                            @Override
                            public void onDownloadedTour(Tour tour) {
                                processTour(tour);
                            }
                        });
                    } else {
                        onCriticalError();
                    }
                }
            });
        } else {
            loadTour();
        }
    }

    /**
     * Load the saved tour from local persistence
     */
    private void loadTour() {
        // A load failure is only logged, so tourDLState and the block keep whatever they showed
        // before.
        dataPersistence.getTourById(mTourRef.getId(), new PersistenceHandler() {
            @Override
            public void onSuccessLoadTour(Tour tour) {
                processTour(tour);
            }

            @Override
            public void onFailure(Throwable throwable) {
                LOG.debug("Error during loading mTour");
            }
        });
    }

    /**
     * Stores the tour and derives its state: a live download task wins over the presenter's
     * persisted-state answer.
     */
    private void processTour(Tour tour) {
        // A null tour leaves mTour and the displayed state unchanged.
        if (tour == null) {
            return;
        }
        mTour = tour;

        // A non-cancelled task kept by the DownloadManager for this tour id gets this activity's
        // handler attached, so progress and completion reach this screen.
        DownloadAssetsTask mDLTask = DownloadManager.getInstance().getDownloadTask(mTourRef.getId());
        if (mDLTask != null && !mDLTask.isCancelled()) {
            mDLTask.setDownloadAssetHandler(downloadTourAssetsHandler);
            if (mDLTask.isPause()) {
                tourDLState = TourState.PAUSED;
            } else {
                tourDLState = TourState.DOWNLOADING;
            }
        } else {
            // Without a running task, the state comes from what is already saved for this tour.
            tourDLState = tourPresenter.getTourDownloadState(dataPersistence, mTour);
        }
        updateState();
    }

    /**
     * Each state sets the label, icon, progress ring visibility and a new click listener for the
     * action block, replacing the one from the previous state.
     */
    protected void updateState() {
        switch (tourDLState) {
            case PURCHASE_NEEDED:
                // The purchase label is built by IAPManager from the SKU, and clicking starts the
                // purchase with this activity.
                txtState.setText(IAPManager.shared.buildPurchaseLabel(this, tourInAppPurchaseSku));
                stateImage.setImageResource(R.drawable.purchase);
                circleProgress.setVisibility(View.INVISIBLE);
                stateImage.setVisibility(View.VISIBLE);
                blocStateLayout.setOnClickListener(view -> IAPManager.shared.purchase(tourInAppPurchaseSku, this));
                break;
            case QRCODE_LOCKED:
                txtState.setText(TranslationManager.getInstance().getTranslationForDefaultLocale(BaseTourActivity.this, "tour_state_qrcode_locked"));
                stateImage.setImageResource(R.drawable.qrcode_scan);
                // Clicking opens the QR scanner with the expected code and closes this screen.
                blocStateLayout.setOnClickListener(view -> {
                    Intent intent = new Intent(BaseTourActivity.this, TourQRCodeActivity.class);
                    intent.putExtra("tour_qrcode", TourMLManager.getInstance().getProperty(mTourRef, "tour_qrcode", null));
                    startActivity(intent);
                    finish();
                });
                break;
            case UPDATE_NEEDED:
            case PARTIAL_UPDATE_NEEDED:
                // Both update states share the download icon and action; the partial update state
                // then swaps in the "update" label.
                txtState.setText(TranslationManager.getInstance().getTranslationForDefaultLocale(BaseTourActivity.this, "tour_state_initial"));
                if (tourDLState == TourState.PARTIAL_UPDATE_NEEDED)
                    txtState.setText(TranslationManager.getInstance().getTranslationForDefaultLocale(BaseTourActivity.this, "tour_state_update"));
                stateImage.setImageResource(R.drawable.mediacontroller_download_selector);
                circleProgress.setVisibility(View.INVISIBLE);
                stateImage.setVisibility(View.VISIBLE);
                blocStateLayout.setOnClickListener(this::onUpdateClicked);
                // Automatic skip if QR code
                if (TourMLManager.getInstance().getProperty(mTourRef, "tour_qrcode", null) != null)
                    blocStateLayout.performClick();
                break;
            case DOWNLOADED:
                txtState.setText(TranslationManager.getInstance().getTranslationForDefaultLocale(BaseTourActivity.this, "tour_state_downloaded"));
                stateImage.setImageResource(R.drawable.mediacontroller_play_selector);
                circleProgress.setVisibility(View.INVISIBLE);
                blocStateLayout.setOnClickListener(v -> {
                    // Site attendance is required when the theme sets site_attendance_check and
                    // the resource flag does not disable it; then the tour starts only if a BLE
                    // scan exists and reports being on site.
                    if (ThemeManager.getInstance().isProperty("site_attendance_check") && !getResources().getBoolean(R.bool.ble_site_attendance_disable_check)) {
                        BleScan bleScan = BleTriggeringManager.getInstance().getBleScan();
                        if (bleScan != null) {
                            if (bleScan.isInSite()) {
                                // The current tour id is set on the BLE trigger manager before the
                                // tour starts.
                                BleTriggeringManager.getInstance().setCurrentTourId(mTour.getId());
                                tourPresenter.startTourDirectly(BaseTourActivity.this, mTour, true);

                            } else {
                                displayPopUpNotAllowed();
                            }
                        } else {
                            displayPopUpNotAllowed();
                        }
                    } else {
                        tourPresenter.startTourDirectly(BaseTourActivity.this, mTour, true);
                    }
                });

                // Skip automatically to the tour if already downloaded
                if (getResources().getBoolean(R.bool.tours_auto_skip_if_already_downloaded))
                    blocStateLayout.performClick();

                break;
            case DOWNLOADING:
                txtState.setText(TranslationManager.getInstance().getTranslationForDefaultLocale(BaseTourActivity.this, "tour_state_downloading"));
                // Resource 0 clears the icon so the progress ring shown below is not covered.
                stateImage.setImageResource(0);
                circleProgress.setVisibility(View.VISIBLE);
                // Clicking during a download switches to PAUSED at once and then pauses the task.
                blocStateLayout.setOnClickListener(v -> {
                    tourDLState = TourState.PAUSED;
                    updateState();
                    pauseDownloadAssetsTour();
                });
                break;
            case PAUSED:
                txtState.setText(TranslationManager.getInstance().getTranslationForDefaultLocale(BaseTourActivity.this, "tour_state_paused"));
                stateImage.setImageResource(R.drawable.mediacontroller_download_selector);
                circleProgress.setVisibility(View.INVISIBLE);
                blocStateLayout.setOnClickListener(view -> {
                    // Resuming needs a connection; without one the failure dialog is shown and
                    // closing it finishes the activity.
                    if (Connection.isInternetConnected(BaseTourActivity.this)) {
                        resumeDownloadAssetsTour();
                    } else {
                        onCriticalError();
                    }
                });
                break;
        }
    }

    /**
     * Its OK button only dismisses the dialog, leaving the tour unstarted.
     */
    private void displayPopUpNotAllowed() {
        String errorTitle = TranslationManager.getInstance().getTranslationForDefaultLocale(this, "ui_error");
        String msg = TranslationManager.getInstance().getTranslationForDefaultLocale(this, "access_denied_because_attendance_is_required");

        new AlertDialog.Builder(BaseTourActivity.this)
            .setTitle(errorTitle)
            .setMessage(msg)
            .setPositiveButton(getString(R.string.ui_ok), null)
            .show();
    }

    /**
     * Saves map tiles for the tour's "mapbox" stop, at zoom 12 to 14, around the coordinates of
     * that stop's marker_downloaded asset.
     */
    private void saveMapOffline(final Tour newTour) {
        Stop mapStop = TourMLManager.getInstance().getStopByView(newTour, "mapbox");

        // Tours without a mapbox stop save no offline map.
        if (mapStop == null) return;

        LatLngBounds.Builder latLngBuilder = new LatLngBounds.Builder();

        // The marker asset is looked up in mTour for the stop found in newTour.
        Asset marker = TourMLManager.getInstance().getAsset(mTour, mapStop, "marker_downloaded");
        PropertySet properties = marker.getPropertySet();

        if (properties != null) {
            // Each coordinate stays null until its property parses as a double; a value that fails
            // to parse is printed and skipped.
            Double long0 = null, lat0 = null;
            if (properties.getList() != null) {
                for (Property property : properties.getList()) {
                    try {
                        if (property.getName().equals("longitude")) {
                            long0 = Double.parseDouble(property.getProperty());
                        } else if (property.getName().equals("latitude")) {
                            lat0 = Double.parseDouble(property.getProperty());
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
            // The point is added only when both latitude and longitude were found.
            if (long0 != null && lat0 != null) {
                LatLng point0 = new LatLng(lat0, long0);
                // Bounds take at least two points: the one point is given twice, so the region
                // holds the tiles around it.
                latLngBuilder.include(point0);
                latLngBuilder.include(point0);
            }
        }

        OfflineManager offlineManager = OfflineManager.getInstance(this);

        OfflineTilePyramidRegionDefinition regionDefinition =
            new OfflineTilePyramidRegionDefinition(StopMapBoxFragment.getStyleURL(this, mapStop),
                latLngBuilder.build(),
                OFFLINE_MIN_ZOOM_TO_SAVE,
                OFFLINE_MAX_ZOOM_TO_SAVE,
                getResources().getDisplayMetrics().density);

        // Metadata is the JSON object {OFFLINE_JSON_FIELD_REGION_NAME: stop title}, turned into
        // bytes with the platform default charset.
        byte[] metadata = null;
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put(OFFLINE_JSON_FIELD_REGION_NAME, mapStop.getTitle());
            metadata = jsonObject.toString().getBytes();
        } catch (Exception exception) {
            LOG.debug("Failed to encode metadata: " + exception.getMessage());
        }

        // No region is created when the metadata could not be built.
        if (metadata != null) {
            offlineManager.createOfflineRegion(
                regionDefinition,
                metadata,
                new OfflineManager.CreateOfflineRegionCallback() {
                    @Override
                    public void onCreate(OfflineRegion offlineRegion) {
                        // Setting the region active starts its tile download; the observer below
                        // only logs.
                        offlineRegion.setDownloadState(OfflineRegion.STATE_ACTIVE);

                        offlineRegion.setObserver(new OfflineRegion.OfflineRegionObserver() {
                            @Override
                            public void onStatusChanged(OfflineRegionStatus status) {
                                // Example: 30 of 120 required resources done gives 100.0 * 30 /
                                // 120 = 25.0 percent.
                                double percentage = status.getRequiredResourceCount() >= 0
                                    ? (100.0 * status.getCompletedResourceCount() / status.getRequiredResourceCount()) :
                                    0.0;

                                LOG.debug(getClass().getSimpleName() + " percentage : " + percentage);
                            }

                            @Override
                            public void onError(OfflineRegionError error) {
                                LOG.debug("onError reason: " + error.getReason());
                                LOG.debug("onError message: " + error.getMessage());
                            }

                            @Override
                            public void mapboxTileCountLimitExceeded(long limit) {
                                // The tile count limit is logged only; the region is left as it
                                // is.
                                LOG.debug("Mapbox tile count limit exceeded: " + limit);
                            }
                        });
                    }

                    @Override
                    public void onError(String error) {
                        LOG.debug("Error: " + error);
                    }
                }
            );
        }
    }

    /**
     * Renders PAUSED before pausing, so the block changes even when no task is found for this tour
     * id.
     */
    private void pauseDownloadAssetsTour() {
        tourDLState = TourState.PAUSED;
        updateState();

        DownloadAssetsTask mDLTask = DownloadManager.getInstance().getDownloadTask(mTourRef.getId());
        if (mDLTask != null) {
            mDLTask.pause();
        }
    }

    /**
     * Renders DOWNLOADING first; if no task exists for this tour, the state falls back to
     * PARTIAL_UPDATE_NEEDED so a new download can be started.
     */
    private void resumeDownloadAssetsTour() {
        tourDLState = TourState.DOWNLOADING;
        updateState();

        DownloadAssetsTask mDLTask = DownloadManager.getInstance().getDownloadTask(mTourRef.getId());
        if (mDLTask != null) {
            mDLTask.resume();
        } else {
            // No running download task left to resume
            tourDLState = TourState.PARTIAL_UPDATE_NEEDED;
            updateState();
        }
    }

    /**
     * Pressing OK on this dialog finishes the activity.
     */
    private void onCriticalError() {
        String errorTitle = TranslationManager.getInstance().getTranslationForDefaultLocale(this, "tour_fail_download");
        String errorMsg = TranslationManager.getInstance().getTranslationForDefaultLocale(this, "loading_internet_problem");
        new AlertDialog.Builder(BaseTourActivity.this)
            .setTitle(errorTitle)
            .setMessage(errorMsg)
            .setPositiveButton(getString(R.string.ui_ok), (dialog, which) -> finish())
            .show();
    }

    /**
     * The offline map is saved first; any exception from it is printed and does not stop the asset
     * download.
     */
    protected void onUpdateClicked(final View view) {
        try {
            saveMapOffline(mTour);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The download mode is chosen in order: the tour's tour_download_process property, then
        // the theme's theme_download_process, then "Complete". Example: theme "X" and no tour
        // property gives "X".
        String theme_download_process;

        // First we check into the theme properties
        if (ThemeManager.getInstance().getPropertyString("theme_download_process") != null) {
            theme_download_process = ThemeManager.getInstance().getPropertyString("theme_download_process");
        } else {
            theme_download_process = "Complete";
        }

        // But if the set is declared into the tour properties, we override for it
        String processTour = null;

        if (TourMLManager.getInstance().getProperty(mTour, "tour_download_process") != null) {
            processTour = TourMLManager.getInstance().getProperty(mTour, "tour_download_process");
        } else {
            processTour = theme_download_process;
        }

        // Add the downloading type as a mode in the Download ASSET TASK
        DownloadManager.getInstance().setDownloadProcess(processTour);

        DownloadManager.getInstance().downloadTourAssets(this, mTour, dataPersistence, downloadTourAssetsHandler);
    }

    // In-app purchase updates listener
    private final BroadcastReceiver iapReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // On a purchase update the screen stays on PURCHASE_NEEDED while the SKU is unpaid;
            // otherwise, or with no SKU, it goes through checkUpdate to download or load the tour.
            if (tourInAppPurchaseSku != null && !IAPManager.shared.isPurchased(tourInAppPurchaseSku)) {
                tourDLState = TourState.PURCHASE_NEEDED;
                updateState();
            } else {
                checkUpdate();
            }
        }
    };

    /*
     * Tour DLSTATE PRESENTER HANDLERS
     */

    private DownloadAssetHandler downloadTourAssetsHandler = new DownloadAssetHandler() {
        // Download callbacks post each state and view change through runOnUiThread before touching
        // views.
        @Override
        public void onStartDownload() {
            LOG.debug("Tour assets download started");
            runOnUiThread(() -> {
                // DOWNLOADING shows the progress ring and makes the next click pause.
                tourDLState = TourState.DOWNLOADING;
                updateState();
            });
        }

        @Override
        public void onDownloadedAllAssets() {
            LOG.debug("Tour assets downloaded");
            runOnUiThread(() -> {
                // DOWNLOADED turns the block into the play action, which may start the tour
                // automatically.
                tourDLState = TourState.DOWNLOADED;
                updateState();
            });
        }

        @Override
        public void onDownloadingAllAssets(int percentage, double downloadedBytes, double totalBytes) {
            LOG.debug("Tour assets downloading: " + percentage + "%");
            runOnUiThread(() -> {
                // The percentage text is set even when ring progress is disabled, e.g. "42% ".
                if (enableCircleProgress) {
                    circleProgress.setProgress(percentage, tourProgressColor);
                }
                String label = percentage + "% ";
                circleProgress.setText(label);
            });
        }

        @Override
        public void onFailureDownloadTask(String brateriaDroidAssetId, final Throwable throwable) {
            LOG.error("Tour assets download failure ", throwable);
            runOnUiThread(() -> {
                String errorTitle = TranslationManager.getInstance().getTranslationForDefaultLocale(BaseTourActivity.this, "ui_error");
                // The failure message from the throwable is shown under a translated error title.
                BrateriaApplication.displayMessage(BaseTourActivity.this, errorTitle, throwable.getMessage());
                // A failed download returns to UPDATE_NEEDED so the user can start it again.
                tourDLState = TourState.UPDATE_NEEDED;
                updateState();
            });
        }

        @Override
        public void onCancelDownloadTask(String brateriaDroidAssetId) {
            LOG.debug("Tour assets download canceled");
            runOnUiThread(() -> {
                // A cancelled download also returns to UPDATE_NEEDED with the download action.
                tourDLState = TourState.UPDATE_NEEDED;
                updateState();
            });
        }
    };

    /**
     * Must set the content view holding every view id that initActivity looks up, before
     * initActivity reads any of them.
     */
    protected abstract void setContentView();
}
