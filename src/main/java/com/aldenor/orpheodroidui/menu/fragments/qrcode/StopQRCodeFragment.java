/*
 * Scans QR codes with the camera and opens the matching stop of the current tour. onCreateView
 * inflates the container, and initQrCodeReaderView adds the reader view only once camera
 * permission is granted. refresh runs from onResume when this fragment is current and either asks
 * for the permission or restarts the camera; onPause and onStop stop the camera. Each decoded text
 * goes to onQRCodeRead, which accepts JSON holding tourUUID and stopUUID, or an http URL with a
 * keycode query parameter. The openingPoi and showInvalidQrCodeDialog flags keep repeated scans
 * from opening several stops or stacking error dialogs, and refresh clears both flags.
 */
package com.aldenor.orpheodroidui.menu.fragments.qrcode;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.PointF;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;

import com.dlazaro66.qrcodereaderview.QRCodeReaderView;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.zxing.client.android.camera.CameraManager;
import com.aldenor.orpheodroidcontroller.managers.tourml.TourMLManager;
import com.aldenor.orpheodroidcontroller.managers.translation.TranslationManager;
import com.aldenor.orpheodroidmodel.tourml.Stop;
import com.aldenor.orpheodroidui.R;
import com.aldenor.orpheodroidui.menu.IMenuActivity;
import com.aldenor.orpheodroidui.menu.MenuFragment;
import com.aldenor.orpheodroidui.navigation.IBrateriaActionBar;
import com.aldenor.orpheodroidui.stop.StopLauncher;

import java.lang.reflect.Field;

