/*
 * Turns TourML assets referenced with usage "marker" into map marker views. makeMarker picks an
 * image-based MarkerState when the asset has sources and a text-only MarkerAuto otherwise, while
 * makeMapboxMarker builds a MarkerMapbox that keeps only the source URIs. Both paths end in
 * initMarker, which reads the position and the linked stop from the asset's properties. Images for
 * MarkerState are requested from the data persistence layer and set on the view in its callbacks.
 * The context is held weakly as the application context, and each builder and callback gives up
 * once the reference has been cleared.
 */
package com.aldenor.orpheodroidui.menu.fragments.map;

import android.content.Context;
import android.graphics.Bitmap;

import com.aldenor.orpheodroidcontroller.managers.tourml.TourMLManager;
import com.aldenor.orpheodroidcontroller.persistence.IDataPersistence;
import com.aldenor.orpheodroidcontroller.persistence.PersistenceHandler;
import com.aldenor.orpheodroidmodel.SourceDB;
import com.aldenor.orpheodroidmodel.tourml.Asset;
import com.aldenor.orpheodroidmodel.tourml.AssetRef;
import com.aldenor.orpheodroidmodel.tourml.Property;
import com.aldenor.orpheodroidmodel.tourml.PropertySet;
import com.aldenor.orpheodroidmodel.tourml.Source;
import com.aldenor.orpheodroidmodel.tourml.Tour;
import com.aldenor.orpheodroidmodel.triggering.gps.GPSPosition;
import com.aldenor.orpheodroidui.R;
import com.aldenor.orpheodroidutils.ImageFactory;

import java.lang.ref.WeakReference;
import java.util.List;

/**
 * Classe permettant de construire des {@link Marker} afin qu'ils soient utilisables sur une carte
 */
public class MarkerFactory {

    /**
     * Gestionnaire de persistence des données, utilisé pour ouvrir les medias des {@link Marker}
     */
    protected IDataPersistence dataPersistence;

    /**
     * Every builder and image callback reads this and returns early when the reference has been
     * cleared.
     */
    protected WeakReference<Context> contextWeak;

    /**
     * Chooses between ImageFactory's scaled and unscaled bitmap creation for every marker image
     * this factory loads.
     */
    private boolean markerUseOldScale;

    /**
     * @param dataPersistence Gestionnaire de persistence des données
     * @param context         Contexte de l'activité courrante
     */
    public MarkerFactory(IDataPersistence dataPersistence, Context context) {
        this.dataPersistence = dataPersistence;
        // The application context is stored instead of the given one, so the factory does not keep
        // the caller's own context alive.
        this.contextWeak = new WeakReference<>(context.getApplicationContext());
        this.markerUseOldScale = context.getResources().getBoolean(R.bool.map_marker_use_old_scale);
    }

    /**
     * Construit un Marker à partir d'un Asset
     *
     * @param tour     Tour contenant le marker à créer
     * @param assetRef Balise décrivant le marker à créer
     * @return Marker prêt à l'emploi
     */
    public Marker makeMarker(Tour tour, AssetRef assetRef) {

        // Returns null for any other usage. MapFragment.getMarkers skips null results, so such
        // references produce no marker.
        if (contextWeak.get() == null || !assetRef.getUsage().equals("marker"))
            return null;

        Marker markerView;
        Asset asset = TourMLManager.getInstance().getAsset(tour, assetRef.getId());
        if (asset == null) return null;

        List<Source> sourcesList = asset.getSourceList();
        // An asset with one or more sources gets a MarkerState; an asset with a null or empty
        // source list gets a MarkerAuto.
        if (sourcesList != null && sourcesList.size() > 0) {
            markerView = new MarkerState(contextWeak.get());
            initMarkerState((MarkerState) markerView, asset, tour);
        } else {
            markerView = new MarkerAuto(contextWeak.get());
            initMarkerAuto((MarkerAuto) markerView, asset, tour);
        }

        // Runs after the type-specific setup, so both kinds get their position, stop and keycode
        // in the same way.
        initMarker(markerView, asset, tour);
        return markerView;
    }

