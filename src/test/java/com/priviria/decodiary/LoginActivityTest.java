/*
 * Tests for LoginActivity. Each test opens it with a btn_mode extra and a password extra, then
 * types digits by clicking the numbered buttons. The modes used are 2 to unlock against a stored
 * PIN, 1 to set a new PIN and 7 for the fingerprint check. The checks cover finishing, the result
 * code and intent, the on-screen message and the static lock flags in Utils.
 */
package com.priviria.decodiary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import com.priviria.utils.Utils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowFingerprintManager;

/** The lock screen: unlock with the stored PIN, set a PIN, the fingerprint check. */
@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {

    static LoginActivity open(int mode, String password) {
        Intent i = new Intent(RuntimeEnvironment.getApplication(), LoginActivity.class)
                .putExtra("btn_mode", mode).putExtra("password", password);
        return Robolectric.buildActivity(LoginActivity.class, i).setup().get();
    }

    /**
     * Each character c is mapped to the view id named "login_num_" + c. A character with no such
     * id gives getIdentifier 0, so findViewById returns null and the click throws; only digits
     * that have buttons can be typed.
     */
    static void type(Activity a, String pin) {
        for (char c : pin.toCharArray()) {
            a.findViewById(a.getResources().getIdentifier("login_num_" + c, "id", a.getPackageName())).performClick();
        }
    }

    @Test
    public void unlockRefusesWrongPinAndTakesTheStoredOne() {
        LoginActivity a = open(2, "1234");
        // Swapping the last two digits is refused: the screen stays open, lockState stays true and
        // login_04 is shown.
        type(a, "1243");
        assertFalse(a.isFinishing());
        assertTrue(Utils.lockState);
        assertEquals(a.getString(R.string.login_04), ((TextView) a.findViewById(R.id.login_message)).getText().toString());

        // The stored PIN finishes the screen and clears both lockState and lockState2.
        type(a, "1234");
        assertTrue(a.isFinishing());
        assertFalse(Utils.lockState);
        assertFalse(Utils.lockState2);
    }

    @Test
    public void setPinReturnsItOnlyWhenTypedTwiceAlike() {
        LoginActivity a = open(1, "");
        // Set mode takes a first entry and then a confirmation; a mismatch keeps the screen open
        // and shows login_05.
        type(a, "1111");
        type(a, "2222");
        assertFalse(a.isFinishing());
        assertEquals(a.getString(R.string.login_05), ((TextView) a.findViewById(R.id.login_message)).getText().toString());

        // "333", then delete, then "34" builds 33 + 34 = 3334 as the new first entry. Typing
        // "3334" again confirms it, so the screen returns RESULT_OK with resultPassword 3334.
        type(a, "333");
        a.findViewById(R.id.login_delete).performClick();
        type(a, "34");
        type(a, "3334");
        assertTrue(a.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        assertEquals("3334", shadowOf(a).getResultIntent().getStringExtra("resultPassword"));
    }

    @Test
    public void fingerprintModeNeedsARecognisedFinger() {
        // Before the shadow reports any sensor or enrolled finger, mode 7 finishes at once with
        // RESULT_CANCELED.
        LoginActivity none = open(7, null);
        assertTrue(none.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(none).getResultCode());

        ShadowFingerprintManager sensor = Shadow.extract(RuntimeEnvironment.getApplication()
                .getSystemService(Context.FINGERPRINT_SERVICE));
        sensor.setIsHardwareDetected(true);
        sensor.setHasEnrolledFingerprints(true);
        LoginActivity a = open(7, null);
        // A failed match keeps the screen open, and only a successful one finishes it with
        // RESULT_OK.
        sensor.authenticationFails();
        assertFalse(a.isFinishing());
        sensor.authenticationSucceeds();
        assertTrue(a.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
    }
}
