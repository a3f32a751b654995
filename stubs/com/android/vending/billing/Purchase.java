/*
 * Stand-in for Google Play in-app billing (see IabHelper): one owned item.
 */
package com.android.vending.billing;

public class Purchase {

    private final String mSku;
    private final String mDeveloperPayload;

    Purchase(String sku, String developerPayload) {
        mSku = sku;
        mDeveloperPayload = developerPayload;
    }

    String getSku() {
        return mSku;
    }

    public String getDeveloperPayload() {
        return mDeveloperPayload;
    }
}
