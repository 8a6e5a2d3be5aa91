/*
 * Shows a stop's news page in a WebView. onCreateView sets up the WebView and starts a worker
 * thread. That thread loads the background image and copies the stop's html, colour and url
 * properties into fields, then posts loadWebView to the UI thread. The action bar back button
 * resets the WebView to its start page, and BrowserWebViewClient clears the history once that page
 * finishes. With no web history, back finishes the activity unless it is the task root.
 */
package com.aldenor.orpheodroidui.menu.fragments.news;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.aldenor.orpheodroidcontroller.managers.theme.ThemeManager;
import com.aldenor.orpheodroidcontroller.managers.tourml.TourMLManager;
import com.aldenor.orpheodroidcontroller.persistence.PersistenceHandler;
import com.aldenor.orpheodroidmodel.SourceDB;
import com.aldenor.orpheodroidmodel.tourml.Property;
import com.aldenor.orpheodroidmodel.tourml.Source;
import com.aldenor.orpheodroidui.R;
import com.aldenor.orpheodroidui.menu.MenuFragment;
import com.aldenor.orpheodroidui.navigation.IBrateriaActionBar;
import com.aldenor.orpheodroidutils.ImageFactory;
import com.aldenor.orpheodroidutils.StringFormat;

public class StopNewsFragment extends MenuFragment {
    private RelativeLayout mLayout;
    private WebView mWebview;
    /**
     * Wrapped page built by loadWebView, kept so the back listener can reload it without
     * rebuilding it.
     */
    private String HTML;
    /**
     * Set by the back listener and reset by onPageFinished, so history is cleared only once, after
     * the start page reloads.
     */
    private boolean clearHistory = false;
    ImageView mBackground;

    /**
     * Written by the worker thread in onCreateView and read by loadWebView after it is posted to
     * the UI thread; content stays null when the stop has no html property.
     */
    String content = null, bgColor = null, textColor = "white", url;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        long t0 = System.currentTimeMillis();
        View root = inflater.inflate(R.layout.stop_news, container, false);

