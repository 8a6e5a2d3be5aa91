package com.google.android.youtube.player;

import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.fragment.app.Fragment;

/**
 * Stand-in for the YouTube Android Player API's YouTubePlayerSupportFragment (the API talks to the
 * YouTube app, not served): a plain black frame whose initialize hands its listener a player on the
 * next main-loop turn. The player keeps the video id it is asked to load and plays nothing.
 */
public class YouTubePlayerSupportFragment extends Fragment implements YouTubePlayer.Provider {

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final StandInPlayer player = new StandInPlayer();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        FrameLayout frame = new FrameLayout(inflater.getContext());
        frame.setBackgroundColor(Color.BLACK);
        return frame;
    }

    @Override
    public void initialize(String developerKey, YouTubePlayer.OnInitializedListener listener) {
        // This ignores the developer key and always reports success, whereas the YouTube API can
        // call onInitializationFailure instead.
        handler.post(() -> listener.onInitializationSuccess(this, player, false));
    }

    public String getLoadedVideoId() {
        return player.videoId;
    }

    private static class StandInPlayer implements YouTubePlayer {

        private String videoId;

        @Override
        public void loadVideo(String videoId) {
            this.videoId = videoId;
        }
    }
}
