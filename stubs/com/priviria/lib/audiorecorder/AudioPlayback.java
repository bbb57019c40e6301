// Stands in for the audio recorder library's AudioPlayback view (not on Maven Central): a play /
// pause button, a seek bar and the time of one recording of PathUtils.DIRECTORY_AUDIO, played with
// MediaPlayer (one recording at a time); while the file is still being downloaded it shows the
// progress instead.
package com.priviria.lib.audiorecorder;

import android.app.Activity;
import android.content.Context;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.priviria.lib.jzvd.JZUtils;
import com.priviria.utils.PathUtils;

import java.io.File;

public class AudioPlayback extends LinearLayout {

    // the playback that plays now
    private static AudioPlayback playing;

    private final ImageView playButton;
    private final SeekBar seekBar;
    private final TextView timeText;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            if (player != null) {
                seekBar.setProgress(player.getCurrentPosition());
                timeText.setText(JZUtils.stringForTime(player.getCurrentPosition()));
                handler.postDelayed(this, 200);
            }
        }
    };

    private Activity activity;
    private String audioName = "";
    private int duration;
    private MediaPlayer player;

    public AudioPlayback(Context context) {
        this(context, null);
    }

    public AudioPlayback(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        int size = Math.round(40 * getResources().getDisplayMetrics().density);

        playButton = new ImageView(context);
        playButton.setImageResource(android.R.drawable.ic_media_play);
        playButton.setOnClickListener(v -> playOrPause());
        addView(playButton, new LayoutParams(size, size));

        seekBar = new SeekBar(context);
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                if (fromUser && player != null) player.seekTo(progress);
            }

            @Override
            public void onStartTrackingTouch(SeekBar bar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar bar) {
            }
        });
        addView(seekBar, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));

        timeText = new TextView(context);
        addView(timeText, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
    }

    public void initAudioPlayback(Activity activity, String audioName, int mode) {
        this.activity = activity;
        this.audioName = audioName;
        if (new File(path()).exists()) {
            onUpdateDownload(1000);
        } else {
            onUpdateDownload(0);
        }
    }

    private String path() {
        return PathUtils.DIRECTORY_AUDIO + audioName;
    }

    public String getAudioName() {
        return audioName;
    }

    /** Download progress in percent; 1000 when the file has arrived and can be played. */
    public void onUpdateDownload(int percent) {
        if (percent == 1000) {
            playButton.setEnabled(true);
            duration = readDuration();
            seekBar.setMax(duration);
            timeText.setText(JZUtils.stringForTime(duration));
        } else {
            playButton.setEnabled(false);
            timeText.setText(percent + "%");
        }
    }

    private int readDuration() {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(path());
            String value = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            return value == null ? 0 : Integer.parseInt(value);
        } catch (RuntimeException e) {
            return 0;
        } finally {
            try {
                retriever.release();
            } catch (Exception ignored) {
            }
        }
    }

    private void playOrPause() {
        if (player != null && player.isPlaying()) {
            pauseAudio();
            return;
        }
        if (playing != null && playing != this) playing.pauseAudio();
        if (player == null) {
            player = new MediaPlayer();
            try {
                player.setDataSource(path());
                player.prepare();
            } catch (Exception e) {
                releaseAudio();
                return;
            }
            player.setOnCompletionListener(mp -> releaseAudio());
            duration = player.getDuration();
            seekBar.setMax(duration);
        }
        player.start();
        playing = this;
        playButton.setImageResource(android.R.drawable.ic_media_pause);
        handler.removeCallbacks(tick);
        handler.post(tick);
    }

    public void pauseAudio() {
        if (player != null && player.isPlaying()) player.pause();
        handler.removeCallbacks(tick);
        playButton.setImageResource(android.R.drawable.ic_media_play);
    }

    public void releaseAudio() {
        handler.removeCallbacks(tick);
        if (player != null) {
            player.release();
            player = null;
        }
        if (playing == this) playing = null;
        playButton.setImageResource(android.R.drawable.ic_media_play);
        seekBar.setProgress(0);
        timeText.setText(JZUtils.stringForTime(duration));
    }

    public void onDestroy() {
        releaseAudio();
        activity = null;
    }
}
