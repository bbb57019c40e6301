package com.priviria.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import androidx.core.content.ContextCompat;

import com.priviria.decodiary.R;
import com.priviria.helper.AsyncTaskExecutorService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;

// The shared rules the screens rest on: time strings, the lock of the other screens, the picker
// request, the holiday list, date labels, folders and the background task.
@RunWith(RobolectricTestRunner.class)
public class UtilsTest {

    @Test
    public void timeStringsRoundTrip() {
        assertEquals("00:30 am", Utils.convert12hour("00:30"));
        assertEquals("12:05 pm", Utils.convert12hour("12:05"));
        assertEquals("11:59 pm", Utils.convert12hour("23:59"));
        assertEquals("00:30", Utils.convert24hour("12:30 am"));
        assertEquals("12:05", Utils.convert24hour("12:05 pm"));
        assertEquals("21:05", Utils.convert24hour("09:05 pm "));
        assertEquals("07", Utils.doubleString(7));
        assertEquals("#EA80FA", Utils.getHex(-1408774));
    }

    @Test
    public void lockScreenOnOtherScreens() {
        Utils.savePrefs("LOGIN_CHECKBOX", true);
        Utils.savePrefs("RESULT_PASSWORD", "1234");
        Activity a = Robolectric.buildActivity(Activity.class).setup().get();
        ShadowActivity sa = shadowOf(a);

        // a screen of this app returned: no lock, armed for the next resume
        Utils.callActivityForResult(a, new Intent(), 7);
        sa.getNextStartedActivity();
        Utils.onResumeLockState(a);
        assertNull(sa.getNextStartedActivity());

        Utils.onResumeLockState(a);
        Intent lock = sa.getNextStartedActivity();
        assertEquals("com.priviria.decodiary.LoginActivity", lock.getComponent().getClassName());
        assertEquals("1234", lock.getStringExtra("password"));
        assertEquals(2, lock.getIntExtra("btn_mode", 0));

        // once a launch only: the main screen showed it
        Utils.savePrefs("LOGIN_CHECK_ONE", true);
        Utils.onResumeLockState(a);
        assertNull(sa.getNextStartedActivity());
        assertFalse(Utils.isPremium());
    }

    @Test
    public void openGalleryStartsThePicker() {
        Activity a = Robolectric.buildActivity(Activity.class).setup().get();
        Utils.openGallery(a, 1);
        ShadowActivity.IntentForResult started = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(3002, started.requestCode);
        assertEquals("com.priviria.gallery.AlbumActivity", started.intent.getComponent().getClassName());
        assertEquals(1, started.intent.getIntExtra("limit", 0));
    }

    @Test
    public void koreanHolidaysAndDayColours() {
        // parsed as the main screen does
        String[] list = HolidayUtils.getKoreaHolidays().split(":");
        List<String> dates = new ArrayList<>();
        for (int k = 1; k < list.length; k++) {
            String[] d = list[k].split("_");
            assertEquals(2, d.length);
            assertTrue(d[1].matches("\\d{4}-\\d{2}-\\d{2}"));
            dates.add(d[1]);
        }
        assertTrue(dates.contains("2025-10-06"));

        Context c = RuntimeEnvironment.getApplication();
        int red = ContextCompat.getColor(c, R.color.day_sunday);
        assertEquals(ContextCompat.getColor(c, R.color.day_saturday), Utils.getDayColor(c, "2025-10-04"));
        assertEquals(ContextCompat.getColor(c, R.color.day_weekday), Utils.getDayColor(c, "2025-10-06"));
        Utils.savePrefs("cal_holiday", true);
        Utils.koholidaysDate.clear();
        Utils.koholidaysDate.addAll(dates);
        assertEquals(red, Utils.getDayColor(c, "2025-10-06"));
        assertEquals(red, Utils.getDayColor(c, "2025-10-05"));
        Utils.koholidaysDate.clear();
    }

    @Test
    public void dateLabelsFollowDateFormat() {
        Utils.language = "en";
        Utils.dateFormat = 4;
        assertEquals("May 2024", DateUtils.format("2024", "05"));
        assertEquals("3 May 2024 Fri", DateUtils.format2("2024-05-03 10:20:00", ".", true, false, true));
        Utils.dateFormat = 0;
        assertEquals("2024.05", DateUtils.format(2024, 5));
        assertEquals("2024.05.03 10:20 am", DateUtils.format2("2024-05-03 10:20:00", ".", true, true, false));
        assertEquals("05.03", DateUtils.format8("2024-05-03", "."));
        Calendar cal = new GregorianCalendar(2024, 4, 3);
        assertEquals("5 / 3 / 2024", DateUtils.format(cal, "%m% / %d% / %yy%", Locale.US));
        assertEquals("May 3, 2024", DateUtils.format(cal, "%MM% %d%, %yy%", Locale.US));
        Utils.language = "ko";
        assertEquals("2024년 5월", DateUtils.format("2024", "5"));
        Utils.dateFormat = 4;
    }

    @Test
    public void foldersUnderTheAppStorage() {
        Context c = RuntimeEnvironment.getApplication();
        String base = c.getExternalFilesDir(null).getAbsolutePath() + File.separator;
        for (String dir : new String[]{PathUtils.DIRECTORY_PHOTO, PathUtils.DIRECTORY_TEMP, PathUtils.STORAGE_PDF}) {
            assertTrue(dir, dir.startsWith(base) && dir.endsWith(File.separator));
        }
        PathUtils.CreateFolder();
        assertTrue(new File(PathUtils.DIRECTORY_FONT).isDirectory());
        assertEquals(".jsn", PathUtils.getExtension("backup.20240501.jsn"));
        assertEquals("", PathUtils.getExtension("dir.x/name"));
    }

    @Test
    public void backgroundTaskHandsBackOnTheMainThread() {
        final List<String> calls = new ArrayList<>();
        final Thread main = Thread.currentThread();
        AsyncTaskExecutorService<Void, Integer, String> task = new AsyncTaskExecutorService<Void, Integer, String>() {
            @Override
            protected void onPreExecute() {
                calls.add("pre");
            }

            @Override
            protected String doInBackground(Void v) {
                assertNotSame(main, Thread.currentThread());
                publishProgress(50);
                return "done";
            }

            @Override
            protected void onProgressUpdate(Integer p) {
                calls.add("progress " + p);
            }

            @Override
            protected void onPostExecute(String r) {
                assertTrue(Thread.currentThread() == main);
                calls.add(r);
            }
        };
        task.execute();
        assertEquals("pre", calls.get(0));
        for (int i = 0; i < 100 && calls.size() < 3; i++) {
            try {
                Thread.sleep(20);
            } catch (InterruptedException ignored) {
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals("[pre, progress 50, done]", calls.toString());
    }
}
