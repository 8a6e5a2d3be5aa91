/*
 * Keeps a process-wide billing state for in-app purchases of tours: which SKUs are purchased and
 * the price details of each SKU. init builds the BillingClient and starts connecting; purchase
 * uses that client, so init must run first. Once setup succeeds, purchase history and details for
 * the SKUs named by the current application's tours are queried, and each answer merges into the
 * shared set or map and triggers a local ACTION_UPDATE broadcast. On site, every SKU counts as
 * purchased.
 */
package com.aldenor.orpheodroidcontroller.managers;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchaseHistoryResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.aldenor.orpheodroidcontroller.managers.tourml.TourMLManager;
import com.aldenor.orpheodroidcontroller.managers.translation.TranslationManager;
import com.aldenor.orpheodroidmodel.tourml.extended.TourRef;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class IAPManager implements PurchasesUpdatedListener, BillingClientStateListener, PurchaseHistoryResponseListener, SkuDetailsResponseListener {

    /**
     * Resolves to "IAPManager_UPDATE"; receivers registered on the LocalBroadcastManager listen
     * for it.
     */
    public static final String ACTION_UPDATE = IAPManager.class.getSimpleName() + "_UPDATE";

    private static final String LOG_TAG = IAPManager.class.getSimpleName();
    /**
     * Eagerly created single instance; the constructor is private.
     */
    public static final IAPManager shared = new IAPManager();

    private LocalBroadcastManager broadcastManager;

    private BillingClient mBillingClient;

    private boolean isServiceConnected = false;
    /**
     * SKUs are only ever added here, from purchase updates and purchase history.
     */
    private final Set<String> purchasedSkus = new HashSet<>();
    private final Map<String, SkuDetails> productDetails = new HashMap<>();

    private IAPManager() {
        // hide
    }

    public void init(Context context) {
        Log.d(LOG_TAG, "init()");

        broadcastManager = LocalBroadcastManager.getInstance(context);

        // This manager receives purchase updates through its PurchasesUpdatedListener methods.
        mBillingClient = BillingClient.newBuilder(context)
                .setListener(this)
                .build();

        // The result arrives in onBillingSetupFinished or onBillingServiceDisconnected.
        mBillingClient.startConnection(this);
    }

    public boolean isPurchased(String sku) {
        Log.d(LOG_TAG, "isPurchased(" + sku + ")");

        // When TourMLManager reports being on site, every tour counts as purchased, whatever
        // billing says.
        if (TourMLManager.isOnSite()) {
            return true;
        }

        // False until purchase history or a purchase update has filled the set.
        return purchasedSkus.contains(sku);
    }

    public void purchase(String sku, Activity activity) {
        Log.d(LOG_TAG, "purchase(" + sku + ")");

        // When disconnected, the user sees a translated message and the connection is restarted;
        // the purchase is not retried, so the user must ask again.
        if (isServiceConnected) {
            BillingFlowParams purchaseParams = BillingFlowParams.newBuilder()
                    .setSku(sku)
                    .setType(BillingClient.SkuType.INAPP)
                    .build();
            mBillingClient.launchBillingFlow(activity, purchaseParams);
        } else {
            Toast.makeText(
                    activity,
                    TranslationManager.getInstance().getTranslationForDefaultLocale(activity, "tour_purchase_not_available"),
                    Toast.LENGTH_SHORT).show();

            mBillingClient.startConnection(this);
        }
    }

    public String buildPurchaseLabel(Context context, String sku) {
        String label = TranslationManager.getInstance().getTranslationForDefaultLocale(context, "tour_state_purchase_needed");
        String price = getPrice(sku);

        // Example: with details loaded the label is the translated text plus " - " and the price;
        // without them it is the text alone.
        if (price != null) {
            label += " - " + price;
        }

        return label;
    }

    public String getPrice(String sku) {
        Log.d(LOG_TAG, "getPrice(" + sku + ")");

        if(productDetails.containsKey(sku)) {
            // The formatted price string comes from the SkuDetails stored by onSkuDetailsResponse.
            return productDetails.get(sku).getPrice();
        }

        return null;
    }

    @Override
    public void onPurchasesUpdated(int responseCode, List<Purchase> list) {
        Log.d(LOG_TAG, "onPurchaseUpdated(" + responseCode + ")");

        // Only a successful update with a list adds SKUs and broadcasts.
        if (responseCode == BillingClient.BillingResponseCode.OK && list != null) {
            for (Purchase purchase : list) {
                purchasedSkus.add(purchase.getSku());
            }

            notifyUpdate();
        }
    }

    @Override
    public void onBillingSetupFinished(int responseCode) {
        Log.d(LOG_TAG, "onBillingSetupFinished(" + responseCode + ")");

        if (responseCode == BillingClient.BillingResponseCode.OK) {
            isServiceConnected = true;

            // Both queries need the live connection. Product details also need the current
            // application to be loaded; if it is not yet, no details are fetched and getPrice
            // keeps returning null.
            mBillingClient.queryPurchaseHistoryAsync(BillingClient.SkuType.INAPP, this);
            loadProductDetails();
        }
    }

    private void loadProductDetails() {
        Log.d(LOG_TAG, "loadProductDetails()");

        if (isServiceConnected && TourMLManager.getInstance().getCurrentApplication() != null && TourMLManager.getInstance().getCurrentApplication().getTourRefList() != null) {
            List<String> skus = new ArrayList<>();
            for (TourRef tourRef : TourMLManager.getInstance().getCurrentApplication().getTourRefList()) {
                String sku = TourMLManager.getInstance().getProperty(tourRef, "tour_in_app_purchase_sku", null);
                // Tours without a non-empty SKU property are left out of the query.
                if(sku != null && !sku.isEmpty()) {
                    skus.add(sku);
                }
            }
            SkuDetailsParams params = SkuDetailsParams.newBuilder()
                    .setType(BillingClient.SkuType.INAPP)
                    .setSkusList(skus)
                    .build();
            mBillingClient.querySkuDetailsAsync(params, this);
        }
    }

    @Override
    public void onBillingServiceDisconnected() {
        Log.d(LOG_TAG, "onBillingServiceDisconnected()");
        // The next purchase call restarts the connection.
        isServiceConnected = false;
    }

    @Override
    public void onPurchaseHistoryResponse(int responseCode, List<Purchase> purchasesList) {
        Log.d(LOG_TAG, "onPurchaseHistoryResponse(" + responseCode + ")");

        // The response code is not checked; any non-null list is merged into the purchased set.
        if (purchasesList != null) {
            for (Purchase purchase : purchasesList) {
                purchasedSkus.add(purchase.getSku());
            }

            notifyUpdate();
        }
    }

    @Override
    public void onSkuDetailsResponse(int responseCode, List<SkuDetails> skuDetailsList) {
        Log.d(LOG_TAG, "onSkuDetailsResponse(" + responseCode + ")");

        if (responseCode == BillingClient.BillingResponseCode.OK && skuDetailsList != null) {
            for (SkuDetails skuDetails : skuDetailsList) {
                Log.d(LOG_TAG, "onSkuDetailsResponse: " + skuDetails.getSku() + " => " + skuDetails.getPrice());
                // A later response replaces earlier details for the same SKU.
                productDetails.put(skuDetails.getSku(), skuDetails);
            }

            notifyUpdate();
        }
    }

    private void notifyUpdate() {
        Log.d(LOG_TAG, "notifyUpdate()");

        // Null before init, so nothing is broadcast then.
        if (broadcastManager != null) {
            broadcastManager.sendBroadcast(new Intent(IAPManager.ACTION_UPDATE));
        }
    }
}
