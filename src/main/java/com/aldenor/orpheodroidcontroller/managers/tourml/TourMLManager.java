package com.aldenor.orpheodroidcontroller.managers.tourml;

import android.content.Context;
import android.content.SharedPreferences;

import com.aldenor.orpheodroidmodel.tourml.Asset;
import com.aldenor.orpheodroidmodel.tourml.AssetRef;
import com.aldenor.orpheodroidmodel.tourml.Connection;
import com.aldenor.orpheodroidmodel.tourml.Property;
import com.aldenor.orpheodroidmodel.tourml.PropertySet;
import com.aldenor.orpheodroidmodel.tourml.Source;
import com.aldenor.orpheodroidmodel.tourml.Stop;
import com.aldenor.orpheodroidmodel.tourml.Tour;
import com.aldenor.orpheodroidmodel.tourml.extended.Application;
import com.aldenor.orpheodroidmodel.tourml.extended.Block;
import com.aldenor.orpheodroidmodel.tourml.extended.Blocks;
import com.aldenor.orpheodroidmodel.tourml.extended.TourRef;
import com.aldenor.orpheodroidutils.slideshow.Image;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Holds the current application, tour and stop, and answers the questions the screens ask about
 * the model: properties, assets by id or usage, the stop graph and the tour refs.
 * Every lookup accepts null holders and answers null, false or an empty list.
 */
public class TourMLManager {

    /**
     * Renaming this prefs file forgets every tour already opened.
     */
    private static final String PREFS_OPENED_TOURS = "tourml_opened_tours";

    private static TourMLManager instance;

    private Application currentApplication;
    private Tour currentTour;
    private Stop currentStop;

    private TourMLManager() {
    }

    public static synchronized TourMLManager getInstance() {
        if (instance == null) {
            instance = new TourMLManager();
        }
        return instance;
    }

    /**
     * Whether the visitor is known to be on site, where in-app purchases are not asked. Nothing in
     * the app reports it, so purchases are always checked.
     */
    public static boolean isOnSite() {
        return false;
    }

    /* Current state */

    public Application getCurrentApplication() {
        return currentApplication;
    }

    public void setCurrentApplication(Application application) {
        this.currentApplication = application;
    }

    public Tour getCurrentTour() {
        return currentTour;
    }

    /** Makes the tour current and remembers that it was opened (see isTourOpened). */
    public void setCurrentTour(Tour tour, Context context) {
        this.currentTour = tour;
        // A tour without an id becomes current but is not remembered.
        if (tour != null && tour.getId() != null) {
            // apply() writes in the background. Only true is ever stored, and nothing here clears
            // it.
            context.getSharedPreferences(PREFS_OPENED_TOURS, Context.MODE_PRIVATE)
                    .edit().putBoolean(tour.getId(), true).apply();
        }
    }

    public Stop getCurrentStop() {
        return currentStop;
    }

    public void setCurrentStop(Stop stop) {
        this.currentStop = stop;
    }

    /* Properties */

    public String getProperty(Stop stop, String name) {
        return findProperty(stop != null ? stop.getPropertySet() : null, name);
    }

    /** Tour properties live in the tour metadata. */
    public String getProperty(Tour tour, String name) {
        return findProperty(tour != null && tour.getTourMetaData() != null ? tour.getTourMetaData().getPropertySet() : null, name);
    }

    public String getProperty(TourRef tourRef, String name) {
        return findProperty(tourRef != null ? tourRef.getPropertySet() : null, name);
    }

    public String getProperty(Block block, String name) {
        return findProperty(block != null ? block.getPropertySet() : null, name);
    }

    public String getProperty(Asset asset, String name) {
        return findProperty(asset != null ? asset.getPropertySet() : null, name);
    }

