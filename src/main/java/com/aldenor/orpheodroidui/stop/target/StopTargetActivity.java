/*
 * Shows a target stop screen with a description, an image taken from the stop's downloaded assets,
 * an optional live camera preview, and a button that opens the stop named by a property.
 * initStopActivity reads the stop's properties first. It then starts the asset download, whose
 * callback loads the image. Next it resolves the next stop and the intent for it, asks for camera
 * permission if needed, and finally picks the screen orientation. Those last steps must run in
 * that order, because each reads the field the one before it sets. The camera preview is stopped
 * in onPause and restarted in onResume.
 */
package com.aldenor.orpheodroidui.stop.target;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.aldenor.orpheodroidcontroller.download.bg.DownloadAsset;
import com.aldenor.orpheodroidcontroller.download.bg.DownloadAssetHandler;
import com.aldenor.orpheodroidcontroller.download.bg.DownloadManager;
import com.aldenor.orpheodroidcontroller.managers.theme.ThemeManager;
import com.aldenor.orpheodroidcontroller.managers.tourml.TourMLManager;
import com.aldenor.orpheodroidcontroller.managers.translation.TranslationManager;
import com.aldenor.orpheodroidcontroller.persistence.IDataPersistence;
import com.aldenor.orpheodroidcontroller.persistence.PersistenceHandler;
import com.aldenor.orpheodroidcontroller.persistence.files.DataFilesPersistence;
import com.aldenor.orpheodroidmodel.SourceDB;
import com.aldenor.orpheodroidmodel.tourml.Stop;
import com.aldenor.orpheodroidui.R;
import com.aldenor.orpheodroidui.stop.StopActivity;
import com.aldenor.orpheodroidui.stop.StopIntentFactory;
import com.aldenor.orpheodroidui.stop.video360.StopVideo360Activity;
import com.aldenor.orpheodroidutils.ResourceUtils;
import com.aldenor.orpheodroidutils.ui.CameraPreviewSurface;
import com.squareup.picasso.Picasso;

import java.io.File;

public class StopTargetActivity extends StopActivity {

    /**
     * Keys of per-stop TourML properties read through getProperty; the two theme_ keys are read
     * from ThemeManager instead.
     */
    private final static String PROP_DESCRIPTION = "target_description";
    private final static String PROP_IMAGE = "target_image";
    private final static String PROP_NEXT_POI = "target_poi_ref";
    private final static String PROP_THEME_NEXT_BG_COLOR = "theme_target_next_bg_color";
    private final static String PROP_DESCRIPTION_COLOR = "target_description_text_color";
    private final static String PROP_THEME_NEXT_TEXT_COLOR = "theme_target_next_text_color";
    private final static String PROP_DISABLE_CAMERA = "target_disable_camera";

    private Intent mNextIntent;
    private Stop mNextStop;
    private CameraPreviewSurface previewSurface;
    /**
     * True only when target_disable_camera is exactly "true"; then there is no permission request
     * and no preview.
     */
    private boolean disableCamera = false;

    /**
     * Matched in onRequestPermissionsResult; a result with any other request code is ignored.
     */
    private static final int PERMISSION_REQUEST_CODE_CAMERA = 111;

    private ImageView imgTarget;

    @Override
    protected boolean shouldLockScreenToPortrait() {
        // False here; this screen chooses its orientation itself in initScreenOrientation.
        return false;
    }

