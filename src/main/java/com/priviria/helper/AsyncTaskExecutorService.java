package com.priviria.helper;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * A replacement of AsyncTask: doInBackground runs on a worker thread of its own, onPreExecute,
 * onProgressUpdate and onPostExecute on the main thread.
 */
public abstract class AsyncTaskExecutorService<Params, Progress, Result> {
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    private final Handler handler = new Handler(Looper.getMainLooper());

    protected void onPreExecute() {
    }

    protected abstract Result doInBackground(Params params);

    protected void onPostExecute(Result result) {
    }

    protected void onProgressUpdate(Progress value) {
    }

    public void publishProgress(final Progress value) {
        handler.post(() -> onProgressUpdate(value));
    }

    // called on the main thread, as AsyncTask.execute was
    public void execute() {
        onPreExecute();
        executor.execute(() -> {
            final Result result = doInBackground(null);
            handler.post(() -> onPostExecute(result));
            executor.shutdown();
        });
    }

    // no more work is taken; a result still on its way is handed over
    public void shutDown() {
        executor.shutdown();
    }
}