    /** For Kotlin callers that give the result type; holder is a Stop. */
    @SuppressWarnings("unchecked")
    public <T> T getProperty(Object holder, String name) {
        // Any holder that is not a Stop, even a Tour, gives null.
        return holder instanceof Stop ? (T) getProperty((Stop) holder, name) : null;
    }

    /** The value of the first of these names the stop has. */
    public String getProperty(Stop stop, List<String> names) {
        // The order of the names sets their precedence.
        for (String name : names) {
            String value = getProperty(stop, name);
            if (value != null) {
                return value;
            }
        }
        return null;
    }

    public String getProperty(TourRef tourRef, String name, String defaultValue) {
        String value = getProperty(tourRef, name);
        return value != null ? value : defaultValue;
    }

    /** Every value of a property that is repeated (e.g. a block's tour_ref). */
    public List<String> getProperties(Block block, String name) {
        // Returns an empty list, never null, when nothing matches.
        List<String> values = new ArrayList<>();
        if (block != null && block.getPropertySet() != null) {
            for (Property property : block.getPropertySet().getList()) {
                if (name.equals(property.getName())) {
                    values.add(property.getProperty());
                }
            }
        }
        return values;
    }

    public boolean isProperty(Stop stop, String name) {
        return "true".equalsIgnoreCase(getProperty(stop, name));
    }

    public boolean isProperty(Tour tour, String name) {
        return "true".equalsIgnoreCase(getProperty(tour, name));
    }

    /**
     * Same format as ThemeManager: signed decimal ARGB.
     */
    public Integer getColorProperty(Stop stop, String name) {
        return parseInteger(getProperty(stop, name));
    }

    public Integer getColorProperty(Tour tour, String name) {
        return parseInteger(getProperty(tour, name));
    }

    public Integer getColorProperty(TourRef tourRef, String name) {
        return parseInteger(getProperty(tourRef, name));
    }

    public Integer getIntProperty(Stop stop, String name) {
        return parseInteger(getProperty(stop, name));
    }

