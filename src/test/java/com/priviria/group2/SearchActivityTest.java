/*
 * Checks the search screen over the five memos from setUp. Typed words narrow the list, and the
 * filter dialog combines media, folder, font and a 48-month date slider. Matched words are
 * highlighted, and a tapped result opens the editor with the search word. Two Trip memos with a
 * picture are dated January of this year, and only one of them uses the Hand.ttf font. The others
 * date from June two years back or lack "park" or a picture. Premium users get font and checklist
 * filters, which free users do not see.
 */
package com.priviria.group2;

import static com.priviria.group.ListTests.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Intent;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.jaygoo.widget.RangeSeekBar;
import com.priviria.decodiary.R;
import com.priviria.diary.DecoAddActivity;
import com.priviria.inapp.Paid;
import com.priviria.sqlite.table.Memo;
import com.priviria.utils.PathUtils;
import com.priviria.utils.Utils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.FileOutputStream;
import java.util.Calendar;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SearchActivityTest {
    // the date slider spans the 48 months from January three years ago
    private static final int YEAR = Calendar.getInstance().get(Calendar.YEAR);
    /**
     * This holds the id of the Trip folder created in setUp.
     */
    private int trip;

    @Before
    public void setUp() {
        freshDb();
        trip = addFolder("Trip");
        addMemo("walk in the park", (YEAR - 2) + "-06-01 10:00:00", 1, 0, 0);
        addMemo("old park photos", (YEAR - 2) + "-06-02 10:00:00", trip, 0, 0, "\u3014img\u3015q.jpg");
        Memo photos = addMemo("park photos", YEAR + "-01-10 10:00:00", trip, 0, 0, "\u3014img\u3015p.jpg");
        // The font is set after creation and only reaches the database through updateMemo.
        photos.setFont("Hand.ttf");
        Utils.db.updateMemo(photos);
        addMemo("rainy day", YEAR + "-01-11 10:00:00", 1, 0, 0);
        addMemo("park pics", YEAR + "-01-12 10:00:00", trip, 0, 0, "\u3014img\u3015r.jpg");
    }

    private static List<View> results(SearchActivity a) {
        return rows(a.findViewById(R.id.searchList));
    }

    private static String note(View row) {
        return ((TextView) row.findViewById(R.id.search_note)).getText().toString();
    }

    private static Dialog openFilter(SearchActivity a) {
        click(a, R.id.search_filter);
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void wordsAndFiltersFindTheMemoThatOpensWithTheWordsHighlighted() throws Exception {
        Paid.set(app());
        PathUtils.createDirectory(PathUtils.DIRECTORY_FONT);
        // An empty Hand.ttf is placed in the font folder so the filter's font list offers it as
        // row 1.
        new FileOutputStream(PathUtils.DIRECTORY_FONT + "Hand.ttf").close();
        SearchActivity a = fromDrawer(R.id.nav_search, SearchActivity.class);
        // With no words and no filters, all five memos show.
        assertEquals(5, results(a).size());

        ((EditText) a.findViewById(R.id.search_input)).setText("park");
        idle();
        // "park" matches every memo except "rainy day".
        assertEquals(4, results(a).size());

        Dialog filter = openFilter(a);
        filter.findViewById(R.id.filter_1_1).performClick();                        // photos
        rows(filter.findViewById(R.id.filter_folder_list)).get(1).performClick();   // Trip
        rows(filter.findViewById(R.id.filter_font_list)).get(1).performClick();     // Hand.ttf
        ((RangeSeekBar) filter.findViewById(R.id.rangeSeekBar)).setProgress(62.5f, 100f); // from July last year
        filter.findViewById(R.id.filter_save).performClick();
        idle();
        assertTrue(a.findViewById(R.id.search_filter).isSelected());
        List<View> rows = results(a);
        // Only "park photos" passes every filter: "park pics" lacks the font, and "old park
        // photos" is too old.
        assertEquals(1, rows.size());
        String note = note(rows.get(0));
        assertTrue(note.contains("park photos"));
        Spanned shown = (Spanned) ((TextView) rows.get(0).findViewById(R.id.search_note)).getText();
        // Exactly one colour span covers the four letters of "park".
        assertEquals(1, shown.getSpans(note.indexOf("park"), note.indexOf("park") + 4, ForegroundColorSpan.class).length);

        rows.get(0).performClick();
        Intent open = started(a, DecoAddActivity.class);
        // The search word travels to the editor as the input extra.
        assertEquals("park", open.getStringExtra("input"));
        assertEquals("park photos", Utils.mMemoArray.get(open.getIntExtra("position", -1)).getNote());
    }

    @Test
    public void resetFilterFindsAllAgainAndFreeUsersGetNoFontOrChecklistFilter() {
        // Without Paid.set, the user is treated as free.
        SearchActivity a = start(SearchActivity.class, new Intent());
        Dialog filter = openFilter(a);
        assertEquals(View.GONE, filter.findViewById(R.id.filter_font_list).getVisibility());
        assertEquals(View.GONE, filter.findViewById(R.id.filter_1_5).getVisibility());
        rows(filter.findViewById(R.id.filter_folder_list)).get(1).performClick();
        ((RangeSeekBar) filter.findViewById(R.id.rangeSeekBar)).setProgress(62.5f, 100f);
        filter.findViewById(R.id.filter_save).performClick();
        idle();
        // Folder Trip from July last year onward leaves "park photos" and "park pics".
        assertEquals(2, results(a).size());

        filter = openFilter(a);
        TextView from = filter.findViewById(R.id.date_from);
        // While a range is set, the from label shows a date instead of "min".
        assertFalse("min".equals(from.getText().toString()));
        filter.findViewById(R.id.filter_reset).performClick();
        assertEquals("min", from.getText().toString());
        RecyclerView folders = filter.findViewById(R.id.filter_folder_list);
        // Reset clears the folder choice as well as the dates.
        assertFalse(rows(folders).get(1).isSelected());
        filter.findViewById(R.id.filter_save).performClick();
        idle();
        // Saving the reset state unselects the filter icon, and all five memos show again.
        assertFalse(a.findViewById(R.id.search_filter).isSelected());
        assertEquals(5, results(a).size());
    }
}
