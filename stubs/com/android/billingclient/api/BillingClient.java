// Stand-in for Google Play Billing (com.android.billingclient:billing, not served on Maven Central):
// a plain store that answers "unpaid": no purchase is owned and a purchase flow does not complete.
// Only test code turns it to paid (StandInStore.setPaid). Callbacks come on the main thread, as
// Play's do.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class BillingClient {

    public @interface BillingResponseCode {
        int OK = 0;
        int USER_CANCELED = 1;
        int SERVICE_UNAVAILABLE = 2;
        int BILLING_UNAVAILABLE = 3;
        int ERROR = 6;
    }

    public @interface ProductType {
        String INAPP = "inapp";
    }

    private final Context context;
    private final PurchasesUpdatedListener listener;
    private final Handler main = new Handler(Looper.getMainLooper());
    private boolean ready;

    private BillingClient(Context context, PurchasesUpdatedListener listener) {
        this.context = context;
        this.listener = listener;
    }

    public static Builder newBuilder(Context context) {
        return new Builder(context);
    }

    public static class Builder {
        private final Context context;
        private PurchasesUpdatedListener listener;

        private Builder(Context context) {
            this.context = context;
        }

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public Builder enablePendingPurchases() {
            return this;
        }

        public BillingClient build() {
            if (listener == null) {
                throw new IllegalArgumentException("Please provide a valid listener for purchases updates.");
            }
            return new BillingClient(context, listener);
        }
    }

    public void startConnection(BillingClientStateListener stateListener) {
        ready = true;
        main.post(() -> stateListener.onBillingSetupFinished(new BillingResult(BillingResponseCode.OK, "")));
    }

    public void endConnection() {
        ready = false;
    }

    public void queryPurchasesAsync(QueryPurchasesParams params, PurchasesResponseListener responseListener) {
        if (!ready) {
            main.post(() -> responseListener.onQueryPurchasesResponse(new BillingResult(BillingResponseCode.SERVICE_UNAVAILABLE, "Not connected."), new ArrayList<>()));
            return;
        }
        List<Purchase> owned = StandInStore.ownedPurchases(context, params.getProductType());
        main.post(() -> responseListener.onQueryPurchasesResponse(new BillingResult(BillingResponseCode.OK, ""), owned));
    }

    public void queryProductDetailsAsync(QueryProductDetailsParams params, ProductDetailsResponseListener responseListener) {
        List<ProductDetails> details = new ArrayList<>();
        for (QueryProductDetailsParams.Product product : params.getProductList()) {
            details.add(new ProductDetails(product.getProductId()));
        }
        int code = ready ? BillingResponseCode.OK : BillingResponseCode.SERVICE_UNAVAILABLE;
        main.post(() -> responseListener.onProductDetailsResponse(new BillingResult(code, ""), ready ? details : new ArrayList<>()));
    }

    /** Unpaid: there is no Play store to pay at, so the flow does not start. Paid (tests only): it completes. */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        if (!ready) {
            return new BillingResult(BillingResponseCode.SERVICE_UNAVAILABLE, "Not connected.");
        }
        if (!StandInStore.isPaid(context)) {
            return new BillingResult(BillingResponseCode.BILLING_UNAVAILABLE, "Google Play billing is not available.");
        }
        List<Purchase> bought = new ArrayList<>();
        for (ProductDetails details : params.getProductDetails()) {
            bought.add(StandInStore.buy(details.getProductId()));
        }
        main.post(() -> listener.onPurchasesUpdated(new BillingResult(BillingResponseCode.OK, ""), bought));
        return new BillingResult(BillingResponseCode.OK, "");
    }

    public void acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener responseListener) {
        int code = StandInStore.acknowledge(params.getPurchaseToken()) ? BillingResponseCode.OK : BillingResponseCode.ERROR;
        main.post(() -> responseListener.onAcknowledgePurchaseResponse(new BillingResult(code, "")));
    }
}
