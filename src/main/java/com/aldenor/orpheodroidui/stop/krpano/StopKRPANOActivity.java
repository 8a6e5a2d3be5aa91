/*
 * Shows a stop's panorama package in a WebView once its files are on the device. initStopActivity
 * sets up the WebView and progress bar, then asks DownloadManager for the stop's assets. When
 * every asset has arrived, the asset named "krpano" is looked up on the UI thread. Its first
 * source is resolved through the file persistence, and the page 360.html in its extracted folder
 * is loaded. The WebView is paused and resumed with the activity and destroyed on back or destroy,
 * after which the field is null and later calls skip it.
 */
package com.aldenor.orpheodroidui.stop.krpano;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.aldenor.orpheodroidcontroller.download.bg.DownloadAssetHandler;
import com.aldenor.orpheodroidcontroller.download.bg.DownloadManager;
import com.aldenor.orpheodroidcontroller.managers.tourml.TourMLManager;
import com.aldenor.orpheodroidcontroller.persistence.IDataPersistence;
import com.aldenor.orpheodroidcontroller.persistence.PersistenceHandler;
import com.aldenor.orpheodroidcontroller.persistence.files.DataFilesPersistence;
import com.aldenor.orpheodroidmodel.SourceDB;
import com.aldenor.orpheodroidmodel.tourml.Asset;
import com.aldenor.orpheodroidui.R;
import com.aldenor.orpheodroidui.managers.VisioguideManager;
import com.aldenor.orpheodroidui.stop.StopActivity;

public class StopKRPANOActivity extends StopActivity {
    /**
     * Set in initStopActivity and nulled by destroyWebView, so every later use must check for
     * null.
     */
    private WebView mWebview;
    private RelativeLayout containerView;
    private IDataPersistence dataPersistence;
    /**
     * Assigned after the WebViewClient is installed, which is fine because onPageFinished can only
     * fire once a load starts, and that happens only after the download finishes.
     */
    private ProgressBar mProgressBar;

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);

        // In visioguide mode with the resource flag set, losing window focus broadcasts
        // ACTION_CLOSE_SYSTEM_DIALOGS, so a system dialog that took focus is dismissed.
        if(VisioguideManager.isVisioguide(this) && getResources().getBoolean(R.bool.visio_disable_power_button) == true) {
            if (!hasFocus) {
                Intent closeDialog = new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
                sendBroadcast(closeDialog);
            }
        }
    }

    @Override
    public void finishActivity() {
        finish();
    }
    /**
     * Empty because the WebView follows the activity's own onPause and onResume below.
     */
    @Override
    public void pause() {
    }
    @Override
    public void resume() {
    }

    @Override
    protected void initStopActivity(Bundle savedInstanceState) {
        setContentView(R.layout.stop_krpano);
        containerView = (RelativeLayout) findViewById(R.id.stop_krpano_layout);

        mWebview = (WebView) findViewById(R.id.stop_krpano_webview);

        mWebview.setWebViewClient(new WebViewClient() {
            public void onPageFinished(WebView view, String url) {
                mProgressBar.setVisibility(View.GONE);
            }
        });

        // The local page needs JavaScript and must read sibling files through file URLs, while
        // universal access from file URLs stays off.
        mWebview.getSettings().setJavaScriptEnabled(true);
        mWebview.getSettings().setPluginState(WebSettings.PluginState.ON);
        mWebview.getSettings().setAppCacheEnabled(false);
        // Pages are never served from the WebView cache.
        mWebview.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        mWebview.getSettings().setBuiltInZoomControls(true);
        mWebview.getSettings().setAllowFileAccess(true);
        mWebview.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        mWebview.getSettings().setAllowFileAccessFromFileURLs(true);
        mWebview.getSettings().setAllowUniversalAccessFromFileURLs(false);
        mWebview.getSettings().setUseWideViewPort(false);
        mWebview.getSettings().setLoadWithOverviewMode(false);
        // Media in the panorama may start without a user tap.
        mWebview.getSettings().setMediaPlaybackRequiresUserGesture(false);
        mWebview.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
        mWebview.setBackgroundColor(Color.BLACK);

        mProgressBar = (ProgressBar) findViewById(R.id.stop_krpano_progressbar);
        dataPersistence = new DataFilesPersistence(this);

        // If either list is null, no download starts and nothing is ever loaded into the WebView.
        if(mStop.getAssetRefList() != null && mTour.getAssetList() != null)
            DownloadManager.getInstance().downloadStopAssets(this, mTour, mStop, dataPersistence, new DownloadAssetHandler() {

                @Override
                public void onStartDownload() {
                    Log.d("KRPANO-", "Download Started mStop ID = "+mStop.getId());
                }

                @Override
                public void onDownloadedAllAssets() {
                    // The download callback may arrive off the main thread, and WebView calls must
                    // run on the UI thread.
                    runOnUiThread(()-> {
                        Asset krpanoAsset = TourMLManager.getInstance().getAsset(mTour, mStop, "krpano");
                        // With no "krpano" asset, the WebView stays empty.
                        if(krpanoAsset != null){
                            launchKRPANO(krpanoAsset);
                        }
                    });
                }
            });
    }

    private void launchKRPANO(Asset asset) {
        // Only the first source is used; its URI is resolved to a stored SourceDB whose file path
        // locates the package.
        if(asset.getSourceList() !=null && asset.getSourceList().get(0) != null)
            dataPersistence.getSourceByUri(asset.getSourceList().get(0).getUri(), new PersistenceHandler() {
                public void onSuccessLoadSource(SourceDB sourceDB) {
                    Log.d(getClass().getSimpleName(), "asset.getFilePath() " + sourceDB.getFilePath());
                    displayHTML(sourceDB);
                }
            });
    }



    @Override
    protected void onStart() {
        super.onStart();
        // Keeps the screen on while the activity is visible; onStop releases this.
        containerView.setKeepScreenOn(true);
    }

    @Override
    protected void onStop() {
        super.onStop();
        containerView.setKeepScreenOn(false);
    }


    @Override
    public void onPause(){
        super.onPause();
        if(mWebview != null) {

            mWebview.onPause();
        }
    }

    @Override
    public void onResume(){
        super.onResume();
        if(mWebview != null){
            mWebview.onResume();
        }
        // Reports this screen to Firebase Analytics on each resume, using one string for both the
        // screen name and the class override.
        FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(this);
        firebaseAnalytics.setCurrentScreen(this, getResources().getString(R.string.analytics_screen_poi_krpano), getResources().getString(R.string.analytics_screen_poi_krpano));
    }

    @Override
    public void onDestroy(){
        // Releases the WebView before the superclass teardown.
        destroyWebView();
        super.onDestroy();
    }

    @Override
    public void onBackPressed(){
        // The later onDestroy calls destroyWebView again, which returns at once because the field
        // is already null.
        destroyWebView();
        finish();

    }

    private void displayHTML(SourceDB source){
        // The downloaded zip is extracted into a matching folder under "zips"
        String sourceKRPANOPath =source.getFilePath().replace("assets", "zips").replace(".zip","")+"/";

        // Covers a source lookup that calls back after back was pressed and the WebView was
        // destroyed.
        if(mWebview == null) return;
        mWebview.loadUrl("file://"+sourceKRPANOPath+"360.html");

    }

    public void destroyWebView() {

        if(mWebview == null) return;

        // Pauses before destroying so playback and timers stop first.
        mWebview.onPause();

        mWebview.destroy();

        // Null out the reference so that you don't end up re-using it.
        mWebview = null;
    }
}
