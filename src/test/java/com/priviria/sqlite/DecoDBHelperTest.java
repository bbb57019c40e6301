/*
 * Each test starts on a fresh database with three folders, Diary, Work and Trip, at positions 0, 1
 * and 2. memo() stores a memo whose html is its note as a single text segment, with the default
 * background. notes() reduces any result to its note strings, so both order and membership can be
 * checked against one list. The tests cover memo create, update, move, trash and delete, the sort
 * keys and directions of the lists, month, folder and favourite filters, folder reordering and
 * removal, calendar points, search, the cover row, and opening a version-1 file.
 */
package com.priviria.sqlite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.priviria.sqlite.helper.DecoDBHelper;
import com.priviria.sqlite.table.Cover;
import com.priviria.sqlite.table.Folder;
import com.priviria.sqlite.table.Memo;
import com.priviria.utils.PathUtils;
import com.priviria.utils.Utils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

// The DB jobs of the app through the real DecoDBHelper on the app's Application.
@RunWith(RobolectricTestRunner.class)
public class DecoDBHelperTest {
    /**
     * Also stored in Utils.db, so app code that reads that static field works on the same file.
     */
    private DecoDBHelper db;
    /**
     * Ids of Diary, Work and Trip as created in setUp.
     */
    private long f1, f2, f3;

    @Before
    public void setUp() {
        Context c = RuntimeEnvironment.getApplication();
        // a fresh file for each test (the helper keeps one static connection)
        db = Utils.db = DecoDBHelper.reInstance(c);
        f1 = folder("Diary", 0);
        f2 = folder("Work", 1);
        f3 = folder("Trip", 2);
    }

    private long folder(String name, int pos) {
        Folder f = new Folder();
        f.setName(name);
        f.setColor("#EA80FA");
        f.setPosition(pos);
        return db.CreateFolder(f);
    }

    /**
     * The id returned by CreateMemo is written back into the memo, so later updateMemo calls hit
     * the same row.
     */
    private Memo memo(String note, String created, String edited, int favorite, long folder) {
        Memo m = new Memo();
        m.setHtml("〔txt〕" + note);
        m.setNote(note);
        m.setCreated(created);
        m.setEdited(edited);
        m.setBgColor(Utils.COLOR_00C + "―" + Utils.PATTERN_00C);
        m.setFont("");
        m.setFavorite(favorite);
        m.setId((int) db.CreateMemo(m, folder));
        return m;
    }

    private static List<String> notes(List<Memo> list) {
        List<String> r = new ArrayList<>();
        for (Memo m : list) r.add(m.getNote());
        return r;
    }

    @Test
    public void createMemoInFolder() {
        Memo m = memo("first", "2024-05-01 09:00:00", "2024-05-01 09:00:00", 0, f2);
        Memo read = db.getMemo(m.getId());
        assertEquals("〔txt〕first", read.getHtml());
        assertEquals("color_00c―pattern_00c", read.getBgColor());
        assertEquals("Work", db.getMemoFolder(m.getId()).getName());
        assertEquals(Collections.singletonList("first"), notes(db.getAllMemoListByFolder(f2, 0, 0)));
    }

    @Test
    public void updateMemoInEditor() {
        Memo m = memo("first", "2024-05-01 09:00:00", "2024-05-01 09:00:00", 0, f1);
        m.setNote("changed");
        m.setEdited("2024-05-02 10:00:00");
        m.setFavorite(1);
        // updateMemo with a folder id both saves the changed fields and moves the memo, so the
        // folder check below reads Trip.
        assertTrue(db.updateMemo(m, f3));
        Memo read = db.getMemo(m.getId());
        assertEquals("changed", read.getNote());
        assertEquals("2024-05-02 10:00:00", read.getEdited());
        assertEquals(1, read.getFavorite());
        assertEquals("Trip", db.getMemoFolder(m.getId()).getName());
    }

    @Test
    public void moveMemoToFolder() {
        Memo m = memo("a", "2024-05-01 09:00:00", "2024-05-01 09:00:00", 0, f1);
        db.updateMemoFolder(m.getId(), f2);
        assertEquals(0, db.getAllMemoCountByFolder(f1));
        assertEquals(1, db.getAllMemoCountByFolder(f2));
        // The month key is the year and month, "2024-05", and the count follows the memo into its
        // new folder.
        assertEquals(1, db.getMonthMemoCountByFolder("2024-05", f2));
    }

