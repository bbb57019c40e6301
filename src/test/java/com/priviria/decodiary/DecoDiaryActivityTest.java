/*
 * Robolectric tests for the launcher activity, DecoDiaryActivity. Each test seeds preferences
 * through Utils.savePrefs before building the activity, and those values choose the start path:
 * isIntro, LOGIN_CHECKBOX with RESULT_PASSWORD, ACCOUNT_NAME and version. The checks read shared
 * static state in Utils (db, pref, currentView) along with the intents, dialogs and toasts
 * recorded by Robolectric shadows. MainScreen helpers open the main screen, click its views and
 * work its drawers.
 */
package com.priviria.decodiary;

import static com.priviria.folder.FolderAddActivityTest.click;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.view.View;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.viewpager.widget.ViewPager;

import com.priviria.dialog.PopDialog;
import com.priviria.dialog.UpdateDialog;
import com.priviria.inapp.Paid;
import com.priviria.sqlite.table.Folder;
import com.priviria.utils.PathUtils;
import com.priviria.utils.Utils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;

/** The launcher: fresh start, intro, lock, cover photo, back and exit. */
@RunWith(RobolectricTestRunner.class)
public class DecoDiaryActivityTest {

    @Test
    public void freshStartShowsEmptyTimelineDefaultFolderAndIntroOnce() {
        // No preferences are seeded, so this build takes the first-start path.
        DecoDiaryActivity a = Robolectric.buildActivity(DecoDiaryActivity.class).setup().get();
        assertEquals(View.VISIBLE, a.findViewById(R.id.emptyView).getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.memoList).getVisibility());
        assertEquals(0, Utils.currentView);
        // The first start creates folder 1 with a name from string resources and a fixed color
        // string, and cover 1 with an empty avatar.
        Folder folder = Utils.db.getFolder(1L);
        assertEquals(a.getString(R.string.category_13), folder.getName());
        assertEquals("#EA80FA", folder.getColor());
        assertEquals("", Utils.db.getCover(1L).getAvatar());

        // getNextStartedActivity removes the intent from the queue, which is what makes the null
        // check for the second launch meaningful.
        Intent intro = shadowOf(a).getNextStartedActivity();
        assertEquals(IntroActivity.class.getName(), intro.getComponent().getClassName());
        // The intro is built from the recorded intent. Next moves its pager to index 1, and skip
        // finishes it and stores isIntro as true.
        IntroActivity i = Robolectric.buildActivity(IntroActivity.class, intro).setup().get();
        click(i.findViewById(R.id.intro_next));
        assertEquals(1, ((ViewPager) i.findViewById(R.id.intro_pager)).getCurrentItem());
        click(i.findViewById(R.id.intro_skip));
        assertTrue(i.isFinishing());
        assertTrue(Utils.pref.getBoolean("isIntro", false));

