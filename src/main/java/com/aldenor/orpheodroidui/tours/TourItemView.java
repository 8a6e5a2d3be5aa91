/*
 * A tour list card that moves its tour through states shown in a small state area: purchase
 * needed, loading, downloading, update needed, failure or downloaded. updateView binds a TourRef,
 * fills the info rows, then either shows the price or calls downloadOrLoadTour. That method reads
 * the saved copy when its last-modified value matches, and otherwise downloads the tour from the
 * checked server; onTourLoaded then asks TourPresenter for the asset download state. Tapping the
 * state area retries, starts an asset download through DownloadManager, or starts a purchase,
 * while tapping the card opens the tour. While the card is attached, a receiver resumes loading
 * once the tour's SKU is bought.
 */
package com.aldenor.orpheodroidui.tours;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.aldenor.orpheodroidcontroller.download.DownloadHandler;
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
import com.aldenor.orpheodroidcontroller.persistence.IDataPersistence;
import com.aldenor.orpheodroidcontroller.persistence.PersistenceHandler;
import com.aldenor.orpheodroidcontroller.persistence.files.DataFilesPersistence;
import com.aldenor.orpheodroidmodel.TourState;
import com.aldenor.orpheodroidmodel.tourml.Asset;
import com.aldenor.orpheodroidmodel.tourml.Source;
import com.aldenor.orpheodroidmodel.tourml.Tour;
import com.aldenor.orpheodroidmodel.tourml.extended.Server;
import com.aldenor.orpheodroidmodel.tourml.extended.TourRef;
import com.aldenor.orpheodroidui.R;
import com.aldenor.orpheodroidui.presenters.TourPresenter;
import com.aldenor.orpheodroidutils.Connection;
import com.aldenor.orpheodroidutils.StringFormat;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Item view for the tour list
 * 
 */
public class TourItemView extends RelativeLayout {

    private static final Logger LOG = LoggerFactory.getLogger(TourItemView.class);

    private IDataPersistence dataPersistence;
    /**
     * tourRef is set by updateView. tour stays null until onTourLoaded accepts a tour whose id
     * matches; asset sizes and asset downloads are computed from it.
     */
    private TourRef tourRef;
    private Tour tour;
    private TourMLDownload dataDownload;
    private TourPresenter tourPresenter;

    private TextView txtState;
    private ImageView imgThumbnail;
    private ViewGroup layoutInfos;

    private ImageView imgState;
    private ViewGroup layoutState;

    /**
     * Set by downloadAssets, either directly or from the server check callback, and read by
     * launchDownloadAssetsTour.
     */
    private Server mServer;
    /**
     * Null between the start of updateView and its first updateTourState call; taps on the state
     * area are ignored while it is null.
     */
    private TourState currentTourState;

    /**
     * A null SKU means the tour is free and loads without a purchase.
     */
    private String tourInAppPurchaseSku;

