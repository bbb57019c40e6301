/*
 * Exercises the SettingsActivity rows that open dialogs. A test picks a value in the dialog,
 * confirms or cancels it, and checks the stored preference, the row's summary text and the flag in
 * the intent leave() returns. openDialog and press idle the main looper after each click, so
 * posted work, including what a dismissal posts, has finished. summary reads the summary TextView
 * inside a row, and check selects a radio button. Paid.set unlocks premium-only choices in the
 * middle of a test, and fresh screens from open() show that saved values are read back.
 */
package com.priviria.nav;

import static com.priviria.nav.SettingsSwitchTest.leave;
import static com.priviria.nav.SettingsSwitchTest.open;
import static com.priviria.nav.SettingsSwitchTest.start;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Paint;
import android.os.Looper;
import android.view.View;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.priviria.decodiary.DecoDiaryActivity;
import com.priviria.decodiary.R;
import com.priviria.group.GroupFolderActivity;
import com.priviria.sqlite.table.Folder;
import com.priviria.inapp.Paid;
import com.priviria.utils.Utils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** The rows that open a dialog: the choice is saved, shown in the row and reported on leaving. */
@RunWith(RobolectricTestRunner.class)
public class SettingsDialogsTest {

    @Before
    public void setUp() {
        Utils.savePrefs("isIntro", true);
    }

    /**
     * Idles after the click, so a dialog shown from posted work is also the latest one.
     */
    static Dialog openDialog(SettingsActivity a, int row) {
        a.findViewById(row).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return ShadowDialog.getLatestDialog();
    }

