/*
 * Checks the checklist screen, which the drawer shows only to premium users. The screen lists
 * memos with a checklist block inside the chosen time-span tab, shows each memo's ticked/total
 * count and an overall percentage, and opens a tapped memo in the editor. The block strings use
 * the app's own markers and are appended after the text block by addMemo. A second test switches
 * the default time zone to one with a clock change and then restores it, to check the day label.
 */
package com.priviria.group;

import static com.priviria.group.ListTests.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.priviria.decodiary.R;
import com.priviria.diary.DecoAddActivity;
import com.priviria.inapp.Paid;
import com.priviria.utils.Utils;

import org.joda.time.LocalDate;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
public class GroupTodoActivityTest {

    // a checklist block: title―colour〔＄〕rows joined by 〔％〕
    private static final String SHOPPING = "\u3014che\u3015Shop\u2015#5C6BC0\u3014\uff04\u3015\u3014v\u3015 milk\u3014\uff05\u3015\u3014 \u3015 bread";
    /**
     * This list has one ticked row, and its 2020 date keeps it out of the first tab.
     */
    private static final String OLD = "\u3014che\u3015Old\u2015#5C6BC0\u3014\uff04\u3015\u3014v\u3015 done";

    @Before
    public void setUp() {
        freshDb();
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    @Test
    public void checklistMemosByTimeSpanWithTheirProgress() {
        // Locale.US keeps the digits ASCII, so "now" has the same form as the fixed dates.
        String now = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date());
        addMemo("shopping", now, 1, 0, 0, SHOPPING);
        addMemo("old list", "2020-01-01 10:00:00", 1, 0, 0, OLD);
        // This memo has no checklist block, so it never appears on this screen.
        addMemo("no checklist", now, 1, 0, 0);
        // Tab 0 is stored so the screen opens on it.
        Utils.savePrefs("todo_tabNo", 0);

        Paid.set(app());   // the drawer shows the checklist item to premium users
        GroupTodoActivity a = fromDrawer(R.id.nav_checkbox, GroupTodoActivity.class);
        List<View> rows = rows(a.findViewById(R.id.groupList));
        assertEquals(1, rows.size());                           // last week
        // milk is ticked and bread is not, giving 1 of 2; over the single listed memo, that is
        // 50%.
        assertEquals("1/2", text(rows.get(0), R.id.todo_count));
        assertEquals("50%", text(a.getWindow().getDecorView(), R.id.todo_percent));

        ((ViewGroup) a.findViewById(R.id.todo_tab)).getChildAt(3).performClick(); // all
        idle();
        assertEquals(3, Utils.pref.getInt("todo_tabNo", 0));
        rows = rows(a.findViewById(R.id.groupList));
        assertEquals(2, rows.size());
        // Across both memos, 2 of 3 rows are ticked, and 66.7% shows as 66%, truncated.
        assertEquals("66%", text(a.getWindow().getDecorView(), R.id.todo_percent));

        // Row 1 is the 2020 memo, listed after the newer one.
        rows.get(1).performClick();
        Intent open = started(a, DecoAddActivity.class);
        assertEquals(1, open.getIntExtra("memo_mode", -1));
        assertEquals("old list", Utils.mMemoArray.get(open.getIntExtra("position", -1)).getNote());
    }

    @Test
    public void yesterdayStaysYesterdayOverAClockChange() {
        LocalDate yesterday = new LocalDate().minusDays(1);
        addMemo("shopping", yesterday + " 10:00:00", 1, 0, 0, SHOPPING);
        Utils.savePrefs("todo_tabNo", 3);
        Paid.set(app());
        // Clocks jump an hour at noon yesterday, after the memo's 10:00. The label must still
        // start with time_10 and be coloured deco_grey_03.
        TimeZone zone = springForward(yesterday);
        try {
            GroupTodoActivity a = fromDrawer(R.id.nav_checkbox, GroupTodoActivity.class);
            TextView label = rows(a.findViewById(R.id.groupList)).get(0).findViewById(R.id.todo_diffDay);
            assertTrue(label.getText().toString().startsWith(a.getString(R.string.time_10)));
            assertEquals(ContextCompat.getColor(a, R.color.deco_grey_03), ((Spanned) label.getText())
                    .getSpans(0, 1, ForegroundColorSpan.class)[0].getForegroundColor());
        } finally {
            // The zone is restored even when an assert fails, so later tests see the original
            // zone.
            TimeZone.setDefault(zone);
        }
    }
}
