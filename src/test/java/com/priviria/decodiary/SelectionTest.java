/*
 * Robolectric tests of the timeline's selection mode on DecoDiaryActivity. Each test stores memos
 * and folders through MainScreen, opens the screen, and enters selection either by long-pressing a
 * row or from the menu drawer. It then presses the selection toolbar buttons and answers the
 * dialogs they open. Results are checked in the database through Utils.db, in toasts, in the
 * selection counter text and in the list adapter.
 */
package com.priviria.decodiary;

import static com.priviria.decodiary.MainScreen.click;
import static com.priviria.decodiary.MainScreen.closeDrawers;
import static com.priviria.decodiary.MainScreen.folder;
import static com.priviria.decodiary.MainScreen.list;
import static com.priviria.decodiary.MainScreen.memo;
import static com.priviria.decodiary.MainScreen.open;
import static com.priviria.decodiary.MainScreen.openMenuDrawer;
import static com.priviria.decodiary.MainScreen.row;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.View;
import android.widget.GridLayout;
import android.widget.TextView;

import com.priviria.list.ListMemoAdapter;
import com.priviria.sqlite.table.Memo;
import com.priviria.utils.Utils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Multi-select on the timeline: select all, move to a folder, delete, background colour. */
@RunWith(RobolectricTestRunner.class)
public class SelectionTest {

    /**
     * Reads the selection toolbar's title, which the tests compare with the number of selected
     * memos written as a string.
     */
    static String count(DecoDiaryActivity a) {
        return ((TextView) a.findViewById(R.id.selection_title)).getText().toString();
    }

    @Test
    public void selectAllAndMoveToAFolder() {
        folder("Diary", 0);
        folder("Work", 1);
        Memo m1 = memo("one", "2024-05-01 10:00:00", 1);
        Memo m2 = memo("two", "2024-05-02 10:00:00", 1);
        DecoDiaryActivity a = open();
        // A long press enters selection mode and selects that row, so the count starts at 1.
        row(list(a), 0).performLongClick();
        assertEquals(View.VISIBLE, a.findViewById(R.id.selection_toolbar).getVisibility());
        assertEquals("1", count(a));
        // With two memos, selection_01 raises the count to 2, the select-all step the test name
        // describes.
        click(a, R.id.selection_01);
        assertEquals("2", count(a));

        click(a, R.id.selection_02);
        Dialog move = ShadowDialog.getLatestDialog();
        // Pressing positive before a folder is picked is refused with the memo_077 toast, and the
        // dialog stays open for the next steps.
        click(move.findViewById(R.id.positive));
        assertEquals(a.getString(R.string.memo_077), ShadowToast.getTextOfLatestToast());
        // Row 1 of the dialog's folder list is the folder that the database then reports with id 2
        // for both memos.
        click(row(move.findViewById(R.id.dialog_list), 1));
        click(move.findViewById(R.id.positive));
        assertEquals(2, Utils.db.getMemoFolder(m1.getId()).getId());
        assertEquals(2, Utils.db.getMemoFolder(m2.getId()).getId());
        // memo_078 is a format string filled with the number of memos moved, 2 here; after the
        // move the adapter has left selection mode.
        assertEquals(String.format(a.getString(R.string.memo_078), 2), ShadowToast.getTextOfLatestToast());
        assertFalse(((ListMemoAdapter) list(a).getAdapter()).isSelection());
    }

    @Test
    public void deleteTrashesOrDeletesPerSetting() {
        Memo m1 = memo("one", "2024-05-01 10:00:00", 1);
        Memo m2 = memo("two", "2024-05-02 10:00:00", 1);
        DecoDiaryActivity a = open();
        // The list is newest first, so row 1 is m1, dated a day earlier than m2.
        row(list(a), 1).performLongClick();
        click(a, R.id.selection_03);
        // negative confirms here; with note_delete unset, the memo is only marked trashed and
        // drops out of the list, which leaves one row.
        click(ShadowDialog.getLatestDialog().findViewById(R.id.negative));
        assertEquals(1, Utils.db.getMemo(m1.getId()).getTrashed());
        assertEquals(1, list(a).getAdapter().getItemCount());

        // With note_delete set, the same steps delete the memo outright, so getMemo returns null,
        // and with no memos left the empty view shows.
        Utils.savePrefs("note_delete", true);
        row(list(a), 0).performLongClick();
        click(a, R.id.selection_03);
        click(ShadowDialog.getLatestDialog().findViewById(R.id.negative));
        assertNull(Utils.db.getMemo(m2.getId()));
        assertEquals(View.VISIBLE, a.findViewById(R.id.emptyView).getVisibility());
    }

    @Test
    public void backgroundColourKeepsThePatternAndNothingSelectedIsRefused() {
        Memo m = memo("one", "2024-05-01 10:00:00", 1);
        DecoDiaryActivity a = open();
        // the menu drawer's "select" enters the mode with nothing selected
        openMenuDrawer(a);
        // menu_nav_01 is the entry the comment above describes; closing the drawers runs its
        // onDrawerClosed work, and after that the adapter is in selection mode.
        click(a, R.id.menu_nav_01);
        closeDrawers(a);
        assertTrue(((ListMemoAdapter) list(a).getAdapter()).isSelection());
        // With nothing selected, selection_04 only shows the memo_110 toast.
        click(a, R.id.selection_04);
        assertEquals(a.getString(R.string.memo_110), ShadowToast.getTextOfLatestToast());

        // In selection mode a plain click on a row selects it.
        click(row(list(a), 0));
        click(a, R.id.selection_04);
        Dialog colors = ShadowDialog.getLatestDialog();
        GridLayout table = colors.findViewById(R.id.color_table);
        // The fourth cell of the colour grid; saving replaces only the colour part before the
        // separator, so the pattern that memo stored is kept.
        click(table.getChildAt(3));
        click(colors.findViewById(R.id.positive));
        assertEquals("color_03c\u2015" + Utils.PATTERN_00C, Utils.db.getMemo(m.getId()).getBgColor());
    }

    @Test
    public void deleteUnderAFolderFilterKeepsRowsAndMemosInStep() {
        folder("Diary", 0);
        folder("Work", 1);
        memo("w1", "2024-05-01 10:00:00", 2);
        memo("w2", "2024-05-02 10:00:00", 2);
        memo("home", "2024-05-03 10:00:00", 1);
        // Saved before open, so the list starts filtered to folder 2 and holds w2 then w1, newest
        // first, without the memo named home.
        Utils.savePrefs("ListFolderIDs", "2");
        DecoDiaryActivity a = open();
        // Trashes w2, the top row; the list rows and Utils.mMemoArray must shift together after it
        // is gone.
        row(list(a), 0).performLongClick();
        click(a, R.id.selection_03);
        click(ShadowDialog.getLatestDialog().findViewById(R.id.negative));
        // Clicking the new top row fills Utils.mMemoArray, and its first entry must be w1, neither
        // the trashed memo nor the unfiltered one.
        click(row(list(a), 0));
        assertEquals("w1", Utils.mMemoArray.get(0).getNote());
    }
}