    /**
     * Reacts to IAPManager.ACTION_UPDATE only when this card is waiting for a purchase and the SKU
     * is now recorded as bought; it then loads the tour as if it had been free.
     */
    private final BroadcastReceiver iapReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {

            if (tourInAppPurchaseSku == null)
                return;

            if (currentTourState == TourState.PURCHASE_NEEDED &&
                    IAPManager.shared.isPurchased(tourInAppPurchaseSku)) {
                downloadOrLoadTour();
            }

        }
    };

    /**
     * Shared with the download task of the bound tour. The start, progress, completion and failure
     * callbacks post their UI changes with runOnUiThread, and the cast of getContext() requires
     * the card to be created with an Activity context.
     */
    private DownloadAssetHandler tourAssetsDownloadHandler = new DownloadAssetHandler() {

        @Override
        public void onStartDownload() {
            LOG.debug("Tour assets download started");

            ((Activity) getContext()).runOnUiThread(() -> updateTourState(TourState.DOWNLOADING));
        }

        @Override
        public void onDownloadedAllAssets() {

            LOG.debug("Tour assets downloaded");

            ((Activity) getContext()).runOnUiThread(() -> updateTourState(TourState.DOWNLOADED));
        }

        @Override
        public void onDownloadingAllAssets(int progress, double downloadedBytes, double totalBytes) {

            LOG.debug("Tour assets downloading: " + progress + "%");
            ((Activity) getContext()).runOnUiThread(() -> txtState.setText(progress + "%"));
        }

        @Override
        public void onCancelDownloadTask(String tourID) {
            LOG.debug("Tour assets download canceled");
            // A canceled download falls back to the partial-update state, so a tap on the state
            // area can start it again.
            updateTourState(TourState.PARTIAL_UPDATE_NEEDED);
        }

        @Override
        public void onFailureDownloadTask(String tourID, Throwable error) {

            LOG.error("Tour assets download failure ", error);
            ((Activity) getContext()).runOnUiThread(() -> {
                String title = TranslationManager.getInstance().getTranslationForDefaultLocale(getContext(), "ui_error");
                String message = error.getMessage();
                displayError(title, message);
                // After the error dialog the card shows the remaining download size, and tapping
                // it retries.
                updateTourState(TourState.PARTIAL_UPDATE_NEEDED);
            });

        }
    };

    // Constructors
    public TourItemView(Context context) {
        super(context);

        init();
    }

    public TourItemView(Context context, AttributeSet attrs) {
        super(context, attrs);

        init();
    }

    public TourItemView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        init();
    }

    /**
     * All three constructors end here. The layout is inflated into this view itself, so the
     * findViewById calls below find its children.
     */
    private void init() {

        LayoutInflater.from(getContext()).inflate(R.layout.view_item_tour, this, true);

        dataPersistence = new DataFilesPersistence(getContext());
        dataDownload = new TourMLDownload();
        tourPresenter = new TourPresenter();

        txtState = findViewById(R.id.tour_item_txt_state);
        imgThumbnail = findViewById(R.id.tour_item_img_thumbnail);

        imgState = findViewById(R.id.tour_item_state_image);
        layoutInfos = findViewById(R.id.tour_item_action);
        layoutState = findViewById(R.id.tour_item_layout_state);
        // The state area and the rest of the card have separate click actions: the state area acts
        // on the current state, and the card opens the tour.
        layoutState.setOnClickListener(this::onLayoutStateClicked);

        setOnClickListener(e -> startNextActivity());

        if (ThemeManager.getInstance().getProperty("theme_touritem_bg_color") != null) {
            setBackgroundColor(ThemeManager.getInstance().getProperty("theme_touritem_bg_color"));
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        // The receiver is registered on attach and removed on detach, so cards off screen get no
        // purchase updates.
        LocalBroadcastManager.getInstance(getContext())
                .registerReceiver(iapReceiver, new IntentFilter(IAPManager.ACTION_UPDATE));
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        LocalBroadcastManager.getInstance(getContext())
                .unregisterReceiver(iapReceiver);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);

        // When the window regains focus, for example on return from another activity, any running
        // download task for this tour reports to this card again.
        if ((hasFocus) && (tourRef != null)) {
            DownloadAssetsTask downloadTask = DownloadManager.getInstance().getDownloadTask(tourRef.getId());
            if (downloadTask != null) {
                downloadTask.setDownloadAssetHandler(tourAssetsDownloadHandler);
            }
        }
    }

    public void updateView(final TourRef tourRef) {

        // The task of the tour bound before stops reporting to this card, which now shows another
        if (this.tourRef != null) {
            DownloadAssetsTask previousTask = DownloadManager.getInstance().getDownloadTask(this.tourRef.getId());
            // The old task is changed only if this card's handler is still the one attached, so a
            // task that another card has claimed is left alone.
            if (previousTask != null && previousTask.getDownloadAssetHandler() == tourAssetsDownloadHandler) {
                previousTask.setDownloadAssetHandler(new DownloadAssetHandler());
            }
        }

        this.tourRef = tourRef;
        // Both are cleared so that nothing from the previous binding is used. Late load results
        // for the old tour are also dropped by the id check in onTourLoaded.
        this.tour = null; // clear tour

        this.currentTourState = null;

        tourInAppPurchaseSku = TourMLManager.getInstance().getProperty(tourRef,
                "tour_in_app_purchase_sku", null);

        // set the POI nb value
        String poi_number = TourMLManager.getInstance().getProperty(tourRef,
                "tour_poi_number", null);
        ViewGroup layoutPoi = findViewById(R.id.tour_item_layout_poi);
        if (poi_number != null && !poi_number.isEmpty()) {
            TextView txtPoi = findViewById(R.id.tour_item_txt_poi);
            txtPoi.setText(poi_number);
            layoutPoi.setVisibility(View.VISIBLE);
        } else {
            // Both branches set visibility, so a reused card shows the poi and duration layouts
            // again for later tours that have them.
            layoutPoi.setVisibility(View.GONE);
        }

        // set the duration value
        int duration = Integer.parseInt(TourMLManager.getInstance()
                .getProperty(tourRef, "tour_duration", "-1"));
        ViewGroup layoutDuration = findViewById(R.id.tour_item_layout_duration);
        if (duration > 0) {
            String minute_translation = TranslationManager.getInstance().getTranslationForDefaultLocale(getContext(),
                    "unit_time_min");
            String hour_translation = TranslationManager.getInstance().getTranslationForDefaultLocale(getContext(),
                    "unit_time_hour");
            TextView txtDuration = findViewById(R.id.tour_item_txt_duration);
            txtDuration.setText(StringFormat.getDurationString(duration, minute_translation, hour_translation));
            layoutDuration.setVisibility(View.VISIBLE);
        } else {
            layoutDuration.setVisibility(View.GONE);
        }

        // make layout infos visible only if we have duration or poi_number
        if (layoutDuration.getVisibility() == View.GONE && layoutPoi.getVisibility() == View.GONE) {
            layoutInfos.setVisibility(View.GONE);
        } else {
            layoutInfos.setVisibility(View.VISIBLE);
        }

        if (tourRef.getTitle() != null) {
            TextView title = findViewById(R.id.tour_item_title);
            title.setText(tourRef.getTitle());
        }

        tourPresenter.updateTourImage(getContext(), dataPersistence, tourRef, imgThumbnail);

        // Free or already purchased tours start loading at once; otherwise the card shows the
        // price and waits for iapReceiver.
        if (tourInAppPurchaseSku == null || IAPManager.shared.isPurchased(tourInAppPurchaseSku)) {

            updateTourState(TourState.LOADING);
            downloadOrLoadTour();
        } else {
            updateTourState(TourState.PURCHASE_NEEDED);
        }

        // Check if a task is in progress and update the handler
        DownloadAssetsTask lastDownloadTask = DownloadManager.getInstance().getDownloadTask(tourRef.getId());
        if (lastDownloadTask != null) {
            lastDownloadTask.setDownloadAssetHandler(tourAssetsDownloadHandler);
        }
    }

    /**
     * FAILURE retries the whole load. The update states download the missing assets when online,
     * and otherwise show an error and stay partial. PURCHASE_NEEDED starts the purchase flow. Taps
     * in the loading, downloading, paused and downloaded states do nothing.
     */
    private void onLayoutStateClicked(View v) {

        if (currentTourState == null)
            return;

        switch (currentTourState) {
            case FAILURE:
                updateTourState(TourState.LOADING);
                downloadOrLoadTour();
                break;
            case UPDATE_NEEDED:
            case PARTIAL_UPDATE_NEEDED:
                if (Connection.isInternetConnected(getContext())) {
                    downloadAssets();
                } else {
                    displayError(TranslationManager.getInstance().getTranslationForDefaultLocale(v.getContext(),
                            "ui_error"),
                            TranslationManager.getInstance().getTranslationForDefaultLocale(v.getContext(),
                                    "loading_internet_problem"));
                    updateTourState(TourState.PARTIAL_UPDATE_NEEDED);
                }
                break;
            case PURCHASE_NEEDED:
                // The purchase result is not awaited here; it arrives through the IAPManager
                // broadcast handled by iapReceiver. Control then falls into default, which does
                // nothing more.
                IAPManager.shared.purchase(tourInAppPurchaseSku, (Activity) getContext());

            default:
                // Don't do anything by default
                break;
        }
    }

    /**
     * Records the state and updates the text and icon of the state area; a null state is ignored.
     * DOWNLOADED and QRCODE_LOCKED are the only states that hide the state area.
     */
    public void updateTourState(TourState tourState) {

        if (tourState == null)
            return;

        currentTourState = tourState;
        LOG.debug("CurrentTourState updated : " + currentTourState);

        switch (currentTourState) {
            case DOWNLOADING:
                txtState.setText("0%");
                imgState.setImageResource(R.drawable.tour_item_download);
                break;
            case QRCODE_LOCKED:
            case DOWNLOADED:
                layoutState.setVisibility(View.GONE);
                // With this resource flag set, a downloaded tour opens as soon as its state is
                // known.
                if (getResources().getBoolean(R.bool.tours_auto_skip_if_already_downloaded)) {
                    startNextActivity();
                }
                break;
            case UPDATE_NEEDED:
            case PARTIAL_UPDATE_NEEDED:
            case PAUSED:
                // Shows the size still to fetch. It is 0 while tour is null, which displays as "0"
                // followed by the KB unit.
                long assetsBytes = getAssetsBytesToDownload(tour);
                String size = bytesToString(assetsBytes);
                txtState.setText(size);
                imgState.setImageResource(R.drawable.tour_item_download);
                break;
            case FAILURE:
                long failureAssetsBytes = getAssetsBytesToDownload(tour);
                String failureSize = bytesToString(failureAssetsBytes);
                txtState.setText(failureSize);
                imgState.setImageResource(R.drawable.tour_item_download);
                break;
            case PURCHASE_NEEDED:
                txtState.setText(IAPManager.shared.getPrice(tourInAppPurchaseSku));
                imgState.setImageResource(R.drawable.tour_item_buy);
                break;
            case LOADING:
                imgState.setImageResource(R.drawable.tour_item_download);
                break;
            default:
                break;
        }
    }

    /**
     * In the forced-offline variant nothing is downloaded: a saved tour is read locally, and an
     * unsaved one is marked DOWNLOADED.
     */
    private void downloadOrLoadTour() {
        // If the build variant is offline
        if (getResources().getBoolean(R.bool.force_offline)) {
            if (dataPersistence.isTourSaved(tourRef.getId())) {
                loadTourOffline();
            } else {
                updateTourState(TourState.DOWNLOADED);
            }
            return;
        }

        // Download or load from local storage
        String tourLastModified = dataPersistence.getTourLastModified(tourRef.getId());
        // equals is called on tourRef's value, so that value must be non-null. The local copy is
        // used only if the stored last-modified value matches it and the tour is saved.
        if (tourRef.getLastModified().equals(tourLastModified)
                && dataPersistence.isTourSaved(tourRef.getId())) {
            loadTourOffline();
        } else {
            Server checkedServer = ServerManager.getInstance().getCheckedServer();
            if (checkedServer != null) {

                // The URI and the path are joined as they are, with no separator added, so one of
                // them must supply the slash.
                String tourPath = checkedServer.getUri() + tourRef.getPath();
                dataDownload.downloadTour(getContext(), tourPath, dataPersistence, new DownloadHandler() {

                    @Override
                    public void onDownloadedTour(Tour tour) {
                        onTourLoaded(tour);
                    }

                    @Override
                    public void onFailure(Throwable throwable) {
                        // If the download fails but a saved copy exists, that copy is loaded even
                        // when it is older than the server's.
                        if (dataPersistence.isTourSaved(tourRef.getId())) {
                            loadTourOffline();
                        } else {
                            updateTourState(TourState.FAILURE);
                        }
                    }
                });
            } else {
                // With no checked server the card shows FAILURE, and a tap retries through this
                // method.
                updateTourState(TourState.FAILURE);
            }
        }
    }

    private void loadTourOffline() {
        LOG.debug("loadTourOffline " + tourRef.getId());
        dataPersistence.getTourById(tourRef.getId(), new PersistenceHandler() {

            @Override
            public void onSuccessLoadTour(Tour tour) {
                onTourLoaded(tour);
            }

            @Override
            public void onFailure(Throwable throwable) {
                updateTourState(TourState.FAILURE);
            }
        });
    }

    private void onTourLoaded(Tour tour) {

        // A null result counts as a load failure.
        if (tour == null) {
            updateTourState(TourState.FAILURE);
            return;
        }

        // Drops results for a tour that was bound before the card was rebound to another one.
        if (tour.getId().equals(tourRef.getId())) {
            this.tour = tour;
            updateTourState(tourPresenter.getTourDownloadState(dataPersistence, tour));
        }
    }

    private void downloadAssets() {

        // Does nothing until the tour has been loaded, because the assets come from it.
        if (tour == null)
            return;

        // Checking server
        mServer = ServerManager.getInstance().getCheckedServer();
        if (mServer == null) {
            // With no server and no connection nothing happens here and the state stays as it was.
            // After a server check, launchDownloadAssetsTour handles a server that is still null.
            if (Connection.isInternetConnected(getContext())) {
                ServerManager.getInstance().checkServers(getContext(), new ServerHandler() {

                    @Override
                    public void onCheckedServers(Server server) {
                        mServer = server;
                        launchDownloadAssetsTour(tour);
                    }
                });
            }
        } else {
            launchDownloadAssetsTour(tour);
        }
    }

    private void launchDownloadAssetsTour(Tour tour) {
        // Without a server the error dialog appears only when the device is offline, but the state
        // always falls back to partial update so the user can retry.
        if (mServer == null) {
            LOG.debug("Server is null");
            if (!Connection.isInternetConnected(getContext())) {
                LOG.debug("No Internet Connection");
                displayError(TranslationManager.getInstance().getTranslationForDefaultLocale(getContext(),
                        "ui_error"),
                        TranslationManager.getInstance().getTranslationForDefaultLocale(getContext(),
                                "loading_internet_problem"));
            }
            updateTourState(TourState.PARTIAL_UPDATE_NEEDED);
            return;
        }

        // Getting download process properties
        String defaultProcess;
        // The tour's own tour_download_process property wins over the theme's
        // theme_download_process, which wins over "Complete". For example, a theme value "Partial"
        // with no tour value gives "Partial".
        if (ThemeManager.getInstance().getPropertyString("theme_download_process") != null) {
            defaultProcess = ThemeManager.getInstance()
                    .getPropertyString("theme_download_process");
        } else {
            defaultProcess = "Complete";
        }

        String tourDownloadProcess;
        if (TourMLManager.getInstance().getProperty(tour,
                "tour_download_process") != null) {
            tourDownloadProcess = TourMLManager.getInstance().getProperty(tour,
                    "tour_download_process");
        } else {
            tourDownloadProcess = defaultProcess;
        }
        // The process is set on the DownloadManager singleton just before downloadTourAssets, so
        // it must be set first.
        DownloadManager.getInstance().setDownloadProcess(tourDownloadProcess);

        DownloadManager.getInstance().downloadTourAssets(getContext(), tour, dataPersistence,
                tourAssetsDownloadHandler);
    }

    /**
     * Displays an alert dialog to warn the user that an error happened.
     *
     * @param title   The title of the alert dialog
     * @param message The message of the alert dialog
     */
    private void displayError(String title, String message) {
        new AlertDialog.Builder(getContext())
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(getContext().getString(R.string.ui_ok), null)
                .show();
    }

    private void startNextActivity() {
        // Requires updateView to have bound a tourRef, because the tour id is read from it.
        tourPresenter.startTourActivity(getContext(), tourRef.getId());
    }

    // Utils
    private long getAssetsBytesToDownload(Tour tour) {
        long bytes = 0;
        if (tour != null && tour.getAssetList() != null) {
            for (Asset asset : tour.getAssetList()) {
                if (asset != null && asset.getSourceList() != null) {
                    for (Source source : asset.getSourceList()) {
                        if (!dataPersistence.isSourceSaved(source.getUri())) {
                            bytes += source.getFilesize();
                        }
                    }
                }
            }
        }

        return bytes;
    }

    /**
     * Integer division truncates. For example, 500000 bytes gives 488 KB, 1500000 gives 1 MB, and
     * under 1024 bytes gives 0 KB.
     */
    private String bytesToString(long bytes) {
        String unitTranslate;
        long byte_nb;
        if (bytes < 1048576L) {
            byte_nb = (bytes) / 1024L;
            unitTranslate = TranslationManager.getInstance().getTranslationForDefaultLocale(getContext(),
                    "unit_file_kb");
        } else if (bytes < 1073741824L) {
            byte_nb = (bytes) / 1048576L;
            unitTranslate = TranslationManager.getInstance().getTranslationForDefaultLocale(getContext(),
                    "unit_file_mb");
        } else {
            byte_nb = (bytes) / 1073741824L;
            unitTranslate = TranslationManager.getInstance().getTranslationForDefaultLocale(getContext(),
                    "unit_file_gb");
        }

        return byte_nb + " " + unitTranslate;
    }
}
