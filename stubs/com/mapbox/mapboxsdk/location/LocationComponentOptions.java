package com.mapbox.mapboxsdk.location;

import android.content.Context;

/**
 * Stand-in for the Mapbox SDK's LocationComponentOptions: the colours of the user's position puck.
 */
public class LocationComponentOptions {

    private final int foregroundTintColor;
    private final int backgroundTintColor;
    private final int accuracyColor;

    private LocationComponentOptions(Builder builder) {
        foregroundTintColor = builder.foregroundTintColor;
        backgroundTintColor = builder.backgroundTintColor;
        accuracyColor = builder.accuracyColor;
    }

    public static Builder builder(Context context) {
        // Unset colours stay 0 here, unlike the SDK, whose builder starts from its default
        // location component style.
        return new Builder();
    }

    public static class Builder {

        private int foregroundTintColor;
        private int backgroundTintColor;
        private int accuracyColor;

        public Builder foregroundTintColor(int color) {
            foregroundTintColor = color;
            return this;
        }

        public Builder backgroundTintColor(int color) {
            backgroundTintColor = color;
            return this;
        }

        public Builder accuracyColor(int color) {
            accuracyColor = color;
            return this;
        }

        public LocationComponentOptions build() {
            return new LocationComponentOptions(this);
        }
    }
}