import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class StopQRCodeFragment extends MenuFragment implements QRCodeReaderView.OnQRCodeReadListener {

    private final Logger LOG = LoggerFactory.getLogger(getClass());

    /**
     * Request code passed to requestPermissions in refresh; onRequestPermissionsResult acts only
     * on results carrying this value.
     */
    private final int MY_PERMISSIONS_REQUEST_CAMERA = 1245;

    /**
     * Null until camera permission is granted and initQrCodeReaderView runs, so every camera call
     * checks it first.
     */
    private QRCodeReaderView qrCodeReaderView;
    private LinearLayout qrcodeLayout;

    /**
     * Set once the invalid-code dialog has been shown, so later bad scans show no further dialogs;
     * refresh sets it back to false.
     */
    protected boolean showInvalidQrCodeDialog = false;
    /**
     * Set after a scan opens a stop, so further reads of any code open nothing until refresh
     * clears it.
     */
    boolean openingPoi = false;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LOG.debug("onCreateView()");
        super.onCreateView(inflater, container, savedInstanceState);

        // Inflated without attaching; the reader view is added to it later by
        // initQrCodeReaderView, and only when permission exists.
        qrcodeLayout = (LinearLayout) inflater.inflate(R.layout.qrcode_layout, container, false);

        updateActionBar();

        initQrCodeReaderView();

        return qrcodeLayout;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        LOG.debug("onRequestPermissionsResult()");
        if (requestCode == MY_PERMISSIONS_REQUEST_CAMERA) {
            // The results array may be empty when the request is interrupted, so the length check
            // comes before reading the first result.
            if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // The view is built here because onCreateView skipped it without permission, and
                // the camera is started here because refresh took the request branch and never
                // started it.
                initQrCodeReaderView();
                if (qrCodeReaderView != null) {
                    qrCodeReaderView.startCamera();
                }
            }
        }
    }

    @Override
    protected void updateActionBar() {
        super.updateActionBar();

        // Only the visible fragment changes the shared action bar.
        if (null != brateriaActivityCallback && brateriaActivityCallback.isCurrentFragment(this)) {
            IBrateriaActionBar brateriaActionBar = brateriaActivityCallback.getBrateriaActionBar();

            // A back button shows only when this activity is not the root of its task; pressing it
            // finishes the activity.
            if(!getActivity().isTaskRoot()) {
                brateriaActionBar.displayBack(true);
                brateriaActionBar.setOnClickBackListener(view -> getActivity().finish());
            } else {
                brateriaActionBar.displayBack(false);
            }
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Stops the camera again; onPause normally stopped it already, and clear returns early
        // when there is no reader view.
        clear();
    }

    @Override
    public void onResume() {
        super.onResume();

        // The camera is started only for the current fragment, so a hidden tab does not hold the
        // camera.
        if(null != brateriaActivityCallback && brateriaActivityCallback.isCurrentFragment(this)) {
            refresh();
        }

        // Screen name and screen class are both set from the same qrcode string resource.
        FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(getActivity());

        mFirebaseAnalytics.setCurrentScreen(getActivity(),
                getResources().getString(R.string.analytics_screen_qrcode),
                getResources().getString(R.string.analytics_screen_qrcode));
    }

    @Override
    public void onPause() {
        LOG.debug("onPause()");
        super.onPause();
        if (qrCodeReaderView != null) {
            LOG.debug(getClass().getSimpleName(), "stopCamera");
            qrCodeReaderView.stopCamera();
        }
    }

    private void initQrCodeReaderView() {
        LOG.debug("initQrCodeReaderView()");

        // Without permission nothing is inflated; onRequestPermissionsResult calls this method
        // again once the user grants it.
        if (!hasCameraPermission()) {
            return;
        }

        // True only on the first real build, so the hint animation plays once per fragment
        // instance and not on later rebuilds.
        boolean toAnimate = (qrCodeReaderView == null);

        // With attachToRoot true, inflate returns qrcodeLayout itself, so the lookups below search
        // the whole layout.
        View viewInflated = getLayoutInflater().inflate(R.layout.qrcode_view, qrcodeLayout, true);

        qrCodeReaderView = viewInflated.findViewById(R.id.qrcode_qrdecoderview);
        ImageView animationView = viewInflated.findViewById(R.id.qrcode_qrcode_animation);

        // Scales from three times full size down to nothing around the centre. At 333 ms per pass,
        // 7 repeats in REVERSE mode give 8 alternating shrink and grow passes, about 2.7 s in all.
        Animation scale = new ScaleAnimation(3f, 0f, 3f, 0f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        scale.setDuration(333);
        scale.setRepeatCount(7);
        scale.setRepeatMode(Animation.REVERSE);
        if(toAnimate) {
            animationView.startAnimation(scale);
        }

        // Decoded text from the camera arrives in onQRCodeRead.
        qrCodeReaderView.setOnQRCodeReadListener(this);

        // Use this function to enable/disable decoding
        qrCodeReaderView.setQRDecodingEnabled(true);

        // Use this function to change the autofocus interval
        qrCodeReaderView.setAutofocusInterval(2000L);

        // Use this function to set back camera preview
        qrCodeReaderView.setBackCamera();

    }

    private void showInvalidQrCodeDialog() {
        LOG.debug("showInvalidQrCodeDialog()");

        // Also requires an attached activity, because both the translations and the dialog need
        // it.
        if (!showInvalidQrCodeDialog && null != getActivity()) {
            showInvalidQrCodeDialog = true;
            // Title and message come from TranslationManager keys for the default locale, while
            // the button label is an app string resource.
            String title = TranslationManager.getInstance().getTranslationForDefaultLocale(getActivity(), "stop_qrcode_invalid_title");
            String message = TranslationManager.getInstance().getTranslationForDefaultLocale(getActivity(), "stop_qrcode_invalid_message");

            new AlertDialog.Builder(getActivity())
                    .setTitle(title)
                    .setMessage(message)
                    .setPositiveButton(getString(R.string.ui_ok), null)
                    .show();
        }
    }

    @Override
    public void refresh() {
        LOG.debug("refresh()");
        // Clearing both guards lets a new stop open and a new dialog show after returning to the
        // tab.
        openingPoi = false;
        showInvalidQrCodeDialog = false;
        updateActionBar();
        if(getContext() != null) {
            if (!hasCameraPermission()) {
                // The answer arrives in onRequestPermissionsResult, which builds the reader view
                // and starts the camera.
                requestPermissions(new String[]{Manifest.permission.CAMERA}, MY_PERMISSIONS_REQUEST_CAMERA);
            } else {
                if (qrCodeReaderView != null) {
                    // Hand the reader view back to its CameraManager as preview callback before restarting
                    resetPreViewCallback(qrCodeReaderView);

                    LOG.debug(getClass().getSimpleName(), "startCamera");
                    qrCodeReaderView.startCamera();
                }
            }
        }
    }

    @Override
    public void clear() {
        LOG.debug("clear()");
        if (qrCodeReaderView == null)
            return;

        qrCodeReaderView.stopCamera();
    }

    ////////////////////////////////////////
    // QRCodeReaderView listener

    @Override
    public void onQRCodeRead(String text, PointF[] points) {
        LOG.debug("onQRCodeRead()");

        // The substring test is only a cheap filter; the text must still parse as JSON and contain
        // both keys.
        if (text.contains("tourUUID") && text.contains("stopUUID")) {
            try {
                JSONObject qrCodeJSONObject = new JSONObject(text);
                if(qrCodeJSONObject.has("tourUUID") && qrCodeJSONObject.has("stopUUID")) {
                    String stopUUID = qrCodeJSONObject.getString("stopUUID");
                    // Only stopUUID is used, and it is looked up in mTour; tourUUID must be
                    // present but its value is never compared. An unknown id gives a null stop,
                    // which openStop rejects without showing any dialog.
                    Stop stop = TourMLManager.getInstance().getStopById(mTour, stopUUID);

                    // openingPoi is set only when openStop reports success, so a failed open lets
                    // a later scan try again.
                    if(null != getActivity() && !openingPoi && openStop(stop)) {
                        openingPoi = true;
                    }
                }

            } catch (JSONException e) {
                e.printStackTrace();
                // Text that mentions both keys but is not valid JSON counts as an invalid code.
                showInvalidQrCodeDialog();
            }

        } else if (text.contains("http") && text.contains("keycode")) {

            // With no tour or no stop list nothing can match, so the scan is ignored and no dialog
            // is shown.
            if(null == mTour || null == mTour.getStopList()) {
                return;
            }

            try {
                Uri uri = Uri.parse(text);
                if(null != uri.getQueryParameter("keycode")) {
                    int keycode = Integer.parseInt(uri.getQueryParameter("keycode"));
                    for (final Stop stop : mTour.getStopList()) {
                        // The keycode_qrcode property takes precedence, and the plain keycode
                        // property is the fallback.
                        String stopKeyCode = TourMLManager.getInstance().getProperty(stop, "keycode_qrcode");
                        if (stopKeyCode == null) {
                            stopKeyCode = TourMLManager.getInstance().getProperty(stop, "keycode");
                        }

                        try {
                            // Compared as integers, so a stop keycode of "012" matches 12. The
                            // loop keeps running after a match, but openingPoi blocks any second
                            // open.
                            if (stopKeyCode != null && keycode == Integer.parseInt(stopKeyCode) && null != getActivity() && !openingPoi) {
                                if (openStop(stop)) {
                                    openingPoi = true;
                                    // Analytics are logged only for keycode opens, and only after
                                    // openStop succeeds.
                                    Bundle analyticsBundle = new Bundle();
                                    analyticsBundle.putString(getResources().getString(R.string.analytics_parameter_tour_locale), mTour.getLang());
                                    analyticsBundle.putString(getResources().getString(R.string.analytics_parameter_poi_title), stop.getGATitle());
                                    analyticsBundle.putString(getResources().getString(R.string.analytics_parameter_poi_opened_from), getResources().getString(R.string.analytics_screen_qrcode));

                                    FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(getActivity());
                                    mFirebaseAnalytics.logEvent(getResources().getString(R.string.analytics_event_select_poi), analyticsBundle);
                                }
                            }
                        } catch (NumberFormatException nfex) {
                            // A stop with a non-numeric keycode is skipped, and the scan moves on
                            // to the next stop.
                            nfex.printStackTrace();
                        }
                    }
                } else {
                    showInvalidQrCodeDialog();
                }
            } catch (Exception ex) {
                ex.printStackTrace();
                showInvalidQrCodeDialog();
            }
        } else {
            // Any text that fits neither format shows the invalid-code dialog.
            showInvalidQrCodeDialog();
        }
    }

    /**
     * Sets the given QRCodeReaderView as preview callback of its private CameraManager,
     * accessed through reflection.
     * @param qrCodeReaderView
     */
    private void resetPreViewCallback(QRCodeReaderView qrCodeReaderView) {
        LOG.debug("resetPreViewCallback()");
        try {
            // Depends on QRCodeReaderView having a private field named mCameraManager. If the
            // lookup fails, the error is printed and refresh still calls startCamera.
            Field declaredField = QRCodeReaderView.class.getDeclaredField("mCameraManager");
            declaredField.setAccessible(true);
            CameraManager cameraManager = (CameraManager) declaredField.get(qrCodeReaderView);
            cameraManager.setPreviewCallback(qrCodeReaderView);
        } catch (NoSuchFieldException | IllegalAccessException | SecurityException e) {
            e.printStackTrace();
        }
    }

    private boolean hasCameraPermission() {
        // A detached fragment reports no permission, so callers skip all camera work.
        if(getContext() == null) return false;

        return ContextCompat.checkSelfPermission(getContext(), Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Opens the stop through the IMenuActivity if getActivity() is one,
     * otherwise through StopLauncher.
     * @param stop poi to open.
     * @return true if stop can be open.
     */
    private boolean openStop(Stop stop){
        boolean runSuccess = false;

        if(stop != null && null != getActivity()) {
            if (getActivity() instanceof IMenuActivity) {
                // The two false flags are passed through unchanged, and success is whatever the
                // activity's own openStop returns.
                runSuccess = ((IMenuActivity) getActivity()).openStop(mTour, stop, false, false);
            } else {
                runSuccess = StopLauncher.openStop(getActivity(), stop, mTour);
            }
        }

        // Stays false when stop is null or the fragment is detached.
        return runSuccess;
    }

}
