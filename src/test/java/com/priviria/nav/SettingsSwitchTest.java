/*
 * Tests the switch rows of SettingsActivity, the dark and system theme switches, premium gating
 * and the result the screen hands back on back press. Screens are started through start, which
 * records each ActivityController in the static screens list so tearDown can pause, stop and
 * destroy those still alive. setUp empties AppCompat's static set of activity delegates by
 * reflection before every test. Other settings tests reuse start, open and leave. The last test
 * turns several switches on and checks that the folder screen, the photo filter and the colour
 * check follow them.
 */
package com.priviria.nav;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatDelegate;

import com.priviria.decodiary.R;
import com.priviria.group.GroupFolderActivity;
import com.priviria.inapp.Paid;
import com.priviria.sqlite.table.Folder;
import com.priviria.sqlite.table.Memo;
import com.priviria.utils.Utils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/** The switch rows of the settings screen, and what leaving the screen hands back. */
@RunWith(RobolectricTestRunner.class)
public class SettingsSwitchTest {

    /**
     * Static so the helpers can be used from other test classes; tearDown closes only the screens
     * listed here.
     */
    private static final List<ActivityController<?>> screens = new ArrayList<>();

    /**
     * The night mode is global in AppCompat: a theme change recreates every screen still alive,
     * those left by earlier tests too. They are let go first, and afterwards this test's screens
     * are closed and the day mode is set back.
     */
    @Before
    public void setUp() throws Exception {
        Utils.savePrefs("isIntro", true);
        // Reads AppCompatDelegate's private static sActivityDelegates by reflection; if the field
        // is not there, getDeclaredField throws and setUp fails.
        Field delegates = AppCompatDelegate.class.getDeclaredField("sActivityDelegates");
        delegates.setAccessible(true);
        ((Collection<?>) delegates.get(null)).clear();
        screens.clear();
    }

    @After
    public void tearDown() {
        // Only screens not yet destroyed go through pause, stop and destroy.
        for (ActivityController<?> c : screens) {
            if (!c.get().isDestroyed()) c.pause().stop().destroy();
        }
        screens.clear();
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
    }

    static <T extends Activity> T start(Class<T> screen, Intent intent) {
        // setup drives the activity through create, start, resume and becoming visible before it
        // is returned.
        ActivityController<T> c = Robolectric.buildActivity(screen, intent).setup();
        screens.add(c);
        return c.get();
    }

    static SettingsActivity open() {
        return start(SettingsActivity.class, null);
    }

    /** Leaves the screen with back and returns the result it set. */
    static Intent leave(SettingsActivity a) {
        // Goes through the OnBackPressedDispatcher, so the screen's own back handling runs; it
        // must finish the screen and leave a result intent.
        a.getOnBackPressedDispatcher().onBackPressed();
        assertTrue(a.isFinishing());
        return shadowOf(a).getResultIntent();
    }

    @Test
    public void eachSwitchRowWritesItsPref() {
        SettingsActivity a = open();
        // Each row is view id, pref key and the default passed to getBoolean; one click must store
        // the opposite of that default, e.g. note_timestamp with default true must read false
        // after its click.
        Object[][] rows = {
            {R.id.sync_usedata, "SYNC_USE_DATA", false}, {R.id.note_timestamp, "note_timestamp", true},
            {R.id.note_timestamp_auto, "note_timestamp_auto", false}, {R.id.note_timestamp_24, "note_timestamp_24", false},
            {R.id.note_rich, "note_rich", false}, {R.id.note_btn, "note_btn", false},
            {R.id.note_double_tab, "note_double_tab", true}, {R.id.note_ask, "note_ask", false},
            {R.id.note_delete, "note_delete", false}, {R.id.login_once, "LOGIN_CHECK_ONE", false},
            {R.id.login_photo, "login_photo", false}, {R.id.calendar_holiday, "cal_holiday", false},
            {R.id.gallery_image, "gallery_image", false}, {R.id.gallery_camera, "gallery_camera", false},
            {R.id.theme_bgColor, "THEME_BGCOLOR", false}, {R.id.theme_photo, "THEME_PHOTOS", false},
        };
        for (Object[] row : rows) {
            a.findViewById((int) row[0]).performClick();
            // The pref key is the assertion message, so a failure names the row.
            assertEquals((String) row[1], !(boolean) row[2], Utils.pref.getBoolean((String) row[1], (boolean) row[2]));
        }
        // a new screen shows the saved states
        SettingsActivity b = open();
        // A fresh screen reads the saved prefs: note_double_tab was flipped off and note_delete
        // on.
        assertFalse(((SettingsLayout) b.findViewById(R.id.note_double_tab)).isChecked());
        assertTrue(((SettingsLayout) b.findViewById(R.id.note_delete)).isChecked());

        // b changed nothing, so its result has no isUpdateTimestamp24; a flipped the 24-hour row,
        // so its result carries that flag together with the holiday and dark-photo flags.
        Intent result = leave(b);
        assertEquals(Activity.RESULT_OK, shadowOf(b).getResultCode());
        assertFalse(result.hasExtra("isUpdateTimestamp24"));
        Intent result2 = leave(a);
        assertTrue(result2.getBooleanExtra("isUpdateTimestamp24", false));
        assertTrue(result2.getBooleanExtra("isUpdateHoliday", false));
        assertTrue(result2.getBooleanExtra("isUpdateDarkPhoto", false));
        // With a default of true this fails if the extra is missing, so isPurchases must be
        // present and false.
        assertFalse(result2.getBooleanExtra("isPurchases", true));
    }