    @Test
    public void trashAndRestore() {
        Memo m = memo("a", "2024-05-01 09:00:00", "2024-05-01 09:00:00", 1, f1);
        memo("b", "2024-05-02 09:00:00", "2024-05-02 09:00:00", 0, f1);
        m.setTrashed(1);
        db.updateMemo(m);
        // Trashing is only a flag saved through updateMemo; the row stays but leaves the main
        // list.
        assertEquals(Collections.singletonList("b"), notes(db.getAllMemoList(0, 1)));
        assertEquals(Collections.singletonList("a"), notes(db.getAllMemoTrashed()));
        // a still has favourite 1, yet the count is 0, so trashed memos are left out of the
        // favourite count.
        assertEquals(0, db.getAllMemoFavoriteCount());
        // f1 holds two rows but counts 1, because the folder count skips the trashed one.
        assertEquals(1, db.getAllMemoCountByFolder(f1));
        assertEquals(Collections.singletonList("b"), notes(db.getPDFMemoByFoldr("2024-05-01", "2024-05-31", f1)));
        m.setTrashed(0);
        db.updateMemo(m);
        // Once restored, a rejoins in edited order: b, edited on 05-02, comes before a, edited on
        // 05-01, newest first.
        assertEquals(Arrays.asList("b", "a"), notes(db.getAllMemoList(0, 1)));
        assertEquals(0, db.getAllMemoTrashedCount());
    }

    @Test
    public void deleteMemoWithItsFiles() throws Exception {
        Memo m = memo("media", "2024-05-01 09:00:00", "2024-05-01 09:00:00", 0, f1);
        // The image, video and recording segments name the files that deleteMemoFiles must remove;
        // the video's thumbnail is expected as v.jpg in the photo folder.
        m.setHtml("〔img〕p.jpg―100〔∵〕〔vid〕v.mp4〔∵〕〔rec〕r.wav〔∵〕〔txt〕media");
        db.updateMemo(m);
        File photo = touch(PathUtils.DIRECTORY_PHOTO + "p.jpg");
        File thumb = touch(PathUtils.DIRECTORY_PHOTO + "v.jpg");
        File video = touch(PathUtils.DIRECTORY_VIDEO + "v.mp4");
        File audio = touch(PathUtils.DIRECTORY_AUDIO + "r.wav");
        File other = touch(PathUtils.DIRECTORY_PHOTO + "other.jpg");

        Utils.deleteMemoFiles(m);
        assertTrue(db.deleteMemo(m));

        assertFalse(photo.exists() || thumb.exists() || video.exists() || audio.exists());
        // other.jpg is named by no segment, so it must survive.
        assertTrue(other.exists());
        assertNull(db.getMemo(m.getId()));
        assertEquals(0, db.getAllMemoCountByFolder(f1));
    }

    private static File touch(String path) throws Exception {
        File f = new File(path);
        f.getParentFile().mkdirs();
        // createNewFile is true only when the file did not exist, so a file left over from another
        // test fails here.
        assertTrue(f.createNewFile());
        return f;
    }

    @Test
    public void listOrders() {
        // edited order differs from created order and from the note order
        memo("b", "2024-01-03 09:00:00", "2024-05-01 09:00:00", 0, f1);
        // C and a share the same edited time, so their order in the edited lists comes from the
        // id, and a was created last.
        memo("C", "2024-01-01 09:00:00", "2024-05-03 09:00:00", 0, f1);
        memo("a", "2024-01-02 09:00:00", "2024-05-03 09:00:00", 0, f1);

        assertEquals(Arrays.asList("a", "C", "b"), notes(db.getAllMemoList(0, 1)));   // edited, newest first, then newer id
        // Ascending order breaks the tie the other way, C before a, older id first.
        assertEquals(Arrays.asList("b", "C", "a"), notes(db.getAllMemoList(0, 0)));   // edited, oldest first
        assertEquals(Arrays.asList("b", "a", "C"), notes(db.getAllMemoList(1, 1)));   // created
        assertEquals(Arrays.asList("C", "a", "b"), notes(db.getAllMemoList(1, 0)));
        assertEquals(Arrays.asList("a", "b", "C"), notes(db.getAllMemoList(2, 0)));   // note, any case
        assertEquals(Arrays.asList("C", "b", "a"), notes(db.getAllMemoList(2, 1)));   // note, the order chosen
    }

