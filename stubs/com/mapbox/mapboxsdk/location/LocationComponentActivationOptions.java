package com.mapbox.mapboxsdk.location;

import android.content.Context;

import com.mapbox.mapboxsdk.maps.Style;

/**
 * Stand-in for the Mapbox SDK's LocationComponentActivationOptions: the style and the options a
 * location component is activated with.
 */
public class LocationComponentActivationOptions {

    final Style style;
    final LocationComponentOptions locationComponentOptions;

    private LocationComponentActivationOptions(Builder builder) {
        style = builder.style;
        locationComponentOptions = builder.locationComponentOptions;
    }

    public static Builder builder(Context context, Style style) {
        return new Builder(style);
    }

    public static class Builder {

        private final Style style;
        private LocationComponentOptions locationComponentOptions;

        Builder(Style style) {
            this.style = style;
        }

        public Builder locationComponentOptions(LocationComponentOptions options) {
            locationComponentOptions = options;
            return this;
        }

        /**
         * The SDK's build rejects a missing or unloaded style; this one checks nothing.
         */
        public LocationComponentActivationOptions build() {
            return new LocationComponentActivationOptions(this);
        }
    }
}
