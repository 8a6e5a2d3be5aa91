/*
 * Drives the tour screens: it shows tour thumbnails, works out how much of a tour's media is
 * stored locally, launches tour activities, and downloads a tour and its assets before opening it.
 * The download flow runs from startTourDirectly or fullDownloadTour to processTour, which fetches
 * from a server or loads the saved copy. It then goes to dlTourAssets and finally to
 * ITourHandler.onDownloadTour, and every failure path ends in onCriticalError. The only instance
 * state is the progress dialog: startTourDirectly(Context, TourRef) shows it, and the success
 * callback and onCriticalError both dismiss it. Singleton managers supply the current application,
 * the checked server, theme properties and translations.
 */
package com.aldenor.orpheodroidui.presenters;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.widget.ImageView;

import androidx.appcompat.app.AlertDialog;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.aldenor.orpheodroidcontroller.download.DownloadHandler;
import com.aldenor.orpheodroidcontroller.download.bg.DownloadAsset;
import com.aldenor.orpheodroidcontroller.download.bg.DownloadAssetHandler;
import com.aldenor.orpheodroidcontroller.download.bg.DownloadManager;
import com.aldenor.orpheodroidcontroller.download.tourml.TourMLDownload;
import com.aldenor.orpheodroidcontroller.managers.server.ServerHandler;
import com.aldenor.orpheodroidcontroller.managers.server.ServerManager;
import com.aldenor.orpheodroidcontroller.managers.theme.ThemeManager;
import com.aldenor.orpheodroidcontroller.managers.tourml.TourMLManager;
import com.aldenor.orpheodroidcontroller.managers.translation.TranslationManager;
import com.aldenor.orpheodroidcontroller.persistence.IDataPersistence;
import com.aldenor.orpheodroidcontroller.persistence.PersistenceHandler;
import com.aldenor.orpheodroidcontroller.persistence.files.DataFilesPersistence;
import com.aldenor.orpheodroidmodel.SourceDB;
import com.aldenor.orpheodroidmodel.TourState;
import com.aldenor.orpheodroidmodel.tourml.Asset;
import com.aldenor.orpheodroidmodel.tourml.AssetRef;
import com.aldenor.orpheodroidmodel.tourml.Source;
import com.aldenor.orpheodroidmodel.tourml.Tour;
import com.aldenor.orpheodroidmodel.tourml.extended.Server;
import com.aldenor.orpheodroidmodel.tourml.extended.TourRef;
import com.aldenor.orpheodroidui.ActivityUtils;
import com.aldenor.orpheodroidui.R;
import com.aldenor.orpheodroidutils.ClassUtils;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;
import java.util.Objects;

public class TourPresenter {

    /**
     * Set only by startTourDirectly(Context, TourRef) and never cleared, so it keeps pointing at
     * the last dialog shown by this presenter.
     */
    private ProgressDialog dialog;

