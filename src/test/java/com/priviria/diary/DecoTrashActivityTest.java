/*
 * Opens a memo that is already in the trash and checks the two ways out of it. Restoring clears
 * its trashed flag. Deleting it for good also removes the audio file its html names. Both ways
 * finish the screen with RESULT_OK.
 */
package com.priviria.diary;

import static com.priviria.diary.EditorTests.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.priviria.decodiary.R;
import com.priviria.lib.are.AREditText;
import com.priviria.sqlite.table.Memo;
import com.priviria.utils.PathUtils;
import com.priviria.utils.Utils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
public class DecoTrashActivityTest {

    @Before
    public void setUp() {
        freshDb();
    }

    @Test
    public void trashedMemoIsReadOnlyAndRestored() {
        // The 1 marks the memo as trashed.
        Memo memo = addMemo("\u3014txt\u3015in the bin", 1);
        DecoTrashActivity a = open(DecoTrashActivity.class, memo, new Intent());
        AREditText edit = firstEdit(a);
        // After a double tap the field is still not focusable, so the trashed memo cannot be typed
        // into.
        doubleTap(edit);
        assertFalse(edit.isFocusable());

        click(a, R.id.toolbar_action_03);
        // The positive button of the restore dialog confirms the restore.
        ShadowDialog.getLatestDialog().findViewById(R.id.positive).performClick();
        assertEquals(0, Utils.db.getMemo(memo.getId()).getTrashed());
        assertTrue(a.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
    }

    @Test
    public void trashedMemoIsDeletedWithItsFiles() throws Exception {
        // The audio file must exist before the delete, so the test can show that it is removed
        // together with the memo.
        PathUtils.createDirectory(PathUtils.DIRECTORY_AUDIO);
        File audio = new File(PathUtils.DIRECTORY_AUDIO + "rec_1.wav");
        new FileOutputStream(audio).close();
        // The html holds a text part and a recording part that names rec_1.wav, the file just
        // created.
        Memo memo = addMemo("\u3014txt\u3015old\u3014\u2235\u3015\u3014rec\u3015rec_1.wav", 1);
        DecoTrashActivity a = open(DecoTrashActivity.class, memo, new Intent());

        click(a, R.id.toolbar_action_04);
        // In this dialog the negative button is the one that deletes, after which getMemo returns
        // null for the id.
        ShadowDialog.getLatestDialog().findViewById(R.id.negative).performClick();
        assertNull(Utils.db.getMemo(memo.getId()));
        assertFalse(audio.exists());
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
    }
}