    @Test
    public void listMonthlyByFoldersAndFavourites() {
        memo("may1", "2024-05-01 09:00:00", "2024-05-01 09:00:00", 1, f1);
        memo("may2", "2024-05-02 09:00:00", "2024-05-02 09:00:00", 0, f2);
        memo("may3", "2024-05-03 09:00:00", "2024-05-03 09:00:00", 1, f3);
        // Created in April but edited in June, this memo is outside May by edited date and inside
        // April by created date.
        memo("june", "2024-04-30 09:00:00", "2024-06-01 09:00:00", 1, f1);
        // The folder list leaves out Trip, so may3 drops from the folder-filtered lists.
        ArrayList<Integer> folders = new ArrayList<>(Arrays.asList((int) f1, (int) f2));

        assertEquals(Arrays.asList("may3", "may2", "may1"), notes(db.getMonthlyMemoList("2024-05", 0, 1)));
        assertEquals(Collections.singletonList("june"), notes(db.getMonthlyMemoList("2024-04", 1, 0)));  // by created month
        assertEquals(Arrays.asList("may2", "may1"), notes(db.getMonthlyMemoList("2024-05", 0, 1, folders)));
        // true keeps only favourites: may2 is not one, and may3 is outside the folders.
        assertEquals(Collections.singletonList("may1"), notes(db.getMonthlyMemoList("2024-05", 0, 1, folders, true)));
        assertEquals(Arrays.asList("june", "may2", "may1"), notes(db.getAllMemoList(0, 1, folders)));
        // Favourites in every folder, newest edited first: june, then may3, then may1.
        assertEquals(Arrays.asList("june", "may3", "may1"), notes(db.getAllMemoList(0, 1, true)));
        assertEquals(Arrays.asList("may3", "may1"), notes(db.getMonthlyMemoList("2024-05", 0, 1, true)));
    }

    @Test
    public void folderCreateRenameRecolourReorder() {
        Folder work = db.getFolder(f2);
        work.setName("Office");
        work.setColor("#0EC8CF");
        work.setPosition(5);
        assertTrue(db.updateFolder(work));
        Folder trip = db.getFolder(f3);
        trip.setPosition(0);
        // Trip's position 0 now ties with Diary, while Office at 5 sorts last.
        db.updateFolder(trip);

        List<String> names = new ArrayList<>();
        for (Folder f : db.getAllFolderPos()) names.add(f.getName() + f.getColor());
        // Diary and Trip both sit at position 0 and come out Diary first, matching the lower id.
        assertEquals(Arrays.asList("Diary#EA80FA", "Trip#EA80FA", "Office#0EC8CF"), names);
        assertEquals(3, db.getAllFolderCount());
        assertEquals("Office", db.getFolder("Office").getName());
    }

    @Test
    public void deleteFolderMovesItsMemosToFolderOne() {
        memo("a", "2024-05-01 09:00:00", "2024-05-01 09:00:00", 0, f2);
        memo("b", "2024-05-02 09:00:00", "2024-05-02 09:00:00", 0, f1);
        // as the category page does it: memos to folder 1, then the folder goes
        Folder work = db.getFolder(f2);
        // 1L is folder 1, which in this fresh file is Diary, as b's presence in the result below
        // shows.
        for (Memo m : db.getAllMemoListByFolder(work.getId(), 0, 0)) db.updateMemoFolder(m.getId(), 1L);
        assertTrue(db.deleteFolder(work));

        assertNull(db.getFolder(f2));
        assertEquals(Arrays.asList("b", "a"), notes(db.getAllMemoListByFolder(1, 0, 0)));
        assertEquals(2, db.getAllFolderCount());
    }

    @Test
    public void calendarPointList() {
        memo("a", "2024-04-01 08:00:00", "2024-05-01 09:00:00", 0, f1);
        memo("b", "2024-04-02 08:00:00", "2024-05-03 09:00:00", 0, f2);
        Memo t = memo("t", "2024-04-03 08:00:00", "2024-05-04 09:00:00", 0, f1);
        t.setTrashed(1);
        db.updateMemo(t);

        // Point lists return the edited timestamps for sort 0 and the created ones for sort 1, and
        // they leave out the trashed memo t.
        assertEquals(Arrays.asList("2024-05-03 09:00:00", "2024-05-01 09:00:00"), db.getAllPointList(0, 1));
        assertEquals(Arrays.asList("2024-04-01 08:00:00", "2024-04-02 08:00:00"), db.getAllPointList(1, 0));
        assertEquals(Collections.singletonList("2024-05-01 09:00:00"),
                db.getAllPointListByFolderList(0, 1, new ArrayList<>(Collections.singletonList((int) f1))));
        // The date matches b's edited day; a, edited on 05-01, is not listed.
        assertEquals(Collections.singletonList("b"), notes(db.getAllMemoForDate("2024-05-03", 0, 1)));
    }

