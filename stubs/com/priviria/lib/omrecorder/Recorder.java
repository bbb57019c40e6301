// Stands in for OmRecorder's Recorder (kailash09dabhi, not on Maven Central).
package com.priviria.lib.omrecorder;

import java.io.IOException;

public interface Recorder {
    void startRecording();

    void stopRecording() throws IOException;

    void pauseRecording();

    void resumeRecording();
}
