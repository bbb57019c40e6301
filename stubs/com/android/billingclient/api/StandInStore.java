// Stand-in for Google Play Billing (com.android.billingclient:billing, not served on Maven Central):
// what the stand-in store knows: which running app may pay (none unless a test sets it; a new app
// instance, e.g. the next test's, is unpaid again) and the purchases it made. Nothing in the app
// calls setPaid.
package com.android.billingclient.api;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public final class StandInStore {
    private static Context paidApp;
    private static final List<Purchase> purchases = new ArrayList<>();

    private StandInStore() {
    }

    /** Tests only: this app may pay (the flow completes) and owns the given products. */
    public static synchronized void setPaid(Context context, String... ownedProductIds) {
        paidApp = context.getApplicationContext();
        purchases.clear();
        for (String id : ownedProductIds) {
            buy(id);
        }
    }

    static synchronized boolean isPaid(Context context) {
        return paidApp != null && paidApp == context.getApplicationContext();
    }

    static synchronized Purchase buy(String productId) {
        Purchase purchase = new Purchase(productId, "token-" + productId + "-" + purchases.size());
        purchases.add(purchase);
        return purchase;
    }

    static synchronized List<Purchase> ownedPurchases(Context context, String productType) {
        return isPaid(context) && BillingClient.ProductType.INAPP.equals(productType) ? new ArrayList<>(purchases) : new ArrayList<>();
    }

    static synchronized boolean acknowledge(String token) {
        for (Purchase purchase : purchases) {
            if (purchase.getPurchaseToken().equals(token)) {
                purchase.acknowledged = true;
                return true;
            }
        }
        return false;
    }
}
