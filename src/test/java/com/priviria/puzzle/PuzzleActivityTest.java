/*
 * Robolectric tests of the collage screen. photos() writes three solid-colour JPEGs into the photo
 * folder. open() starts the activity and waits until its puzzle view holds three pieces, and
 * click() clears the double-tap guard and drains the main looper around each tap. The tests follow
 * pictures from the memo editor into a collage and back into the stored memo, check the chosen
 * layout and border in the pixels of the saved file, and check that back with discard leaves
 * without a result.
 */
package com.priviria.puzzle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.priviria.decodiary.R;
import com.priviria.diary.DecoAddActivity;
import com.priviria.lib.puzzle.PuzzleView;
import com.priviria.sqlite.helper.DecoDBHelper;
import com.priviria.sqlite.table.Folder;
import com.priviria.sqlite.table.Memo;
import com.priviria.utils.PathUtils;
import com.priviria.utils.Utils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;

/**
 * NATIVE graphics draws real pixels, which the pixel checks on the saved collage read; the editor
 * round trip switches to LEGACY.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PuzzleActivityTest {

    private static void idle() {
        // Moves the main looper clock on by one second, running posted tasks and any delayed ones
        // due within it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    private static void click(View v) {
        idle();
        // the double-tap guard keeps the time of a click of an earlier test too
        ReflectionHelpers.setStaticField(Utils.class, "lastClickTime", 0L);
        // performClick returns true only when a click listener ran, so a view without a handler
        // fails here.
        assertTrue(v.performClick());
        idle();
    }

    /** three pictures in the photo folder, as the editor hands them over */
    private static ArrayList<String> photos() throws Exception {
        ArrayList<String> paths = new ArrayList<>();
        int[] colors = {Color.RED, Color.GREEN, Color.BLUE};
        // The folder is created first, because the FileOutputStream below cannot create a file in
        // a missing directory.
        PathUtils.createDirectory(PathUtils.DIRECTORY_PHOTO);
        for (int i = 0; i < 3; i++) {
            File f = new File(PathUtils.DIRECTORY_PHOTO, "p" + i + ".jpg");
            // Solid 80 by 60 pictures in red, green and blue, named p0.jpg to p2.jpg, so each
            // collage cell can be told apart by its colour.
            Bitmap b = Bitmap.createBitmap(80, 60, Bitmap.Config.ARGB_8888);
            b.eraseColor(colors[i]);
            try (FileOutputStream out = new FileOutputStream(f)) {
                b.compress(Bitmap.CompressFormat.JPEG, 95, out);
            }
            paths.add(f.getAbsolutePath());
        }
        return paths;
    }

    /** JPEG and RGB_565 leave a colour a little off */
    private static boolean near(int pixel, int color) {
        // Each channel must be within 39 of the target; for example (230, 20, 15) is near red,
        // since 25, 20 and 15 are all under 40.
        return Math.abs(Color.red(pixel) - Color.red(color)) < 40 && Math.abs(Color.green(pixel) - Color.green(color)) < 40
                && Math.abs(Color.blue(pixel) - Color.blue(color)) < 40;
    }

    private static PuzzleActivity open(Intent intent) throws InterruptedException {
        PuzzleActivity a = Robolectric.buildActivity(PuzzleActivity.class, intent).setup().get();
        PuzzleView view = a.findViewById(R.id.puzzleView);
        // Polls up to 300 times at 10 ms, about three seconds. It sleeps in real time between
        // looper runs so that work off the main looper can post its pieces, and it stops as soon
        // as three are shown.
        for (int i = 0; i < 300 && view.getPuzzlePieces().size() < 3; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        idle();
        return a;
    }

    /** The editor's pictures reach the collage, the saved collage goes back into the memo. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.LEGACY)
    public void collageOfThreeFromTheEditorIsSavedIntoTheMemo() throws Exception {
        Context c = RuntimeEnvironment.getApplication();
        Utils.db = DecoDBHelper.reInstance(c);
        Folder folder = new Folder();
        folder.setName("Diary");
        folder.setColor("#5C6BC0");
        Utils.db.CreateFolder(folder);
        StringBuilder html = new StringBuilder("\u3014txt\u3015<p>trip</p>");
        // One text segment, then for each picture a separator and an image segment that holds only
        // the file name, not the path.
        for (String path : photos()) html.append("\u3014\u2235\u3015\u3014img\u3015").append(new File(path).getName());
        Memo memo = new Memo();
        memo.setHtml(html.toString());
        memo.setNote("trip");
        memo.setCreated("2024-03-05 10:00:00");
        memo.setEdited("2024-03-05 10:00:00");
        memo.setBgColor(Utils.COLOR_00C + "\u2015" + Utils.PATTERN_00C);
        memo.setFont("Default");
        // The memo goes into folder 1, and the editor below is given position 0, this memo's index
        // in mMemoArray.
        memo.setId((int) Utils.db.CreateMemo(memo, 1));
        Utils.mMemoArray = new ArrayList<>(Collections.singletonList(memo));
        DecoAddActivity editor = Robolectric.buildActivity(DecoAddActivity.class,
                new Intent().putExtra("memo_mode", 1).putExtra("position", 0)).setup().get();
        idle();
        click(editor.findViewById(R.id.toolbar_action_03));
        click(editor.findViewById(R.id.deco_collage));
        // The intent the collage button starts must list all three pictures of the memo.
        Intent collage = shadowOf(editor).getNextStartedActivity();
        assertEquals(3, collage.getStringArrayListExtra("collage_path").size());

        PuzzleActivity a = open(collage);
        assertEquals(3, ((PuzzleView) a.findViewById(R.id.puzzleView)).getPuzzlePieces().size());
        click(a.findViewById(R.id.save));
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        String name = shadowOf(a).getResultIntent().getStringExtra("saveName");
        // saveName is a bare file name, so it is joined to the photo folder path to find the
        // written collage.
        assertTrue(new File(PathUtils.DIRECTORY_PHOTO + name).exists());

        // receiveResult hands the collage's result intent to the editor as if PuzzleActivity had
        // returned to it.
        shadowOf(editor).receiveResult(collage, Activity.RESULT_OK, shadowOf(a).getResultIntent());
        click(editor.findViewById(R.id.toolbar_action_01));
        // The memo is read back from the database, not from the editor, so this checks that the
        // first toolbar action stored the new image segment.
        assertTrue(Utils.db.getMemo(memo.getId()).getHtml().contains("\u3014img\u3015" + name));
    }

    /** The chosen layout and border are what the saved collage shows. */
    @Test
    public void layoutAndBorderShowInTheSavedCollage() throws Exception {
        Context c = RuntimeEnvironment.getApplication();
        PuzzleActivity a = open(new Intent(c, PuzzleActivity.class).putStringArrayListExtra("collage_path", photos()));
        PuzzleView view = a.findViewById(R.id.puzzleView);

        RecyclerView layouts = a.findViewById(R.id.puzzle_list);
        assertEquals(3, layouts.getAdapter().getItemCount());
        // The layout at position 2 of the three is picked, and the piece count stays at the three
        // pictures.
        click(layouts.findViewHolderForAdapterPosition(2).itemView);
        assertEquals(3, view.getPuzzlePieces().size());
        assertTrue(layouts.findViewHolderForAdapterPosition(2).itemView.findViewById(R.id.puzzle).isSelected());

        click(a.findViewById(R.id.btn_line_size));
        // One click on the border button stores 8 under puzzle_line, the border the saved collage
        // must then show.
        assertEquals(8, Utils.pref.getInt("puzzle_line", 0));

        click(a.findViewById(R.id.save));
        String name = shadowOf(a).getResultIntent().getStringExtra("saveName");
        Bitmap saved;
        try (FileInputStream in = new FileInputStream(PathUtils.DIRECTORY_PHOTO + name)) {
            saved = BitmapFactory.decodeStream(in);
        }
        // "|1-2": the first picture fills the left column, a white border frames the collage
        assertTrue(near(saved.getPixel(1, saved.getHeight() / 2), Color.WHITE));
        assertTrue(near(saved.getPixel(saved.getWidth() / 4, saved.getHeight() / 2), Color.RED));
        assertTrue(near(saved.getPixel(saved.getWidth() * 3 / 4, saved.getHeight() / 4), Color.GREEN));
        assertTrue(near(saved.getPixel(saved.getWidth() * 3 / 4, saved.getHeight() * 3 / 4), Color.BLUE));
    }

    @Test
    public void backAsksToSaveAndDiscardLeaves() throws Exception {
        Context c = RuntimeEnvironment.getApplication();
        PuzzleActivity a = open(new Intent(c, PuzzleActivity.class).putStringArrayListExtra("collage_path", photos()));
        // Back goes through the dispatcher, so the activity's own callback shows the save question
        // instead of finishing at once.
        a.getOnBackPressedDispatcher().onBackPressed();
        Dialog d = ShadowDialog.getLatestDialog();
        assertTrue(d.isShowing());
        // The negative button discards: the activity finishes with no result set, which reads as
        // RESULT_CANCELED with a null intent.
        click(d.findViewById(R.id.negative));
        assertTrue(a.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(a).getResultCode());
        assertNull(shadowOf(a).getResultIntent());
    }
}
