/*
 * Helpers shared by the main screen tests: they store memos and folders directly through Utils.db,
 * start DecoDiaryActivity with the intro marked as seen, and drive its drawers, buttons and list
 * rows. Each click and drawer helper ends by running the main looper for half a second of fake
 * time, so posted work settles before a test asserts. Tests call memo and folder before open, so
 * the screen is built over that data. row lays the list out at a fixed size so holders exist for
 * the rows it asks for.
 */
package com.priviria.decodiary;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.priviria.folder.FolderAddActivityTest;
import com.priviria.sqlite.table.Folder;
import com.priviria.sqlite.table.Memo;
import com.priviria.utils.Utils;

import org.robolectric.Robolectric;

import java.time.Duration;

/** Helpers of the main screen tests: the data, the screen, its drawers and rows. */
public class MainScreen {

    /** The launcher after the intro was seen once. */
    public static DecoDiaryActivity open() {
        // These are the same values TestDecoApplication sets at start; setting them again here
        // means a second open within one test starts from them too.
        Utils.currentView = -1;
        Utils.lockState = true;
        // The preference is saved before the activity is built, so it is in place when setup runs
        // onCreate.
        Utils.savePrefs("isIntro", true);
        // setup drives create, start and resume, and idle then lets posted work finish before the
        // caller reads any views.
        DecoDiaryActivity a = Robolectric.buildActivity(DecoDiaryActivity.class).setup().get();
        idle();
        return a;
    }

    public static void idle() {
        // Runs the main-looper tasks that fall due within 500 ms of fake time, advancing the clock
        // by that much; anything delayed longer stays queued.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    /** A memo saved in the folder; date "yyyy-MM-dd HH:mm:ss" is both created and edited. */
    public static Memo memo(String text, String date, long folderId) {
        // The plain note and the tagged html carry the same text, and both timestamps get the
        // given date; the returned object carries the database id, cast from long to int.
        Memo m = new Memo();
        m.setNote(text);
        m.setHtml("\u3014txt\u3015" + text);
        m.setCreated(date);
        m.setEdited(date);
        // The colour and the pattern are joined by the separator, the same form the background
        // colour test expects after a change.
        m.setBgColor(Utils.COLOR_00C + "\u2015" + Utils.PATTERN_00C);
        m.setFont("");
        // The id is set only after CreateMemo returns, so the memo passed to it has no id yet.
        m.setId((int) Utils.db.CreateMemo(m, folderId));
        return m;
    }

    /**
     * Stores a folder with a fixed colour at the given sort position; the tests pass plain ids
     * such as 1 and 2 to memo, so they rely on the ids this returns.
     */
    public static Folder folder(String name, int position) {
        Folder f = new Folder();
        f.setName(name);
        f.setColor("#2196F3");
        f.setPosition(position);
        f.setId((int) Utils.db.CreateFolder(f));
        return f;
    }

    public static void click(View v) {
        // FolderAddActivityTest.click performs the click itself, and the idle that follows lets
        // its handlers and any dialog settle.
        FolderAddActivityTest.click(v);
        idle();
    }

    public static void click(DecoDiaryActivity a, int id) {
        // findViewById runs before the click, so an id missing from the layout passes null on.
        click(a.findViewById(id));
    }

    public static DrawerLayout drawers(DecoDiaryActivity a) {
        // The root layout id is the DrawerLayout that holds both drawers.
        return a.findViewById(R.id.activity_main);
    }

    public static void openMenuDrawer(DecoDiaryActivity a) {
        // Opens the end-side drawer without animation; the menu and option controls used by the
        // tests live there.
        drawers(a).openDrawer(GravityCompat.END, false);
    }

    /** Ends a drawer's closing at once, so its onDrawerClosed work runs. */
    public static void closeDrawers(DecoDiaryActivity a) {
        // Both sides close with animate false, and idle then runs the work the close posted.
        drawers(a).closeDrawer(GravityCompat.START, false);
        drawers(a).closeDrawer(GravityCompat.END, false);
        idle();
    }

    public static RecyclerView list(DecoDiaryActivity a) {
        return a.findViewById(R.id.memoList);
    }

    /** The row of the adapter position, laid out. */
    public static View row(RecyclerView list, int position) {
        // Forces a measure and layout at exactly 720 by 2000 pixels so the list binds the rows
        // that fit; a position outside that area has no holder, and the call below then throws a
        // NullPointerException.
        list.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 720, 2000);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }
}
