/*
 * Builds a stop popup entirely inside onCreateView. It loads popup_description_text as html into a
 * transparent WebView and applies popup_background_color to the root layout. It loads the image of
 * each stop asset ref that matches a tour asset. The close button asks the hosting activity to
 * close its last popup. The lifecycle and MenuFragment overrides add nothing beyond calling super.
 */
package com.aldenor.orpheodroidui.menu.fragments.popup;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.aldenor.orpheodroidcontroller.persistence.PersistenceHandler;
import com.aldenor.orpheodroidmodel.SourceDB;
import com.aldenor.orpheodroidmodel.tourml.Asset;
import com.aldenor.orpheodroidmodel.tourml.AssetRef;
import com.aldenor.orpheodroidmodel.tourml.Property;
import com.aldenor.orpheodroidui.R;
import com.aldenor.orpheodroidui.menu.IMenuActivityCallback;
import com.aldenor.orpheodroidui.menu.MenuFragment;
import com.aldenor.orpheodroidutils.ImageFactory;
import com.aldenor.orpheodroidutils.StringFormat;

public class StopPopupFragment extends MenuFragment {
    private ImageView image;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        View root = inflater.inflate(R.layout.stop_popup, container, false);

        RelativeLayout root_element = (RelativeLayout) root.findViewById(R.id.stop_popup_layout);
        ImageView close = (ImageView) root.findViewById(R.id.stop_popup_close);
        image = (ImageView) root.findViewById(R.id.stop_popup_imageview);

        WebView webview = (WebView) root.findViewById(R.id.stop_popup_webview);
        webview.setWebViewClient(new WebViewClient());
        webview.getSettings().setJavaScriptEnabled(true);
        webview.getSettings().setBuiltInZoomControls(false);
        webview.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);

        if (mStop.getPropertySet() != null && mStop.getPropertySet().getList() != null) {
            for (Property property : mStop.getPropertySet().getList()) {
                // Names are matched case-insensitively; when several description properties exist,
                // each one reloads the WebView and the last one wins.
                if (property.getName().equalsIgnoreCase("popup_description_text")) {
                    String HTML = StringFormat.embbedHTMLString(property.getProperty(), getContext(), R.dimen.textBody1, R.dimen.webviewPadding);
                    webview.loadDataWithBaseURL("file://" + getContext().getExternalFilesDir(null), HTML, "text/html", "utf-8", null);
                    webview.setBackgroundColor(Color.TRANSPARENT);

                    // disabling the H/W acceleration
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                        webview.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
                    }
                }

                if (property.getName().equalsIgnoreCase("popup_background_color")) {
                    // The value must be a decimal ARGB int string, e.g. "-16777216" gives
                    // 0xFF000000, opaque black.
                    root_element.setBackgroundColor(Integer.parseInt(property.getProperty()));
                }
            }
        }

        // Each asset ref is compared with every tour asset by id, and only the first source of a
        // matching asset is loaded. When several assets match, each callback sets the same
        // ImageView, so the last bitmap to arrive is shown.
        if (mStop.getAssetRefList() != null) {
            for (AssetRef assetRef : mStop.getAssetRefList()) {
                for (Asset asset : mTour.getAssetList()) {
                    if (assetRef.getId().equals(asset.getId())) {
                        dataPersistence.getSourceByUri(asset.getSourceList().get(0).getUri(), new PersistenceHandler() {
                            @Override
                            public void onSuccessLoadSource(SourceDB sourceDB) {
                                if (sourceDB != null) {
                                    final Bitmap bitmap = ImageFactory.createBitmapFromFilePath(getContext(), sourceDB.getFilePath());
                                    if (bitmap != null)
                                        image.setImageBitmap(bitmap);
                                }
                            }
                        });
                    }
                }
            }
        }

        // Close delegates to onCloseClicked, which needs the activity to implement
        // IMenuActivityCallback.
        close.setOnClickListener(v -> onCloseClicked(v));

        return root;
    }

    private void onCloseClicked(View v) {
        // close popup window
        if (!(getActivity() instanceof IMenuActivityCallback)) return;
        ((IMenuActivityCallback)getActivity()).closeLastPopUpFragment();
    }

    /**
     * The popup keeps no state to clear or refresh and does not change the action bar, so these
     * overrides only call super or do nothing.
     */
    @Override
    public void onDestroy() { super.onDestroy(); }
    @Override
    public void onResume() { super.onResume(); }
    @Override
    public void clear() { }
    @Override
    public void refresh() { }
    @Override
    protected void updateActionBar() { }
}
