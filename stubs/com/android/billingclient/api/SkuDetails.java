// Stand-in for Google Play Billing (com.android.billingclient.api), which cannot be had here in the
// form IAPManager calls. It answers unpaid: setup succeeds, no purchase and no price are known.
package com.android.billingclient.api;

/**
 * Nothing sets sku or price in this stub, so both getters give null; the library's SkuDetails
 * reads them from its JSON.
 */
public class SkuDetails {

    private String sku;
    private String price;

    public String getSku() {
        return sku;
    }

    public String getPrice() {
        return price;
    }
}