        // With isIntro now true, a second launch starts no activity at all.
        DecoDiaryActivity again = Robolectric.buildActivity(DecoDiaryActivity.class).setup().get();
        assertNull(shadowOf(again).getNextStartedActivity());
    }

    @Test
    public void updateNoticeShowsOnlyAfterAnEarlierVersion() {
        // isIntro is seeded so the intro does not open and take over the first start.
        Utils.savePrefs("isIntro", true);
        Robolectric.buildActivity(DecoDiaryActivity.class).setup();
        assertFalse(ShadowDialog.getLatestDialog() instanceof UpdateDialog);
        // With no stored version, read here as 0, no update dialog appears, but the app still
        // stores 2.
        assertEquals(2, Utils.pref.getInt("version", 0));

        // A stored 1 is lower than the 2 the app writes, so this launch shows UpdateDialog and
        // then stores 2 again.
        Utils.savePrefs("version", 1);
        Robolectric.buildActivity(DecoDiaryActivity.class).setup();
        assertTrue(ShadowDialog.getLatestDialog() instanceof UpdateDialog);
        assertEquals(2, Utils.pref.getInt("version", 0));
    }

    @Test
    public void lockScreenAsksForTheStoredPin() {
        Utils.savePrefs("isIntro", true);
        // LOGIN_CHECKBOX turns the lock on. The stored PIN is passed to LoginActivity with
        // btn_mode 2, the unlock mode that LoginActivityTest also uses.
        Utils.savePrefs("LOGIN_CHECKBOX", true);
        Utils.savePrefs("RESULT_PASSWORD", "1234");
        DecoDiaryActivity a = Robolectric.buildActivity(DecoDiaryActivity.class).setup().get();
        Intent lock = shadowOf(a).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), lock.getComponent().getClassName());
        assertEquals(2, lock.getIntExtra("btn_mode", 0));
        assertEquals("1234", lock.getStringExtra("password"));
    }

    @Test
    public void pickingTheSameAccountAgainDoesNotLock() {
        Utils.savePrefs("isIntro", true);
        Utils.savePrefs("LOGIN_CHECKBOX", true);
        Utils.savePrefs("RESULT_PASSWORD", "1234");
        Utils.savePrefs("ACCOUNT_NAME", "me@example.com");
        ActivityController<DecoDiaryActivity> c = Robolectric.buildActivity(DecoDiaryActivity.class).setup();
        DecoDiaryActivity a = c.get();
        // This discards the lock screen intent that the launch starts first.
        shadowOf(a).getNextStartedActivity();
        // With GET_ACCOUNTS already granted, the account button opens the picker directly instead
        // of asking for the permission.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.GET_ACCOUNTS);
        MainScreen.click(a, R.id.nav_cover_account);
        Intent picker = shadowOf(a).getNextStartedActivityForResult().intent;
        // Clearing the queue means the final null check can only see what resume starts.
        shadowOf(a).clearNextStartedActivities();
        // Pause, result, resume reproduces a return from the picker; because the returned name
        // equals the stored ACCOUNT_NAME, resume starts no lock screen.
        c.pause();
        shadowOf(a).receiveResult(picker, Activity.RESULT_OK,
                new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, "me@example.com"));
        c.resume();
        assertNull(shadowOf(a).getNextStartedActivity());
    }

    @Test
    public void coverPhotoIsPickedAndSavedWhenLeavingTheCover() throws Exception {
        // With READ_MEDIA_IMAGES granted, the photo button starts the album activity without a
        // permission prompt.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES);
        DecoDiaryActivity a = MainScreen.open();
        MainScreen.click(a, R.id.nav_avatar_s);
        assertEquals(View.VISIBLE, a.findViewById(R.id.nav_cover_view).getVisibility());
        MainScreen.click(a, R.id.nav_cover_photo);
        Intent pick = shadowOf(a).getNextStartedActivity();
        assertEquals("com.priviria.gallery.AlbumActivity", pick.getComponent().getClassName());

        // A three-byte file in the cache dir is returned as the picked image under
        // "extra.SELECTION".
        File picked = new File(RuntimeEnvironment.getApplication().getCacheDir(), "me.jpg");
        try (FileOutputStream out = new FileOutputStream(picked)) {
            out.write(new byte[]{1, 2, 3});
        }
        ArrayList<Uri> uris = new ArrayList<>();
        uris.add(Uri.fromFile(picked));
        shadowOf(a).receiveResult(pick, Activity.RESULT_OK, new Intent().putParcelableArrayListExtra("extra.SELECTION", uris));
        // The cover is saved when the cover view is left: the stored avatar is a .jpg name
        // relative to DIRECTORY_PHOTO, and the copy keeps the 3 bytes.
        MainScreen.click(a, R.id.nav_back);
        assertEquals(View.GONE, a.findViewById(R.id.nav_cover_view).getVisibility());
        String avatar = Utils.db.getCover(1L).getAvatar();
        assertTrue(avatar.endsWith(".jpg"));
        assertEquals(3, new File(PathUtils.DIRECTORY_PHOTO + avatar).length());
    }

    @Test
    public void backClosesDrawersThenAsksBeforeExit() {
        DecoDiaryActivity a = MainScreen.open();
        DrawerLayout d = MainScreen.drawers(a);
        // an open drawer is closed (its slide ends at once here) and nothing else happens
        d.openDrawer(GravityCompat.START, false);
        a.getOnBackPressedDispatcher().onBackPressed();
        MainScreen.closeDrawers(a);
        // The menu drawer opened through MainScreen is also closed by a single back.
        MainScreen.openMenuDrawer(a);
        a.getOnBackPressedDispatcher().onBackPressed();
        MainScreen.closeDrawers(a);
        assertNull(ShadowDialog.getLatestDialog());
        assertFalse(a.isFinishing());

        // With both drawers closed, back opens PopDialog. Negative keeps the activity, while a
        // second back followed by positive finishes it and sets currentView to -1.
        a.getOnBackPressedDispatcher().onBackPressed();
        Dialog exit = ShadowDialog.getLatestDialog();
        assertTrue(exit instanceof PopDialog);
        MainScreen.click(exit.findViewById(R.id.negative));
        assertFalse(a.isFinishing());
        a.getOnBackPressedDispatcher().onBackPressed();
        MainScreen.click(ShadowDialog.getLatestDialog().findViewById(R.id.positive));
        assertTrue(a.isFinishing());
        assertEquals(-1, Utils.currentView);
    }

    @Test
    public void premiumExitsOnASecondBack() {
        // In premium mode the first back shows the diary_30 toast instead of the exit dialog, and
        // the second back finishes.
        Paid.set(RuntimeEnvironment.getApplication());
        DecoDiaryActivity a = MainScreen.open();
        a.getOnBackPressedDispatcher().onBackPressed();
        assertEquals(a.getString(R.string.diary_30), ShadowToast.getTextOfLatestToast());
        assertFalse(a.isFinishing());
        a.getOnBackPressedDispatcher().onBackPressed();
        assertTrue(a.isFinishing());
    }
}
