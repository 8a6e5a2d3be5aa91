/*
 * Loads a stop's 360 page into a WebView once the matching asset is downloaded. initStopActivity
 * sets up the WebView and asks DownloadManager for the stop's assets. Each downloaded asset whose
 * ref usage is "360" is passed on the UI thread to launchPOI. That method resolves the asset's
 * first source through the file persistence and loads 360.html from the extracted folder. The
 * WebView follows the activity's pause and resume and is destroyed on back or destroy; the field
 * is never cleared.
 */
package com.aldenor.orpheodroidui.stop.m360;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.aldenor.orpheodroidcontroller.download.bg.DownloadAsset;
import com.aldenor.orpheodroidcontroller.download.bg.DownloadAssetHandler;
import com.aldenor.orpheodroidcontroller.download.bg.DownloadManager;
import com.aldenor.orpheodroidcontroller.persistence.IDataPersistence;
import com.aldenor.orpheodroidcontroller.persistence.PersistenceHandler;
import com.aldenor.orpheodroidcontroller.persistence.files.DataFilesPersistence;
import com.aldenor.orpheodroidmodel.SourceDB;
import com.aldenor.orpheodroidmodel.tourml.Asset;
import com.aldenor.orpheodroidui.R;
import com.aldenor.orpheodroidui.managers.VisioguideManager;
import com.aldenor.orpheodroidui.stop.StopActivity;

public class Stop360Activity extends StopActivity {
    private WebView mWebview;
    private IDataPersistence dataPersistence;
    private ProgressBar mProgressBar;

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);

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
     * Empty because the WebView is paused and resumed in onPause and onResume.
     */
    @Override
    public void pause() {

    }

    @Override
    public void resume() {

    }

    @Override
    protected void initStopActivity(Bundle savedInstanceState) {
        setContentView(R.layout.stop_360);

        mWebview = (WebView) findViewById(R.id.stop_360_webview);
        mProgressBar = (ProgressBar) findViewById(R.id.stop_360_progressbar);

        mWebview.setWebViewClient(new WebViewClient() {
            public void onPageFinished(WebView view, String url) {
                mProgressBar.setVisibility(View.GONE);
            }
        });
        mWebview.getSettings().setJavaScriptEnabled(true);
        mWebview.getSettings().setAppCacheEnabled(false);
        mWebview.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        mWebview.getSettings().setPluginState(WebSettings.PluginState.ON);
        mWebview.getSettings().setBuiltInZoomControls(true);
        mWebview.getSettings().setAllowFileAccess(true);
        mWebview.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        mWebview.getSettings().setAllowFileAccessFromFileURLs(true);
        mWebview.getSettings().setAllowUniversalAccessFromFileURLs(false);
        // Honors the page's viewport tag and zooms out so the page fits the screen width; the
        // krpano screen turns both off.
        mWebview.getSettings().setUseWideViewPort(true);
        mWebview.getSettings().setLoadWithOverviewMode(true);
        mWebview.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
        dataPersistence = new DataFilesPersistence(this);

        // Nothing downloads, and the WebView stays blank, if either list is null.
        if(mStop.getAssetRefList() != null && mTour.getAssetList() != null)
            DownloadManager.getInstance().downloadStopAssets(this, mTour, mStop,dataPersistence, new DownloadAssetHandler() {

                @Override
                public void onStartDownload() {
                    Log.d("360", "Download started");
                }

                @Override
                public void onDownloadedAsset(DownloadAsset downloadAsset) {
                    // Runs for each downloaded asset, so if several have usage "360", each one
                    // loads and the last load shown wins.
                    if(downloadAsset.getAssetRef().getUsage().equals("360")) {
                        Log.d("360", "360 is ready");
                        // Hops to the UI thread because WebView calls must run there.
                        runOnUiThread(()-> launchPOI(downloadAsset.getAsset()));
                    }
                }
            });
    }


    private void launchPOI(Asset asset) {
        // Only the first source is used; its stored file path leads to the extracted page.
        if(asset.getSourceList() !=null && asset.getSourceList().get(0) != null)
            dataPersistence.getSourceByUri(asset.getSourceList().get(0).getUri(), new PersistenceHandler() {
                public void onSuccessLoadSource(SourceDB sourceDB) {
                    Log.d(getClass().getSimpleName(), "asset.getFilePath() " + sourceDB.getFilePath());
                    displayHTML(sourceDB);
                }
            });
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

    }

    @Override
    public void onDestroy(){
        // The superclass runs first here; the WebView is destroyed afterwards and the field keeps
        // its reference.
        super.onDestroy();
        if(mWebview != null) {
            mWebview.destroy();
        }
    }

    @Override
    public void onBackPressed(){
        // There is no null check, and finish leads to onDestroy, which calls destroy on the same
        // instance again.
        mWebview.destroy();
        finish();
    }

    private void displayHTML(SourceDB source){
        // The downloaded zip is extracted into a matching folder under "zips"
        String sourceKRPANOPath =source.getFilePath().replace("assets", "zips").replace(".zip","")+"/";
        Log.d(getClass().getSimpleName(), "sourceKRPANOPath html " + sourceKRPANOPath + "360.html");

        mWebview.loadUrl("file://"+sourceKRPANOPath+"360.html");

    }




}
