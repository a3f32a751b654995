/*
 * Stand-in for Google Play in-app billing (see IabHelper): the items the user owns.
 */
package com.android.vending.billing;

import java.util.HashMap;
import java.util.Map;

public class Inventory {

    private final Map<String, Purchase> mPurchases = new HashMap<>();

    void addPurchase(Purchase purchase) {
        mPurchases.put(purchase.getSku(), purchase);
    }

    void clear() {
        mPurchases.clear();
    }

    public int getInventorySize() {
        return mPurchases.size();
    }

    public Purchase getPurchase(String sku) {
        return mPurchases.get(sku);
    }
}