    /**
     * Construit un Marker utilisé par la carte Mapbox à partir d'un Asset
     *
     * @param tour     Tour contenant le marker à créer
     * @param assetRef Balise décrivant le marker à créer
     * @return Marker prêt à l'emploi
     */
    public MarkerMapbox makeMapboxMarker(Tour tour, AssetRef assetRef) {

        if (contextWeak.get() == null || !assetRef.getUsage().equals("marker"))
            return null;

        Asset asset = TourMLManager.getInstance().getAsset(tour, assetRef.getId());
        if (asset == null) return null;

        MarkerMapbox mapboxMarker = new MarkerMapbox(contextWeak.get());
        mapboxMarker.setAsset(asset);

        //On récupère l'adresse des images depuis les sources de l'asset
        List<Source> sources = asset.getSourceList();
        // Source indexes map to states as 0 normal, 1 focus, 2 focus near and 3 near. With three
        // sources the near key stays unset, and sources past index 3 are ignored. Only URIs are
        // stored here; no bitmaps are loaded.
        if (sources != null && !sources.isEmpty()) {
            if (sources.size() > 3) {
                mapboxMarker.setNearBitmapKey(sources.get(3).getUri());
            }
            if (sources.size() > 2) {
                mapboxMarker.setFocusNearBitmapKey(sources.get(2).getUri());
            }
            if (sources.size() > 1) {
                mapboxMarker.setFocusBitmapKey(sources.get(1).getUri());
            }
            mapboxMarker.setNormalBitmapKey(sources.get(0).getUri());
        }

        //On attribut un titre s'il est spécifié
        String title = TourMLManager.getInstance().getProperty(asset, "title");
        // The title is optional; without it, setTitle is never called.
        if (title != null) {
            mapboxMarker.setTitle(title);
        }

        initMarker(mapboxMarker, asset, tour);
        return mapboxMarker;
    }

