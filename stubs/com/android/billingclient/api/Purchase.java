// Stand-in for Google Play Billing (com.android.billingclient:billing, not served on Maven Central):
// an owned product.
package com.android.billingclient.api;

import java.util.Collections;
import java.util.List;

/**
 * An owned product whose state is always PURCHASED here, unlike Play Billing, where a pending
 * purchase reports PENDING.
 */
public class Purchase {
    public @interface PurchaseState {
        int PURCHASED = 1;
        int PENDING = 2;
    }

    private final String productId;
    private final String purchaseToken;
    boolean acknowledged;

    Purchase(String productId, String purchaseToken) {
        this.productId = productId;
        this.purchaseToken = purchaseToken;
    }

    public List<String> getProducts() {
        return Collections.singletonList(productId);
    }

    public int getPurchaseState() {
        return PurchaseState.PURCHASED;
    }

    public String getPurchaseToken() {
        return purchaseToken;
    }

    public boolean isAcknowledged() {
        return acknowledged;
    }
}
