/*
 * Checks the clean-storage row of Settings. One memo references one photo and one recording, and
 * the photo and audio folders each hold one more file. The confirmation dialog must count these,
 * delete only the unreferenced files when positive is pressed and leave the .nomedia file alone. A
 * second click finds nothing and shows a toast instead of a dialog.
 */
package com.priviria.nav;

import static com.priviria.nav.SettingsSwitchTest.open;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.widget.TextView;

import com.priviria.decodiary.R;
import com.priviria.sqlite.table.Memo;
import com.priviria.utils.PathUtils;
import com.priviria.utils.Utils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;

/** Clean storage: lists the media files no memo references and deletes them on confirmation. */
@RunWith(RobolectricTestRunner.class)
public class SettingsStorageTest {

    @Before
    public void setUp() {
        Utils.savePrefs("isIntro", true);
    }

    /**
     * Creates an empty file at path and returns it; createNewFile leaves an existing file as it
     * is, and its boolean result is ignored.
     */
    static File file(String path) throws IOException {
        File f = new File(path);
        f.createNewFile();
        return f;
    }

    @Test
    public void cleanStorageDeletesUnreferencedMedia() throws IOException {
        // Called before any file is created under DIRECTORY_PHOTO or DIRECTORY_AUDIO.
        PathUtils.CreateFolder();
        Memo memo = new Memo();
        // The html references a.jpg through its img tag and r1.m4a through its rec tag, which
        // leaves b.jpg and r2.m4a as the unused files.
        memo.setHtml("\u3014img\u3015a.jpg\u3014\u2235\u3015\u3014rec\u3015r1.m4a");
        memo.setNote("");
        memo.setCreated("2024-05-01 10:00:00");
        memo.setEdited("2024-05-01 10:00:00");
        Utils.db.CreateMemo(memo, 1);
        File a = file(PathUtils.DIRECTORY_PHOTO + "a.jpg"), b = file(PathUtils.DIRECTORY_PHOTO + "b.jpg");
        File nomedia = file(PathUtils.DIRECTORY_PHOTO + ".nomedia");
        File r1 = file(PathUtils.DIRECTORY_AUDIO + "r1.m4a"), r2 = file(PathUtils.DIRECTORY_AUDIO + "r2.m4a");

        SettingsActivity s = open();
        s.findViewById(R.id.clean_storage).performClick();
        Dialog d = ShadowDialog.getLatestDialog();
        String message = ((TextView) d.findViewById(R.id.dialog_content)).getText().toString();
        // The photo folder holds three files but the count is 2, so .nomedia is not counted as a
        // photo.
        assertTrue(message, message.contains("Photos: 2 files, 1 unused"));
        assertTrue(message, message.contains("Recordings: 2 files, 1 unused"));
        assertTrue(message, message.contains("Videos: none unused"));
        d.findViewById(R.id.positive).performClick();
        // The referenced files and .nomedia survive the delete.
        assertTrue(a.exists() && r1.exists() && nomedia.exists());
        assertFalse(b.exists() || r2.exists());

        // With b.jpg and r2.m4a gone, a second scan has nothing unused and reports that in a
        // toast.
        s.findViewById(R.id.clean_storage).performClick();
        assertEquals("There are no unused files", ShadowToast.getTextOfLatestToast());
    }
}
