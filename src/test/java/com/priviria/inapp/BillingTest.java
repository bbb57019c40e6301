package com.priviria.inapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;
import android.widget.TextView;

import com.android.billingclient.api.StandInStore;
import com.priviria.decodiary.R;
import com.priviria.utils.Utils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BillingTest {

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void purchaseCheckStoresPremiumOnlyForAnOwnedPurchase() {
        Context app = RuntimeEnvironment.getApplication();
        new PurchaseHistory(app).initBillingClient();
        idle();
        assertFalse(Utils.pref.contains(PurchaseHistory.PREMIUM_ID));
        assertFalse(Utils.isPremium());

        Paid.set(app);
        assertTrue(Utils.isPremium());
    }

    @Test
    public void purchaseThatDoesNotCompleteIsReportedAndCancelled() {
        BillingActivity activity = Robolectric.buildActivity(BillingActivity.class).setup().get();
        idle();
        TextView buy = activity.findViewById(R.id.billing_buy);
        assertTrue(buy.isEnabled());

        buy.performClick();
        idle();
        assertEquals(activity.getString(R.string.billing_05),
                ((TextView) activity.findViewById(R.id.billing_info)).getText().toString());
        assertFalse(activity.isFinishing());
        assertFalse(Utils.isPremium());
    }

    @Test
    public void completedPurchaseIsStoredAndReturnsOk() {
        StandInStore.setPaid(RuntimeEnvironment.getApplication());
        BillingActivity activity = Robolectric.buildActivity(BillingActivity.class).setup().get();
        idle();
        activity.findViewById(R.id.billing_buy).performClick();
        idle();
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertTrue(Utils.isPremium());
    }
}