    @Test
    public void darkAndSystemThemeTurnEachOtherOff() {
        SettingsActivity dark = open();
        // The dark switch stores THEME_DARK and sets this screen's local night mode to yes.
        dark.findViewById(R.id.theme_dark).performClick();
        assertTrue(Utils.pref.getBoolean("THEME_DARK", false));
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, dark.getDelegate().getLocalNightMode());
        // the next screen turns the whole app dark
        open();
        // Starting another screen after the switch leaves AppCompat's global default night mode at
        // yes.
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode());
        SettingsActivity a = open();
        assertTrue(Utils.isDarkTheme(a));
        // The system switch clears THEME_DARK, unchecks the dark row and makes this screen follow
        // the system night mode.
        a.findViewById(R.id.theme_system).performClick();
        assertTrue(Utils.pref.getBoolean("THEME_SYSTEM", false));
        assertFalse(Utils.pref.getBoolean("THEME_DARK", true));
        assertFalse(((SettingsLayout) a.findViewById(R.id.theme_dark)).isChecked());
        assertEquals(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM, a.getDelegate().getLocalNightMode());
    }

    @Test
    public void todoAtBottomOnlyForPremium() {
        SettingsActivity a = open();
        a.findViewById(R.id.todo_bottom).performClick();
        assertFalse(Utils.pref.getBoolean("todo_bottom", false));

        Paid.set(RuntimeEnvironment.getApplication());
        SettingsActivity b = open();
        assertEquals(android.view.View.GONE, b.findViewById(R.id.buy_point_layout).getVisibility());
        b.findViewById(R.id.todo_bottom).performClick();
        assertTrue(Utils.pref.getBoolean("todo_bottom", false));
    }
    @Test
    public void screensFollowTheSwitches() {
        Folder folder = new Folder();
        folder.setName("Diary");
        folder.setColor("#43A047");
        int folderId = (int) Utils.db.CreateFolder(folder);
        Memo memo = new Memo();
        memo.setHtml("");
        memo.setBgColor(Utils.COLOR_00C + "\u2015" + Utils.PATTERN_00C);
        memo.setNote("gone");
        memo.setCreated("2024-05-01 10:00:00");
        memo.setEdited("2024-05-01 10:00:00");
        long id = Utils.db.CreateMemo(memo, folderId);
        SettingsActivity a = open();
        // Turns on note_delete, theme_photo, theme_bgColor and theme_dark.
        a.findViewById(R.id.note_delete).performClick();
        a.findViewById(R.id.theme_photo).performClick();
        a.findViewById(R.id.theme_bgColor).performClick();
        a.findViewById(R.id.theme_dark).performClick();
        // As in darkAndSystemThemeTurnEachOtherOff, opening another screen after the dark switch
        // makes the dark mode global.
        open();

        // the folder screen deletes for good instead of moving to the trash
        GroupFolderActivity g = start(GroupFolderActivity.class, new Intent().putExtra("folder_id", folderId));
        // A long click on row 0 starts selection and selection_03 opens a dialog; pressing its
        // negative button must remove the memo row from the database.
        g.GroupFolderItemLongClick(0);
        g.findViewById(R.id.selection_03).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.negative).performClick();
        // Runs the work queued on the main looper so the database check sees the deletion.
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(Utils.db.getMemo(id));
        // dark screens dim photos and keep the note colours
        assertTrue(Utils.isDarkTheme(g));
        ImageView photo = new ImageView(g);
        // On a dark screen with theme_photo on, lightingColorFilter must put a colour filter on
        // the image.
        Utils.lightingColorFilter(photo);
        assertNotNull(photo.getColorFilter());
        assertTrue(Utils.isBgColor(g));
    }
}