    /** Clicks a dialog button and runs what the dismissal posts. */
    static void press(Dialog d, int button) {
        d.findViewById(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    static String summary(SettingsActivity a, int row) {
        return ((TextView) a.findViewById(row).findViewById(R.id.summary)).getText().toString();
    }

    /**
     * Checks the radio button programmatically, which fires the group's change listener as a tap
     * would.
     */
    static void check(Dialog d, int radio) {
        ((RadioGroup) d.findViewById(R.id.radioGroup)).check(radio);
    }

    @Test
    public void dateFormatFirstDayAndDefaultView() {
        SettingsActivity a = open();
        Dialog d = openDialog(a, R.id.date_format);
        check(d, R.id.radio_02);
        press(d, R.id.positive);
        // The second radio is stored as 1; the default read here is 4, so the assert passes only
        // once a value is written.
        assertEquals(1, Utils.pref.getInt("date_format", 4));
        // The summary shows a sample date as two digits, two digits and a four-digit year, joined
        // by dots.
        assertTrue(summary(a, R.id.date_format).matches("Format / \\d\\d\\.\\d\\d\\.\\d{4}"));

        d = openDialog(a, R.id.start_week);
        check(d, R.id.radio_02);
        press(d, R.id.positive);
        // 2 and Monday agree with java.util.Calendar's numbering, where SUNDAY is 1 and MONDAY is
        // 2.
        assertEquals(2, Utils.pref.getInt("FirstDayOfWeek", 1));
        assertEquals("First day / Monday", summary(a, R.id.start_week));

        // the calendar start screen is offered to premium users only; a cancelled choice is not kept
        d = openDialog(a, R.id.default_view);
        assertEquals(View.GONE, d.findViewById(R.id.radio_03).getVisibility());
        check(d, R.id.radio_02);
        // Cancelling leaves no default_view key at all, not even a default value.
        press(d, R.id.negative);
        assertFalse(Utils.pref.contains("default_view"));
        Paid.set(RuntimeEnvironment.getApplication());
        // After Paid.set, radio_03 can be chosen in the same dialog, and it stores 2.
        d = openDialog(a, R.id.default_view);
        check(d, R.id.radio_03);
        press(d, R.id.positive);
        assertEquals(2, Utils.pref.getInt("default_view", 0));
        assertEquals("Start screen / Calendar", summary(a, R.id.default_view));

        // Leaving reports the format change through the isUpdateDateFormat extra.
        assertTrue(leave(a).getBooleanExtra("isUpdateDateFormat", false));
    }

    @Test
    public void fontScaleAndNoteFontSize() {
        SettingsActivity a = open();
        // the scale is on by default: a tap turns it off, the next one asks for a scale
        a.findViewById(R.id.font_scale).performClick();
        // The first tap on the row toggles the switch off without a dialog.
        assertFalse(Utils.pref.getBoolean("enable_fontScale", true));
        Dialog d = openDialog(a, R.id.font_scale);
        // The third radio child is 1.15, saved as a float and shown as 115 in the summary.
        check(d, ((RadioGroup) d.findViewById(R.id.radioGroup)).getChildAt(2).getId());
        press(d, R.id.positive);
        assertTrue(Utils.pref.getBoolean("enable_fontScale", false));
        assertEquals(1.15f, Utils.pref.getFloat("fontScale", 1f), 0.001f);
        assertEquals("Scale / 115", summary(a, R.id.font_scale));
        // the screens opened from now on use it
        assertEquals(1.15f, open().getResources().getConfiguration().fontScale, 0.001f);

        d = openDialog(a, R.id.note_font);
        ((SeekBar) d.findViewById(R.id.font_seekBar)).setProgress(10);
        press(d, R.id.positive);
        // Seek bar progress 10 is stored as size 20; the default read here is 16.
        assertEquals(20, Utils.pref.getInt("note_font", 16));
        assertEquals("Size / 20", summary(a, R.id.note_font));
        // a changed font scale recreates the main screen instead of returning flags
        DecoDiaryActivity main = start(DecoDiaryActivity.class, null);
        // With the font scale changed, leave() yields no result intent.
        assertNull(leave(a));
        shadowOf(Looper.getMainLooper()).idle();
        // After idling, PopActivity no longer points at the main screen started above, so that
        // screen was replaced by a new instance.
        assertNotSame(main, DecoDiaryActivity.PopActivity);
        SettingsActivity b = open();
        b.findViewById(R.id.note_font).performClick();
        ((SeekBar) ShadowDialog.getLatestDialog().findViewById(R.id.font_seekBar)).setProgress(4);
        press(ShadowDialog.getLatestDialog(), R.id.positive);
        // On a screen where only the note font changed, the result carries isUpdateFontSize
        // instead.
        assertTrue(leave(b).getBooleanExtra("isUpdateFontSize", false));
    }

    @Test
    public void urlStylePreview() {
        SettingsActivity a = open();
        TextView preview = a.findViewById(R.id.url_preview);
        // Underline is on before any click.
        assertTrue((preview.getPaintFlags() & Paint.UNDERLINE_TEXT_FLAG) != 0);

        a.findViewById(R.id.url_underline).performClick();
        a.findViewById(R.id.url_italic).performClick();
        a.findViewById(R.id.url_bold).performClick();
        // Saved as one string: the colour, then two fields that follow the toggles, joined by the
        // same separator.
        assertEquals("#0EC8CF\u20150\u20152", Utils.pref.getString("urlStyle", ""));
        assertEquals(0, preview.getPaintFlags() & Paint.UNDERLINE_TEXT_FLAG);

        Dialog d = openDialog(a, R.id.url_color);
        ((TextView) d.findViewById(R.id.color_hex)).setText("E53935");
        press(d, R.id.positive);
        // The hex typed without # is saved with it, the other two fields are kept, and the preview
        // turns fully opaque 0xFFE53935.
        assertEquals("#E53935\u20150\u20152", Utils.pref.getString("urlStyle", ""));
        assertEquals(0xFFE53935, preview.getCurrentTextColor());

        // a new screen shows the saved style: italic only, not underlined
        SettingsActivity b = open();
        assertTrue(((android.widget.CheckBox) b.findViewById(R.id.check_url_italic)).isChecked());
        assertFalse(((android.widget.CheckBox) b.findViewById(R.id.check_url_bold)).isChecked());
        assertTrue(leave(a).getBooleanExtra("isUpdateUrlStyle", false));
    }

    @Test
    public void imageQualityAndScale() {
        SettingsActivity a = open();
        Dialog d = openDialog(a, R.id.image_quality);
        // The third radio is quality 80; the default read here is 60.
        check(d, ((RadioGroup) d.findViewById(R.id.radioGroup)).getChildAt(2).getId());
        press(d, R.id.positive);
        assertEquals(80, Utils.pref.getInt("imageQuality", 60));
        assertEquals("Quality / 80", summary(a, R.id.image_quality));

        d = openDialog(a, R.id.image_scale);
        // The switch turns image scaling on before radio_04 picks 0.8, shown as 80%.
        d.findViewById(R.id.switchButton).performClick();
        check(d, R.id.radio_04);
        press(d, R.id.positive);
        assertTrue(Utils.pref.getBoolean("isImageScale", false));
        assertEquals(0.8f, Utils.pref.getFloat("imageScale", 0.5f), 0.001f);
        assertTrue(summary(a, R.id.image_scale).startsWith("Scale / 80%"));
    }
    @Test
    public void defaultFolderForNewNotes() {
        Folder work = new Folder();
        work.setName("Work");
        work.setColor("#43A047");
        // The position equals the current folder count, so Work is placed after the existing
        // folders.
        work.setPosition(Utils.db.getAllFolder().size());
        int workId = (int) Utils.db.CreateFolder(work);

        SettingsActivity a = open();
        Dialog d = openDialog(a, R.id.note_folder);
        RecyclerView list = d.findViewById(R.id.dialog_list);
        // The row is found by the adapter position equal to the folder's position field, which the
        // dialog list is expected to follow.
        list.findViewHolderForAdapterPosition(work.getPosition()).itemView.performClick();
        press(d, R.id.positive);
        assertEquals(workId, Utils.pref.getInt("note_folderId", -1));
        assertEquals("Folder / Work", summary(a, R.id.note_folder));

        // the folder screen marks it as the default one
        Intent intent = new Intent(a, GroupFolderActivity.class).putExtra("folder_id", workId);
        GroupFolderActivity group = Robolectric.buildActivity(GroupFolderActivity.class, intent).setup().get();
        assertEquals(View.VISIBLE, group.findViewById(R.id.folder_mark).getVisibility());

        // once that folder is deleted, the picker still opens
        Utils.db.deleteFolder(Utils.db.getFolder(workId));
        // note_folderId still holds the deleted id here.
        assertTrue(openDialog(a, R.id.note_folder).isShowing());
    }
}
