package com.priviria.decodiary;

import static com.priviria.folder.FolderAddActivityTest.click;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.priviria.sqlite.table.Folder;
import com.priviria.utils.Utils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The launcher: fresh start, intro, lock. */
@RunWith(RobolectricTestRunner.class)
public class DecoDiaryActivityTest {

    @Before
    public void setUp() {
        Utils.currentView = -1;
        Utils.lockState = true;
    }

    @Test
    public void freshStartShowsEmptyTimelineDefaultFolderAndIntroOnce() {
        DecoDiaryActivity a = Robolectric.buildActivity(DecoDiaryActivity.class).setup().get();
        assertEquals(View.VISIBLE, a.findViewById(R.id.emptyView).getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.memoList).getVisibility());
        assertEquals(0, Utils.currentView);
        Folder folder = Utils.db.getFolder(1L);
        assertEquals(a.getString(R.string.category_13), folder.getName());
        assertEquals("#EA80FA", folder.getColor());
        assertEquals("", Utils.db.getCover(1L).getAvatar());

        Intent intro = shadowOf(a).getNextStartedActivity();
        assertEquals(IntroActivity.class.getName(), intro.getComponent().getClassName());
        IntroActivity i = Robolectric.buildActivity(IntroActivity.class, intro).setup().get();
        click(i.findViewById(R.id.intro_next));
        assertEquals(1, ((ViewPager) i.findViewById(R.id.intro_pager)).getCurrentItem());
        click(i.findViewById(R.id.intro_skip));
        assertTrue(i.isFinishing());
        assertTrue(Utils.pref.getBoolean("isIntro", false));

        DecoDiaryActivity again = Robolectric.buildActivity(DecoDiaryActivity.class).setup().get();
        assertNull(shadowOf(again).getNextStartedActivity());
    }

    @Test
    public void lockScreenAsksForTheStoredPin() {
        Utils.savePrefs("isIntro", true);
        Utils.savePrefs("LOGIN_CHECKBOX", true);
        Utils.savePrefs("RESULT_PASSWORD", "1234");
        DecoDiaryActivity a = Robolectric.buildActivity(DecoDiaryActivity.class).setup().get();
        Intent lock = shadowOf(a).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), lock.getComponent().getClassName());
        assertEquals(2, lock.getIntExtra("btn_mode", 0));
        assertEquals("1234", lock.getStringExtra("password"));
    }
}
