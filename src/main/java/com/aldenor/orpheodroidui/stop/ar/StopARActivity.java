/*
 * Sets the stop layout and starts loading the overlay image. It then adds the camera preview at
 * once if the camera permission is held, or asks for the permission and adds the preview from the
 * permission result. The preview surface stays null until then, and onResume and onPause start and
 * stop it only once it exists. Subclasses replace loadOverlay to put other content over the same
 * preview.
 */
package com.aldenor.orpheodroidui.stop.ar;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.aldenor.orpheodroidcontroller.managers.tourml.TourMLManager;
import com.aldenor.orpheodroidmodel.tourml.Asset;
import com.aldenor.orpheodroidui.R;
import com.aldenor.orpheodroidui.presenters.AssetPresenter;
import com.aldenor.orpheodroidui.stop.StopActivity;
import com.aldenor.orpheodroidutils.ui.CameraPreviewSurface;

/**
 * "Poi AR" stop: the live camera view with the stop's image (asset usage "image") over it.
 */
public class StopARActivity extends StopActivity {

    /**
     * Matched in onRequestPermissionsResult to tell the camera request apart from others.
     */
    private static final int PERMISSION_REQUEST_CODE_CAMERA = 111;

    private CameraPreviewSurface previewSurface;

    @Override
    protected void initStopActivity(Bundle savedInstanceState) {
        setContentView(R.layout.stop_ar);

        loadOverlay();

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED)
            initCamera();
        else
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, PERMISSION_REQUEST_CODE_CAMERA);
    }

    /**
     * Shows the stop's content over the camera view.
     */
    protected void loadOverlay() {
        Asset asset = TourMLManager.getInstance().getAsset(mTour, mStop, "image");
        // With no image asset, the layout's image view is left as it is.
        if (asset == null)
            return;

        ImageView image = findViewById(R.id.stop_ar_image);
        // The bitmap is set through runOnUiThread, so the view is touched on the UI thread
        // whatever thread the callback comes on.
        new AssetPresenter().getBitmapFromAsset(this, asset, bitmap -> runOnUiThread(() -> image.setImageBitmap(bitmap)));
    }

    private void initCamera() {
        previewSurface = new CameraPreviewSurface(this);
        FrameLayout container = findViewById(R.id.stop_ar_preview_container);
        container.addView(previewSurface);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // If the permission is refused or the result is empty, no preview is added and the stop
        // shows only its overlay.
        if (requestCode == PERMISSION_REQUEST_CODE_CAMERA && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            initCamera();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (previewSurface != null)
            previewSurface.startCamera();
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (previewSurface != null)
            previewSurface.stopCamera();
    }

    @Override
    public void pause() {
    }

    @Override
    public void resume() {
    }
}
