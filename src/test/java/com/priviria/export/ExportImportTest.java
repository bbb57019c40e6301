/*
 * Drives export and import through the Settings screen. export fills the database with two folders
 * and three memos, one of them with a photo on disk, runs the export dialog and returns the single
 * folder it wrote under Documents/DecoDiary. importFolder answers the document-tree picker with
 * that folder through TreeProvider and returns the summary the dialog shows. decrypt opens the two
 * export files: the .jsn holds the memos and folders as JSON, and the .ase holds a zip of the
 * photos. Both waits run the main looper while background work finishes.
 */
package com.priviria.export;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.priviria.decodiary.R;
import com.priviria.nav.SettingsActivity;
import com.priviria.sqlite.table.Folder;
import com.priviria.sqlite.table.Memo;
import com.priviria.utils.PathUtils;
import com.priviria.utils.Utils;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.zip.ZipFile;

import javax.crypto.CipherInputStream;

/** Data export and import from Settings: the .jsn/.ase folder written by one and read by the other. */
@RunWith(RobolectricTestRunner.class)
public class ExportImportTest {

    /**
     * Content written as p1.jpg, then expected back byte for byte from the archive and after the
     * import.
     */
    static final byte[] PHOTO = {1, 2, 3, 4, 5};

    @Before
    public void setUp() {
        // Saved before any Settings activity is built in a test.
        Utils.savePrefs("isIntro", true);
    }

