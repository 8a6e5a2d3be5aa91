/*
 * Shows the back camera's live preview on this SurfaceView. A preview can start only once the
 * camera is open and the surface exists. startCamera and surfaceCreated each call startPreview,
 * and whichever runs second actually starts it. The constructor registers the holder callback and
 * opens the camera at once. surfaceDestroyed only stops the preview, so releasing the camera is
 * left to stopCamera.
 */
package com.aldenor.orpheodroidutils.ui;

import android.content.Context;
import android.hardware.Camera;
import android.util.Log;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.WindowManager;

import java.io.IOException;

/**
 * Live preview of the back camera (needs the CAMERA permission). The camera is opened by
 * startCamera() and released by stopCamera(); the preview runs while the surface exists.
 */
@SuppressWarnings("deprecation")
public class CameraPreviewSurface extends SurfaceView implements SurfaceHolder.Callback {

	private static final String LOG_TAG = CameraPreviewSurface.class.getSimpleName();

	private Camera camera;
	private boolean surfaceReady = false;

	public CameraPreviewSurface(Context context) {
		super(context);
		getHolder().addCallback(this);
		startCamera();
	}

	public void startCamera() {
		if (camera == null) {
			try {
				// The no-argument open picks the first back-facing camera and returns null when
				// there is none. A failure is logged and leaves camera null, so startPreview and
				// stopCamera then do nothing.
				camera = Camera.open();
			} catch (RuntimeException e) {
				Log.e(LOG_TAG, "Cannot open the camera", e);
			}
		}
		startPreview();
	}

	public void stopCamera() {
		if (camera != null) {
			camera.stopPreview();
			camera.release();
			camera = null;
		}
	}

	private void startPreview() {
		if (camera == null || !surfaceReady)
			return;
		try {
			camera.setDisplayOrientation(getDisplayOrientation());
			camera.setPreviewDisplay(getHolder());
			camera.startPreview();
		} catch (IOException | RuntimeException e) {
			Log.e(LOG_TAG, "Cannot start the preview", e);
		}
	}

	/** Degrees to turn the back camera's image so it stands upright on the current screen. */
	private int getDisplayOrientation() {
		Camera.CameraInfo info = new Camera.CameraInfo();
		Camera.getCameraInfo(Camera.CameraInfo.CAMERA_FACING_BACK, info);
		int rotation = ((WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getRotation();
		int degrees = rotation == Surface.ROTATION_90 ? 90 : rotation == Surface.ROTATION_180 ? 180 : rotation == Surface.ROTATION_270 ? 270 : 0;
		// The +360 keeps the difference non-negative before the modulo. Example: a sensor at 90
		// degrees with the screen at ROTATION_180 gives (90 - 180 + 360) % 360 = 270.
		return (info.orientation - degrees + 360) % 360;
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		surfaceReady = true;
		startPreview();
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
		if (camera != null) {
			// The preview is stopped before startPreview sets the display and orientation again
			// for the changed surface.
			camera.stopPreview();
			startPreview();
		}
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		surfaceReady = false;
		if (camera != null)
			camera.stopPreview();
	}
}