    @Override
    protected void initStopActivity(Bundle savedInstanceState) {
        setContentView(R.layout.stop_target);

        // check disabled camera
        String strDisableCamera = TourMLManager.getInstance().getProperty(mStop, PROP_DISABLE_CAMERA);
        // equals is case-sensitive, so "True" or "TRUE" leave the camera enabled.
        disableCamera = strDisableCamera != null && strDisableCamera.equals("true");

        // next button
        TextView txtNext = findViewById(R.id.stop_target_txt_next);
        txtNext.setText(TranslationManager.getInstance().getTranslationForDefaultLocale(this, "stop_target_next"));
        txtNext.setTextColor(ThemeManager.getInstance().getColor(PROP_THEME_NEXT_TEXT_COLOR, Color.WHITE));
        txtNext.setOnClickListener(this::onNextClicked);

        int bgNextColor = ThemeManager.getInstance().getColor(PROP_THEME_NEXT_BG_COLOR, Color.TRANSPARENT);
        // The layout must give the button a GradientDrawable background, otherwise this cast
        // throws ClassCastException.
        GradientDrawable background = (GradientDrawable) txtNext.getBackground();
        // From API 21 a color state list built from the theme color is applied; older versions get
        // the plain color.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            background.setColor(ResourceUtils.getSelectableColorStateList(bgNextColor));
        else
            background.setColor(bgNextColor);

        // Asks the drawable to redraw with its new color.
        background.invalidateSelf();

        // description
        TextView txtDescription = findViewById(R.id.stop_target_txt_description);
        String description = TourMLManager.getInstance().getProperty(mStop, PROP_DESCRIPTION);
        if (description != null)
            txtDescription.setText(description);
        // An absent color property falls back to white text.
        Integer textColor = TourMLManager.getInstance().getColorProperty(mStop, PROP_DESCRIPTION_COLOR);
        if (textColor == null)
            textColor = Color.WHITE;
        txtDescription.setTextColor(textColor);

        // image
        imgTarget = findViewById(R.id.stop_target_image);

        // The same persistence object both receives the downloads and looks up the stored file in
        // the callback below.
        IDataPersistence dataPersistence = new DataFilesPersistence(StopTargetActivity.this);

        DownloadManager.getInstance().downloadStopAssets(this, mTour, mStop, dataPersistence, new DownloadAssetHandler() {

            @Override
            public void onStartDownload() {

            }

            // Called once per downloaded asset; only assets whose usage is "target_image" go
            // further. If several match, each later one reloads into the same ImageView.
            @Override
            public void onDownloadedAsset(DownloadAsset downloadAsset) {
                // check usage
                if (!downloadAsset.getAssetRef().getUsage().equals(PROP_IMAGE))
                    return;

                // check source
                if (downloadAsset.getAsset().getSourceList() == null || downloadAsset.getAsset().getSourceList().get(0) == null)
                    return;

                // the source uri
                final String uri = downloadAsset.getAsset().getSourceList().get(0).getUri();

                // display image
                dataPersistence.getSourceByUri(uri, new PersistenceHandler() {
                    @Override
                    public void onSuccessLoadSource(SourceDB sourceDB) {
                        if (sourceDB == null)
                            return;

                        // Loads from the local file path recorded for the source, not from the
                        // remote uri.
                        Picasso.get().load(new File(sourceDB.getFilePath())).into(StopTargetActivity.this.imgTarget);
                    }
                });

            }
        });

        // mNextStop must be set before the intent is built, and the intent before
        // initScreenOrientation, which returns early when it is null.
        getNextStop();
        getNextActivityIntent();

        // check camera
        if (!disableCamera && !hasCameraPermission()) {
            ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.CAMERA}, PERMISSION_REQUEST_CODE_CAMERA);
        }
        // Also runs straight after the request; without permission yet it adds nothing, and
        // onRequestPermissionsResult calls it again once the permission is granted.
        initCamera();
        initScreenOrientation();
    }

    @Override
    public void resume() {
    }

    @Override
    public void pause() {
    }

    @Override
    protected void onPause() {
        super.onPause();
        // previewSurface stays null when the camera is disabled or permission was never granted,
        // so these calls are skipped.
        if (previewSurface != null)
            previewSurface.stopCamera();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (previewSurface != null)
            previewSurface.startCamera();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Only the first result is checked because only CAMERA was requested.
        if (requestCode == PERMISSION_REQUEST_CODE_CAMERA && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            initCamera();
        }
    }

    private void onNextClicked(View view) {
        // With no resolvable next stop the button does nothing; otherwise finish removes this
        // screen, so Back does not return to it.
        if (mNextIntent != null) {
            startActivity(mNextIntent);
            finish();
        }
    }

    private boolean hasCameraPermission() {
        return ContextCompat.checkSelfPermission(this, android.Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED;
    }

    private void initCamera() {
        if (disableCamera)
            return;

        if (hasCameraPermission()) {
            // Each call creates a new surface and adds it to the container.
            previewSurface = new CameraPreviewSurface(this);
            FrameLayout container = findViewById(R.id.stop_target_layout_preview_container);
            container.addView(previewSurface);
        }
    }

    // next stop

    private void getNextStop() {
        mNextStop = null;
        // The property holds the id of the next stop, looked up within the current tour.
        String ref = TourMLManager.getInstance().getProperty(mStop, PROP_NEXT_POI);
        if (ref != null)
            mNextStop = TourMLManager.getInstance().getStopById(mTour, ref);
    }

    private void getNextActivityIntent() {
        mNextIntent = null;
        if (mNextStop != null)
            mNextIntent = StopIntentFactory.createStopActivityIntent(this, mNextStop);
    }

    private void initScreenOrientation() {
        // Without a next screen the orientation is left as it is.
        if (mNextIntent == null)
            return;

        // check target screen orientation
        String orientation = TourMLManager.getInstance().getProperty(mStop, "target_force_orientation");

        if (orientation == null)
            orientation = "";

        // Precedence: target_force_orientation, then the next 360 video stop's own setting, then
        // the next activity's manifest orientation, then the phone default. For example, with an
        // empty property and a next intent for StopVideo360Activity that has no
        // video_360_screen_orientation, the screen becomes landscape.
        if (orientation.equalsIgnoreCase("Portrait")) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER_PORTRAIT);
            return;
        } else if (orientation.equalsIgnoreCase("Landscape")) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER_LANDSCAPE);
            return;
        } else {

            // Uses the same rule as StopVideo360Activity.initScreenOrientation: null or
            // "Landscape" gives landscape, and "Portrait" gives portrait. Any other value, such as
            // "auto", falls through to the manifest lookup below.
            if (mNextIntent.getComponent() != null && mNextIntent.getComponent().getClassName().equalsIgnoreCase(StopVideo360Activity.class.getName())) {
                String video360ScreenOrientation = TourMLManager.getInstance().getProperty(mNextStop, "video_360_screen_orientation");
                if (video360ScreenOrientation == null || video360ScreenOrientation.equalsIgnoreCase("Landscape")) {
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER_LANDSCAPE);
                    return;
                } else if (video360ScreenOrientation.equalsIgnoreCase("Portrait")) {
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER_PORTRAIT);
                    return;
                }
            }


            PackageManager pm = getPackageManager();
            try {
                ActivityInfo activityInfo = pm.getActivityInfo(mNextIntent.getComponent(), 0);

                // use the orientation of the next activity when it defines one
                if(activityInfo.screenOrientation != ActivityInfo.SCREEN_ORIENTATION_USER && activityInfo.screenOrientation != ActivityInfo.SCREEN_ORIENTATION_FULL_USER) {
                    // USER and FULL_USER count as no preference; a declared value such as
                    // landscape is copied onto this screen.
                    setRequestedOrientation(activityInfo.screenOrientation);
                } else {
                    // if on mobile, portrait by default
                    if(getResources().getBoolean(R.bool.lock_portrait_on_phone) && !getResources().getBoolean(R.bool.isTablet))
                        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER_PORTRAIT);
                }
            } catch (PackageManager.NameNotFoundException e) {
                // If the next activity cannot be found, the orientation stays unchanged.
                e.printStackTrace();
            }
        }
    }
}
