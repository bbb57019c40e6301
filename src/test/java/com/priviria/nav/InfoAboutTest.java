/*
 * Follows the info rows of SettingsActivity and InfoAboutActivity to what they start. These are
 * the store install prompt, the license and permission dialogs, the update and rating pages, the
 * feedback mail and the other-apps dialog. Each click is checked through the next intent
 * Robolectric recorded or the latest dialog, with title() reading a dialog's toolbar title. A last
 * test calls the nested PlayVersionChecker's onPostExecute directly to see how it compares the
 * installed version with the store's.
 */
package com.priviria.nav;

import static com.priviria.nav.SettingsSwitchTest.open;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.widget.TextView;

import com.priviria.decodiary.R;
import com.priviria.dialog.SettingsInfoPermission;
import com.priviria.utils.Utils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/** The info rows: about screen, feedback e-mail, the store pages. */
@RunWith(RobolectricTestRunner.class)
public class InfoAboutTest {

    @Before
    public void setUp() {
        Utils.savePrefs("isIntro", true);
    }

    /**
     * Reads the text of the dialog's toolbar_title view, which the tests compare with the expected
     * dialog name.
     */
    static String title(Dialog d) {
        return ((TextView) d.findViewById(R.id.toolbar_title)).getText().toString();
    }

    @Test
    public void aboutScreen() {
        SettingsActivity s = open();
        s.findViewById(R.id.info_about).performClick();
        Intent intent = shadowOf(s).getNextStartedActivity();
        assertEquals(InfoAboutActivity.class.getName(), intent.getComponent().getClassName());
        InfoAboutActivity a = Robolectric.buildActivity(InfoAboutActivity.class, intent).setup().get();

        // this device has no Play services: the screen offers their store page instead of the version check
        Dialog install = ShadowDialog.getLatestDialog();
        // Confirming the prompt sends an intent bound to the store app's package, pointing at the
        // services' page.
        install.findViewById(R.id.positive).performClick();
        Intent store = shadowOf(a).getNextStartedActivity();
        assertEquals("com.android.vending", store.getPackage());
        assertTrue(store.getDataString().endsWith("id=com.google.android.gms"));

        a.findViewById(R.id.open_license).performClick();
        assertEquals("Open source licenses", title(ShadowDialog.getLatestDialog()));
        a.findViewById(R.id.info_permission).performClick();
        assertTrue(ShadowDialog.getLatestDialog() instanceof SettingsInfoPermission);
        assertEquals("Permissions", title(ShadowDialog.getLatestDialog()));
        // Check for update opens the app's own store page through a market: URI, the same one the
        // rating row uses.
        a.findViewById(R.id.check_update).performClick();
        assertEquals("market://details?id=com.priviria.decodiary", shadowOf(a).getNextStartedActivity().getDataString());
    }

    @Test
    public void feedbackMailStorePageAndOtherApps() {
        SettingsActivity s = open();
        s.findViewById(R.id.info_feedback).performClick();
        Intent mail = shadowOf(s).getNextStartedActivity();
        // Feedback uses ACTION_SENDTO with a bare mailto: URI, so only mail apps answer it.
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto:", mail.getDataString());

        s.findViewById(R.id.info_rating).performClick();
        Intent page = shadowOf(s).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, page.getAction());
        assertEquals("market://details?id=com.priviria.decodiary", page.getDataString());

        // The toolbar menu button on settings opens the Other apps dialog, and its entry opens a
        // web page.
        s.findViewById(R.id.toolbar_menu).performClick();
        Dialog apps = ShadowDialog.getLatestDialog();
        assertEquals("Other apps", title(apps));
        apps.findViewById(R.id.goToTagndiary).performClick();
        assertTrue(shadowOf(s).getNextStartedActivity().getDataString().startsWith("https://onesto.re/"));
    }

    @Test
    public void storeVersionNewerByNumber() throws Exception {
        InfoAboutActivity a = Robolectric.buildActivity(InfoAboutActivity.class).setup().get();
        // The installed version name is set to 1.9 through the shadow package manager.
        shadowOf(a.getPackageManager()).getInternalMutablePackageInfo(a.getPackageName()).versionName = "1.9";
        TextView latest = a.findViewById(R.id.latest_version);
        // no store here: the checker is handed the version its fetch would find
        Object checker = ReflectionHelpers.callConstructor(Class.forName(InfoAboutActivity.class.getName() + "$PlayVersionChecker"),
                ClassParameter.from(InfoAboutActivity.class, a), ClassParameter.from(Context.class, a),
                ClassParameter.from(TextView.class, a.findViewById(R.id.current_version)), ClassParameter.from(TextView.class, latest));
        // The nested class is reached through reflection and handed 1.10 as the fetched store
        // version.
        ReflectionHelpers.callInstanceMethod(checker, "onPostExecute", ClassParameter.from(String.class, "1.10"));
        // update_09 is shown, so 1.10 counted as newer than 1.9: the parts are compared as
        // numbers, 10 over 9, while a plain string comparison would rank 1.10 lower.
        assertEquals(a.getString(R.string.update_09), latest.getText().toString());
    }
}
