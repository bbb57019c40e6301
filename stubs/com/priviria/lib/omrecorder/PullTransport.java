// Stands in for OmRecorder's PullTransport (kailash09dabhi, not on Maven Central): pulls PCM from
// the source and writes it to a stream until stopped; while paused the microphone is stopped.
package com.priviria.lib.omrecorder;

import android.media.AudioRecord;

import java.io.IOException;
import java.io.OutputStream;

public interface PullTransport {
    /** Runs on the recording thread until stop(). */
    void start(OutputStream outputStream) throws IOException;

    void pause();

    void resume();

    void stop();

    PullableSource pullableSource();

    /**
     * Only the source is taken here. OmRecorder's Default can also take a listener that is handed
     * each pulled audio chunk, and this stub never reports chunks. The library's silence-detecting
     * Noise transport has no counterpart here either.
     */
    class Default implements PullTransport {
        private final PullableSource source;
        private volatile boolean running;
        private volatile boolean paused;
        private AudioRecord audioRecord;

        public Default(PullableSource source) {
            this.source = source;
        }

        @Override
        public PullableSource pullableSource() {
            return source;
        }

        @Override
        public void start(OutputStream outputStream) throws IOException {
            running = true;
            synchronized (this) {
                audioRecord = source.preparedToBePulled();
            }
            byte[] buffer = new byte[source.pullSizeInBytes()];
            try {
                while (running) {
                    if (paused) {
                        try {
                            Thread.sleep(10);
                        } catch (InterruptedException e) {
                            break;
                        }
                        continue;
                    }
                    int read = audioRecord.read(buffer, 0, buffer.length);
                    // a read cut short by pause() is dropped
                    if (paused) continue;
                    if (read > 0 && running) outputStream.write(buffer, 0, read);
                    else if (read < 0) break;
                }
            } finally {
                synchronized (this) {
                    if (audioRecord.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING) audioRecord.stop();
                    audioRecord.release();
                }
            }
        }

        @Override
        public synchronized void pause() {
            paused = true;
            if (audioRecord != null && audioRecord.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING) audioRecord.stop();
        }

        @Override
        public synchronized void resume() {
            if (audioRecord != null && audioRecord.getState() == AudioRecord.STATE_INITIALIZED) audioRecord.startRecording();
            paused = false;
        }

        @Override
        public void stop() {
            running = false;
        }
    }
}
