package com.android.vending.billing;

/**
 * Test code only: makes the billing stand-in's store own the premium item, or nothing again.
 */
public final class PaidStore {

    private PaidStore() {
    }

    public static void ownPremium() {
        IabHelper.STORE_FOR_TESTS.addPurchase(new Purchase("premium_purchase", "restored"));
    }

    public static void ownNothing() {
        IabHelper.STORE_FOR_TESTS.clear();
    }
}
