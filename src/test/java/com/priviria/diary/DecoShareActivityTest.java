/*
 * Drives the share-target screen with ACTION_SEND intents and checks that leaving it with Back
 * stores exactly one memo built from the shared subject, text or image. Each test starts from the
 * empty database with one folder that EditorTests.freshDb sets up.
 */
package com.priviria.diary;

import static com.priviria.diary.EditorTests.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;

import com.priviria.sqlite.table.Memo;
import com.priviria.utils.PathUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class DecoShareActivityTest {

    @Before
    public void setUp() {
        freshDb();
    }

    @Test
    public void sharedTextBecomesANewMemo() {
        Intent send = new Intent(Intent.ACTION_SEND).setType("text/plain")
                .putExtra(Intent.EXTRA_SUBJECT, "Recipe").putExtra(Intent.EXTRA_TEXT, "Two eggs");
        DecoShareActivity a = start(DecoShareActivity.class, send);
        a.getOnBackPressedDispatcher().onBackPressed();
        assertTrue(a.isFinishing());
        // The subject and the text are joined by a newline to make the note.
        assertEquals("Recipe\nTwo eggs", onlyMemo().getNote());
    }

    @Test
    public void sharedImageBecomesANewMemo() throws Exception {
        File png = png("shared.png");
        Intent send = new Intent(Intent.ACTION_SEND).setType("image/png").putExtra(Intent.EXTRA_STREAM, Uri.fromFile(png))
                .putExtra(Intent.EXTRA_SUBJECT, "Trip");
        DecoShareActivity a = start(DecoShareActivity.class, send);
        // The photo is added by background work, so the looper runs until the editor holds one
        // photo item; only then does Back save.
        waitFor(() -> a.editor.itemPhotoArray().size() == 1);
        a.getOnBackPressedDispatcher().onBackPressed();

        Memo memo = onlyMemo();
        assertEquals("Trip", memo.getNote());
        // The +5 skips the five-character image marker, and the split keeps what comes before the
        // next marker character. For html holding the marker, then abc_1.jpg, then another part,
        // name is abc_1.jpg.
        String name = memo.getHtml().substring(memo.getHtml().indexOf("\u3014img\u3015") + 5).split("\u3014")[0];
        // The shared PNG is stored in the photo directory under a name ending in _1.jpg.
        assertTrue(memo.getHtml(), name.endsWith("_1.jpg"));
        assertTrue(new File(PathUtils.DIRECTORY_PHOTO + name).exists());
    }
}
