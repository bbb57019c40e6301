package com.priviria.video;

import static com.priviria.group.ListTests.*;
import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.priviria.decodiary.R;
import com.priviria.diary.DecoAddActivity;
import com.priviria.photo.PhotoFullScreenActivity;
import com.priviria.utils.DateUtils;
import com.priviria.utils.PathUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

import java.io.File;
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

    private static String time(View row) {
        return ((TextView) ((RecyclerView) row.findViewById(R.id.list_video)).findViewHolderForAdapterPosition(0)
                .itemView.findViewById(R.id.list_video_time)).getText().toString();
    }

    @Test
    public void eachRowShowsItsOwnVideoDuration() throws Exception {
        new File(PathUtils.DIRECTORY_VIDEO).mkdirs();
        for (String[] v : new String[][]{{"a.mp4", "5000"}, {"b.mp4", "65000"}}) {
            new File(PathUtils.DIRECTORY_VIDEO, v[0]).createNewFile();
            ShadowMediaMetadataRetriever.addMetadata(PathUtils.DIRECTORY_VIDEO + v[0], MediaMetadataRetriever.METADATA_KEY_DURATION, v[1]);
        }
        addMemo("first", "2024-03-05 10:00:00", 1, 0, 0, "\u3014vid\u3015a.mp4");
        addMemo("second", "2024-03-04 10:00:00", 1, 0, 0, "\u3014vid\u3015b.mp4");
        VideoListActivity a = fromDrawer(R.id.nav_video, VideoListActivity.class);
        List<View> rows = rows(a.findViewById(R.id.audioList));
        for (int i = 0; i < 100 && (time(rows.get(0)).isEmpty() || time(rows.get(1)).isEmpty()); i++) {
            Thread.sleep(20);
            idle();
        }
        // the durations again from the cache, as when the rows' videos are bound once more
        for (View row : rows) {
            RecyclerView videos = row.findViewById(R.id.list_video);
            videos.getAdapter().notifyDataSetChanged();
            rows(videos);
        }
        assertEquals("00:05", time(rows.get(0)));
        assertEquals("01:05", time(rows.get(1)));
    }
}
