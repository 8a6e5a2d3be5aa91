// Stand-in for Google Play Billing (com.android.billingclient.api), which cannot be had here in the
// form IAPManager calls. It answers unpaid: setup succeeds, no purchase and no price are known.
package com.android.billingclient.api;

public interface BillingClientStateListener {

    void onBillingSetupFinished(int responseCode);

    void onBillingServiceDisconnected();
}