    static void waitFor(BooleanSupplier done) throws InterruptedException {
        // A 30-second real-time deadline; the test fails with "timed out" if the condition never
        // holds.
        long end = System.currentTimeMillis() + 30000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            // Each round advances the main looper by 50 ms and then sleeps 20 ms so other threads
            // can post their results.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(20);
        }
    }

    static long folder(String name, String color) {
        Folder f = new Folder();
        f.setName(name);
        f.setColor(color);
        // The position is the current folder count, so folders keep the order they were made in.
        f.setPosition(Utils.db.getAllFolderCount());
        return Utils.db.CreateFolder(f);
    }

    static void memo(String created, String html, long folderId) {
        Memo m = new Memo();
        m.setHtml(html);
        // Unlike EditorTests.addMemo, the note here is the whole html, markers included.
        m.setNote(html);
        m.setCreated(created);
        m.setEdited(created);
        m.setBgColor(Utils.COLOR_00C + "\u2015" + Utils.PATTERN_00C);
        Utils.db.CreateMemo(m, folderId);
    }

    /** Two folders, three memos (one with a photo), exported from Settings; returns the export folder. */
    static File export(SettingsActivity a) throws Exception {
        long home = folder("Home", "#FF0000"), work = folder("Work", "#0000FF");
        // Only this memo references a photo: p1.jpg, which is written just below.
        memo("2024-05-01 10:00:00", "\u3014txt\u3015first\u3014\u2235\u3015\u3014img\u3015p1.jpg", home);
        memo("2024-05-02 10:00:00", "\u3014txt\u3015second", home);
        memo("2024-05-03 10:00:00", "\u3014txt\u3015third", work);
        PathUtils.createDirectory(PathUtils.DIRECTORY_PHOTO);
        Files.write(new File(PathUtils.DIRECTORY_PHOTO + "p1.jpg").toPath(), PHOTO);

        a.findViewById(R.id.data_export).performClick();
        Dialog d = ShadowDialog.getLatestDialog();
        // The first positive click starts the export. The same button closes the dialog once the
        // summary reports three memos exported.
        d.findViewById(R.id.positive).performClick();
        TextView content = d.findViewById(R.id.export_content);
        // The summary text is the only sign the test has that the background export is finished.
        waitFor(() -> content.getText().toString().startsWith("3 memos were exported"));
        d.findViewById(R.id.positive).performClick();
        assertFalse(d.isShowing());
        File[] dirs = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS), "DecoDiary").listFiles();
        // Exactly one export folder is expected; its name is not known in advance, so it is read
        // from the listing.
        assertEquals(1, dirs.length);
        return dirs[0];
    }

    /** Data import from Settings: picks dir in the folder picker; returns the summary shown. */
    static String importFolder(SettingsActivity a, File dir) throws Exception {
        a.findViewById(R.id.data_import).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.positive).performClick();
        ShadowActivity sa = shadowOf(a);
        // The import must ask for a whole folder tree. The picker's answer is then faked with the
        // tree URI that TreeProvider serves for dir.
        Intent picker = sa.getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, picker.getAction());
        sa.receiveResult(picker, Activity.RESULT_OK, new Intent().setData(TreeProvider.treeUri(dir)));
        Dialog d = ShadowDialog.getLatestDialog();
        TextView positive = d.findViewById(R.id.positive);
        // The end of the import is detected by waiting for the positive button to be shown.
        waitFor(() -> positive.getVisibility() == View.VISIBLE);
        String summary = ((TextView) d.findViewById(R.id.import_content)).getText().toString();
        positive.performClick();
        return summary;
    }

    static byte[] decrypt(File f) throws Exception {
        // Decryption happens as the stream is read, so readAllBytes returns the whole plain
        // content in memory.
        try (InputStream in = new CipherInputStream(new FileInputStream(f), AES.decFileByKey("SECRET_KEY_HERE_"))) {
            return in.readAllBytes();
        }
    }

    static List<String> memoTexts() {
        ArrayList<String> texts = new ArrayList<>();
        ArrayList<Memo> memos = Utils.db.getAllMemoList(1, 0);
        // Each memo is rendered as its creation time, a space and its folder's name, so a memo in
        // Home ends with Home.
        for (Memo m : memos) texts.add(m.getCreated() + " " + Utils.db.getMemoFolder(m.getId()).getName());
        return texts;
    }

    @Test
    public void exportWritesEncryptedMemosAndPhotos() throws Exception {
        File dir = export(Robolectric.buildActivity(SettingsActivity.class).setup().get());
        String[] names = dir.list();
        // Sorting puts the .ase name before the .jsn name, because a sorts before j. So names[0]
        // is the photo archive and names[1] is the JSON.
        java.util.Arrays.sort(names);
        // Both files carry the export folder's own name.
        assertArrayEquals(new String[]{dir.getName() + ".ase", dir.getName() + ".jsn"}, names);

        JSONObject json = new JSONObject(new String(decrypt(new File(dir, names[1])), StandardCharsets.UTF_8));
        assertEquals("deco", json.getString("app"));
        JSONArray folders = json.getJSONArray("folder");
        // Folders appear in the order they were created, each with its colour.
        assertEquals("Home #FF0000, Work #0000FF", folders.getJSONObject(0).getString("name") + " "
                + folders.getJSONObject(0).getString("color") + ", " + folders.getJSONObject(1).getString("name")
                + " " + folders.getJSONObject(1).getString("color"));
        JSONArray memos = json.getJSONArray("memo");
        assertEquals(3, memos.length());
        JSONObject first = memos.getJSONObject(0);
        // The first memo carries its folder by name and its photo's file name under "image".
        assertEquals("2024-05-01 10:00:00 Home p1.jpg", first.getString("created") + " "
                + first.getString("folderName") + " " + first.getString("image"));
        assertEquals("Work", memos.getJSONObject(2).getString("folderName"));

        // ZipFile needs a file on disk, so the decrypted archive is copied to a temp file first.
        File zip = File.createTempFile("ase", ".zip");
        try (FileOutputStream out = new FileOutputStream(zip)) {
            out.write(decrypt(new File(dir, names[0])));
        }
        try (ZipFile z = new ZipFile(zip)) {
            // The archive has one entry, because only one photo exists.
            assertEquals(1, z.size());
            assertArrayEquals(PHOTO, z.getInputStream(z.getEntry("p1.jpg")).readAllBytes());
        }
    }

    @Test
    public void importRestoresExportAndSkipsMemosAlreadyThere() throws Exception {
        SettingsActivity a = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        File dir = export(a);
        // an empty install: no memos, folders or photos
        ArrayList<Memo> memos = Utils.db.getAllMemoList(1, 0);
        // The database and the photo directory are emptied, so the import has to rebuild folders,
        // memos and the photo from the export alone.
        for (Memo m : memos) Utils.db.deleteMemo(m);
        for (Folder f : Utils.db.getAllFolder()) Utils.db.deleteFolder(f);
        new File(PathUtils.DIRECTORY_PHOTO + "p1.jpg").delete();

        // All three memos are new to the emptied database.
        assertEquals("Import finished.\n3 memos imported, 0 skipped (already in the diary).", importFolder(a, dir));
        ArrayList<Folder> folders = Utils.db.getAllFolderPos();
        assertEquals(2, folders.size());
        // The folders come back in their original order and colours.
        assertEquals("Home #FF0000 Work #0000FF", folders.get(0).getName() + " " + folders.get(0).getColor()
                + " " + folders.get(1).getName() + " " + folders.get(1).getColor());
        List<String> expected = java.util.Arrays.asList("2024-05-01 10:00:00 Home", "2024-05-02 10:00:00 Home", "2024-05-03 10:00:00 Work");
        assertEquals(expected, memoTexts());
        // The photo is restored from the archive.
        assertArrayEquals(PHOTO, Files.readAllBytes(new File(PathUtils.DIRECTORY_PHOTO + "p1.jpg").toPath()));

        // the same export again: every memo is there already
        assertEquals("Import finished.\n0 memos imported, 3 skipped (already in the diary).", importFolder(a, dir));
        assertEquals(expected, memoTexts());
        // Importing again adds neither memos nor folders.
        assertEquals(2, Utils.db.getAllFolderCount());

        a.getOnBackPressedDispatcher().onBackPressed();
        // When Settings is left after an import, the result intent reports it through
        // isImportData.
        assertTrue(shadowOf(a).getResultIntent().getBooleanExtra("isImportData", false));
    }

    @Test
    public void importRefusesFolderWithoutTheTwoExportFiles() throws Exception {
        File dir = Files.createTempDirectory("notExport").toFile();
        new File(dir, "a.jsn").createNewFile();
        // The folder has a .jsn file but no .ase file.
        new File(dir, "a.txt").createNewFile();
        SettingsActivity a = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        // The summary is then the refusal message settings_054, and nothing is imported.
        assertEquals(a.getString(R.string.settings_054), importFolder(a, dir));
        assertEquals(Collections.emptyList(), memoTexts());
    }
}
