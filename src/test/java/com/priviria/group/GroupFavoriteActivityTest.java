/*
 * Checks the favourites screen opened from the main screen's drawer. It lists favourite memos from
 * any folder, leaves out trashed ones, groups them by month, and opens a tapped memo in the
 * editor; each test starts from freshDb.
 */
package com.priviria.group;

import static com.priviria.group.ListTests.*;
import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.priviria.decodiary.R;
import com.priviria.diary.DecoAddActivity;
import com.priviria.utils.Utils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class GroupFavoriteActivityTest {

    @Before
    public void setUp() {
        freshDb();
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void favouriteMemosByMonthOpenInTheEditor() {
        int trip = addFolder("Trip");
        addMemo("loved in march", "2024-03-05 10:00:00", 1, 1, 0);
        addMemo("loved in february", "2024-02-10 10:00:00", trip, 1, 0);
        addMemo("plain", "2024-03-06 10:00:00", 1, 0, 0);
        // Only the March and February memos qualify: "plain" is not a favourite, and the last one
        // is trashed.
        addMemo("loved but trashed", "2024-03-07 10:00:00", 1, 1, 1);

        GroupFavoriteActivity a = fromDrawer(R.id.nav_favorites, GroupFavoriteActivity.class);
        List<View> rows = rows(a.findViewById(R.id.groupList));
        assertEquals(2, rows.size());
        for (View row : rows) {
            // Each month holds one memo, and the header total counts both listed favourites.
            assertEquals("1", text(row, R.id.group_header_count));
            assertEquals("2", text(row, R.id.group_header_total));
        }

        // Row 1 is February, the older month, because rows run newest first.
        rows.get(1).performClick();
        Intent open = started(a, DecoAddActivity.class);
        assertEquals(1, open.getIntExtra("memo_mode", -1));
        // position is an index into Utils.mMemoArray, which must hold the tapped memo.
        assertEquals("loved in february", Utils.mMemoArray.get(open.getIntExtra("position", -1)).getNote());
    }
}
