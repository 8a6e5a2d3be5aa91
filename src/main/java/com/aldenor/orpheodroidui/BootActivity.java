/*
 * Startup runs as a chain of callbacks, not as one sequence. onCreate opens either the QR reader
 * or loadApplication. The server check and the download lead to onApplicationLoaded, and a failed
 * download falls back to the saved copy, which leads either there or to showFailure. The asset
 * callbacks then end in startLanguagesActivity. Permission answers come back through
 * onRequestPermissionsResult, so showQRCodeReader and startLanguagesActivity can each run twice:
 * once before the prompt and once after it. Two flags carry state across these calls:
 * scanPermissionAsked limits the BLE prompt to one per activity instance, and nextActivityStarted
 * lets only the first of several asset callbacks open the language screen.
 */
package com.aldenor.orpheodroidui;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.PointF;
import android.os.Bundle;
import android.view.View;
import android.view.ViewStub;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.aldenor.orpheodroidcontroller.download.DownloadHandler;
import com.aldenor.orpheodroidcontroller.download.bg.DownloadAssetHandler;
import com.aldenor.orpheodroidcontroller.download.bg.DownloadManager;
import com.aldenor.orpheodroidcontroller.download.tourml.TourMLDownload;
import com.aldenor.orpheodroidcontroller.managers.IAPManager;
import com.aldenor.orpheodroidcontroller.managers.server.ServerManager;
import com.aldenor.orpheodroidcontroller.managers.tourml.TourMLManager;
import com.aldenor.orpheodroidcontroller.managers.translation.TranslationManager;
import com.aldenor.orpheodroidcontroller.persistence.IDataPersistence;
import com.aldenor.orpheodroidcontroller.persistence.PersistenceHandler;
import com.aldenor.orpheodroidcontroller.persistence.files.DataFilesPersistence;
import com.aldenor.orpheodroidmodel.tourml.extended.Application;
import com.aldenor.orpheodroidui.languages.LanguagesActivity;
import com.aldenor.orpheodroidui.menu.trigger.api.BleTriggeringManager;
import com.dlazaro66.qrcodereaderview.QRCodeReaderView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Launcher. Imports the provisioned data, starts billing, then loads the application: downloaded
 * from the first content server that answers, at "<server uri>applications/<application id>.xml",
 * or else the saved copy. It makes it current, downloads its assets, starts the BLE scan (with
 * R.bool.ble, once its permission is answered) and opens the language screen.
 * Without an application id or server, or with the extra FORCE_SHOW_QRCODE, it first reads them
 * from a QR code holding {"application_id": "demo", "server_uris": ["http://host:8765/"]}.
 */
public class BootActivity extends AppCompatActivity implements QRCodeReaderView.OnQRCodeReadListener {

    /**
     * Boolean intent extra. When true, onCreate opens the QR reader even though an application id
     * and servers are already saved.
     */
    public static final String EXTRA_FORCE_SHOW_QRCODE = "FORCE_SHOW_QRCODE";

    /**
     * Request codes that let onRequestPermissionsResult tell the camera prompt, which reopens the
     * reader or shows a failure, from the BLE scan prompt, which goes on to the language screen
     * whatever the answer.
     */
    private static final int REQUEST_CAMERA = 1;
    private static final int REQUEST_BLE_SCAN = 2;

    private final Logger LOG = LoggerFactory.getLogger(getClass());

    /**
     * Created in onCreate before anything reads it. It gives the saved application id and server
     * URIs, and the saved application that is used when the download is skipped or fails.
     */
    private IDataPersistence dataPersistence;

    private TextView messageView;
    private ProgressBar progressBar;
    /**
     * Like qrCodeReaderView, it stays null until the camera is granted and the reader is first
     * shown, which is why onResume and onPause check for null.
     */
    private View qrCodeView;
    private QRCodeReaderView qrCodeReaderView;

