/*
 * Helpers shared by the editor screen tests. freshDb must run first: it replaces the global
 * Utils.db and creates folder 1, the folder addMemo files memos into. open fills Utils.mMemoArray
 * before start builds the screen. start, click and doubleTap each drain the main looper so posted
 * work has run before the caller asserts, and waitFor keeps draining it for work done on other
 * threads.
 */
package com.priviria.diary;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.priviria.lib.are.AREditText;
import com.priviria.sqlite.helper.DecoDBHelper;
import com.priviria.sqlite.table.Folder;
import com.priviria.sqlite.table.Memo;
import com.priviria.utils.Utils;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.imageio.ImageIO;

/**
 * What the editor's tests share: a fresh database with folder 1, starting the editor screens,
 * finding views, waiting for background work.
 */
final class EditorTests {

    private EditorTests() {
    }

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    static void freshDb() {
        // Every helper below goes through Utils.db, so this must run before any of them.
        Utils.db = DecoDBHelper.reInstance(app());
        addFolder("Diary");
    }

    static int addFolder(String name) {
        Folder folder = new Folder();
        folder.setName(name);
        folder.setColor("#5C6BC0");
        // The current count becomes the new folder's position, which appends it; the first folder
        // in an empty database gets position 0.
        folder.setPosition(Utils.db.getAllFolderCount());
        // CreateFolder returns a long id, which is narrowed to int for the callers.
        return (int) Utils.db.CreateFolder(folder);
    }

    static Memo addMemo(String html, int trashed) {
        Memo memo = new Memo();
        memo.setHtml(html);
        // The note is the html without its first five characters, which drops a leading
        // five-character marker; html shorter than five characters throws.
        memo.setNote(html.substring(5));
        memo.setCreated("2024-03-05 10:00:00");
        memo.setEdited("2024-03-05 10:00:00");
        memo.setBgColor(Utils.COLOR_00C + "\u2015" + Utils.PATTERN_00C);
        memo.setFont("Default");
        memo.setTrashed(trashed);
        // Every memo goes into folder 1. The id that CreateMemo returns is kept on the object so
        // tests can look the memo up again.
        memo.setId((int) Utils.db.CreateMemo(memo, 1));
        return memo;
    }

    static File png(String name) throws IOException {
        File file = new File(app().getCacheDir(), name);
        // A blank 40 by 30 RGB image, written as a PNG into the app's cache directory.
        ImageIO.write(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "png", file);
        return file;
    }

    static <T extends Activity> T start(Class<T> screen, Intent intent) {
        // The intent is aimed at the screen class, and setup() takes the activity through create,
        // start and resume.
        T activity = Robolectric.buildActivity(screen, intent.setClass(app(), screen)).setup().get();
        // Drains the main looper so any work the screen posted while starting has run.
        idle();
        return activity;
    }

    /** Opens the memo as the lists do: through Utils.mMemoArray and "position". */
    static <T extends Activity> T open(Class<T> screen, Memo memo, Intent intent) {
        // A fresh mutable one-element list, so position 0 points at memo.
        Utils.mMemoArray = new ArrayList<>(Collections.singletonList(memo));
        return start(screen, intent.putExtra("memo_mode", 1).putExtra("position", 0));
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds (background tasks post their results). */
    static void waitFor(java.util.function.BooleanSupplier done) throws InterruptedException {
        // At most 200 rounds of 25 ms, about 5 seconds. When the time runs out the loop ends
        // without failing, and the caller's next assertion reports it.
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            // Real sleeping lets background threads make progress; idleFor then advances the main
            // looper clock and runs what they posted.
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(25));
        }
    }

    static <T extends View> List<T> all(View root, Class<T> type) {
        List<T> found = new ArrayList<>();
        collect(root, type, found);
        return found;
    }

    private static <T extends View> void collect(View view, Class<T> type, List<T> found) {
        // Depth-first, with each parent before its children, so the list follows the order of the
        // view tree.
        if (type.isInstance(view)) found.add(type.cast(view));
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), type, found);
        }
    }

    static AREditText firstEdit(DecoAddActivity activity) {
        // Returns the first editor under deco_pager in tree order; this throws if there is none.
        return all(activity.findViewById(com.priviria.decodiary.R.id.deco_pager), AREditText.class).get(0);
    }

    static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        idle();
    }

    static void doubleTap(View view) {
        long t = SystemClock.uptimeMillis();
        long[] times = {t, t + 50, t + 150, t + 200};
        int[] actions = {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP, MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP};
        for (int i = 0; i < 4; i++) {
            // Events 0 and 1 share the first down time t, and events 2 and 3 share the second,
            // t+150. The second tap starts 100 ms after the first one lifts.
            long down = i < 2 ? times[0] : times[2];
            MotionEvent event = MotionEvent.obtain(down, times[i], actions[i], 10, 10, 0);
            view.dispatchTouchEvent(event);
            // recycle hands the event back to the pool once it has been dispatched.
            event.recycle();
        }
        idle();
    }

    static Memo onlyMemo() {
        List<Memo> memos = Utils.db.getAllMemoList(0, 0);
        // Throws an AssertionError carrying the count when there is not exactly one memo.
        if (memos.size() != 1) throw new AssertionError("memos: " + memos.size());
        return memos.get(0);
    }
}
