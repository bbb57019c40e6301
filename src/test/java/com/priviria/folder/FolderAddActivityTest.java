/*
 * Runs FolderAddActivity in add mode (folder_mode 0) and in edit mode (mode 1 with a folder_id),
 * and checks what reaches Utils.db. A save stores the chosen name and colour, an edit renames the
 * folder in place, and an empty or already taken name is refused with a toast. click clears the
 * app's last-click time first, so back-to-back saves in one test are not dropped.
 */
package com.priviria.folder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import com.priviria.decodiary.R;
import com.priviria.lib.colorpickerview.ColorPickerView;
import com.priviria.sqlite.table.Folder;
import com.priviria.utils.Utils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;

/** Adding and editing a folder; an empty or taken name is refused. */
@RunWith(RobolectricTestRunner.class)
public class FolderAddActivityTest {

    /** A click the app's double-tap guard (Utils.clickInterval) lets through. */
    public static void click(View v) {
        try {
            // lastClickTime is private and static, so it is reached by reflection and set with a
            // null target.
            Field f = Utils.class.getDeclaredField("lastClickTime");
            f.setAccessible(true);
            // Zero makes the next click look far away from any earlier one.
            f.setLong(null, 0);
        } catch (ReflectiveOperationException e) {
            // A missing field fails the test rather than letting it click with the guard still
            // active.
            throw new AssertionError(e);
        }
        v.performClick();
    }

    static FolderAddActivity open(int mode, int id) {
        Intent i = new Intent(RuntimeEnvironment.getApplication(), FolderAddActivity.class)
                .putExtra("folder_mode", mode).putExtra("folder_id", id);
        return Robolectric.buildActivity(FolderAddActivity.class, i).setup().get();
    }

    @Test
    public void addThenEditFolder() {
        FolderAddActivity a = open(0, -1);
        // A new folder starts with this colour in the hex field.
        assertEquals("EA80FA", ((EditText) a.findViewById(R.id.color_hex)).getText().toString());
        ((EditText) a.findViewById(R.id.folder_name)).setText("Trips");
        ((ColorPickerView) a.findViewById(R.id.colorPickerView)).setColor(0xFF2196F3, true);
        // The hex field follows the picker without the alpha byte: 0xFF2196F3 shows as 2196F3.
        assertEquals("2196F3", ((EditText) a.findViewById(R.id.color_hex)).getText().toString());
        click(a.findViewById(R.id.folder_save));
        assertTrue(a.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        Folder f = Utils.db.getFolder("Trips");
        // The stored colour is the hex value with a leading #.
        assertEquals("#2196F3", f.getColor());

        FolderAddActivity e = open(1, f.getId());
        // Edit mode fills the form from the stored folder.
        assertEquals("Trips", ((EditText) e.findViewById(R.id.folder_name)).getText().toString());
        ((EditText) e.findViewById(R.id.folder_name)).setText("Long trips");
        click(e.findViewById(R.id.folder_save));
        assertEquals("Long trips", Utils.db.getFolder(f.getId()).getName());
        // Renaming updates the existing folder rather than adding another one.
        assertEquals(1, Utils.db.getAllFolderCount());
    }

    @Test
    public void emptyOrTakenNameIsRefused() {
        Folder f = new Folder();
        f.setName("My Trips");
        f.setColor("#2196F3");
        Utils.db.CreateFolder(f);

        FolderAddActivity a = open(0, -1);
        click(a.findViewById(R.id.folder_save));
        // Saving with no name shows memo_013.
        assertEquals(a.getString(R.string.memo_013), ShadowToast.getTextOfLatestToast());
        ((EditText) a.findViewById(R.id.folder_name)).setText("MyTrips");
        click(a.findViewById(R.id.folder_save));
        // MyTrips is refused with memo_012 while My Trips exists, so names that differ only by
        // that space count as the same.
        assertEquals(a.getString(R.string.memo_012), ShadowToast.getTextOfLatestToast());
        assertFalse(a.isFinishing());
        // Neither attempt saved a folder.
        assertEquals(1, Utils.db.getAllFolderCount());
    }
}
