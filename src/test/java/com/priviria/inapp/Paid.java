package com.priviria.inapp;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.android.billingclient.api.StandInStore;

/**
 * Test helper: makes the billing stand-in answer "paid" for this test's app (it owns the premium
 * product and a purchase flow completes) and runs the app's own purchase check, so that
 * Utils.isPremium() is true from here on. The next test's app is unpaid again.
 */
public class Paid {
    public static void set(Context context) {
        StandInStore.setPaid(context, PurchaseHistory.PREMIUM_ID);
        new PurchaseHistory(context).initBillingClient();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