    /** A decimal integer, null when absent or not a number. */
    public static Integer parseInteger(String value) {
        if (value == null) {
            return null;
        }
        try {
            // Surrounding spaces are trimmed, so " 12 " gives 12. Hex text or a value beyond the
            // int range gives null.
            return Integer.parseInt(value.trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    public static String findProperty(PropertySet propertySet, String name) {
        if (propertySet != null && propertySet.getList() != null) {
            for (Property property : propertySet.getList()) {
                // With a repeated name the first value wins. getProperties returns them all.
                if (name.equals(property.getName())) {
                    return property.getProperty();
                }
            }
        }
        return null;
    }

    /* Assets */

    public Asset getAsset(Tour tour, String assetId) {
        return tour != null ? findAsset(tour.getAssetList(), assetId) : null;
    }

    public Asset getAsset(Application application, String assetId) {
        return application != null ? findAsset(application.getAssetList(), assetId) : null;
    }

    /** The tour asset of the stop's first ref with this usage. */
    public Asset getAsset(Tour tour, Stop stop, String usage) {
        if (tour == null || stop == null) {
            return null;
        }
        // Only the first ref with this usage is tried. If its id has no asset, the result is null.
        for (AssetRef assetRef : stop.getAssetRefList()) {
            if (usage.equals(assetRef.getUsage())) {
                return getAsset(tour, assetRef.getId());
            }
        }
        return null;
    }

    /** The asset of the first of these usages the stop has. */
    public Asset getAsset(Tour tour, Stop stop, List<String> usages) {
        for (String usage : usages) {
            Asset asset = getAsset(tour, stop, usage);
            if (asset != null) {
                return asset;
            }
        }
        return null;
    }

    /** The application asset of the block's first ref with this usage. */
    public Asset getAsset(Application application, Block block, String usage) {
        if (application == null || block == null) {
            return null;
        }
        for (AssetRef assetRef : block.getAssetRefList()) {
            if (usage.equals(assetRef.getUsage())) {
                return getAsset(application, assetRef.getId());
            }
        }
        return null;
    }

    /** Every tour asset the stop refers to, in ref order. */
    public List<Asset> getAssets(Tour tour, Stop stop) {
        return getAssets(tour, stop, null);
    }

    /** The tour assets the stop refers to with this usage (any usage if null), in ref order. */
    public List<Asset> getAssets(Tour tour, Stop stop, String usage) {
        List<Asset> assets = new ArrayList<>();
        if (tour != null && stop != null) {
            for (AssetRef assetRef : stop.getAssetRefList()) {
                // Refs whose id has no tour asset are left out.
                if (usage == null || usage.equals(assetRef.getUsage())) {
                    Asset asset = getAsset(tour, assetRef.getId());
                    if (asset != null) {
                        assets.add(asset);
                    }
                }
            }
        }
        return assets;
    }

    /** The main (first) source of the stop's asset with this usage. */
    public Source getSource(Tour tour, Stop stop, String usage) {
        return getMainSource(getAsset(tour, stop, usage));
    }

    /** The main (first) source of the asset, null if none. */
    public static Source getMainSource(Asset asset) {
        if (asset == null || asset.getSourceList() == null || asset.getSourceList().isEmpty()) {
            return null;
        }
        return asset.getSourceList().get(0);
    }

    /**
     * One gallery image per "image" asset of the stop: uri of its main source, texts from the
     * asset properties image_title, image_legend, image_description, image_copyright and the
     * audio position image_timecode in ms (-1 when none).
     */
    public List<Image> getImages(Tour tour, Stop stop) {
        List<Image> images = new ArrayList<>();
        for (Asset asset : getAssets(tour, stop, "image")) {
            Image image = new Image();
            image.id = asset.getId();
            Source source = getMainSource(asset);
            if (source != null) {
                image.uri = source.getUri();
            }
            image.title = getProperty(asset, "image_title");
            image.legend = getProperty(asset, "image_legend");
            image.description = getProperty(asset, "image_description");
            image.copyright = getProperty(asset, "image_copyright");
            Integer timecode = parseInteger(getProperty(asset, "image_timecode"));
            // -1 marks an image with no timecode.
            image.timecode = timecode != null ? timecode : -1;
            images.add(image);
        }
        return images;
    }

    private static Asset findAsset(List<Asset> assets, String assetId) {
        if (assets != null && assetId != null) {
            for (Asset asset : assets) {
                // With duplicate ids the first asset in the list wins.
                if (assetId.equals(asset.getId())) {
                    return asset;
                }
            }
        }
        return null;
    }

    /* Stops */

    public Stop getStopById(Tour tour, String stopId) {
        if (tour != null && stopId != null) {
            for (Stop stop : tour.getStopList()) {
                if (stopId.equals(stop.getId())) {
                    return stop;
                }
            }
        }
        return null;
    }

    /** The stop whose keycode property is this number. */
    public Stop getStopByKeycode(Tour tour, int keycode) {
        if (tour != null) {
            for (Stop stop : tour.getStopList()) {
                Integer stopKeycode = getIntProperty(stop, "keycode");
                // Stops with no keycode or a non-numeric one are skipped. The first stop whose
                // keycode matches wins.
                if (stopKeycode != null && stopKeycode == keycode) {
                    return stop;
                }
            }
        }
        return null;
    }

    /** The stops with this view, ignoring case. */
    public List<Stop> getStopsByView(Tour tour, String view) {
        List<Stop> stops = new ArrayList<>();
        if (tour != null) {
            for (Stop stop : tour.getStopList()) {
                // A stop without a view never matches, and neither does a null view argument.
                if (stop.getView() != null && stop.getView().equalsIgnoreCase(view)) {
                    stops.add(stop);
                }
            }
        }
        return stops;
    }

    public Stop getStopByView(Tour tour, String view) {
        List<Stop> stops = getStopsByView(tour, view);
        // The first match in stop list order.
        return stops.isEmpty() ? null : stops.get(0);
    }

    /** The stops the stop connects to, by increasing connection priority. */
    public List<Stop> getNextStops(Tour tour, Stop stop) {
        List<Stop> nextStops = new ArrayList<>();
        if (tour == null || stop == null || stop.getId() == null) {
            return nextStops;
        }
        List<Connection> connections = new ArrayList<>();
        for (Connection connection : tour.getConnectionList()) {
            if (stop.getId().equals(connection.getSrcId())) {
                connections.add(connection);
            }
        }
        // Integer.compare avoids overflow. The stable sort keeps connections of equal priority in
        // list order, and the lowest priority comes first.
        Collections.sort(connections, (a, b) -> Integer.compare(a.getPriority(), b.getPriority()));
        for (Connection connection : connections) {
            // Connections to unknown stop ids are dropped.
            Stop nextStop = getStopById(tour, connection.getDestId());
            if (nextStop != null) {
                nextStops.add(nextStop);
            }
        }
        return nextStops;
    }

    /* Tour refs */

    public TourRef getTourRef(Application application, String tourRefId) {
        if (application != null && tourRefId != null) {
            for (TourRef tourRef : application.getTourRefList()) {
                if (tourRefId.equals(tourRef.getId())) {
                    return tourRef;
                }
            }
        }
        return null;
    }

    /** The current application's tour refs whose tour_index is this number. */
    public List<TourRef> getTourRefByIndex(Integer index) {
        List<TourRef> tourRefs = new ArrayList<>();
        if (currentApplication != null && index != null) {
            for (TourRef tourRef : currentApplication.getTourRefList()) {
                // A tour_index that is absent or not a number never matches.
                if (index.equals(parseInteger(getProperty(tourRef, "tour_index")))) {
                    tourRefs.add(tourRef);
                }
            }
        }
        return tourRefs;
    }

    public boolean isTourVisible(TourRef tourRef) {
        // Any non-null ref counts as visible.
        return tourRef != null;
    }

    /** Whether the tour was ever made current on this device. */
    public boolean isTourOpened(TourRef tourRef, Context context) {
        SharedPreferences preferences = context.getSharedPreferences(PREFS_OPENED_TOURS, Context.MODE_PRIVATE);
        // Reads the same prefs file and keys that setCurrentTour writes. A tour never opened, or
        // one without an id, gives false.
        return tourRef != null && tourRef.getId() != null && preferences.getBoolean(tourRef.getId(), false);
    }

    public boolean hasHome(Application application) {
        return hasBlocks(application != null && application.getApplicationMetadata() != null ? application.getApplicationMetadata().getHome() : null);
    }

    public boolean hasMenu(Application application) {
        return hasBlocks(application != null && application.getApplicationMetadata() != null ? application.getApplicationMetadata().getMenu() : null);
    }

    public boolean hasHomeAction(Application application, String action) {
        // hasHome has already ruled out a null application or metadata, so this dereference cannot
        // fail.
        return hasAction(hasHome(application) ? application.getApplicationMetadata().getHome() : null, action);
    }

    public boolean hasMenuAction(Application application, String action) {
        return hasAction(hasMenu(application) ? application.getApplicationMetadata().getMenu() : null, action);
    }

    private static boolean hasBlocks(Blocks blocks) {
        return blocks != null && blocks.getBlocks() != null && !blocks.getBlocks().isEmpty();
    }

    private boolean hasAction(Blocks blocks, String action) {
        if (blocks != null) {
            // hasBlocks guarantees a non-null, non-empty block list here.
            for (Block block : blocks.getBlocks()) {
                String blockAction = getProperty(block, "action");
                // The action is compared ignoring case.
                if (blockAction != null && blockAction.equalsIgnoreCase(action)) {
                    return true;
                }
            }
        }
        return false;
    }
}
