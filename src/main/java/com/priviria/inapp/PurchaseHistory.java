package com.priviria.inapp;

import android.content.Context;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryPurchasesParams;
import com.priviria.utils.Utils;

import java.util.List;

/**
 * Asks the billing client which products this account owns. The premium product id is also the
 * name of the preference Utils.isPremium() reads; it is written here only, and only as true, when
 * an owned purchase of the product is found.
 */
public class PurchaseHistory implements PurchasesUpdatedListener {
    public static final String PREMIUM_ID = "remove_ads_2020_06";

    private final Context context;
    private BillingClient billingClient;

    public PurchaseHistory(Context context) {
        this.context = context;
    }

    public void initBillingClient() {
        billingClient = BillingClient.newBuilder(context)
                .setListener(this)
                .enablePendingPurchases()
                .build();
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    queryPurchases();
                } else {
                    billingClient.endConnection();
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
            }
        });
    }

    private void queryPurchases() {
        QueryPurchasesParams params = QueryPurchasesParams.newBuilder()
                .setProductType(BillingClient.ProductType.INAPP)
                .build();
        billingClient.queryPurchasesAsync(params, (billingResult, purchases) -> {
            if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                savePurchases(billingClient, purchases);
            }
            billingClient.endConnection();
        });
    }

    /**
     * Stores the premium state when the list holds a completed purchase of the premium product, and
     * acknowledges it if that is still open. Returns whether it did.
     */
    static boolean savePurchases(BillingClient client, List<Purchase> purchases) {
        boolean premium = false;
        if (purchases != null) {
            for (Purchase purchase : purchases) {
                if (purchase.getProducts().contains(PREMIUM_ID)
                        && purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                    premium = true;
                    if (!purchase.isAcknowledged()) {
                        client.acknowledgePurchase(AcknowledgePurchaseParams.newBuilder()
                                .setPurchaseToken(purchase.getPurchaseToken())
                                .build(), billingResult -> {
                        });
                    }
                }
            }
        }
        if (premium) {
            Utils.savePrefs(PREMIUM_ID, true);
        }
        return premium;
    }

    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
        // No purchase flow is started from here; BillingActivity handles its own.
    }
}
