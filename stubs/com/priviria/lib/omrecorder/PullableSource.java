// Stands in for OmRecorder's PullableSource (kailash09dabhi, not on Maven Central): an AudioRecord
// made from a config, from which the transport pulls PCM bytes.
package com.priviria.lib.omrecorder;

import android.media.AudioRecord;

public interface PullableSource {
    AudioRecordConfig config();

    /** Bytes to pull at a time. */
    int pullSizeInBytes();

    /** A new AudioRecord, recording. */
    AudioRecord preparedToBePulled();

    class Default implements PullableSource {
        private final AudioRecordConfig config;
        private final int pullSizeInBytes;

        public Default(AudioRecordConfig config) {
            this.config = config;
            int min = AudioRecord.getMinBufferSize(config.frequency(), config.channelPositionMask(), config.audioEncoding());
            // a tenth of a second when the device names no size
            this.pullSizeInBytes = min > 0 ? min : config.frequency() * config.channels() * config.bitsPerSample() / 8 / 10;
        }

        @Override
        public AudioRecordConfig config() {
            return config;
        }

        @Override
        public int pullSizeInBytes() {
            return pullSizeInBytes;
        }

        @Override
        public AudioRecord preparedToBePulled() {
            AudioRecord audioRecord = new AudioRecord(config.source(), config.frequency(),
                    config.channelPositionMask(), config.audioEncoding(), pullSizeInBytes);
            audioRecord.startRecording();
            return audioRecord;
        }
    }
}
