package com.priviria.video;

import static com.priviria.group.ListTests.*;
import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.priviria.decodiary.R;
import com.priviria.diary.DecoAddActivity;
import com.priviria.photo.PhotoFullScreenActivity;
import com.priviria.utils.DateUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class VideoListActivityTest {

    @Before
    public void setUp() {
        freshDb();
    }

    @Test
    public void videosOfTheMemosOpenFullScreenOrTheirMemo() {
        addMemo("day out", "2024-03-05 10:00:00", 1, 0, 0, "\u3014vid\u3015a.mp4", "\u3014vid\u3015b.mp4");
        addMemo("only a photo", "2024-03-04 10:00:00", 1, 0, 0, "\u3014img\u3015p.jpg");

        VideoListActivity a = fromDrawer(R.id.nav_video, VideoListActivity.class);
        List<View> rows = rows(a.findViewById(R.id.audioList));
        assertEquals(1, rows.size());
        List<View> videos = rows(rows.get(0).findViewById(R.id.list_video));
        assertEquals(2, videos.size());

        videos.get(1).findViewById(R.id.list_video).performClick();
        Intent full = started(a, PhotoFullScreenActivity.class);
        assertEquals(Arrays.asList("\u3014vid\u3015a.mp4", "\u3014vid\u3015b.mp4"), full.getStringArrayListExtra("photoArray"));
        assertEquals(1, full.getIntExtra("position", -1));
        String date = DateUtils.format2("2024-03-05");
        assertEquals(date, full.getStringExtra("date"));
        PhotoFullScreenActivity viewer = start(PhotoFullScreenActivity.class, full);
        assertEquals(date, ((TextView) viewer.findViewById(R.id.photoView_count)).getText().toString());

        click(a, R.id.toolbar_jump);
        videos.get(0).findViewById(R.id.list_video).performClick();
        assertEquals("\u3014vid\u3015", started(a, DecoAddActivity.class).getStringExtra("mimeType"));
    }
}
