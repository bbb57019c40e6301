// Stands in for the leo618 ZipManager library (com.leo618:zip, not on Maven Central), a thin
// wrapper over zip4j (net.lingala.zip4j, from Maven Central): it zips or unzips on a worker thread
// and reports start, percent done and the result on the main thread. Only the members the app calls.
package com.priviria.lib.zip.leo618;

import android.os.Handler;
import android.os.Looper;

import net.lingala.zip4j.ZipFile;
import net.lingala.zip4j.progress.ProgressMonitor;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.zip.ZipOutputStream;

public class ZipManager {

    private static final Handler handler = new Handler(Looper.getMainLooper());

    /** Zips the files flat (by file name) into destinationFilePath; no files give an empty zip. */
    public static void zip(ArrayList<File> list, String destinationFilePath, IZipCallback callback) {
        run(callback, () -> {
            new File(destinationFilePath).delete();
            if (list == null || list.isEmpty()) {
                new ZipOutputStream(new FileOutputStream(destinationFilePath)).close();
                return null;
            }
            ZipFile zipFile = new ZipFile(destinationFilePath);
            zipFile.setRunInThread(true);
            zipFile.addFiles(list);
            return zipFile;
        });
    }

    public static void unzip(String targetZipFilePath, String destinationFolderPath, IZipCallback callback) {
        run(callback, () -> {
            ZipFile zipFile = new ZipFile(targetZipFilePath);
            if (!zipFile.isValidZipFile()) throw new Exception("not a zip file: " + targetZipFilePath);
            zipFile.setRunInThread(true);
            zipFile.extractAll(destinationFolderPath);
            return zipFile;
        });
    }

    private interface Job {
        // returns the zip file whose progress monitor is to be followed, or null when done
        ZipFile start() throws Exception;
    }

    private static void run(IZipCallback callback, Job job) {
        handler.post(callback::onStart);
        new Thread(() -> {
            boolean success;
            try {
                ZipFile zipFile = job.start();
                if (zipFile != null) {
                    ProgressMonitor monitor = zipFile.getProgressMonitor();
                    int last = -1;
                    while (monitor.getState() == ProgressMonitor.State.BUSY) {
                        last = post(callback, monitor.getPercentDone(), last);
                        Thread.sleep(50);
                    }
                    success = monitor.getResult() == ProgressMonitor.Result.SUCCESS;
                    zipFile.getExecutorService().shutdown();
                } else {
                    success = true;
                }
            } catch (Exception e) {
                success = false;
            }
            if (success) post(callback, 100, -1);
            final boolean result = success;
            handler.post(() -> callback.onFinish(result));
        }).start();
    }

    private static int post(IZipCallback callback, int percent, int last) {
        if (percent != last) handler.post(() -> callback.onProgress(percent));
        return percent;
    }
}