        mLayout = (RelativeLayout) root.findViewById(R.id.stop_html_layout);
        mBackground = root.findViewById(R.id.stop_html_background_imageview);
        mWebview = (WebView) root.findViewById(R.id.stop_html_webview);
        mWebview.setWebViewClient(new BrowserWebViewClient());
        mWebview.getSettings().setJavaScriptEnabled(true);
        mWebview.getSettings().setBuiltInZoomControls(false);
        mWebview.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);

        // WebView storage goes under the app-private databases directory.
        String dbPath = getContext().getApplicationContext().getDir("databases", Context.MODE_PRIVATE).getPath();
        mWebview.getSettings().setDatabasePath(dbPath);
        mWebview.getSettings().setDomStorageEnabled(true);

        // Runs off the UI thread. Each view change is posted with runOnUiThread and skipped when
        // getActivity() is null, so a detached fragment touches no views.
        new Thread(() -> {
            // Background image
            Source source = TourMLManager.getInstance().getSource(mTour, mStop, "background_image");
            String uri = source != null ? source.getUri() : null;
            // Falls back to the theme's asset when the stop has no background_image source or that
            // source has no uri.
            if (uri == null) uri = ThemeManager.getInstance().getAssetUri("theme_html_bg_image");
            if (uri != null) {
                dataPersistence.getSourceByUri(uri, new PersistenceHandler() {
                    @Override
                    public void onSuccessLoadSource(SourceDB sourceDB) {
                        if (sourceDB != null) {
                            final Bitmap bitmap = ImageFactory.createBitmapFromFilePath(getContext(), sourceDB.getFilePath());
                            if (bitmap != null) {
                                if (getActivity() != null)
                                    getActivity().runOnUiThread(() -> mBackground.setImageBitmap(bitmap));
                            }
                        }
                    }
                });
            }

            if (getActivity() != null)
                getActivity().runOnUiThread(this::updateActionBar);

            // Later duplicates overwrite earlier ones: if both url and url_android are present,
            // the one later in the list wins. A null url value is ignored, but a null html or
            // colour value overwrites.
            if (mStop.getPropertySet() != null && mStop.getPropertySet().getList() != null) {

                for (Property property : mStop.getPropertySet().getList()) {

                    if (property.getName().equals("html"))
                        content = property.getProperty();

                    if (property.getName().equals("poi_bg_color"))
                        bgColor = property.getProperty();

                    if (property.getName().equals("poi_text_color"))
                        textColor = property.getProperty();

                    if (property.getName().equalsIgnoreCase("url") ||
                            property.getName().equalsIgnoreCase("url_android"))
                        if (property.getProperty() != null)
                            url = property.getProperty();
                }
            }
            // Posted after the loop, so loadWebView sees the final property values.
            if (getActivity() != null)
                getActivity().runOnUiThread(this::loadWebView);
        }).start();

        // Measures only the view setup, because the worker thread keeps running after this method
        // returns.
        Log.d(getClass().getSimpleName(), "LOAD HTML TIME = " + (System.currentTimeMillis() - t0) + " ms");
        return root;
    }

    private void loadWebView() {

        HTML = StringFormat.embbedHTMLString(content, getContext(), R.dimen.textBody1, R.dimen.webviewPadding);

        // A url property takes precedence over the html content.
        if (url != null)
            mWebview.loadUrl(url);
        else
            mWebview.loadDataWithBaseURL("file://" + getContext().getExternalFilesDir(null), HTML, "text/html", "utf-8", null);

        // Null or "0" selects the app's html_bg colour. Any other value is parsed as a decimal
        // ARGB int, e.g. "-1" gives 0xFFFFFFFF, opaque white.
        if (bgColor == null || bgColor.equalsIgnoreCase("0"))
            mWebview.setBackgroundColor(getResources().getColor(R.color.html_bg));
        else
            mWebview.setBackgroundColor(Integer.parseInt(bgColor));

    }

    @Override
    public void onResume() {
        super.onResume();
        // Re-runs the action bar setup each time the fragment resumes.
        refresh();

        if (getActivity() != null) {
            FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(getActivity());
            mFirebaseAnalytics.setCurrentScreen(getActivity(),
                    getResources().getString(R.string.analytics_screen_news),
                    getResources().getString(R.string.analytics_screen_news));
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onStop() {
        super.onStop();
        try {
            // Exceptions from clear are printed and not rethrown, so onStop always completes.
            clear();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void clear() {
    }

    @Override
    public void refresh() {
        // update the action bar
        updateActionBar();

        // A zero-delay post makes requestLayout run after the current UI message, and only when
        // the resource flag asks for forced redraws.
        if (isAdded() && getResources().getBoolean(R.bool.menu_force_fragments_redraw_layout)) {
            if (mLayout != null) mLayout.postDelayed(() -> mLayout.requestLayout(), 0);
        }
    }

    @Override
    protected void updateActionBar() {
        super.updateActionBar();

        // Only the current fragment configures the shared action bar, so a hidden fragment cannot
        // override it.
        if (brateriaActivityCallback != null &&
                brateriaActivityCallback.isCurrentFragment(this)) {
            IBrateriaActionBar actionBar = brateriaActivityCallback.getBrateriaActionBar();

            // canGoBack becomes true once the user follows a link away from the start page.
            if (mWebview.canGoBack()) {
                actionBar.displayBack(true);
                actionBar.setOnClickBackListener(l -> {
                    // Back does not step through history; it reloads the start page and flags
                    // onPageFinished to clear history, after which canGoBack is false again.
                    clearHistory = true;

                    if (url != null) {
                        mWebview.loadUrl(url);
                    } else {
                        mWebview.loadDataWithBaseURL("file://" + getContext().getExternalFilesDir(null), HTML, "text/html", "utf-8", null);
                    }
                });
            } else {
                // With no web history, back closes the activity if it is not the task root; at the
                // task root the back button is hidden.
                if (getActivity() != null && !getActivity().isTaskRoot()) {
                    actionBar.displayBack(true);
                    actionBar.setOnClickBackListener(v -> {
                        getActivity().finish();
                    });
                } else {
                    actionBar.displayBack(false);
                }
            }
        }
    }

    private class BrowserWebViewClient extends WebViewClient {

        public BrowserWebViewClient() {
            super();
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            return super.shouldOverrideUrlLoading(view, url);
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);

            // Clearing happens here, after the reload finishes, so the start page stays as the
            // only entry.
            if (clearHistory) {
                clearHistory = false;
                view.clearHistory();
            }

            // Refreshes the back button after every page load: it appears once a link is followed
            // and disappears after a reset.
            updateActionBar();
        }
    }
}
