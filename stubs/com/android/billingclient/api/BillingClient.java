// Stand-in for Google Play Billing (com.android.billingclient.api), which cannot be had here in the
// form IAPManager calls. It answers unpaid: setup succeeds, no purchase and no price are known.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;

public class BillingClient {

    public static final class SkuType {
        public static final String INAPP = "inapp";
    }

    public static final class BillingResponseCode {
        public static final int OK = 0;
    }

    private static final int USER_CANCELED = 1;

    private final PurchasesUpdatedListener purchasesUpdatedListener;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    private BillingClient(PurchasesUpdatedListener listener) {
        this.purchasesUpdatedListener = listener;
    }

    /**
     * The context is unused in this stub.
     */
    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public void startConnection(BillingClientStateListener listener) {
        mainHandler.post(() -> listener.onBillingSetupFinished(BillingResponseCode.OK));
    }

    /** The user cancels every purchase. */
    public void launchBillingFlow(Activity activity, BillingFlowParams params) {
        // Ignores the activity and params and, unlike Play Billing, never shows a purchase screen:
        // it posts code 1 with null purchases.
        mainHandler.post(() -> purchasesUpdatedListener.onPurchasesUpdated(USER_CANCELED, null));
    }

    public void queryPurchaseHistoryAsync(String skuType, PurchaseHistoryResponseListener listener) {
        mainHandler.post(() -> listener.onPurchaseHistoryResponse(BillingResponseCode.OK, new ArrayList<>()));
    }

    public void querySkuDetailsAsync(SkuDetailsParams params, SkuDetailsResponseListener listener) {
        mainHandler.post(() -> listener.onSkuDetailsResponse(BillingResponseCode.OK, new ArrayList<>()));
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
