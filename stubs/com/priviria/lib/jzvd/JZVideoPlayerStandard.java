// Stands in for JiaoZiVideoPlayer's JZVideoPlayerStandard (the app's fork of cn.jzvd 6.1, whose API
// the served artifact does not match): the player with the file name of its video and a line of
// text that shows the download of a video that is not on the device yet.
package com.priviria.lib.jzvd;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.TextView;

import java.io.File;

public class JZVideoPlayerStandard extends JZVideoPlayer {

    private final TextView downloadText;
    private String videoName;

    public JZVideoPlayerStandard(Context context) {
        this(context, null);
    }

    public JZVideoPlayerStandard(Context context, AttributeSet attrs) {
        super(context, attrs);
        downloadText = new TextView(context);
        downloadText.setTextColor(Color.WHITE);
        downloadText.setGravity(Gravity.CENTER);
        downloadText.setVisibility(GONE);
        addView(downloadText, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
    }

    public void setActivity(Activity activity) {
        this.activity = activity;
    }

    public void enablePlayer() {
        startButton.setEnabled(true);
        startButton.setVisibility(VISIBLE);
    }

    /** The file name of the video; the name of its address unless one was set. */
    public String getVideoName() {
        return videoName != null ? videoName : new File(url).getName();
    }

    public void setVideoName(String videoName) {
        this.videoName = videoName;
    }

    public String getVideoPath() {
        return url;
    }

    /** Download progress in percent: the video cannot start yet. */
    public void setDownloadText(int percent) {
        downloadText.setText(percent + "%");
        downloadText.setVisibility(VISIBLE);
        startButton.setEnabled(false);
    }

    /** A message at the end of the download: the video can start. */
    public void setDownloadText(String text) {
        downloadText.setText(text);
        downloadText.setVisibility(VISIBLE);
        startButton.setEnabled(true);
    }

    @Override
    protected void startVideo() {
        downloadText.setVisibility(GONE);
        super.startVideo();
    }
}
