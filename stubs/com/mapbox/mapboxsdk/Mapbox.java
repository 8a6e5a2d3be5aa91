package com.mapbox.mapboxsdk;

import android.content.Context;

/**
 * Stand-in for the Mapbox Maps SDK entry point (the real SDK is a native renderer that cannot run
 * here; the stand-in needs no access token).
 */
public final class Mapbox {

    private static final Mapbox instance = new Mapbox();

    /**
     * The arguments are ignored here, whereas the SDK stores the token.
     */
    public static Mapbox getInstance(Context context, String accessToken) {
        return instance;
    }
}
