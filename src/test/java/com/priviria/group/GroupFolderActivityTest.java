/*
 * Checks the folder screen. It shows only one folder's memos, grouped by month with a per-month
 * count and a folder total. Its floating button starts the editor for that folder, and selected
 * memos can be moved to another folder or sent to the trash. Each test starts from freshDb, so
 * folder 1 is Diary and each addFolder returns the new folder's id.
 */
package com.priviria.group;

import static com.priviria.group.ListTests.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.priviria.decodiary.DecoDiaryActivity;
import com.priviria.decodiary.R;
import com.priviria.diary.DecoAddActivity;
import com.priviria.sqlite.table.Memo;
import com.priviria.utils.Utils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class GroupFolderActivityTest {

    @Before
    public void setUp() {
        freshDb();
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void folderShowsItsMemosByMonthAndAddsAMemoToIt() {
        int trip = addFolder("Trip");
        addMemo("in march", "2024-03-05 10:00:00", trip, 0, 0);
        addMemo("in february", "2024-02-10 09:00:00", trip, 0, 0);
        // This memo is in folder 1, so it must not appear in Trip's list.
        addMemo("not in the trip", "2024-03-06 10:00:00", 1, 0, 0);

        // the category page's folder row
        DecoDiaryActivity main = main();
        main.FolderListItemClick(Utils.db.getFolder(trip));
        // started checks that the recorded intent targets GroupFolderActivity before start runs
        // it.
        GroupFolderActivity a = start(GroupFolderActivity.class, started(main, GroupFolderActivity.class));
        assertEquals("Trip", ((TextView) a.findViewById(R.id.folder_name)).getText().toString());
        List<View> rows = rows(a.findViewById(R.id.groupList));
        assertEquals(2, rows.size());
        // Row 0 is the newer March memo.
        assertTrue(text(rows.get(0), R.id.group_note).contains("in march"));
        // each month starts with its header: the memos of that month and of the whole folder
        for (View row : rows) {
            assertEquals(View.VISIBLE, row.findViewById(R.id.group_header).getVisibility());
            assertEquals("1", text(row, R.id.group_header_count));
            assertEquals("2", text(row, R.id.group_header_total));
        }

        click(a, R.id.group_floating);
        Intent add = started(a, DecoAddActivity.class);
        assertEquals(0, add.getIntExtra("memo_mode", -1));
        // memo_folder carries Trip's id, so the new memo is filed in Trip.
        assertEquals(trip, add.getIntExtra("memo_folder", -1));
    }

    @Test
    public void selectedMemosMoveToAnotherFolderAndGoToTheTrash() {
        int trip = addFolder("Trip");
        int work = addFolder("Work");
        Memo first = addMemo("first", "2024-03-05 10:00:00", trip, 0, 0);
        Memo second = addMemo("second", "2024-03-04 10:00:00", trip, 0, 0);
        GroupFolderActivity a = start(GroupFolderActivity.class, new Intent().putExtra("folder_id", trip));
        RecyclerView list = a.findViewById(R.id.groupList);

        // A long press on row 0, the newer memo "first", selects it and brings up the selection
        // actions.
        rows(list).get(0).performLongClick();
        click(a, R.id.selection_02);
        Dialog folders = ShadowDialog.getLatestDialog();
        // The dialog rows follow folder position: Diary is 0, Trip 1 and Work 2.
        rows(folders.findViewById(R.id.dialog_list)).get(2).performClick(); // Work
        folders.findViewById(R.id.positive).performClick();
        idle();
        // The move is written to the database: "first" now belongs to Work.
        assertEquals(work, Utils.db.getMemoFolder(first.getId()).getId());
        List<View> rows = rows(list);
        assertEquals(1, rows.size());
        // the headers count what is left in the folder
        assertEquals("1", text(rows.get(0), R.id.group_header_total));
        assertEquals("1", text(rows.get(0), R.id.group_header_count));

        rows.get(0).performLongClick();
        click(a, R.id.selection_03);
        // In this dialog the negative button is the one that trashes; the memo stays in the
        // database with trashed set to 1.
        ShadowDialog.getLatestDialog().findViewById(R.id.negative).performClick();
        idle();
        assertEquals(1, Utils.db.getMemo(second.getId()).getTrashed());
        // With no memo left in the folder, the empty view shows.
        assertEquals(View.VISIBLE, a.findViewById(R.id.group_empty).getVisibility());

        a.getOnBackPressedDispatcher().onBackPressed();
        // Leaving by back reports RESULT_OK to the starting screen.
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
    }
}
