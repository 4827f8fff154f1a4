package com.elvaren.base.util;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * A one-shot background job in the shape of AsyncTask: {@link #execute} runs doInBackground on
 * a shared worker thread; onProgressUpdate (for each publishProgress) and then onPostExecute run
 * on the main thread, in that order.
 */
public abstract class BaseAsyncTask {

    private static final ExecutorService WORKER = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "BaseAsyncTask");
        thread.setDaemon(true);
        return thread;
    });

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private boolean started;

    protected abstract Object doInBackground(Object[] params);

    protected abstract void onProgressUpdate(Object[] values);

    protected abstract void onPostExecute(Object result);

    /**
     * Starts the job with the given parameters.
     *
     * @throws IllegalStateException when the task was already started: each task runs once
     */
    public final BaseAsyncTask execute(Object... params) {
        synchronized (this) {
            if (started) {
                throw new IllegalStateException("task already executed");
            }
            started = true;
        }
        WORKER.execute(() -> {
            Object result = doInBackground(params);
            mainHandler.post(() -> onPostExecute(result));
        });
        return this;
    }

    /** Called from doInBackground: hands the values to onProgressUpdate on the main thread. */
    protected final void publishProgress(Object... values) {
        mainHandler.post(() -> onProgressUpdate(values));
    }
}
