// Stands in for JiaoZiVideoPlayer's JZVideoPlayer (the app's fork of cn.jzvd 6.1; the served
// cn.jzvd artifact has no static cancelProgressTimer and another package, so it cannot serve):
// a thumbnail with a start button over a VideoView; one video plays at a time, and where it
// stopped is kept per address (shared preferences "JZVD_PROGRESS") until it played to the end.
package com.priviria.lib.jzvd;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.VideoView;

import java.io.File;

/**
 * Plays one local video file at a time in a VideoView laid under the thumbnail and the start
 * button. The static currentPlayer ties releaseAllVideos, goOnPlayOnPause and cancelProgressTimer
 * to that one player. release saves the stopped position per address, and startVideo seeks back to
 * it. Unlike the library, which also plays network addresses, this player does nothing when the
 * path has no file behind it.
 */
public class JZVideoPlayer extends FrameLayout {

    protected static final int STATE_NORMAL = 0;
    protected static final int STATE_PLAYING = 1;
    protected static final int STATE_PAUSE = 2;
    private static final String PROGRESS_PREFS = "JZVD_PROGRESS";

    // the player that plays or is paused now
    private static JZVideoPlayer currentPlayer;

    public ImageView thumbImageView;
    protected ImageView startButton;
    protected ProgressBar progressBar;
    protected VideoView videoView;
    protected String url = "";
    protected int screen;
    protected int state = STATE_NORMAL;
    protected Activity activity;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable progressTick = new Runnable() {
        @Override
        public void run() {
            if (videoView != null && videoView.getDuration() > 0) {
                progressBar.setProgress(videoView.getCurrentPosition() * 1000 / videoView.getDuration());
            }
            handler.postDelayed(this, 300);
        }
    };

    public JZVideoPlayer(Context context) {
        this(context, null);
    }

    public JZVideoPlayer(Context context, AttributeSet attrs) {
        super(context, attrs);
        setBackgroundColor(0xFF000000);

        thumbImageView = new ImageView(context);
        thumbImageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        addView(thumbImageView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        int size = Math.round(56 * getResources().getDisplayMetrics().density);
        startButton = new ImageView(context);
        startButton.setImageResource(android.R.drawable.ic_media_play);
        startButton.setBackgroundResource(android.R.drawable.screen_background_dark_transparent);
        startButton.setOnClickListener(v -> onStartClick());
        addView(startButton, new LayoutParams(size, size, Gravity.CENTER));

        // This bar only shows the position in thousandths of the length. The library's player uses
        // a SeekBar that the user can drag to seek.
        progressBar = new ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal);
        progressBar.setMax(1000);
        progressBar.setVisibility(GONE);
        addView(progressBar, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
    }

    /** screen 4 is the full screen viewer: the whole thumbnail is shown there. */
    public void setUp(String url, int screen, Object... objects) {
        // The objects are ignored here, while the library's standard player shows the first one as
        // its title.
        if (this == currentPlayer) releaseAllVideos();
        this.url = url == null ? "" : url;
        this.screen = screen;
        thumbImageView.setScaleType(screen == 4 ? ImageView.ScaleType.FIT_CENTER : ImageView.ScaleType.CENTER_CROP);
    }

    public String getCurrentUrl() {
        return url;
    }

    protected void onStartClick() {
        if (state == STATE_PLAYING) {
            pause();
        } else if (state == STATE_PAUSE) {
            resume();
        } else {
            startVideo();
        }
    }

    protected void startVideo() {
        if (!new File(url).exists()) return;
        releaseAllVideos();
        currentPlayer = this;
        JZMediaManager.CURRENT_PLAYING_URL = url;

        videoView = new VideoView(getContext());
        addView(videoView, 0, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, Gravity.CENTER));
        int saved = getContext().getSharedPreferences(PROGRESS_PREFS, Context.MODE_PRIVATE).getInt(url, 0);
        videoView.setOnPreparedListener(mp -> {
            if (saved > 0 && saved < mp.getDuration()) mp.seekTo(saved);
        });
        videoView.setOnCompletionListener(mp -> {
            clearSavedProgress(getContext(), url);
            releaseAllVideos();
        });
        videoView.setVideoPath(url);
        videoView.start();
        thumbImageView.setVisibility(GONE);
        progressBar.setVisibility(VISIBLE);
        onStatePlaying();
    }

    protected void pause() {
        if (videoView == null) return;
        videoView.pause();
        state = STATE_PAUSE;
        startButton.setImageResource(android.R.drawable.ic_media_play);
        startButton.setVisibility(VISIBLE);
        handler.removeCallbacks(progressTick);
        keepScreenOn(false);
    }

    protected void resume() {
        if (videoView == null) return;
        videoView.start();
        onStatePlaying();
    }

    private void onStatePlaying() {
        state = STATE_PLAYING;
        startButton.setImageResource(android.R.drawable.ic_media_pause);
        handler.removeCallbacks(progressTick);
        handler.post(progressTick);
        keepScreenOn(true);
    }

    private void keepScreenOn(boolean on) {
        if (activity == null) return;
        if (on) activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        else activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    protected void release() {
        handler.removeCallbacks(progressTick);
        if (videoView != null) {
            int position = videoView.getCurrentPosition();
            if (position > 0) {
                getContext().getSharedPreferences(PROGRESS_PREFS, Context.MODE_PRIVATE).edit().putInt(url, position).apply();
            }
            videoView.stopPlayback();
            removeView(videoView);
            videoView = null;
        }
        state = STATE_NORMAL;
        thumbImageView.setVisibility(VISIBLE);
        progressBar.setVisibility(GONE);
        startButton.setImageResource(android.R.drawable.ic_media_play);
        keepScreenOn(false);
    }

    public static void releaseAllVideos() {
        if (currentPlayer != null) {
            JZVideoPlayer player = currentPlayer;
            currentPlayer = null;
            player.release();
        }
        JZMediaManager.CURRENT_PLAYING_URL = null;
    }

    public static void goOnPlayOnPause() {
        if (currentPlayer != null && currentPlayer.state == STATE_PLAYING) currentPlayer.pause();
    }

    /** Forgets where the video of url stopped; a null url forgets it for all videos. */
    public static void clearSavedProgress(Context context, String url) {
        if (url == null) {
            context.getSharedPreferences(PROGRESS_PREFS, Context.MODE_PRIVATE).edit().clear().apply();
        } else {
            context.getSharedPreferences(PROGRESS_PREFS, Context.MODE_PRIVATE).edit().remove(url).apply();
        }
    }

    public static void cancelProgressTimer() {
        if (currentPlayer != null) currentPlayer.handler.removeCallbacks(currentPlayer.progressTick);
    }
}
