package com.aldenor.orpheodroidcontroller.managers.theme;

import com.aldenor.orpheodroidcontroller.managers.tourml.TourMLManager;
import com.aldenor.orpheodroidmodel.tourml.AssetRef;
import com.aldenor.orpheodroidmodel.tourml.Source;
import com.aldenor.orpheodroidmodel.tourml.extended.Application;
import com.aldenor.orpheodroidmodel.tourml.extended.Config;

/**
 * Application-wide settings of the current application: the properties and asset refs of its
 * Config entries. Colours and numbers are decimal integers (signed ARGB for colours).
 */
public class ThemeManager {

    private static ThemeManager instance;

    private ThemeManager() {
    }

    public static synchronized ThemeManager getInstance() {
        if (instance == null) {
            instance = new ThemeManager();
        }
        return instance;
    }

    /** The value as an integer (colour, count, duration), null when absent or not a number. */
    public Integer getProperty(String key) {
        // Colours are signed decimal ARGB, so "-16777216" (0xFF000000) is opaque black. Hex such
        // as "#000000" gives null.
        return TourMLManager.parseInteger(getPropertyString(key));
    }

    /**
     * Same as {@link #getProperty(String)} for Kotlin callers that give the type; a separate
     * parameter type keeps Java's {@code setTextColor(getProperty(..))} on the int overload.
     */
    @SuppressWarnings("unchecked")
    public <T> T getProperty(CharSequence key) {
        // The cast is unchecked, so a wrong T fails only at the caller, with ClassCastException.
        return (T) getProperty(key.toString());
    }

    /** The raw value, null when absent. */
    public String getPropertyString(String key) {
        Application application = TourMLManager.getInstance().getCurrentApplication();
        // With no current application or metadata, every key reads as absent.
        if (application == null || application.getApplicationMetadata() == null) {
            return null;
        }
        // Configs are searched in list order, and the first one that has the key wins.
        for (Config config : application.getApplicationMetadata().getConfigList()) {
            String value = TourMLManager.findProperty(config.getPropertySet(), key);
            if (value != null) {
                return value;
            }
        }
        return null;
    }

    public boolean isProperty(String key) {
        // Only "true", in any case, is true. An absent key is false.
        return "true".equalsIgnoreCase(getPropertyString(key));
    }

    public int getColor(String key, int defaultColor) {
        Integer color = getProperty(key);
        // An absent or non-numeric value falls back to the default.
        return color != null ? color : defaultColor;
    }

    /**
     * URI of the first source of the application asset a Config refers to with this usage, null
     * if none.
     */
    public String getAssetUri(String usage) {
        Application application = TourMLManager.getInstance().getCurrentApplication();
        if (application == null || application.getApplicationMetadata() == null) {
            return null;
        }
        for (Config config : application.getApplicationMetadata().getConfigList()) {
            for (AssetRef assetRef : config.getAssetRefList()) {
                // The usage must not be null.
                if (usage.equals(assetRef.getUsage())) {
                    // A ref whose asset is missing or has no source is skipped, and the search
                    // goes on.
                    Source source = TourMLManager.getMainSource(TourMLManager.getInstance().getAsset(application, assetRef.getId()));
                    if (source != null) {
                        return source.getUri();
                    }
                }
            }
        }
        return null;
    }
}