    /**
     * Set just before the language screen is started, so any later asset callback returns without
     * starting it again.
     */
    private boolean nextActivityStarted = false;
    /**
     * Set when the BLE permission is requested, so that the call made after the answer goes on to
     * the scan instead of asking again.
     */
    private boolean scanPermissionAsked = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_boot);
        messageView = findViewById(R.id.boot_message);
        progressBar = findViewById(R.id.boot_progress);

        dataPersistence = new DataFilesPersistence(this);

        // Runs before the saved configuration is read below, so anything it stores there is
        // already seen by the check that follows.
        new InternalDataImport().doImport(this);
        IAPManager.shared.init(getApplicationContext());

        String applicationId = dataPersistence.getApplicationId();
        String[] serverURIs = dataPersistence.getServerURIs();
        // An empty id or an empty URI array counts as missing, the same as null; for example,
        // saved URIs of new String[0] open the reader even when an id is saved.
        if (getIntent().getBooleanExtra(EXTRA_FORCE_SHOW_QRCODE, false)
                || applicationId == null || applicationId.isEmpty()
                || serverURIs == null || serverURIs.length == 0) {
            showQRCodeReader();
        } else {
            loadApplication();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Restarts the camera only if the reader was inflated and is still visible; after a
        // configuration code is read the reader is hidden, so coming back keeps the camera off.
        if (qrCodeReaderView != null && qrCodeView.getVisibility() == View.VISIBLE) {
            qrCodeReaderView.startCamera();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Stops the camera whenever the reader exists, visible or not; it is started again only
        // from onResume or showQRCodeReader.
        if (qrCodeReaderView != null) {
            qrCodeReaderView.stopCamera();
        }
    }

    /**
     * Downloads the application from the first server that answers; offline (or with
     * R.bool.force_offline) or when the download fails, loads the saved one.
     */
    private void loadApplication() {
        // Read again from persistence instead of being passed in, so a load after a QR code scan
        // uses the newly saved id.
        final String applicationId = dataPersistence.getApplicationId();
        progressBar.setVisibility(View.VISIBLE);
        messageView.setText(translate("tour_state_loading"));

        // The callback gets a server, or null when none answered; the failure key passed on tells
        // the user whether the connection or the download went wrong.
        ServerManager.getInstance().checkServers(this, server -> {
            // force_offline skips the download even when a server answered, so the saved copy is
            // used exactly as when offline.
            if (server == null || getResources().getBoolean(R.bool.force_offline)) {
                loadSavedApplication(applicationId, "loading_internet_problem");
                return;
            }

            final String url = server.getUri() + "applications/" + applicationId + ".xml";
            new TourMLDownload().downloadApplication(this, url, dataPersistence, new DownloadHandler() {
                @Override
                public void onDownloadedApplication(Application application) {
                    onApplicationLoaded(application);
                }

                @Override
                public void onFailure(Throwable throwable) {
                    LOG.warn("Download of " + url + " failed", throwable);
                    // A failed download also falls back to the saved copy, but with a message that
                    // names the download instead of the connection.
                    loadSavedApplication(applicationId, "tour_fail_download");
                }
            });
        });
    }

    /**
     * A null saved application is handled like a load error: both show the failure with the
     * message key the caller chose.
     */
    private void loadSavedApplication(String applicationId, final String failureKey) {
        dataPersistence.getApplicationById(applicationId, new PersistenceHandler() {
            @Override
            public void onSuccessLoadApplication(Application application) {
                if (application != null) {
                    onApplicationLoaded(application);
                } else {
                    showFailure(failureKey);
                }
            }

            @Override
            public void onFailure(Throwable throwable) {
                showFailure(failureKey);
            }
        });
    }

    /**
     * Makes the application current and downloads its assets with the progress shown. A failed
     * asset download does not stop the start: its task keeps retrying in the background.
     */
    private void onApplicationLoaded(Application application) {
        // Made current before the assets download, so it is already current if an asset failure
        // opens the language screen early.
        TourMLManager.getInstance().setCurrentApplication(application);

        DownloadManager.getInstance().downloadApplicationAssets(this, application, dataPersistence, new DownloadAssetHandler() {
            @Override
            public void onDownloadingAllAssets(int percent, double downloadedBytes, double totalBytes) {
                // Posted through runOnUiThread so the views change on the main thread whichever
                // thread reports; the first report switches the bar to a percentage, and 42 shows
                // the downloading label followed by " 42%".
                runOnUiThread(() -> {
                    progressBar.setIndeterminate(false);
                    progressBar.setProgress(percent);
                    messageView.setText(translate("tour_state_downloading") + " " + percent + "%");
                });
            }

            @Override
            public void onDownloadedAllAssets() {
                runOnUiThread(() -> startLanguagesActivity());
            }

            @Override
            public void onFailureDownloadTask(String taskId, Throwable throwable) {
                LOG.warn("Download of the application assets failed", throwable);
                // A failed task still moves on; if more tasks fail or the completion also arrives,
                // nextActivityStarted keeps it to one start.
                runOnUiThread(() -> startLanguagesActivity());
            }
        });
    }

    private void startLanguagesActivity() {
        // Called again after the BLE answer and by several asset callbacks; once the screen has
        // started, every later call stops here.
        if (nextActivityStarted) {
            return;
        }
        // The BLE scan (site attendance, the action bar's icon) runs from the first screen on: its
        // permission is asked once, then the scan starts
        if (getResources().getBoolean(R.bool.ble) && !scanPermissionAsked
                && ContextCompat.checkSelfPermission(this, BleTriggeringManager.SCAN_PERMISSION) != PackageManager.PERMISSION_GRANTED) {
            // Set before the request, so the call from onRequestPermissionsResult goes straight on
            // to the scan even when the user refused.
            scanPermissionAsked = true;
            ActivityCompat.requestPermissions(this, new String[]{BleTriggeringManager.SCAN_PERMISSION}, REQUEST_BLE_SCAN);
            return;
        }
        // startScan is called whatever the permission answer was.
        BleTriggeringManager.getInstance().startScan(this);
        nextActivityStarted = true;
        // The boot test waits for this activity to be finishing once this start has happened.
        ActivityUtils.startActivityClearTask(this, new Intent(this, LanguagesActivity.class));
    }

    /**
     * No application could be loaded, or the camera was refused: says so and offers to retry or to
     * scan a QR code.
     */
    private void showFailure(String messageKey) {
        // The same translated text goes to the status line and to the popup body.
        String message = translate(messageKey);
        progressBar.setVisibility(View.GONE);
        messageView.setText(message);

        Popup popup = new Popup(this);
        popup.setOKText(getString(R.string.boot_retry));
        popup.setCancelText(translate("title_qrcode"));
        // OK retries the whole load and rereads the saved id; Cancel switches to the QR reader,
        // which may first ask for the camera.
        popup.show(translate("ui_error"), message, new Popup.IPopupButtonListener() {
            @Override
            public void onOk() {
                loadApplication();
            }

            @Override
            public void onCancel() {
                showQRCodeReader();
            }
        });
    }

    /* QR code */

    private void showQRCodeReader() {
        // Updated before the permission check, so the scan prompt is on screen while the camera
        // dialog is open.
        progressBar.setVisibility(View.GONE);
        messageView.setText(translate("title_qrcode"));

        // Without the camera permission it only asks and returns; onRequestPermissionsResult calls
        // this method again on a grant or shows the failure on a refusal.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, REQUEST_CAMERA);
            return;
        }

        // A ViewStub can be inflated only once, so the reader is built on the first call and later
        // calls only show it again.
        if (qrCodeReaderView == null) {
            qrCodeView = ((ViewStub) findViewById(R.id.boot_qrcode_stub)).inflate();
            qrCodeReaderView = qrCodeView.findViewById(R.id.qrcode_qrdecoderview);
            qrCodeReaderView.setOnQRCodeReadListener(this);
            qrCodeReaderView.setBackCamera();
        }
        qrCodeView.setVisibility(View.VISIBLE);
        // Re-enabled on every call, because a successful read turns decoding off.
        qrCodeReaderView.setQRDecodingEnabled(true);
        qrCodeReaderView.startCamera();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // An empty grantResults, which Android delivers when the request is interrupted, falls
        // through to the camera failure like a refusal.
        if (requestCode == REQUEST_CAMERA && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            showQRCodeReader();
        } else if (requestCode == REQUEST_CAMERA) {
            showFailure("ui_camera_denied");
        } else if (requestCode == REQUEST_BLE_SCAN) {
            // The BLE answer itself is not checked; start-up goes on either way.
            startLanguagesActivity();
        }
    }

    /**
     * Saves the application id and server URIs of a configuration QR code, then loads the
     * application; any other code is refused on screen and scanning goes on.
     */
    @Override
    public void onQRCodeRead(String text, PointF[] points) {
        // Parsing and both saves share one try, so a missing key or text that is not a JSON object
        // throws before anything is saved.
        try {
            JSONObject configuration = new JSONObject(text);
            String applicationId = configuration.getString("application_id");
            JSONArray uris = configuration.getJSONArray("server_uris");
            String[] serverURIs = new String[uris.length()];
            for (int i = 0; i < uris.length(); i++) {
                serverURIs[i] = uris.getString(i);
            }
            dataPersistence.saveApplicationID(applicationId);
            dataPersistence.saveServerURIs(serverURIs);
        } catch (JSONException e) {
            LOG.debug("Not a configuration QR code: " + text);
            // Decoding stays on, so the camera keeps scanning for a valid code.
            messageView.setText(getString(R.string.boot_qrcode_invalid));
            return;
        }

        // Decoding is turned off, the camera stopped and the reader hidden before loading, so
        // onResume does not restart the camera.
        qrCodeReaderView.setQRDecodingEnabled(false);
        qrCodeReaderView.stopCamera();
        qrCodeView.setVisibility(View.GONE);
        loadApplication();
    }

    private String translate(String key) {
        // Uses the default locale, because no language has been chosen yet at this point.
        return TranslationManager.getInstance().getTranslationForDefaultLocale(this, key);
    }
}
