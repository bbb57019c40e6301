// Stands in for OmRecorder (kailash09dabhi, not on Maven Central): records PCM from AudioRecord on
// a thread of its own into a file and, when stopped, writes the WAV header for what was recorded.
package com.priviria.lib.omrecorder;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;

public final class OmRecorder {

    private OmRecorder() {
    }

    public static Recorder wav(PullTransport pullTransport, File file) {
        return new Wav(pullTransport, file);
    }

    private static class Wav implements Recorder {
        private static final int HEADER_SIZE = 44;
        private final PullTransport pullTransport;
        private final File file;
        private Thread thread;
        private volatile IOException failure;

        Wav(PullTransport pullTransport, File file) {
            this.pullTransport = pullTransport;
            this.file = file;
        }

        @Override
        public void startRecording() {
            thread = new Thread(() -> {
                try (OutputStream out = new BufferedOutputStream(new FileOutputStream(file))) {
                    // room for the header, written when the length is known
                    out.write(new byte[HEADER_SIZE]);
                    pullTransport.start(out);
                } catch (IOException e) {
                    failure = e;
                } catch (RuntimeException e) {
                    failure = new IOException(e);
                }
            }, "OmRecorder");
            thread.start();
        }

        @Override
        public void pauseRecording() {
            pullTransport.pause();
        }

        @Override
        public void resumeRecording() {
            pullTransport.resume();
        }

        @Override
        public void stopRecording() throws IOException {
            pullTransport.stop();
            try {
                if (thread != null) thread.join();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                throw new IOException(e);
            }
            if (failure != null) throw failure;
            AudioRecordConfig config = pullTransport.pullableSource().config();
            try (RandomAccessFile raf = new RandomAccessFile(file, "rw")) {
                raf.seek(0);
                raf.write(header(raf.length() - HEADER_SIZE, config));
            }
        }

        private static byte[] header(long dataLength, AudioRecordConfig config) {
            int channels = config.channels();
            int bits = config.bitsPerSample();
            long sampleRate = config.frequency();
            long byteRate = sampleRate * channels * bits / 8;
            long riffLength = dataLength + 36;
            byte[] h = new byte[HEADER_SIZE];
            put(h, 0, "RIFF");
            putInt(h, 4, riffLength);
            put(h, 8, "WAVE");
            put(h, 12, "fmt ");
            putInt(h, 16, 16);            // size of the fmt chunk
            putShort(h, 20, 1);           // PCM
            putShort(h, 22, channels);
            putInt(h, 24, sampleRate);
            putInt(h, 28, byteRate);
            putShort(h, 32, channels * bits / 8);
            putShort(h, 34, bits);
            put(h, 36, "data");
            putInt(h, 40, dataLength);
            return h;
        }

        private static void put(byte[] h, int at, String s) {
            for (int i = 0; i < 4; i++) h[at + i] = (byte) s.charAt(i);
        }

        private static void putInt(byte[] h, int at, long v) {
            for (int i = 0; i < 4; i++) h[at + i] = (byte) (v >> (8 * i));
        }

        private static void putShort(byte[] h, int at, int v) {
            h[at] = (byte) v;
            h[at + 1] = (byte) (v >> 8);
        }
    }
}
