/*
 * Robolectric test that records a short clip through DecoAddActivity's recorder dialog and checks
 * it end to end. A fake AudioRecord source feeds a fixed number of PCM bytes, and the dialog's
 * record and positive buttons are pressed. The test then reads the saved .wav file's 44-byte
 * header field by field. It ends by pressing the memo's AudioPlayback control and checking through
 * ShadowMediaPlayer that a player started on that file.
 */
package com.priviria.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.ViewGroup;

import com.priviria.decodiary.R;
import com.priviria.diary.DecoAddActivity;
import com.priviria.lib.audiorecorder.AudioPlayback;
import com.priviria.utils.PathUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.time.Duration;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class RecorderDialogTest {

    /**
     * 44100 samples a second at 2 bytes each on one channel is 88200 bytes a second, so a tenth of
     * a second is 8820.
     */
    private static final int PCM_BYTES = 8820; // a tenth of a second, 44.1 kHz mono 16 bit

    @Test
    public void recordingIsSavedAsWavInTheMemoAndPlays() throws Exception {
        // the microphone gives PCM_BYTES, then silence as it waits
        AtomicInteger given = new AtomicInteger();
        // Fills up to size bytes with a running counter until PCM_BYTES have been given, then
        // sleeps briefly and returns 0, so the reading loop neither spins nor receives more data.
        // For example, reads of size 4096 return 4096, 4096 and then the remaining 628.
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
                int n = Math.min(size, PCM_BYTES - given.get());
                if (n <= 0) {
                    try {
                        Thread.sleep(5);
                    } catch (InterruptedException ignored) {
                    }
                    return 0;
                }
                for (int i = 0; i < n; i++) data[offset + i] = (byte) (given.get() + i);
                given.addAndGet(n);
                return n;
            }
        });
        // RECORD_AUDIO is granted before the dialog is used.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        DecoAddActivity activity = Robolectric.buildActivity(DecoAddActivity.class,
                new Intent().putExtra("memo_mode", 0)).setup().get();

        // toolbar_action_04 opens the recorder dialog.
        activity.findViewById(R.id.toolbar_action_04).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof RecorderDialog);
        dialog.findViewById(R.id.btnRecord).performClick();
        // Waits in real time, up to about five seconds, for the recording thread to take all PCM
        // bytes, because that thread does not run on the Robolectric looper.
        for (int i = 0; i < 500 && given.get() < PCM_BYTES; i++) Thread.sleep(10);
        // Then lets the recorder's posted main-thread work run before saving.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        dialog.findViewById(R.id.positive).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // Exactly one rec_*.wav file must exist in the audio directory.
        File[] records = new File(PathUtils.DIRECTORY_AUDIO).listFiles((d, name) -> name.startsWith("rec_") && name.endsWith(".wav"));
        assertEquals(1, records.length);
        File wav = records[0];
        // The file is the 44-byte header plus exactly the bytes given, so the zero-length reads
        // added nothing.
        assertEquals(44 + PCM_BYTES, wav.length());
        byte[] header = new byte[44];
        try (RandomAccessFile in = new RandomAccessFile(wav, "r")) {
            in.readFully(header);
        }
        ByteBuffer h = ByteBuffer.wrap(header).order(ByteOrder.LITTLE_ENDIAN);
        assertEquals("RIFF", new String(header, 0, 4, "US-ASCII"));
        // The RIFF size counts everything after its own first 8 bytes: 36 further header bytes
        // plus the data.
        assertEquals(36 + PCM_BYTES, h.getInt(4));
        assertEquals("WAVEfmt ", new String(header, 8, 8, "US-ASCII"));
        assertEquals(1, h.getShort(20));        // PCM
        assertEquals(1, h.getShort(22));        // mono
        assertEquals(44100, h.getInt(24));
        // Byte rate is 44100 × 1 channel × 2 bytes = 88200; bits per sample at offset 34 is 16.
        assertEquals(88200, h.getInt(28));
        assertEquals(16, h.getShort(34));
        assertEquals("data", new String(header, 36, 4, "US-ASCII"));
        // The data chunk size equals the PCM byte count.
        assertEquals(PCM_BYTES, h.getInt(40));

        // the memo body holds the recording, and its player opens the file
        AudioPlayback playback = activity.findViewById(R.id.audioPlayback);
        // The player in the memo body names the saved file.
        assertEquals(wav.getName(), playback.getAudioName());
        String path = PathUtils.DIRECTORY_AUDIO + wav.getName();
        // Media info is registered for the path before the player prepares it, with a duration of
        // 100 ms.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo(100, 0));
        MediaPlayer[] created = new MediaPlayer[1];
        // Captures the player that the click creates so that its shadow can be checked.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> created[0] = player);
        ((ViewGroup) playback).getChildAt(0).performClick();
        ShadowMediaPlayer player = Shadow.extract(created[0]);
        assertEquals(ShadowMediaPlayer.State.STARTED, player.getState());
        assertEquals(DataSource.toDataSource(path), player.getDataSource());
    }
}
