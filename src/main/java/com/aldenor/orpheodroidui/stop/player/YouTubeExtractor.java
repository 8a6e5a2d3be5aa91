package com.aldenor.orpheodroidui.stop.player;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

/**
 * Resolves a direct stream of a YouTube video. The page-scraping endpoint it relied on no longer
 * exists, so extraction always fails: the listener gets onFailure, on the UI thread.
 */
public class YouTubeExtractor {

    private final String videoId;

    public YouTubeExtractor(String videoId) {
        this.videoId = videoId;
    }

    public void startExtracting(YouTubeExtractorListener listener) {
        // Posted rather than called, so onFailure never runs inside startExtracting and always
        // runs on the main thread.
        new Handler(Looper.getMainLooper()).post(
                () -> listener.onFailure(new Error("No stream can be extracted for YouTube video " + videoId)));
    }

    public interface YouTubeExtractorListener {
        void onSuccess(YouTubeExtractorResult result);

        void onFailure(Error error);
    }

    public static class YouTubeExtractorResult {
        private final Uri videoUri;

        public YouTubeExtractorResult(Uri videoUri) {
            this.videoUri = videoUri;
        }

        public Uri getVideoUri() {
            return videoUri;
        }
    }
}
