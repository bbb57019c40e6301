package com.priviria.group;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.priviria.decodiary.DecoDiaryActivity;
import com.priviria.decodiary.R;
import com.priviria.sqlite.helper.DecoDBHelper;
import com.priviria.sqlite.table.Folder;
import com.priviria.sqlite.table.Memo;
import com.priviria.utils.Utils;

import org.joda.time.LocalDate;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

/**
 * What the list screens' tests share: a fresh database with folder 1, memos, starting a screen,
 * the rows of a list.
 */
public final class ListTests {

    private ListTests() {
    }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    public static void freshDb() {
        Utils.db = DecoDBHelper.reInstance(app());
        Utils.savePrefs("isIntro", true);
        addFolder("Diary");
    }

    public static int addFolder(String name) {
        Folder folder = new Folder();
        folder.setName(name);
        folder.setColor("#5C6BC0");
        folder.setPosition(Utils.db.getAllFolderCount());
        return (int) Utils.db.CreateFolder(folder);
    }

    /** A memo of one text block (the note) followed by the given media/checklist blocks. */
    public static Memo addMemo(String note, String edited, int folder, int favorite, int trashed, String... blocks) {
        StringBuilder html = new StringBuilder("\u3014txt\u3015" + note);
        for (String block : blocks) html.append("\u3014\u2235\u3015").append(block);
        Memo memo = new Memo();
        memo.setHtml(html.toString());
        memo.setNote(note);
        memo.setCreated(edited);
        memo.setEdited(edited);
        memo.setBgColor(Utils.COLOR_00C + "\u2015" + Utils.PATTERN_00C);
        memo.setFont("Default");
        memo.setFavorite(favorite);
        memo.setTrashed(trashed);
        memo.setId((int) Utils.db.CreateMemo(memo, folder));
        return memo;
    }

    public static <T extends Activity> T start(Class<T> screen, Intent intent) {
        T activity = Robolectric.buildActivity(screen, intent.setClass(app(), screen)).setup().visible().get();
        idle();
        return activity;
    }

    /** The main screen, as the app starts it. */
    public static DecoDiaryActivity main() {
        return start(DecoDiaryActivity.class, new Intent());
    }

    /** Taps the item of the main screen's drawer and starts the screen it asks for. */
    public static <T extends Activity> T fromDrawer(int navItem, Class<T> screen) {
        DecoDiaryActivity main = main();
        DrawerLayout drawer = main.findViewById(R.id.activity_main);
        drawer.openDrawer(GravityCompat.START);
        settle(drawer);
        click(main, navItem);
        settle(drawer);
        return start(screen, started(main, screen));
    }

    /** Robolectric draws no frames, so the drawer's slide is run frame by frame here. */
    private static void settle(DrawerLayout drawer) {
        for (int i = 0; i < 60; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            drawer.computeScroll();
        }
        idle();
    }

    /**
     * Makes the default time zone one whose clocks went an hour forward at noon of the day and
     * stay so for a month, at this zone's offset then; gives the zone to put back.
     */
    public static TimeZone springForward(LocalDate day) {
        TimeZone old = TimeZone.getDefault();
        LocalDate end = day.plusMonths(1);
        TimeZone.setDefault(new SimpleTimeZone(old.getRawOffset() - 3600000, "DST", day.getMonthOfYear() - 1,
                day.getDayOfMonth(), 0, 43200000, end.getMonthOfYear() - 1, end.getDayOfMonth(), 0, 0));
        return old;
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    public static View click(Activity activity, int id) {
        View view = activity.findViewById(id);
        view.performClick();
        idle();
        return view;
    }

    /** The rows the list shows now, in adapter order. */
    public static List<View> rows(RecyclerView list) {
        list.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 720, 20000);
        List<View> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) rows.add(list.getChildAt(i));
        return rows;
    }

    public static <T extends View> List<T> all(View root, Class<T> type) {
        List<T> found = new ArrayList<>();
        if (type.isInstance(root)) found.add(type.cast(root));
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) found.addAll(all(((ViewGroup) root).getChildAt(i), type));
        }
        return found;
    }

    /** The screen the activity started last, asserted to be of the given class. */
    public static Intent started(Activity activity, Class<?> screen) {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        if (intent == null || !screen.getName().equals(intent.getComponent().getClassName()))
            throw new AssertionError("started " + intent + ", not " + screen.getSimpleName());
        return intent;
    }
}
