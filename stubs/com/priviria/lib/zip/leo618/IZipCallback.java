// Stands in for the leo618 ZipManager library (com.leo618:zip, not on Maven Central): its
// callback, called on the main thread.
package com.priviria.lib.zip.leo618;

public interface IZipCallback {
    void onStart();

    void onProgress(int percentDone);

    void onFinish(boolean success);
}
