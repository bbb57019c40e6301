/*
 * Robolectric tests of the memo editor, DecoAddActivity, and of DecoTrashActivity as far as it
 * shows a photo. Each test starts from a fresh database, creates or opens a memo through the
 * EditorTests helpers, and drives the editor's toolbar buttons, sheets and dialogs. Most tests end
 * with saveAndLeave, which presses back and reads back the single saved memo. Checks cover the
 * stored note, html, edit time, folder and font, and the photo, audio, video and font files
 * written under PathUtils directories. Blocks are compared as exact tagged strings, so a change to
 * the memo format breaks these assertions.
 */
package com.priviria.diary;

import static com.priviria.diary.EditorTests.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.text.Spanned;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;

import androidx.recyclerview.widget.RecyclerView;

import com.priviria.decodiary.DecoDiaryActivity;
import com.priviria.decodiary.R;
import com.priviria.lib.are.AREditText;
import com.priviria.lib.checklistview.models.CheckListView;
import com.priviria.lib.checklistview.models.CheckListViewItem;
import com.priviria.lib.textspan.RoundedBackgroundSpan;
import com.priviria.sqlite.table.Memo;
import com.priviria.utils.PathUtils;
import com.priviria.utils.Utils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class DecoAddActivityTest {

    @Before
    public void setUp() {
        // freshDb runs before every test, so onlyMemo can take the single stored memo to be the
        // one the test made.
        freshDb();
    }

    private DecoAddActivity newMemo(String text) {
        // memo_mode 0 starts a new memo, and the text goes into the first editor block.
        DecoAddActivity a = start(DecoAddActivity.class, new Intent().putExtra("memo_mode", 0));
        firstEdit(a).setText(text);
        return a;
    }

    // back in edit mode saves and leaves
    private Memo saveAndLeave(DecoAddActivity a) {
        // idle runs posted work so the save reaches the database before onlyMemo reads it; the
        // assert fails if back did not finish the activity.
        a.getOnBackPressedDispatcher().onBackPressed();
        idle();
        assertTrue(a.isFinishing());
        return onlyMemo();
    }

    @Test
    public void newMemoFromTheTimelineIsSavedAndListed() {
        Utils.savePrefs("isIntro", true);
        // The timeline is built first so that its floating button produces the intent the editor
        // is started with.
        DecoDiaryActivity main = Robolectric.buildActivity(DecoDiaryActivity.class).setup().get();
        click(main, R.id.floating_btn);
        Intent intent = shadowOf(main).getNextStartedActivity();
        DecoAddActivity a = start(DecoAddActivity.class, intent);
        firstEdit(a).setText("Hello diary");
        Memo memo = saveAndLeave(a);
        assertEquals("Hello diary", memo.getNote());
        assertTrue(memo.getHtml().startsWith("\u3014txt\u3015Hello"));
        // A memo made from the timeline is stored in the folder with id 1.
        assertEquals(1, Utils.db.getMemoFolder(memo.getId()).getId());

        // Hands the editor's result back to the timeline, which then shows its list with the new
        // memo.
        shadowOf(main).receiveResult(intent, shadowOf(a).getResultCode(), shadowOf(a).getResultIntent());
        idle();
        RecyclerView list = main.findViewById(R.id.memoList);
        assertEquals(View.VISIBLE, list.getVisibility());
        assertTrue(list.getAdapter().getItemCount() > 0);
    }

    @Test
    public void emptyMemoIsNotSaved() {
        // Text of only spaces counts as empty: back finishes with RESULT_CANCELED and nothing is
        // stored.
        DecoAddActivity a = newMemo("   ");
        a.getOnBackPressedDispatcher().onBackPressed();
        assertTrue(a.isFinishing());
        assertTrue(Utils.db.getAllMemoList(0, 0).isEmpty());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(a).getResultCode());
    }

    @Test
    public void openedMemoIsEditedAfterDoubleTapAndSaved() {
        // An opened memo starts read-only, with its editor not focusable until a double tap.
        Memo memo = addMemo("\u3014txt\u3015old text", 0);
        DecoAddActivity a = open(DecoAddActivity.class, memo, new Intent());
        AREditText edit = firstEdit(a);
        assertEquals("old text", edit.getText().toString());
        assertFalse(edit.isFocusable());

        doubleTap(edit);
        assertTrue(edit.isFocusable());
        edit.setText("new text");
        // toolbar_action_01 saves without leaving and returns the editor to read-only.
        click(a, R.id.toolbar_action_01);

        assertEquals("new text", Utils.db.getMemo(memo.getId()).getNote());
        assertFalse(edit.isFocusable());
        assertEquals("2024-03-05 10:00:00", Utils.db.getMemo(memo.getId()).getEdited());
    }

    @Test
    public void memoEndingInAPhotoShowsItAndSavesTheEmptyBlockAfterIt() throws Exception {
        // A PNG is copied under a .jpg name into the photo directory, so the photo block at the
        // end of the html resolves to a real image.
        PathUtils.createDirectory(PathUtils.DIRECTORY_PHOTO);
        Files.copy(png("x.png").toPath(), new File(PathUtils.DIRECTORY_PHOTO + "x.jpg").toPath());
        String html = "\u3014txt\u3015Receipt\u3014\u2235\u3015\u3014img\u3015x.jpg";
        Memo memo = addMemo(html, 0);
        DecoAddActivity a = open(DecoAddActivity.class, memo, new Intent());
        // The image view must have been laid out with a height.
        assertTrue(a.findViewById(R.id.editor_imageView).getHeight() > 0);
        doubleTap(firstEdit(a));
        click(a, R.id.toolbar_action_01);
        // Saving appends a separator and an empty text block after the trailing photo.
        assertEquals(html + "\u3014\u2235\u3015\u3014txt\u3015", Utils.db.getMemo(memo.getId()).getHtml());

        // The same html, stored with second argument 1 and opened in DecoTrashActivity, must also
        // show the photo with a height.
        DecoTrashActivity t = open(DecoTrashActivity.class, addMemo(html, 1), new Intent());
        assertTrue(t.findViewById(R.id.editor_imageView).getHeight() > 0);
    }

    @Test
    public void bottomSheetSetsDateTimeAndFolder() {
        // addFolder returns the new folder's id, which is compared with the memo's folder after
        // saving.
        int work = addFolder("Work");
        DecoAddActivity a = newMemo("Meeting");
        click(a, R.id.deco_date);
        Dialog sheet = ShadowDialog.getLatestDialog();

        RecyclerView folders = sheet.findViewById(R.id.bottom_folderList);
        // Position 1 of the sheet's folder list is the Work folder.
        folders.findViewHolderForAdapterPosition(1).itemView.performClick();
        GridView days = sheet.findViewById(R.id.pager_calendar_gridview);
        // Finds the grid cell for day 15 of the month shown: the first 8 characters of
        // selectedDate, which the saved date shows as year, month and dashes, followed by 15.
        int cell = BottomCalendarAdapter.items.indexOf(BottomPager.selectedDate.substring(0, 8) + "15");
        days.performItemClick(null, cell, 0);
        // Hour keys 0 then 9 give 09 and minute keys 3 then 0 give 30; with toggle_am pressed, the
        // saved edit time reads 09:30 on day 15.
        sheet.findViewById(R.id.time_hour).performClick();
        sheet.findViewById(R.id.time0).performClick();
        sheet.findViewById(R.id.time9).performClick();
        sheet.findViewById(R.id.time_min).performClick();
        sheet.findViewById(R.id.time3).performClick();
        sheet.findViewById(R.id.time0).performClick();
        sheet.findViewById(R.id.toggle_am).performClick();
        sheet.findViewById(R.id.positive).performClick();

        Memo memo = saveAndLeave(a);
        assertTrue(memo.getEdited(), memo.getEdited().matches("\\d{4}-\\d\\d-15 09:30.*"));
        assertEquals(work, Utils.db.getMemoFolder(memo.getId()).getId());
    }

    @Test
    public void bottomSheetClosedByBackStopsItsClock() throws Exception {
        // After the sheet is closed with back and 700 ms of real time pass, the main looper must
        // have nothing queued, which shows the sheet's clock stopped.
        click(newMemo("Meeting"), R.id.deco_date);
        ShadowDialog.getLatestDialog().onBackPressed();
        idle();
        Thread.sleep(700);
        assertTrue(shadowOf(Looper.getMainLooper()).isIdle());
    }

    @Test
    public void timeStampIsInserted() {
        DecoAddActivity a = newMemo("Run");
        click(a, R.id.toolbar_action_05);
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.time_hour)).setText("08");
        ((EditText) dialog.findViewById(R.id.time_min)).setText("15");
        // 08 and 15 typed into the time stamp dialog insert a time block that reads 08:15 am with
        // the colour shown.
        dialog.findViewById(R.id.positive).performClick();
        assertTrue(saveAndLeave(a).getHtml().contains("\u3014tim\u301508:15 am\u2015#E47DF9"));
    }

    @Test
    public void checklistKeepsItsCheckedItems() {
        DecoAddActivity a = newMemo("Shopping");
        click(a, R.id.toolbar_action_06);
        // Confirms the checklist dialog with its default title, Checklist, as the saved html
        // shows.
        ShadowDialog.getLatestDialog().findViewById(R.id.positive).performClick();
        CheckListView list = all(a.findViewById(R.id.deco_pager), CheckListView.class).get(0);
        // Child 1 is the first item row; in each row child 0 is the checkbox and child 1 the text.
        CheckListViewItem milk = list.getChildAt(1);
        ((EditText) milk.getChildAt(1)).setText("milk");
        ((CheckBox) milk.getChildAt(0)).setChecked(true);
        ((EditText) milk.getChildAt(1)).onEditorAction(EditorInfo.IME_ACTION_NEXT);
        ((EditText) list.getChildAt(2).getChildAt(1)).setText("bread");

        // IME_ACTION_NEXT on milk adds row 2, where bread is typed and left unchecked; the html
        // stores each item with its checked or blank mark.
        Memo memo = saveAndLeave(a);
        assertTrue(memo.getHtml(), memo.getHtml().contains("\u3014che\u3015Checklist\u2015#E47DF9\u3014\uff04\u3015\u3014v\u3015 milk\u3014\uff05\u3015\u3014 \u3015 bread"));
        // Reopening rebuilds the list from that html, with milk checked and bread not.
        DecoAddActivity b = open(DecoAddActivity.class, memo, new Intent());
        CheckListView reopened = all(b.findViewById(R.id.deco_pager), CheckListView.class).get(0);
        assertTrue(((CheckBox) reopened.getChildAt(1).getChildAt(0)).isChecked());
        assertFalse(((CheckBox) reopened.getChildAt(2).getChildAt(0)).isChecked());
    }

    @Test
    public void linkIsInserted() {
        DecoAddActivity a = newMemo("See ");
        // Puts the cursor after "See " so that the link goes at the end of the text.
        firstEdit(a).setSelection(4);
        click(a, R.id.toolbar_action_07);
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.dialog_input_name)).setText("docs");
        ((EditText) dialog.findViewById(R.id.dialog_input_address)).setText("example.com");
        dialog.findViewById(R.id.positive).performClick();
        idle();
        assertTrue(saveAndLeave(a).getHtml().contains("<a href=\"http://example.com\">docs</a>"));
    }

    @Test
    public void imageFromFileIsInserted() throws Exception {
        File png = png("pick.png");
        // Grants both the older and the newer image read permission.
        shadowOf(app()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.READ_MEDIA_IMAGES);
        DecoAddActivity a = newMemo("Photo");
        click(a, R.id.toolbar_action_02);
        Intent gallery = shadowOf(a).getNextStartedActivity();
        assertEquals("com.priviria.gallery.AlbumActivity", gallery.getComponent().getClassName());
        // The gallery's result lists the picked URIs under extra.SELECTION.
        Intent data = new Intent().putParcelableArrayListExtra("extra.SELECTION", new ArrayList<>(Collections.singletonList(Uri.fromFile(png))));
        shadowOf(a).receiveResult(gallery, Activity.RESULT_OK, data);
        // waitFor polls until the editor holds one photo, since the insert is not complete when
        // receiveResult returns.
        waitFor(() -> a.editor.itemPhotoArray().size() == 1);

        String html = saveAndLeave(a).getHtml();
        // The name runs from after the 5-character image marker up to the next block bracket, and
        // the copied file is stored under a new name ending in _1.jpg.
        String name = html.substring(html.indexOf("\u3014img\u3015") + 5).split("\u3014")[0];
        assertTrue(html, name.endsWith("_1.jpg"));
        assertTrue(new File(PathUtils.DIRECTORY_PHOTO + name).exists());
    }

    @Test
    public void voiceRecordingIsInserted() {
        // No fake microphone source is set here, so the test only requires a rec_*.wav file with
        // data past its 44-byte header after two seconds of looper time.
        shadowOf(app()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        DecoAddActivity a = newMemo("Voice");
        click(a, R.id.toolbar_action_04);
        Dialog recorder = ShadowDialog.getLatestDialog();
        recorder.findViewById(R.id.btnRecord).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        recorder.findViewById(R.id.positive).performClick();
        idle();

        String html = saveAndLeave(a).getHtml();
        String name = html.substring(html.indexOf("\u3014rec\u3015") + 5).split("\u3014")[0];
        assertTrue(html, name.startsWith("rec_") && name.endsWith(".wav"));
        assertTrue(new File(PathUtils.DIRECTORY_AUDIO + name).length() > 44);
    }

    @Test
    public void videoIsInsertedAndCopied() throws Exception {
        // A 2048-byte file of zeros picked through ACTION_GET_CONTENT must be copied byte for byte
        // into the video directory under a .mp4 name.
        File clip = new File(app().getCacheDir(), "clip.mp4");
        try (FileOutputStream out = new FileOutputStream(clip)) {
            out.write(new byte[2048]);
        }
        DecoAddActivity a = newMemo("Video");
        click(a, R.id.toolbar_action_03);
        Intent pick = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        shadowOf(a).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(clip)));

        String html = saveAndLeave(a).getHtml();
        String name = html.substring(html.indexOf("\u3014vid\u3015") + 5).split("\u3014")[0];
        assertTrue(html, name.endsWith(".mp4"));
        assertEquals(2048, new File(PathUtils.DIRECTORY_VIDEO + name).length());
    }

    @Test
    public void fontIsChangedFromTheFontSheet() throws Exception {
        PathUtils.createDirectory(PathUtils.DIRECTORY_FONT);
        // An empty Hand.ttf in the font directory is enough for the font sheet to list it after
        // the default, for two items.
        new FileOutputStream(PathUtils.DIRECTORY_FONT + "Hand.ttf").close();
        DecoAddActivity a = newMemo("Pretty");
        click(a, R.id.deco_font);
        RecyclerView fonts = ShadowDialog.getLatestDialog().findViewById(R.id.font_list);
        // measure(0, 0) passes unspecified specs, and the 600 by 600 layout gives position 1 a
        // holder.
        fonts.measure(0, 0);
        fonts.layout(0, 0, 600, 600);
        assertEquals(2, fonts.getAdapter().getItemCount());
        fonts.findViewHolderForAdapterPosition(1).itemView.performClick();
        assertEquals("Hand.ttf", saveAndLeave(a).getFont());
    }

    @Test
    public void fontSheetShowsTheFirstFontAdded() throws Exception {
        DecoAddActivity a = newMemo("Pretty");
        click(a, R.id.deco_font);
        Dialog sheet = ShadowDialog.getLatestDialog();
        // font_add starts a picker; the returned New.otf is copied into the font directory, and
        // the sheet's list becomes visible with two entries.
        sheet.findViewById(R.id.font_add).performClick();
        Intent pick = shadowOf(a).getNextStartedActivity();
        File font = new File(app().getCacheDir(), "New.otf");
        new FileOutputStream(font).close();
        shadowOf(a).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(font)));

        RecyclerView fonts = sheet.findViewById(R.id.font_list);
        assertEquals(View.VISIBLE, fonts.getVisibility());
        assertEquals(2, fonts.getAdapter().getItemCount());
        assertTrue(new File(PathUtils.DIRECTORY_FONT + "New.otf").exists());
    }

    @Test
    public void searchWordsAreHighlighted() {
        Memo memo = addMemo("\u3014txt\u3015apple banana cherry", 0);
        // The input extra holds a search word; its one match gets a RoundedBackgroundSpan starting
        // at index 6, just after "apple ".
        DecoAddActivity a = open(DecoAddActivity.class, memo, new Intent().putExtra("input", "banana"));
        Spanned text = firstEdit(a).getText();
        RoundedBackgroundSpan[] spans = text.getSpans(0, text.length(), RoundedBackgroundSpan.class);
        assertEquals(1, spans.length);
        assertEquals(6, text.getSpanStart(spans[0]));
    }

    @Test
    public void draftOfNewMemoIsKeptRestoredAndCleared() {
        DecoAddActivity a = newMemo("Half written");
        // Eleven seconds of looper time let the draft save run, and it stores mode 10 in the
        // savedState preferences.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
        assertEquals(10, a.getSharedPreferences("savedState", 0).getInt("mode", 0));

        // memo_mode 10 restores the draft text, and saving the memo removes the mode key.
        DecoAddActivity b = start(DecoAddActivity.class, new Intent().putExtra("memo_mode", 10));
        assertEquals("Half written", firstEdit(b).getText().toString());
        saveAndLeave(b);
        assertFalse(b.getSharedPreferences("savedState", 0).contains("mode"));
    }
}
