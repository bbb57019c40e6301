/*
 * Records microphone audio into a WAV file in the audio directory while a pulsing view and a
 * chronometer show progress. On confirm, it passes the file name to the hosting DecoAddActivity. A
 * single record button cycles through start, pause and resume. Every kind of close runs onDismiss,
 * which stops the recorder and inserts the audio only when the positive button caused the close.
 * The host window's keep-screen-on flag is set when recording starts and cleared when it stops.
 */
package com.priviria.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.media.AudioFormat;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.View;
import android.view.WindowManager;
import android.widget.Chronometer;
import android.widget.ImageButton;
import android.widget.TextView;

import com.priviria.decodiary.R;
import com.priviria.diary.DecoAddActivity;
import com.priviria.lib.omrecorder.AudioRecordConfig;
import com.priviria.lib.omrecorder.OmRecorder;
import com.priviria.lib.omrecorder.PullTransport;
import com.priviria.lib.omrecorder.PullableSource;
import com.priviria.lib.omrecorder.Recorder;
import com.priviria.utils.PathUtils;
import com.priviria.utils.Utils;

import java.io.File;

import pl.bclogic.pulsator4droid.library.PulsatorLayout;

public class RecorderDialog extends Dialog implements DialogInterface.OnDismissListener, View.OnClickListener {

    private Activity activity;
    private PulsatorLayout mPulsator;
    private Chronometer mChronometer;
    private Recorder recorder;
    /**
     * isStarted turns true on the first record tap, isPaused flips on each later tap, and
     * isClickPos is set only by the positive button.
     */
    private boolean isStarted, isPaused, isClickPos;
    /**
     * Milliseconds recorded, captured at each pause. It restores the chronometer on resume and
     * gates the insert in onDismiss.
     */
    private long timeWhenPaused = 0;
    private String audioName;

    public RecorderDialog(Activity act) {
        super(act, R.style.Dialog);
        activity = act;
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.dialog_recorder);

        mPulsator = findViewById(R.id.pulsator);
        mChronometer = findViewById(R.id.chronometer);
        ImageButton mRecord = findViewById(R.id.btnRecord);
        mRecord.setOnClickListener(onClick -> {
            if (!isStarted) {
                // Must run before setupRecorder: it creates the directory and sets audioName,
                // which file() uses to build the output path.
                onStartRecord();
                setupRecorder();
                recorder.startRecording();
                isStarted = true;
            } else if (isPaused ^= true) {
                onPauseRecord();
                recorder.pauseRecording();
            } else {
                onResumeRecord();
                recorder.resumeRecording();
            }
        });

        setOnDismissListener(this);
        TextView mNegative = findViewById(R.id.negative);
        TextView mPositive = findViewById(R.id.positive);
        mNegative.setOnClickListener(this);
        mPositive.setOnClickListener(this);
    }

    private void setupRecorder() {
        recorder = OmRecorder.wav(new PullTransport.Default(mic()), file());
    }

    private PullableSource mic() {
        // Mono 16-bit PCM at 44100 Hz from the microphone.
        return new PullableSource.Default(new AudioRecordConfig.Default(MediaRecorder.AudioSource.MIC, AudioFormat.ENCODING_PCM_16BIT, AudioFormat.CHANNEL_IN_MONO, 44100));
    }

    private File file() {
        return new File(PathUtils.DIRECTORY_AUDIO, audioName);
    }

    private void onStartRecord() {
        File file = new File(PathUtils.DIRECTORY_AUDIO);
        if (!file.exists()) {
            file.mkdirs();
        }
        mPulsator.start();
        mChronometer.setBase(SystemClock.elapsedRealtime());
        mChronometer.start();
        audioName = "rec_" + Utils.getTime() + ".wav";
        activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    private void onStopRecord() {
        mPulsator.stop();
        mChronometer.stop();
        activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    private void onPauseRecord() {
        mPulsator.stop();
        // Time since the chronometer base. For example, base 1000 and now 6000 gives 5000 ms.
        timeWhenPaused = SystemClock.elapsedRealtime() - mChronometer.getBase();
        mChronometer.stop();
    }

    private void onResumeRecord() {
        mPulsator.start();
        // Moves the base back by the recorded time, so after a 5000 ms pause the display continues
        // from 0:05 instead of zero.
        mChronometer.setBase(SystemClock.elapsedRealtime() - timeWhenPaused);
        mChronometer.start();
    }

    @Override
    public void onDismiss(DialogInterface dialogInterface) {
        // Before the first record tap, recorder is still null and there is nothing to stop.
        if (isStarted) {
            onStopRecord();
            if (isClickPos) {
                try {
                    // If stopping fails, a toast is shown and the method returns before any
                    // insert.
                    recorder.stopRecording();
                } catch (Exception e) {
                    Utils.showToast(activity, activity.getString(R.string.backup_53));
                    return;
                }
                // When still recording, this call only serves to compute timeWhenPaused from the
                // chronometer. When already paused, the value from the last pause stands.
                if (!isPaused) {
                    onPauseRecord();
                }
                // Inserts only when a positive duration was measured.
                if (timeWhenPaused > 0) {
                    ((DecoAddActivity) activity).InsertAudio(audioName);
                }
            } else {
                // Any close other than the positive button stops the recorder, ignores errors and
                // inserts nothing.
                try {
                    recorder.stopRecording();
                } catch (Exception ignored) {
                }
            }
        }
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.positive) {
            // Set before dismiss so that onDismiss sees it.
            isClickPos = true;
        }
        dismiss();
    }
}
