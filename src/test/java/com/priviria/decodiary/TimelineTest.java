/*
 * Robolectric tests of the timeline page of DecoDiaryActivity. Memos are stored with dates
 * relative to the current month through month, and the screen is opened with MainScreen.open. The
 * tests then work the menu drawer's checkboxes, radio buttons and line seek bar, the month bar and
 * its picker, the folder filter dialog, list rows and their photo thumbnails. Results are read
 * from the ListMemoAdapter, shared preferences, views and the intents the activity starts. The
 * photo test also starts PhotoFullScreenActivity from the captured intent.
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
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.priviria.diary.DecoAddActivity;
import com.priviria.list.ListMemoAdapter;
import com.priviria.lib.indicatorseekbar.IndicatorSeekBar;
import com.priviria.photo.PhotoFullScreenActivity;
import com.priviria.sqlite.table.Memo;
import com.priviria.utils.DateUtils;
import com.priviria.utils.PathUtils;
import com.priviria.utils.Utils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

/** The timeline page: its lists, month paging, options, folder filter, memos and photos. */
@RunWith(RobolectricTestRunner.class)
public class TimelineTest {

    /**
     * Builds a timestamp on the 10th of the month at the given offset from now. Calendar.add rolls
     * the year, so -1 in January gives December of the year before. Calendar months count from 0,
     * hence the + 1, and Locale.US keeps the digits ASCII.
     */
    static String month(int plus) {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.MONTH, plus);
        return String.format(Locale.US, "%d-%02d-10 10:00:00", c.get(Calendar.YEAR), c.get(Calendar.MONTH) + 1);
    }

    static ListMemoAdapter adapter(DecoDiaryActivity a) {
        return (ListMemoAdapter) list(a).getAdapter();
    }

    @Test
    public void monthlyListPagesByMonthAndPicker() {
        memo("this month", month(0), 1);
        memo("last month", month(-1), 1);
        DecoDiaryActivity a = open();
        // Both memos show at first, so the default list spans months.
        assertEquals(2, adapter(a).getItemCount());

        openMenuDrawer(a);
        // check_04 switches to the monthly list; closing the drawer applies it and shows the
        // list_ym bar on the current month.
        click(a, R.id.check_04);
        closeDrawers(a);
        assertEquals(View.VISIBLE, a.findViewById(R.id.list_ym).getVisibility());
        assertEquals("this month", adapter(a).getItem(0).getNote());
        // One month back shows only last month's memo.
        click(a, R.id.list_ym_prev);
        assertEquals(1, adapter(a).getItemCount());
        assertEquals("last month", adapter(a).getItem(0).getNote());

        // the month picker: January, then one back is December of the year before
        click(a, R.id.list_ym_date);
        Dialog picker = ShadowDialog.getLatestDialog();
        // month1 picks January of the year the picker is showing.
        click(picker.findViewById(R.id.month1));
        click(picker.findViewById(R.id.positive));
        // The picker opens on last month, which in January lies in the previous year, so the
        // expected year drops by 1 only when the current month is January.
        int year = Calendar.getInstance().get(Calendar.YEAR) - (Calendar.getInstance().get(Calendar.MONTH) == 0 ? 1 : 0);
        assertEquals(DateUtils.format(String.valueOf(year), "1"), ((TextView) a.findViewById(R.id.list_ym_date)).getText().toString());
        // prev from January rolls back to December of year - 1.
        click(a, R.id.list_ym_prev);
        assertEquals(DateUtils.format(String.valueOf(year - 1), "12"), ((TextView) a.findViewById(R.id.list_ym_date)).getText().toString());
    }

    @Test
    public void optionsDrawerSortsFiltersAndSavesLines() {
        memo("older", "2020-01-01 10:00:00", 1);
        Memo fav = memo("newer", "2021-01-01 10:00:00", 1);
        // The favourite flag is set after creation and stored through updateMemo.
        fav.setFavorite(1);
        Utils.db.updateMemo(fav);
        DecoDiaryActivity a = open();
        // The default order is newest first.
        assertEquals("newer", adapter(a).getItem(0).getNote());

        openMenuDrawer(a);
        // radio_06 changes the sort so that the older memo comes first once the drawer closes.
        click(a, R.id.radio_06);
        IndicatorSeekBar lines = a.findViewById(R.id.lines_seekBar);
        SeekBar bar = (SeekBar) lines.getChildAt(0);
        // The change listener is also called by hand with fromUser true, as a user drag would pass
        // it; progress 5 shows tick_text_error.
        bar.setProgress(5);
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 5, true);
        assertEquals(View.VISIBLE, a.findViewById(R.id.tick_text_error).getVisibility());
        closeDrawers(a);
        assertEquals("older", adapter(a).getItem(0).getNote());
        // The saved line count for that position is Integer.MAX_VALUE; the 3 is only the fallback
        // for a missing key.
        assertEquals(Integer.MAX_VALUE, Utils.pref.getInt("timeline_line", 3));

        openMenuDrawer(a);
        // check_08 filters to favourites, which leaves one row with its favourite icon shown.
        click(a, R.id.check_08);
        closeDrawers(a);
        assertEquals(1, adapter(a).getItemCount());
        assertEquals(View.VISIBLE, a.findViewById(R.id.favorite_icon).getVisibility());
    }

    @Test
    public void openMemoAndNewMemoStartTheEditor() {
        memo("a memo", month(0), 1);
        DecoDiaryActivity a = open();
        click(row(list(a), 0));
        // A row click starts DecoAddActivity with memo_mode 1 and the row position, and puts that
        // memo at the head of Utils.mMemoArray.
        Intent edit = shadowOf(a).getNextStartedActivity();
        assertEquals(DecoAddActivity.class.getName(), edit.getComponent().getClassName());
        assertEquals(1, edit.getIntExtra("memo_mode", -1));
        assertEquals(0, edit.getIntExtra("position", -1));
        assertEquals("a memo", Utils.mMemoArray.get(0).getNote());

        // The floating button starts the editor with memo_mode 0, the new-memo mode the editor
        // tests also use.
        click(a, R.id.floating_btn);
        assertEquals(0, shadowOf(a).getNextStartedActivity().getIntExtra("memo_mode", -1));
    }

    @Test
    public void folderFilterShowsOnlyThePickedFolders() {
        folder("Diary", 0);
        folder("Work", 1);
        memo("home", month(0), 1);
        memo("work", month(0), 2);
        DecoDiaryActivity a = open();
        // folder_color opens the folder filter dialog.
        click(a, R.id.folder_color);
        Dialog filter = ShadowDialog.getLatestDialog();
        // Row 1 is Work; confirming saves its id as the string 2 in ListFolderIDs and shows 1 in
        // folder_count.
        click(row(filter.findViewById(R.id.dialog_list), 1));
        click(filter.findViewById(R.id.positive));
        assertEquals("2", Utils.pref.getString("ListFolderIDs", ""));
        assertEquals(1, adapter(a).getItemCount());
        assertEquals("work", adapter(a).getItem(0).getNote());
        assertEquals("1", ((TextView) a.findViewById(R.id.folder_count)).getText().toString());

        click(a, R.id.folder_color);
        // negative in the same dialog clears the filter, and both memos return.
        click(ShadowDialog.getLatestDialog().findViewById(R.id.negative));
        assertEquals(2, adapter(a).getItemCount());
    }

    @Test
    public void thumbnailOpensTheFullScreenPhoto() throws Exception {
        // Empty files named like the html's image blocks; the html is overwritten after memo so
        // that the row shows two thumbnails.
        new File(PathUtils.DIRECTORY_PHOTO).mkdirs();
        new File(PathUtils.DIRECTORY_PHOTO, "a.jpg").createNewFile();
        new File(PathUtils.DIRECTORY_PHOTO, "b.jpg").createNewFile();
        Memo m = memo("photos", month(0), 1);
        m.setHtml("\u3014txt\u3015photos\u3014\u2235\u3015\u3014img\u3015a.jpg\u3014\u2235\u3015\u3014img\u3015b.jpg");
        Utils.db.updateMemo(m);
        DecoDiaryActivity a = open();
        RecyclerView photos = row(list(a), 0).findViewById(R.id.list_photo_recycler);
        // The second thumbnail's click passes the whole photo list and its own index in the
        // intent.
        click(row(photos, 1));
        Intent full = shadowOf(a).getNextStartedActivity();
        assertEquals(PhotoFullScreenActivity.class.getName(), full.getComponent().getClassName());
        ArrayList<String> array = full.getStringArrayListExtra("photoArray");
        assertEquals("\u3014img\u3015b.jpg", array.get(1));

        // Started with that intent, the viewer opens on page 1 and shows the 2 / 2 counter, and
        // its close button finishes it.
        PhotoFullScreenActivity p = Robolectric.buildActivity(PhotoFullScreenActivity.class, full).setup().get();
        assertEquals(1, ((ViewPager) p.findViewById(R.id.photoView_pager)).getCurrentItem());
        assertEquals("2 / 2", ((TextView) p.findViewById(R.id.photoView_count)).getText().toString());
        click(p.findViewById(R.id.photoView_close));
        assertSame(true, p.isFinishing());
    }

    @Test
    public void swapDataIntoSimpleModeBindsSimpleRows() {
        memo("a memo", month(0), 1);
        DecoDiaryActivity a = open();
        // Lays the list out once with the current row type before the swap.
        row(list(a), 0);
        // swapData gets a copy of the current items and the flag set this test names simple mode;
        // the next layout must bind rows that hold list_cardView.
        adapter(a).swapData(new ArrayList<>(adapter(a).getItems()), 0, 3, false, true, false, false, false, false, false, false, false);
        assertNotNull(row(list(a), 0).findViewById(R.id.list_cardView));
    }
}
