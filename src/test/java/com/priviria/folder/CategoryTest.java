/*
 * Exercises the category page of the main screen through MainScreen's helpers. It opens the page
 * from the navigation drawer, taps a folder row to start GroupFolderActivity, starts
 * FolderAddActivity to add or edit a folder, deletes through a confirm dialog, and drags rows with
 * SimpleItemTouchHelperCallback. Results of started activities are fed back by hand. Where the add
 * screen would create a folder, the test creates it itself.
 */
package com.priviria.folder;

import static com.priviria.decodiary.MainScreen.click;
import static com.priviria.decodiary.MainScreen.closeDrawers;
import static com.priviria.decodiary.MainScreen.drawers;
import static com.priviria.decodiary.MainScreen.folder;
import static com.priviria.decodiary.MainScreen.memo;
import static com.priviria.decodiary.MainScreen.open;
import static com.priviria.decodiary.MainScreen.row;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import androidx.core.view.GravityCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.priviria.decodiary.DecoDiaryActivity;
import com.priviria.decodiary.R;
import com.priviria.folder.helper.SimpleItemTouchHelperCallback;
import com.priviria.group.GroupFolderActivity;
import com.priviria.sqlite.table.Folder;
import com.priviria.sqlite.table.Memo;
import com.priviria.utils.Utils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** The category page: folders listed, opened, added, edited, deleted and reordered. */
@RunWith(RobolectricTestRunner.class)
public class CategoryTest {

    static RecyclerView folders(DecoDiaryActivity a) {
        return a.findViewById(R.id.folderList);
    }

    static DecoDiaryActivity openCategory() {
        DecoDiaryActivity a = open();
        // Opens the start drawer without animation, so the category item can be clicked at once.
        drawers(a).openDrawer(GravityCompat.START, false);
        click(a, R.id.nav_category);
        closeDrawers(a);
        return a;
    }

    @Test
    public void categoryPageListsOpensAddsAndEditsFolders() {
        DecoDiaryActivity a = openCategory();
        // After the category page opens, Utils.currentView is 1.
        assertEquals(1, Utils.currentView);
        assertEquals(View.VISIBLE, a.findViewById(R.id.categoryView).getVisibility());
        // Only the default folder exists at first.
        assertEquals(1, folders(a).getAdapter().getItemCount());

        click(row(folders(a), 0));
        Intent group = shadowOf(a).getNextStartedActivity();
        assertEquals(GroupFolderActivity.class.getName(), group.getComponent().getClassName());
        // The row passes its folder id, which is 1 for the first folder.
        assertEquals(1, group.getIntExtra("folder_id", -1));

        click(a, R.id.action_01);
        Intent add = shadowOf(a).getNextStartedActivity();
        // folder_mode 0 asks for a new folder.
        assertEquals(0, add.getIntExtra("folder_mode", -1));
        // The add screen does not run here, so the folder it would save is created directly before
        // the result comes back.
        folder("Work", 1);
        // A RESULT_OK result makes the page reload its list, which now has two rows.
        shadowOf(a).receiveResult(add, Activity.RESULT_OK, new Intent());
        assertEquals(2, folders(a).getAdapter().getItemCount());

        // action_02 shows the edit and delete buttons on each row, which the steps below use.
        click(a, R.id.action_02);
        click(row(folders(a), 1).findViewById(R.id.folder_edit));
        Intent edit = shadowOf(a).getNextStartedActivity();
        assertEquals(FolderAddActivity.class.getName(), edit.getComponent().getClassName());
        assertEquals(1, edit.getIntExtra("folder_mode", -1));
        // Mode 1 means edit, and the id is that of the second row, Work.
        assertEquals(2, edit.getIntExtra("folder_id", -1));
    }

    @Test
    public void deleteRefusesTheDefaultFolderAndMovesMemosToIt() {
        DecoDiaryActivity a = open();
        Folder work = folder("Work", 1);
        Memo m = memo("work memo", "2024-05-01 10:00:00", work.getId());
        // The page is reopened after Work and its memo exist, so its list holds both folders.
        a = openCategory();
        click(a, R.id.action_02);

        click(row(folders(a), 0).findViewById(R.id.folder_delete));
        click(ShadowDialog.getLatestDialog().findViewById(R.id.positive));
        // Deleting the default folder is refused, and both folders remain.
        assertEquals(2, Utils.db.getAllFolderCount());

        click(row(folders(a), 1).findViewById(R.id.folder_delete));
        // For Work, the dialog's negative button carries out the delete.
        click(ShadowDialog.getLatestDialog().findViewById(R.id.negative));
        assertNull(Utils.db.getFolder(work.getId()));
        // Work's memo moves to folder 1 rather than being lost.
        assertEquals(1, Utils.db.getMemoFolder(m.getId()).getId());
        assertEquals(1, folders(a).getAdapter().getItemCount());
    }

    @Test
    public void dragReordersAndSavesPositions() {
        DecoDiaryActivity a = open();
        folder("Work", 1);
        a = openCategory();
        RecyclerView list = folders(a);
        SimpleItemTouchHelperCallback drag = new SimpleItemTouchHelperCallback((FolderListAdapter) list.getAdapter(), a);
        // findViewHolderForAdapterPosition gives null for a row with no bound holder, and onMove
        // below needs both holders to be non-null.
        row(list, 0);
        drag.onMove(list, list.findViewHolderForAdapterPosition(0), list.findViewHolderForAdapterPosition(1));
        // Moving row 0 onto row 1 swaps the stored positions at once: folder 1 gets 1 and folder 2
        // gets 0, so Work now lists first.
        assertEquals(1, Utils.db.getFolder(1L).getPosition());
        assertEquals(0, Utils.db.getFolder(2L).getPosition());
        assertEquals("Work", Utils.db.getAllFolderPos().get(0).getName());
    }

    @Test
    public void tapWhileTheFolderListRefreshesIsDropped() {
        DecoDiaryActivity a = openCategory();
        View row = row(folders(a), 0);
        // No layout pass runs between this call and the taps below.
        folders(a).getAdapter().notifyDataSetChanged();
        // the row has no position until the list is laid out again
        row.performClick();
        row.findViewById(R.id.folder_edit).performClick();
        row.findViewById(R.id.folder_delete).performClick();
        // None of the three taps may start an activity.
        assertNull(shadowOf(a).getNextStartedActivity());
    }
}
