// Stand-in for Google Play Billing (com.android.billingclient.api), which cannot be had here in the
// form IAPManager calls. It answers unpaid: setup succeeds, no purchase and no price are known
// unless a test sets them with BillingClient.setTestPurchases / setTestPrices.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BillingClient {

    public static final class SkuType {
        public static final String INAPP = "inapp";
    }

    public static final class BillingResponseCode {
        public static final int OK = 0;
    }

    private static final int USER_CANCELED = 1;

    private static final List<String> testPurchases = new ArrayList<>();
    private static final Map<String, String> testPrices = new HashMap<>();

    /** Test hook: the SKUs the user owns (none unless a test sets them). */
    public static synchronized void setTestPurchases(List<String> skus) {
        testPurchases.clear();
        testPurchases.addAll(skus);
    }

    /** Test hook: the store price of each SKU (none unless a test sets them). */
    public static synchronized void setTestPrices(Map<String, String> prices) {
        testPrices.clear();
        testPrices.putAll(prices);
    }

    private final PurchasesUpdatedListener purchasesUpdatedListener;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    private BillingClient(PurchasesUpdatedListener listener) {
        this.purchasesUpdatedListener = listener;
    }

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public void startConnection(BillingClientStateListener listener) {
        mainHandler.post(() -> listener.onBillingSetupFinished(BillingResponseCode.OK));
    }

    /** The purchase succeeds only for a SKU a test marked as owned; otherwise the user cancels. */
    public void launchBillingFlow(Activity activity, BillingFlowParams params) {
        mainHandler.post(() -> {
            List<Purchase> purchases = ownedPurchases();
            for (Purchase purchase : purchases) {
                if (purchase.getSku().equals(params.getSku())) {
                    List<Purchase> bought = new ArrayList<>();
                    bought.add(purchase);
                    purchasesUpdatedListener.onPurchasesUpdated(BillingResponseCode.OK, bought);
                    return;
                }
            }
            purchasesUpdatedListener.onPurchasesUpdated(USER_CANCELED, null);
        });
    }

    public void queryPurchaseHistoryAsync(String skuType, PurchaseHistoryResponseListener listener) {
        mainHandler.post(() -> listener.onPurchaseHistoryResponse(BillingResponseCode.OK, ownedPurchases()));
    }

    public void querySkuDetailsAsync(SkuDetailsParams params, SkuDetailsResponseListener listener) {
        mainHandler.post(() -> {
            List<SkuDetails> details = new ArrayList<>();
            synchronized (BillingClient.class) {
                for (String sku : params.getSkusList()) {
                    if (testPrices.containsKey(sku)) {
                        details.add(new SkuDetails(sku, testPrices.get(sku)));
                    }
                }
            }
            listener.onSkuDetailsResponse(BillingResponseCode.OK, details);
        });
    }

    private static synchronized List<Purchase> ownedPurchases() {
        List<Purchase> purchases = new ArrayList<>();
        for (String sku : testPurchases) {
            purchases.add(new Purchase(sku));
        }
        return purchases;
    }

    public static final class Builder {
        private PurchasesUpdatedListener listener;

        private Builder() {
        }

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public BillingClient build() {
            return new BillingClient(listener);
        }
    }
}