    /**
     * Caches remote images in the app's external files directory, keyed only by the last path
     * segment of the URL. For example, a URL ending in /img/tour1.png is stored as tour1.png, so
     * two URLs with the same file name share one cached file.
     */
    public void updateTourImage(final Context context, final String imageUrl, final ImageView tourImage, int errorImage) {
        if (imageUrl == null) {
            return;
        }

        // When the URL has no slash, lastIndexOf gives -1 and the +1 makes it 0, so the whole
        // string becomes the file name.
        final String fileName = imageUrl.substring(imageUrl.lastIndexOf("/") + 1);

        File file = new File(context.getExternalFilesDir(null).getPath() + "/" + fileName);
        if (file.exists()) {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inPreferredConfig = Bitmap.Config.ARGB_8888;
            // The cached copy is decoded synchronously on the calling thread, with ARGB_8888
            // asking for a full-colour bitmap.
            Bitmap bitmap = BitmapFactory.decodeFile(file.getAbsolutePath(), options);

            tourImage.setImageBitmap(bitmap);
        } else {
            // On a cache miss, Picasso downloads the image. This target both shows the bitmap and
            // writes it out as PNG, so the next call takes the file branch above.
            Target target = new Target() {
                @Override
                public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                    tourImage.setImageBitmap(bitmap);

                    File file = new File(context.getExternalFilesDir(null).getPath() + "/" + fileName);

                    try {
                        file.createNewFile();
                        FileOutputStream ostream = new FileOutputStream(file);
                        // PNG is lossless, so Android ignores the quality value 90 here.
                        bitmap.compress(Bitmap.CompressFormat.PNG, 90, ostream);
                        ostream.close();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onBitmapFailed(Exception e, Drawable errorDrawable) {

                }

                @Override
                public void onPrepareLoad(Drawable placeHolderDrawable) {

                }
            };
            // Picasso holds targets only weakly, so storing the target as the view's tag keeps it
            // reachable until the load finishes.
            tourImage.setTag(target);

            // errorImage serves only as the placeholder while loading; onBitmapFailed does
            // nothing, so a failed load leaves that placeholder showing.
            Picasso.get().load(imageUrl)
                    .placeholder(errorImage)
                    .into(target);
        }
    }

    /**
     * Loads the tour's vignette from local storage: it finds the asset ref with usage vignette,
     * downloads that asset through DownloadManager, then resolves the stored file path and loads
     * it into the view with Picasso. It returns without doing anything when no such ref exists.
     */
    public void updateTourImage(final Context context, final IDataPersistence dataPersistence,
                                TourRef tourRef, final ImageView tourImage) {
        List<AssetRef> assRefList = tourRef.getAssetRefList();

        String assetId = null;
        if (assRefList != null) {
            // When several refs have usage "vignette", the last one wins; a null usage is skipped.
            for (AssetRef assetRef : tourRef.getAssetRefList()) {
                if ("vignette".equalsIgnoreCase(assetRef.getUsage())) {
                    assetId = assetRef.getId();
                }
            }
        }

        if (assetId == null) {
            return;
        }

        // The asset id is resolved against the current application held by TourMLManager.
        Asset asset = TourMLManager.getInstance().
                getAsset(TourMLManager.getInstance().getCurrentApplication(), assetId);

        DownloadManager.getInstance().downloadAsset(context, asset,
                dataPersistence, new DownloadAssetHandler() {
                    @Override
                    public void onDownloadedAsset(DownloadAsset computedDownload) {
                        Source source = computedDownload.getAsset().getSourceList().get(0);

                        if (source != null && source.getUri() != null) {
                            dataPersistence.getSourceByUri(source.getUri(), new PersistenceHandler() {
                                @Override
                                public void onSuccessLoadSource(SourceDB source) {
                                    if (source == null) {
                                        return;
                                    }

                                    final File file = new File(source.getFilePath());

                                    // context must be an Activity for this cast; the Picasso load
                                    // is posted to the UI thread so the view is touched there
                                    // whichever thread delivers this callback.
                                    Activity activity = (Activity) context;
                                    activity.runOnUiThread(() -> Picasso.get()
                                            .load(file)
                                            .into(tourImage));
                                }
                            });
                        }
                    }
                });
    }

    /**
     * Sorts each source of each counted asset as saved or unsaved, then maps the two flags to a
     * state. For example, three sources with two saved gives allSaved false and noneSaved false,
     * so the result is PARTIAL_UPDATE_NEEDED. A null asset list, or no countable sources, leaves
     * allSaved true and gives DOWNLOADED.
     */
    public TourState getTourDownloadState(IDataPersistence dataPersistence, Tour tour) {
        TourState state;

        if (tour.getAssetList() != null) {
            boolean allSaved = true;
            boolean noneSaved = true;

            for (Asset asset : tour.getAssetList()) {
                // Assets with no sources, and assets referenced from the tour's TourRef, are
                // skipped and do not affect the state.
                if (asset.getSourceList() != null
                        && asset.getSourceList().size() > 0
                        && !isRefAsset(asset, tour)) {
                    for (Source source : asset.getSourceList()) {
                        if (!dataPersistence.isSourceSaved(source.getUri())) {
                            allSaved = false;
                        } else {
                            noneSaved = false;
                        }
                    }
                }
            }

            if (allSaved) {
                state = TourState.DOWNLOADED;
            } else if (!noneSaved) {
                state = TourState.PARTIAL_UPDATE_NEEDED;
            } else {
                state = TourState.UPDATE_NEEDED;
            }
        } else {
            state = TourState.DOWNLOADED;
        }

        return state;
    }

    /**
     * Looks up the TourRef again on every call, so getTourDownloadState does this once per asset.
     * Ids are compared with Objects.equals, so a null ref id matches a null asset id.
     */
    private boolean isRefAsset(Asset asset, Tour tour) {
        TourRef tourRef = TourMLManager.getInstance()
                .getTourRef(TourMLManager.getInstance().getCurrentApplication(), tour.getId());

        if (tourRef != null && tourRef.getAssetRefList() != null) {
            for (AssetRef ref : tourRef.getAssetRefList()) {
                if (Objects.equals(ref.getId(), asset.getId())) {
                    return true;
                }
            }
        }

        return false;
    }

    public void startTourActivity(Context context, String tourRefId) {
        startTour(context, tourRefId, false, false);
    }

    public void startTourActivity(Context context, String tourRefId, boolean tourUnlocked, boolean clearTask) {
        startTour(context, tourRefId, tourUnlocked, clearTask);
    }

    /**
     * Picks the old or new tour activity from a boolean resource and resolves the class name
     * reflectively; if the name does not resolve, nothing is started. The tour ref id and the
     * unlocked flag are passed as the extras tourRefId and tourUnlocked. With clearTask, context
     * must be an Activity.
     */
    private void startTour(Context context, String tourRefId, boolean tourUnlocked, boolean clearTask) {
        String className;
        if (context.getResources().getBoolean(R.bool.tour_activity_use_old_design))
            className = context.getResources().getString(R.string.intent_old_tour);
        else
            className = context.getResources().getString(R.string.intent_tour);
        Class<?> c = ClassUtils.getClassFromClassName(className);
        if (c == null) {
            return;
        }
        Intent i = new Intent(context, c);
        i.putExtra("tourRefId", tourRefId);
        i.putExtra("tourUnlocked", tourUnlocked);
        if (clearTask) {
            ActivityUtils.startActivityClearTask((Activity) context, i);
        } else {
            context.startActivity(i);
        }
    }

    /**
     * Shows a blocking progress dialog, then loads the tour through processTour, checking servers
     * first if none has been checked yet. On success it opens the menu for the tour and dismisses
     * the dialog; failures dismiss it through onCriticalError.
     */
    public void startTourDirectly(Context context, TourRef tourRef) {
        dialog = ProgressDialog.show(context, "",
                TranslationManager.getInstance().getTranslationForDefaultLocale(context, "tour_state_loading"), true);

        ITourHandler tourHandler = new ITourHandler() {
            @Override
            public void onDownloadTour(Tour tour) {
                startTourDirectly(context, tour);
                if(dialog!=null) {
                    dialog.dismiss();
                }
            }
        };


        if (ServerManager.getInstance().getCheckedServer() != null) {
            processTour(ServerManager.getInstance().getCheckedServer(), context, tourRef, tourHandler);
        } else {
            ServerManager.getInstance().checkServers(context, new ServerHandler() {
                @Override
                public void onCheckedServers(Server validServer) {
                    // Reads the manager's checked server rather than validServer. If that is still
                    // null, processTour falls back to the saved copy or reports an error.
                    processTour(ServerManager.getInstance().getCheckedServer(), context, tourRef, tourHandler);
                }

            });
        }
    }

    public void startTourDirectly(Context context, Tour tour) {
        startTourDirectly(context, tour, false);
    }

    /**
     * Makes tour the current tour and opens the menu activity, then logs a select-tour analytics
     * event with the tour's language and title. If the menu class cannot be resolved, it returns
     * before changing the current tour.
     */
    public void startTourDirectly(Context context, Tour tour, boolean clearTop) {
        String className = context.getResources().getString(R.string.intent_menu);

        Class<?> c = ClassUtils.getClassFromClassName(className);
        if (c == null) {
            return;
        }

        // Must be read before setCurrentTour below replaces it. It holds the previous tour's id,
        // or an empty string when there was none, and is passed to the menu as the restore extra.
        String tourId = TourMLManager.getInstance().getCurrentTour() != null ? TourMLManager.getInstance().getCurrentTour().getId() : "";

        TourMLManager.getInstance().setCurrentTour(tour, context);

        Intent i = new Intent(context, c);

        if (clearTop) {
            // SINGLE_TOP with CLEAR_TOP reuses an existing menu instance on the back stack and
            // closes the activities above it, rather than stacking a new one.
            i.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP |
                    Intent.FLAG_ACTIVITY_CLEAR_TOP);
        }

        i.putExtra("NavigationViewActivity.EXTRA_RESTORE_TOUR_ID", tourId);
        context.startActivity(i);

        Bundle params = new Bundle();
        params.putString(context.getResources().getString(R.string.analytics_parameter_tour_locale), tour.getLang());
        params.putString(context.getResources().getString(R.string.analytics_parameter_tour_title), tour.getGATitle());
        FirebaseAnalytics.getInstance(context)
                .logEvent(context.getResources().getString(R.string.analytics_event_select_tour), params);
    }

