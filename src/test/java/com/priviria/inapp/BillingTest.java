/*
 * Tests how the app follows the billing client's answers, which StandInStore.setPaid fixes for the
 * current application before any screen is built. With nothing owned, the main screen shows ads,
 * hides the calendar entry and shows a PopDialog on back. With the premium product owned, the ads
 * go and the calendar entry opens CalendarActivity. The purchase screen either reports that the
 * flow did not complete and stays open, or stores the purchase and finishes with RESULT_OK. Every
 * step that reaches the billing client is followed by idle() so its callbacks have run before
 * asserting.
 */
package com.priviria.inapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.android.billingclient.api.StandInStore;
import com.priviria.calendar.CalendarActivity;
import com.priviria.decodiary.DecoDiaryActivity;
import com.priviria.decodiary.R;
import com.priviria.dialog.PopDialog;
import com.priviria.nav.SettingsActivity;
import com.priviria.utils.Utils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;


@RunWith(RobolectricTestRunner.class)
public class BillingTest {

    @Before
    public void setUp() throws Exception {
        // Written before each test, so every activity built below starts with the isIntro
        // preference already true.
        Utils.savePrefs("isIntro", true);
    }

    /**
     * Runs every message queued on the main looper, so posted callbacks have finished before the
     * next assertion.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void freshStartChecksPurchasesAndStaysUnpaid() {
        DecoDiaryActivity main = Robolectric.buildActivity(DecoDiaryActivity.class).setup().get();
        idle();
        // The startup check found nothing, so no premium key was saved to the preferences.
        assertFalse(Utils.pref.contains(PurchaseHistory.PREMIUM_ID));
        assertEquals(View.VISIBLE, main.findViewById(R.id.adView).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.nav_calendar).getVisibility());

        main.getOnBackPressedDispatcher().onBackPressed();
        assertTrue(ShadowDialog.getLatestDialog() instanceof PopDialog);
    }

    @Test
    public void ownedPurchaseFoundAtStartOpensPremiumAndHidesAds() {
        StandInStore.setPaid(RuntimeEnvironment.getApplication(), PurchaseHistory.PREMIUM_ID);
        // This first screen only triggers the startup purchase check; idling lets it record the
        // owned product.
        Robolectric.buildActivity(DecoDiaryActivity.class).setup();
        idle();
        assertTrue(Utils.isPremium());

        // A second screen is built once premium is recorded; it shows no ads and lets the calendar
        // entry open CalendarActivity.
        DecoDiaryActivity main = Robolectric.buildActivity(DecoDiaryActivity.class).setup().get();
        assertEquals(View.GONE, main.findViewById(R.id.adView).getVisibility());
        main.findViewById(R.id.nav_calendar).performClick();
        Intent started = shadowOf(main).getNextStartedActivity();
        assertEquals(CalendarActivity.class.getName(), started.getComponent().getClassName());
    }

    @Test
    public void settingsBuyRowOffersThePurchaseThatDoesNotComplete() {
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        settings.findViewById(R.id.buy_point_layout).performClick();
        // The buy row starts BillingActivity for a result, and the test then builds that activity
        // from the same intent.
        Intent billing = shadowOf(settings).getNextStartedActivityForResult().intent;
        assertEquals(BillingActivity.class.getName(), billing.getComponent().getClassName());

        BillingActivity activity = Robolectric.buildActivity(BillingActivity.class, billing).setup().get();
        idle();
        TextView buy = activity.findViewById(R.id.billing_buy);
        assertTrue(buy.isEnabled());
        buy.performClick();
        idle();
        // No paid flow was set up here, so pressing buy leaves the billing_05 message, keeps the
        // screen open and grants nothing.
        assertEquals(activity.getString(R.string.billing_05),
                ((TextView) activity.findViewById(R.id.billing_info)).getText().toString());
        assertFalse(activity.isFinishing());
        assertFalse(Utils.isPremium());
    }

    @Test
    public void completedPurchaseIsStoredAndReturnsOk() {
        // Unlike the startup test, no product id is passed; the purchase flow then completes, as
        // the checks below show.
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
