/*
 * Tests for the intro's second pager page, index 1, where the account and permission buttons are.
 * Each test builds IntroActivity, moves the pager to that page and clicks a button. grant() then
 * stands in for the system's answer to a permission request. The account flow runs in order:
 * PermissionDialog, permission request, account picker, stored account name, then a Drive restore
 * whose success ends the intro.
 */
package com.priviria.decodiary;

import static com.priviria.decodiary.MainScreen.click;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;

import androidx.viewpager.widget.ViewPager;

import com.priviria.permission.PermissionDialog;
import com.priviria.sync.RestoreSyncGDrive;
import com.priviria.utils.Utils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

/** The intro's second page: the permission and account buttons, and the restore that ends it. */
@RunWith(RobolectricTestRunner.class)
public class IntroActivityTest {

    /**
     * Grants the permissions in the shadow application, then calls onRequestPermissionsResult
     * itself with the last recorded request, answering each entry as granted. This needs a request
     * to exist already; without one, request is null.
     */
    static void grant(IntroActivity i, String... permissions) {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(permissions);
        ShadowActivity.PermissionsRequest request = shadowOf(i).getLastRequestedPermission();
        // The results array matches the request's length, so every permission asked for is
        // reported as granted, including any not listed in permissions.
        int[] results = new int[request.requestedPermissions.length];
        Arrays.fill(results, PackageManager.PERMISSION_GRANTED);
        i.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
    }

    @Test
    public void accountButtonExplainsAsksAndRestores() {
        IntroActivity i = Robolectric.buildActivity(IntroActivity.class).setup().get();
        ((ViewPager) i.findViewById(R.id.intro_pager)).setCurrentItem(1);
        click(i.findViewById(R.id.intro_account));
        assertTrue(ShadowDialog.getLatestDialog() instanceof PermissionDialog);
        // Positive on the explaining dialog requests the two permissions in this order: storage,
        // then accounts.
        click(ShadowDialog.getLatestDialog().findViewById(R.id.positive));
        assertEquals(Arrays.asList(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.GET_ACCOUNTS),
                Arrays.asList(shadowOf(i).getLastRequestedPermission().requestedPermissions));
        grant(i, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.GET_ACCOUNTS);
        ShadowActivity.IntentForResult picker = shadowOf(i).getNextStartedActivityForResult();
        // Once both are granted, the account picker is started for a result with request code 21.
        assertEquals(21, picker.requestCode);

        // The picked name is saved as ACCOUNT_NAME and a RestoreSyncGDrive screen is started. Its
        // RESULT_OK finishes the intro and sets isIntro.
        shadowOf(i).receiveResult(picker.intent, Activity.RESULT_OK,
                new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, "me@example.com"));
        assertEquals("me@example.com", Utils.pref.getString("ACCOUNT_NAME", null));
        ShadowActivity.IntentForResult restore = shadowOf(i).getNextStartedActivityForResult();
        assertEquals(RestoreSyncGDrive.class.getName(), restore.intent.getComponent().getClassName());
        shadowOf(i).receiveResult(restore.intent, Activity.RESULT_OK, new Intent());
        assertTrue(i.isFinishing());
        assertTrue(Utils.pref.getBoolean("isIntro", false));
    }

    @Test
    public void permissionButtonAsksUntilAllAreGranted() {
        IntroActivity i = Robolectric.buildActivity(IntroActivity.class).setup().get();
        ((ViewPager) i.findViewById(R.id.intro_pager)).setCurrentItem(1);
        click(i.findViewById(R.id.permission_confirm));
        // The first click asks for three permissions. After all three are granted, a second click
        // asks for nothing and shows the permission_20 toast.
        assertEquals(3, shadowOf(i).getLastRequestedPermission().requestedPermissions.length);
        grant(i, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO, Manifest.permission.GET_ACCOUNTS);
        click(i.findViewById(R.id.permission_confirm));
        assertEquals(i.getString(R.string.permission_20), ShadowToast.getTextOfLatestToast());
    }
}
