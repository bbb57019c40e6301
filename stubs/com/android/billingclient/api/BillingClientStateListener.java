// Stand-in for Google Play Billing (com.android.billingclient:billing, not served on Maven Central):
// a callback.
package com.android.billingclient.api;

public interface BillingClientStateListener {
    void onBillingSetupFinished(BillingResult billingResult);

    void onBillingServiceDisconnected();
}