    /**
     * A null server falls back to the manager's checked server, and then to a fresh server check
     * when none is available. callback may be null, since dlTourAssets checks it before use.
     */
    public void fullDownloadTour(Context context, Server server, TourRef tourRef, ITourHandler callback) {
        if (server == null) {
            server = ServerManager.getInstance().getCheckedServer();
        }
        if (server != null) {
            processTour(server, context, tourRef, callback);
        } else {
            ServerManager.getInstance().checkServers(context, new ServerHandler() {
                @Override
                public void onCheckedServers(Server validServer) {
                    processTour(ServerManager.getInstance().getCheckedServer(), context, tourRef, callback);
                }

            });
        }
    }

    /**
     * Downloads the tour when a server is available and either the ref's lastModified differs from
     * the stored value or the force_offline resource is true. Otherwise it loads the saved copy if
     * there is one, and else reports an error. For example, ref lastModified 2 against stored 1
     * downloads; equal values with a saved tour load locally. tourRef.getLastModified() is
     * dereferenced, so it must not be null.
     */
    private void processTour(Server server, Context context, TourRef tourRef, ITourHandler callback) {
        DataFilesPersistence dataPersistence = new DataFilesPersistence(context);
        final TourMLDownload tourDlManager = new TourMLDownload();

        String tourLastModified = dataPersistence.getTourLastModified(tourRef.getId());

        if (server != null && (!tourRef.getLastModified().equals(tourLastModified) || context.getResources().getBoolean(R.bool.force_offline))) {
            // The tour URL is the server URI followed directly by the ref path; no separator is
            // added between them.
            tourDlManager.downloadTour(context, server.getUri() + tourRef.getPath(), dataPersistence, new DownloadHandler() {

                @Override
                public void onDownloadedTour(Tour dlTour) {
                    dlTourAssets(context, dlTour, callback);
                }

                @Override
                public void onFailure(Throwable e) {
                    onCriticalError(context, e.getMessage());
                }

            });
        } else if (dataPersistence.isTourSaved(tourRef.getId())) {
            dataPersistence.getTourById(tourRef.getId(), new PersistenceHandler() {
                @Override
                public void onSuccessLoadTour(Tour tour) {
                    dlTourAssets(context, tour, callback);
                }

                @Override
                public void onFailure(Throwable th) {
                    onCriticalError(context, th.getMessage());
                }
            });
        } else {
            Log.d(this.getClass().getSimpleName(), "server is null and no internet");
            onCriticalError(context, null);
        }
    }

