// Stand-in for Google Play Billing (com.android.billingclient:billing, not served on Maven Central):
// a product the app offers.
package com.android.billingclient.api;

public class ProductDetails {
    private final String productId;

    ProductDetails(String productId) {
        this.productId = productId;
    }

    public String getProductId() {
        return productId;
    }
}