    @Test
    public void searchByFilter() {
        Memo a = memo("Lunch with Anna", "2024-05-01 09:00:00", "2024-05-01 09:00:00", 1, f1);
        a.setHtml("〔img〕x.jpg〔∵〕〔txt〕Lunch with Anna");
        db.updateMemo(a);
        memo("lunch alone", "2024-05-10 09:00:00", "2024-05-10 09:00:00", 0, f2);
        Memo t = memo("lunch trashed", "2024-05-11 09:00:00", "2024-05-11 09:00:00", 0, f1);
        t.setTrashed(1);
        db.updateMemo(t);
        ArrayList<String> none = new ArrayList<>();
        ArrayList<Folder> noFolder = new ArrayList<>();

        // Uppercase LUNCH finds both the lowercase and the capitalised note, skips the trashed
        // memo, and lists the newer memo first.
        assertEquals(Arrays.asList("lunch alone", "Lunch with Anna"),
                notes(db.fetchMemoByFilter("LUNCH", "min", "max", none, none, none, none, noFolder, false)));
        // Every word must appear, in any order, so lunch alone, which lacks anna, is dropped.
        assertEquals(Collections.singletonList("Lunch with Anna"),
                notes(db.fetchMemoByFilter("anna lunch", "min", "max", none, none, none, none, noFolder, false)));
        // min and max act as open ends, so a lower bound of 2024-05-02 alone leaves out the memo
        // of 05-01.
        assertEquals(Collections.singletonList("lunch alone"),
                notes(db.fetchMemoByFilter("", "2024-05-02", "max", none, none, none, none, noFolder, false)));
        // Favourite "1", the default pattern and the font Default select Anna's memo, even though
        // memo() stored its font as an empty string.
        assertEquals(Collections.singletonList("Lunch with Anna"),
                notes(db.fetchMemoByFilter("", "min", "max", new ArrayList<>(Collections.singletonList("1")), none,
                        new ArrayList<>(Collections.singletonList(Utils.PATTERN_00C)), new ArrayList<>(Collections.singletonList("Default")),
                        noFolder, true)));
        assertEquals(Collections.singletonList("lunch alone"),
                notes(db.fetchMemoByFilter("lunch", "min", "max", none, none, none, none,
                        new ArrayList<>(Collections.singletonList(db.getFolder(f2))), false)));
    }

    @Test
    public void coverRow() {
        assertNull(db.getCover(1L));
        Cover cover = new Cover();
        cover.setId(1);
        cover.setAvatar("");
        // CreateCover returns the id that was set, 1.
        assertEquals(1, db.CreateCover(cover));
        cover.setAvatar("20240501090000.jpg");
        assertTrue(db.updateCover(cover));
        assertEquals("20240501090000.jpg", db.getCover(1L).getAvatar());
        // getAllImageList includes the cover's avatar file.
        assertEquals(Collections.singletonList("20240501090000.jpg"), db.getAllImageList());
        assertTrue(db.deleteCover(cover));
        assertNull(db.getCover(1L));
    }

    @Test
    public void photoAndTagListsOnNewAndUpgradedFiles() {
        Memo m = memo("a", "2024-05-01 09:00:00", "2024-05-01 09:00:00", 0, f1);
        // A null background must not break the photo list, which stays empty because the memo has
        // no images.
        m.setBgColor(null);
        db.updateMemo(m);
        assertEquals(Collections.emptyList(), db.getAllMemoPhotos(0, 1));
        assertEquals(Collections.emptyList(), db.getAllMemoTag());
        // a version-1 file, as the first release wrote it
        Context c = RuntimeEnvironment.getApplication();
        // Deleted first, so openOrCreateDatabase starts from an empty file under the helper's
        // name.
        c.deleteDatabase("decodiarydb");
        SQLiteDatabase v1 = c.openOrCreateDatabase("decodiarydb", 0, null);
        // Only the memo columns of version 1; every later column is absent.
        v1.execSQL("CREATE TABLE memo(memo_id INTEGER PRIMARY KEY, memo_title TEXT, memo_html TEXT, memo_note TEXT,"
                + " memo_created TEXT, memo_edited TEXT, memo_bgColor TEXT, memo_favorite INTEGER, memo_trashed INTEGER)");
        // Version 1 makes reInstance run the helper's upgrade from 1, and the tag count must then
        // work on the upgraded file.
        v1.setVersion(1);
        v1.close();
        db = Utils.db = DecoDBHelper.reInstance(c);
        assertEquals(0, db.getMonthAllTagCount("2024-05", 0));
    }
}
