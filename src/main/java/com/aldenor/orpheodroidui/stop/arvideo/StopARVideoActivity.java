package com.aldenor.orpheodroidui.stop.arvideo;

import android.view.View;
import android.widget.VideoView;

import com.aldenor.orpheodroidcontroller.managers.tourml.TourMLManager;
import com.aldenor.orpheodroidmodel.tourml.Asset;
import com.aldenor.orpheodroidui.R;
import com.aldenor.orpheodroidui.presenters.AssetPresenter;
import com.aldenor.orpheodroidui.stop.ar.StopARActivity;

/**
 * "POI AR Video" stop: the live camera view with the stop's video (asset usage "video_media")
 * playing over it in a loop.
 */
public class StopARVideoActivity extends StopARActivity {

    private VideoView videoView;

    /**
     * Replaces the image overlay, so only the video is shown.
     */
    @Override
    protected void loadOverlay() {
        Asset asset = TourMLManager.getInstance().getAsset(mTour, mStop, "video_media");
        if (asset == null)
            return;

        videoView = findViewById(R.id.stop_ar_video);
        // Drawn above the camera view, which is a surface too.
        videoView.setZOrderMediaOverlay(true);
        // Looping is set on each preparation, so it holds whenever the view prepares a player.
        videoView.setOnPreparedListener(mediaPlayer -> mediaPlayer.setLooping(true));
        new AssetPresenter().getSourceFromAsset(this, asset, source -> runOnUiThread(() -> {
            // Shown only once the source has resolved.
            videoView.setVisibility(View.VISIBLE);
            videoView.setVideoPath(source.getFilePath());
            videoView.start();
        }));
    }

    @Override
    public void pause() {
        // Null when the stop has no video asset; pause and resume then do nothing.
        if (videoView != null)
            videoView.pause();
    }

    @Override
    public void resume() {
        if (videoView != null)
            videoView.start();
    }
}
