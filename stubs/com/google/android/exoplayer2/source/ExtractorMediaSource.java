/*
 * Unlike ExoPlayer's, this class has no instances; its Factory delegates to
 * ProgressiveMediaSource.Factory.
 */
package com.google.android.exoplayer2.source;

import android.net.Uri;

import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.upstream.DataSource;

/**
 * Shim for ExoPlayer's ExtractorMediaSource (removed after 2.11): its Factory hands on to the
 * served 2.14 ProgressiveMediaSource.Factory.
 */
public final class ExtractorMediaSource {

    private ExtractorMediaSource() {
    }

    public static final class Factory {

        private final ProgressiveMediaSource.Factory progressiveFactory;

        public Factory(DataSource.Factory dataSourceFactory) {
            progressiveFactory = new ProgressiveMediaSource.Factory(dataSourceFactory);
        }

        public MediaSource createMediaSource(Uri uri) {
            return progressiveFactory.createMediaSource(MediaItem.fromUri(uri));
        }
    }
}
