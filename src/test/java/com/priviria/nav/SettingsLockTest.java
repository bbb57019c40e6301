package com.priviria.nav;

import static com.priviria.nav.SettingsSwitchTest.open;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.priviria.decodiary.LoginActivity;
import com.priviria.decodiary.R;
import com.priviria.utils.Utils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The password lock rows: set a PIN through the login screen, lock once, turn it off. */
@RunWith(RobolectricTestRunner.class)
public class SettingsLockTest {

    @Before
    public void setUp() {
        Utils.savePrefs("isIntro", true);
    }

    /** Starts a screen the way the app does after a while away: the lock check is armed. */
    static Intent lockScreenOnResume() {
        Utils.lockState2 = true;
        Activity about = Robolectric.buildActivity(InfoAboutActivity.class).setup().get();
        return shadowOf(about).getNextStartedActivity();
    }

    @Test
    public void setPinLockOnceAndTurnOff() {
        SettingsActivity a = open();
        a.findViewById(R.id.login_pw).performClick();
        Intent login = shadowOf(a).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        assertEquals(1, login.getIntExtra("btn_mode", 0));
        assertEquals("", login.getStringExtra("password"));
        // the PIN typed twice on the real login screen comes back to settings
        LoginActivity pin = Robolectric.buildActivity(LoginActivity.class, login).setup().get();
        for (char c : "12341234".toCharArray()) {
            pin.findViewById(pin.getResources().getIdentifier("login_num_" + c, "id", pin.getPackageName())).performClick();
        }
        shadowOf(a).receiveResult(login, shadowOf(pin).getResultCode(), shadowOf(pin).getResultIntent());
        assertEquals("1234", Utils.pref.getString("RESULT_PASSWORD", ""));
        assertTrue(Utils.pref.getBoolean("LOGIN_CHECKBOX", false));
        assertTrue(((SettingsLayout) a.findViewById(R.id.login_pw)).isChecked());

        // the other screens now ask for the PIN
        Intent lock = lockScreenOnResume();
        assertEquals(LoginActivity.class.getName(), lock.getComponent().getClassName());
        assertEquals("1234", lock.getStringExtra("password"));

        // locked once at the start only: the other screens don't ask
        a.findViewById(R.id.login_once).performClick();
        assertTrue(Utils.pref.getBoolean("LOGIN_CHECK_ONE", false));
        assertNull(lockScreenOnResume());
        a.findViewById(R.id.login_once).performClick();

        // off: the PIN is cleared and nothing asks for it
        a.findViewById(R.id.login_pw).performClick();
        assertNull(shadowOf(a).getNextStartedActivity());
        assertFalse(Utils.pref.getBoolean("LOGIN_CHECKBOX", true));
        assertEquals("", Utils.pref.getString("RESULT_PASSWORD", "x"));
        assertNull(lockScreenOnResume());
    }

    @Test
    public void fingerprintNeedsThePasswordLock() {
        SettingsActivity a = open();
        a.findViewById(R.id.login_fp).performClick();
        assertNull(shadowOf(a).getNextStartedActivity());
        assertFalse(Utils.pref.getBoolean("LOGIN_FINGERPRINT", false));
    }
}
