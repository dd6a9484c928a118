/*
 * Runs background work on one worker thread, so uploads and image copies execute one at a time in
 * submission order, and posts view work to the main thread.
 */
package com.ixtafen.feedback.internal;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * One worker thread for uploads and image copies, and the main thread for the views.
 */
final class TaskRunner {
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    private final Handler handler = new Handler(Looper.getMainLooper());

    Future<?> runInBackground(Runnable task) {
        return executor.submit(task);
    }

    void runOnUiThread(Runnable task) {
        handler.post(task);
    }

    void postDelayed(long delayMs, Runnable task) {
        handler.postDelayed(task, delayMs);
    }

    void release() {
        // A null token removes every pending main-thread post; shutdownNow then interrupts the
        // worker, and later submissions are rejected.
        handler.removeCallbacksAndMessages(null);
        executor.shutdownNow();
    }
}
