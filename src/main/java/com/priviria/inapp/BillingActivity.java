/*
 * Connects a billing client as soon as the screen is created. Once the connection is ready, it
 * asks for the details of the premium in-app product, and only then enables the buy button. A tap
 * starts the purchase flow with those stored details. The outcome comes back later through
 * onPurchasesUpdated, which passes the purchases to PurchaseHistory.savePurchases and closes the
 * screen only when that reports a completed premium purchase. A failure at any step only shows a
 * message in the info text, and the connection is ended when the activity is destroyed.
 */
package com.priviria.inapp;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.priviria.decodiary.BaseActivity;
import com.priviria.decodiary.R;
import com.priviria.utils.Utils;

import java.util.Collections;
import java.util.List;

/**
 * Purchase screen opened from the settings' buy row. It offers the premium product once the
 * billing client has described it. The result is RESULT_OK only after a completed purchase, which
 * PurchaseHistory stores; any other answer is reported on the screen and the result stays
 * cancelled.
 */
public class BillingActivity extends BaseActivity implements PurchasesUpdatedListener {
    private BillingClient billingClient;
    private ProductDetails premiumDetails;
    private TextView billing_info, billing_buy;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.billing_activity);

        billing_info = findViewById(R.id.billing_info);
        billing_buy = findViewById(R.id.billing_buy);
        // The button is enabled only after queryProductDetails has stored premiumDetails, which
        // launchPurchase needs to build the flow.
        billing_buy.setEnabled(false);
        billing_buy.setOnClickListener(v -> launchPurchase());
        findViewById(R.id.billing_close).setOnClickListener(v -> finish());

        // Pending purchases are allowed, but savePurchases counts only the PURCHASED state, so a
        // pending one ends in the failure message here.
        billingClient = BillingClient.newBuilder(this)
                .setListener(this)
                .enablePendingPurchases()
                .build();
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    queryProductDetails();
                } else {
                    // A failed setup leaves the buy button disabled, so closing is all the screen
                    // still offers.
                    showInfo(getString(R.string.billing_04));
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
            }
        });
    }

    private void queryProductDetails() {
        QueryProductDetailsParams.Product product = QueryProductDetailsParams.Product.newBuilder()
                .setProductId(PurchaseHistory.PREMIUM_ID)
                .setProductType(BillingClient.ProductType.INAPP)
                .build();
        QueryProductDetailsParams params = QueryProductDetailsParams.newBuilder()
                .setProductList(Collections.singletonList(product))
                .build();
        // The answer is handed to runOnUiThread, so premiumDetails and the views are only touched
        // on the main thread.
        billingClient.queryProductDetailsAsync(params, (billingResult, productDetailsList) -> runOnUiThread(() -> {
            // The query names a single product, so a non-empty list holds its details at index 0.
            if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && !productDetailsList.isEmpty()) {
                premiumDetails = productDetailsList.get(0);
                billing_buy.setEnabled(true);
            } else {
                showInfo(getString(R.string.billing_04));
            }
        }));
    }

    private void launchPurchase() {
        BillingFlowParams.ProductDetailsParams detailsParams = BillingFlowParams.ProductDetailsParams.newBuilder()
                .setProductDetails(premiumDetails)
                .build();
        BillingFlowParams params = BillingFlowParams.newBuilder()
                .setProductDetailsParamsList(Collections.singletonList(detailsParams))
                .build();
        // This result only tells whether the flow could start; the purchase outcome arrives
        // afterwards in onPurchasesUpdated.
        BillingResult billingResult = billingClient.launchBillingFlow(this, params);
        if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
            showInfo(getString(R.string.billing_05));
        }
    }

    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
        runOnUiThread(() -> {
            // A cancel or error arrives with a non-OK code and skips savePurchases. An OK code
            // whose list has no completed premium purchase also ends in the failure message.
            if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK
                    && PurchaseHistory.savePurchases(billingClient, purchases)) {
                Utils.showToast(this, getString(R.string.billing_06));
                // The launching intent is returned as the result data.
                setResult(RESULT_OK, getIntent());
                finish();
            } else {
                showInfo(getString(R.string.billing_05));
            }
        });
    }

    private void showInfo(String message) {
        billing_info.setText(message);
        billing_info.setVisibility(View.VISIBLE);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (billingClient != null) {
            billingClient.endConnection();
        }
    }
}
