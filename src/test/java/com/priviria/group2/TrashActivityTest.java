/*
 * Drives the trash screen with Robolectric against the app database. Each test seeds memos, some
 * already in the trash, and opens the first trash row in DecoTrashActivity. It then confirms a
 * toolbar action in the viewer's dialog and feeds the viewer's result back to the trash screen by
 * hand. The checks cover the memo's row in Utils.db, the trash list that is left, and the result
 * intent the trash screen sets when back is pressed.
 */
package com.priviria.group2;

import static com.priviria.group.ListTests.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import com.priviria.decodiary.R;
import com.priviria.diary.DecoTrashActivity;
import com.priviria.sqlite.table.Memo;
import com.priviria.utils.Utils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class TrashActivityTest {

    /**
     * Runs before every test; the counts asserted below assume the database holds only the memos
     * that test adds.
     */
    @Before
    public void setUp() {
        freshDb();
    }

    /** Opens the first trashed memo, confirms the viewer's button and hands its result back. */
    private static void openFirstAnd(TrashActivity trash, int button, int confirm) {
        rows(trash.findViewById(R.id.trashList)).get(0).performClick();
        Intent open = started(trash, DecoTrashActivity.class);
        assertEquals(1, open.getIntExtra("memo_mode", -1));
        // Built from the intent the trash screen launched, so the viewer gets the same extras.
        DecoTrashActivity viewer = Robolectric.buildActivity(DecoTrashActivity.class, open).setup().get();
        idle();
        click(viewer, button);
        ShadowDialog.getLatestDialog().findViewById(confirm).performClick();
        idle();
        ShadowActivity shadow = shadowOf(viewer);
        // Robolectric does not route a result between activities, so the viewer's result code and
        // intent are delivered to the trash screen as the answer to the open intent.
        shadowOf(trash).receiveResult(open, shadow.getResultCode(), shadow.getResultIntent());
        // Idles again so the trash screen's handling of the result has run before the caller
        // asserts.
        idle();
    }

    @Test
    public void trashedMemoIsRestoredToTheLiveMemos() {
        addMemo("alive", "2024-03-06 10:00:00", 1, 0, 0);
        Memo binned = addMemo("in the bin", "2024-03-05 10:00:00", 1, 0, 1);

        TrashActivity trash = fromDrawer(R.id.nav_trash, TrashActivity.class);
        // Only the binned memo is listed; the other one stays out of the trash.
        assertEquals(1, rows(trash.findViewById(R.id.trashList)).size());

        openFirstAnd(trash, R.id.toolbar_action_03, R.id.positive);
        // Restoring clears the trashed flag, so both memos now count as live.
        assertEquals(0, Utils.db.getMemo(binned.getId()).getTrashed());
        assertEquals(2, Utils.db.getAllMemoList(0, 0).size());
        // With its only row gone, the trash shows its empty view.
        assertEquals(View.VISIBLE, trash.findViewById(R.id.trash_empty).getVisibility());

        trash.getOnBackPressedDispatcher().onBackPressed();
        // A memo went back to the live list, so the result asks the caller to update its view.
        assertEquals(Activity.RESULT_OK, shadowOf(trash).getResultCode());
        assertTrue(shadowOf(trash).getResultIntent().getBooleanExtra("isUpdateView", false));
    }

    @Test
    public void memoDeletedForeverOnlyChangesTheTrash() {
        Memo binned = addMemo("in the bin", "2024-03-05 10:00:00", 1, 0, 1);
        addMemo("also binned", "2024-03-04 10:00:00", 1, 0, 1);

        TrashActivity trash = start(TrashActivity.class, new Intent());
        // Delete forever is confirmed with the negative button; the row leaves the database and
        // one trashed memo is left.
        openFirstAnd(trash, R.id.toolbar_action_04, R.id.negative);
        assertNull(Utils.db.getMemo(binned.getId()));
        assertEquals(1, rows(trash.findViewById(R.id.trashList)).size());

        trash.getOnBackPressedDispatcher().onBackPressed();
        assertEquals(Activity.RESULT_OK, shadowOf(trash).getResultCode());
        // nothing came back to the timeline: the main screen only saves the backup time
        assertFalse(shadowOf(trash).getResultIntent().getBooleanExtra("isUpdateView", true));
    }
}