    /**
     * Initialise le marker passé en paramètre à partir de l'asset donné
     *
     * @param markerView Marker à initialiser
     * @param asset      Asset à partir duquel initialiser le marker
     */
    protected void initMarker(Marker markerView, Asset asset, Tour tour) {

        // Without a property set or a property list, the marker gets no position and no stop.
        if (asset.getPropertySet() != null) {
            if (asset.getPropertySet().getList() != null) {

                //Localisation
                Double x = null;
                Double y = null;
                Double latitude = null;
                Double longitude = null;

                // Properties are read in list order, so a repeated name overwrites an earlier
                // value. A value that fails to parse prints its stack trace and keeps the previous
                // value, or null if there was none.
                for (Property property : asset.getPropertySet().getList()) {

                    switch (property.getName()) {

                        //localisation
                        case "x":
                            try {
                                x = Double.parseDouble(property.getProperty());
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            break;
                        case "y":
                            try {
                                y = Double.parseDouble(property.getProperty());
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            break;
                        case "latitude":
                            try {
                                latitude = Double.parseDouble(property.getProperty());
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            break;
                        case "longitude":
                            try {
                                longitude = Double.parseDouble(property.getProperty());
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            break;
                        case "poi_reference":
                            // The referenced stop's keycode becomes the marker's stopCode. When
                            // the stop has no keycode, stopCode keeps its default of "0".
                            markerView.stop = TourMLManager.getInstance().getStopById(tour, property.getProperty());

                            String code = TourMLManager.getInstance().getProperty(markerView.stop, "keycode");
                            if (code != null) {
                                markerView.stopCode = code;
                            }
                            break;
                    }
                }

                // A GPS position is set only when both coordinates parsed: a latitude of 48.85
                // without a longitude leaves positionGPS unset.
                if (longitude != null && latitude != null) {
                    markerView.positionGPS = new GPSPosition(longitude, latitude);
                }

                // Map coordinates follow the same rule: an x without a y leaves positionXY unset.
                if (x != null && y != null) {
                    markerView.positionXY = new XYPosition(x, y);
                }
            }
        }
    }

    /**
     * Initialise l'état du marker à partir de l'asset donné
     *
     * @param markerView Marker à initialiser
     * @param asset      Asset à partir duquel initialier l'état du marker
     */
    protected void initMarkerState(MarkerState markerView, Asset asset, Tour tour) {


        // Boolean.parseBoolean turns any value other than "true" (case ignored) into false. An
        // absent property leaves the marker's own setting.
        String size = TourMLManager.getInstance().getProperty(asset, "image_size_auto");
        if (size != null)
            markerView.setSizeAuto(Boolean.parseBoolean(size));

        //On récupère l'adresse des images depuis les sources de l'asset
        List<Source> sources = asset.getSourceList();

        // The list is expected to be non-empty here, because makeMarker calls this method only
        // when it holds at least one source. Indexes 3 down to 1 are requested only if present,
        // with the same state mapping as the Mapbox builder: 3 near, 2 focus near, 1 focus.
        if (sources.size() > 3) {
            dataPersistence.getSourceByUri(sources.get(3).getUri(),
                    new PersistenceHandler() {
                        @Override
                        public void onSuccessLoadSource(SourceDB source) {
                            // The load may finish after the context reference has been cleared; in
                            // that case no bitmap is set.
                            if (contextWeak.get() == null)
                                return;

                            Bitmap bitmap;
                            // When markerUseOldScale is false, createScaledBitmapFromFilePath is
                            // used; when it is true, createBitmapFromFilePath is used.
                            if (!markerUseOldScale) {
                                bitmap = ImageFactory.createScaledBitmapFromFilePath(contextWeak.get(), source.getFilePath());
                            } else {
                                bitmap = ImageFactory.createBitmapFromFilePath(contextWeak.get(), source.getFilePath());
                            }
                            markerView.setImageNear(bitmap);
                        }
                    });
        }

        if (sources.size() > 2) {
            dataPersistence.getSourceByUri(sources.get(2).getUri(),
                    new PersistenceHandler() {
                        @Override
                        public void onSuccessLoadSource(SourceDB source) {
                            if (contextWeak.get() == null) return;

                            Bitmap bitmap;
                            if (!markerUseOldScale) {
                                bitmap = ImageFactory.createScaledBitmapFromFilePath(contextWeak.get(), source.getFilePath());
                            } else {
                                bitmap = ImageFactory.createBitmapFromFilePath(contextWeak.get(), source.getFilePath());
                            }
                            markerView.setImageFocusNear(bitmap);
                        }
                    });
        }

        if (sources.size() > 1) {
            dataPersistence.getSourceByUri(sources.get(1).getUri(),
                    new PersistenceHandler() {
                        @Override
                        public void onSuccessLoadSource(SourceDB source) {
                            if (contextWeak.get() == null) return;

                            Bitmap bitmap;
                            if (!markerUseOldScale) {
                                bitmap = ImageFactory.createScaledBitmapFromFilePath(contextWeak.get(), source.getFilePath());
                            } else {
                                bitmap = ImageFactory.createBitmapFromFilePath(contextWeak.get(), source.getFilePath());
                            }
                            markerView.setImageFocus(bitmap);
                        }
                    });
        }

        // Index 0, the normal image, is always requested. Each callback sets only its own image,
        // so the requests issued from index 3 down can complete in any order.
        dataPersistence.getSourceByUri(sources.get(0).getUri(),
                new PersistenceHandler() {
                    @Override
                    public void onSuccessLoadSource(SourceDB source) {
                        if (contextWeak.get() == null) return;

                        Bitmap bitmap;
                        if (!markerUseOldScale) {
                            bitmap = ImageFactory.createScaledBitmapFromFilePath(contextWeak.get(), source.getFilePath());
                        } else {
                            bitmap = ImageFactory.createBitmapFromFilePath(contextWeak.get(), source.getFilePath());
                        }
                        markerView.setImageNormal(bitmap);
                    }
                });
    }

    /**
     * Initialise le Marker automatique à partir de l'asset passé en paramètre
     *
     * @param markerView Marker à initialiser
     * @param asset      Asset à partir duquel initialier le marker
     */
    protected void initMarkerAuto(MarkerAuto markerView, Asset asset, Tour tour) {

        // A title property becomes the marker text. Without one, the text stays empty and the
        // marker shows only its background at the minimum size.
        String title = TourMLManager.getInstance().getProperty(asset, "title");
        if (title != null) {
            markerView.setTitle(title);
        }
    }

}