    /**
     * Chooses the asset download process in this order: the tour's tour_download_process property,
     * then the theme's theme_download_process, then Complete. It sets that value on the shared
     * DownloadManager before starting the asset download, so it also stays in force for later
     * downloads. A null tour goes straight to onCriticalError.
     */
    private void dlTourAssets(Context context, final Tour tour, final ITourHandler callback) {
        if (tour != null) {
            DataFilesPersistence dataPersistenceManager = new DataFilesPersistence(context);
            String defaultDownloadProcess = "Complete";
            if (ThemeManager.getInstance().getPropertyString("theme_download_process") != null) {
                defaultDownloadProcess = ThemeManager.getInstance().getPropertyString("theme_download_process");
            }

            String dl_process;
            if (TourMLManager.getInstance().getProperty(tour, "tour_download_process") != null) {
                dl_process = TourMLManager.getInstance().getProperty(tour, "tour_download_process");
            } else {
                dl_process = defaultDownloadProcess;
            }

            DownloadManager.getInstance().setDownloadProcess(dl_process);

            DownloadManager.getInstance().downloadTourAssets(context, tour, dataPersistenceManager, new DownloadAssetHandler() {
                @Override
                public void onStartDownload() {
                }

                @Override
                public void onDownloadingAllAssets(int percent, double dlSize, double fileSize) {

                }

                @Override
                public void onDownloadedAllAssets() {
                    // Completion is reported only through onDownloadedAllAssets; progress and
                    // start events are ignored, and a cancelled task only logs, so the caller is
                    // never told about a cancel.
                    if (callback != null) {
                        callback.onDownloadTour(tour);
                    }
                }

                @Override
                public void onFailureDownloadTask(String taskId, Throwable throwable) {
                    Log.d(this.getClass().getSimpleName(), "onFailureDownloadTask");
                    // A null exception message makes onCriticalError fall back to the generic
                    // internet-problem text.
                    onCriticalError(context, throwable.getMessage());
                }

                @Override
                public void onCancelDownloadTask(String taskId) {
                    Log.d(this.getClass().getSimpleName(), "onCancelDownloadTask");
                }
            });
        } else {
            Log.d(this.getClass().getSimpleName(), "tour is null");
            onCriticalError(context, null);
        }

    }

    /**
     * Dismisses any progress dialog before alerting, so the spinner does not stay behind the
     * error. A null message is replaced by the loading_internet_problem translation. The context
     * must be able to host an AlertDialog.
     */
    private void onCriticalError(Context context, String message) {
        if (dialog != null) {
            dialog.dismiss();
        }

        String title = TranslationManager.getInstance().getTranslationForDefaultLocale(context, "tour_fail_download");
        new AlertDialog.Builder(context).setTitle(title)
                .setMessage(message != null ? message : TranslationManager.getInstance().getTranslationForDefaultLocale(context, "loading_internet_problem"))
                .setPositiveButton(context.getString(R.string.ui_ok), null).show();
    }

    /**
     * Declared as a class with an empty default method rather than an interface, so anonymous
     * subclasses override only onDownloadTour and a plain instance does nothing.
     */
    public static class ITourHandler {

        public void onDownloadTour(Tour tour) {
        }

    }

}
