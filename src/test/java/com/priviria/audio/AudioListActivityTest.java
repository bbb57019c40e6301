/*
 * Robolectric tests for the audio list screen, run on a fresh database with three memos: one this
 * month with two recordings, one old memo with a recording, and one memo with text only. They
 * check that rows are built per memo, that a row opens its memo only after the jump button is on,
 * and that monthly mode shows one month and steps between months.
 */
package com.priviria.audio;

import static com.priviria.group.ListTests.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import com.priviria.decodiary.R;
import com.priviria.diary.DecoAddActivity;
import com.priviria.lib.audiorecorder.AudioPlayback;
import com.priviria.sqlite.table.Memo;
import com.priviria.utils.Utils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class AudioListActivityTest {
    /**
     * The first day of the current month at 10:00, so the memo falls in the month that monthly
     * mode opens on.
     */
    private static final String THIS_MONTH = new SimpleDateFormat("yyyy-MM", Locale.US).format(new Date()) + "-01 10:00:00";
    private Memo voice;

    @Before
    public void setUp() {
        freshDb();
        // Two recordings in one memo should give one row holding two players.
        voice = addMemo("voice notes", THIS_MONTH, 1, 0, 0, "\u3014rec\u3015r1.m4a", "\u3014rec\u3015r2.m4a");
        addMemo("old voice", "2020-01-05 10:00:00", 1, 0, 0, "\u3014rec\u3015r3.m4a");
        // Has no recordings, so it adds no row: two rows are expected, not three.
        addMemo("text only", THIS_MONTH, 1, 0, 0);
    }

    @Test
    public void recordingsByMemoAndTheJumpButtonOpensTheirMemo() {
        AudioListActivity a = fromDrawer(R.id.nav_audio, AudioListActivity.class);
        List<View> rows = rows(a.findViewById(R.id.audioList));
        assertEquals(2, rows.size());
        assertEquals(2, all(rows.get(0), AudioPlayback.class).size());

        rows.get(0).performClick();
        // With the jump button off, a row click starts no activity.
        assertNull(shadowOf(a).getNextStartedActivity());   // the jump button is off

        click(a, R.id.toolbar_jump);
        assertTrue(Utils.pref.getBoolean("audioListJump", false));
        rows.get(0).performClick();
        Intent open = started(a, DecoAddActivity.class);
        assertEquals("\u3014rec\u3015", open.getStringExtra("mimeType"));
        // The "position" extra indexes Utils.mMemoArray, which must hold the tapped memo.
        assertEquals(voice.getId(), Utils.mMemoArray.get(open.getIntExtra("position", -1)).getId());
    }

    @Test
    public void monthlyModeShowsOneMonthAndStepsAcrossMonths() {
        AudioListActivity a = start(AudioListActivity.class, new Intent());
        click(a, R.id.toolbar_month);
        assertTrue(Utils.pref.getBoolean("audioListMonthly", false));
        assertEquals(View.VISIBLE, a.findViewById(R.id.toolbar_monthly).getVisibility());
        // Only this month's memo is listed; the 2020 memo is left out.
        assertEquals(1, rows(a.findViewById(R.id.audioList)).size());

        click(a, R.id.list_ym_prev);
        // The previous month has no recordings, so the empty view shows.
        assertEquals(View.VISIBLE, a.findViewById(R.id.audio_empty).getVisibility());
        click(a, R.id.list_ym_next);
        assertEquals(1, rows(a.findViewById(R.id.audioList)).size());
    }
}
