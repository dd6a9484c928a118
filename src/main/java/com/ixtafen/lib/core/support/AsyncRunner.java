/*
 * Dispatches Runnables to a lazily created cached thread pool whose threads are named
 * IxtafenSdk-NN. When the caller is already on such a thread, the task runs inline on that thread.
 * With no dispatcher, work goes to an optional fallback executor, or else runs on the calling
 * thread.
 */
package com.ixtafen.lib.core.support;

import androidx.annotation.Nullable;

import java.util.Locale;
import java.util.concurrent.Executor;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Runs work on pool threads named IxtafenSdk-NN, or inline when already on such a thread.
 */
public class AsyncRunner {

    @Nullable
    private static ThreadPoolDispatcher dispatcher = new ThreadPoolDispatcher();
    @Nullable
    private static RunnableExecutor fallback = null;

    private static class ThreadPoolDispatcher implements RunnableExecutor {

        private final static AtomicBoolean started = new AtomicBoolean(false);
        private static Executor executor;

        @Override
        public void execute(Runnable runnable) {
            Executor current;
            // The lock creates the pool only once and publishes the executor to every caller. The
            // task itself is submitted outside the lock.
            synchronized (ThreadPoolDispatcher.class) {
                if (!started.getAndSet(true)) {
                    // With zero core threads and a SynchronousQueue, each task is handed straight
                    // to an idle thread or to a new one, with no queueing. Idle threads end after
                    // 30 seconds.
                    executor = new ThreadPoolExecutor(0, Integer.MAX_VALUE, 30L,
                            TimeUnit.SECONDS, new SynchronousQueue<>(), new NamedThreadFactory());
                }
                current = executor;
            }
            current.execute(runnable);
        }

    }

    private static class NamedThreadFactory implements ThreadFactory {

        AtomicInteger counter = new AtomicInteger(1);

        @Override
        public Thread newThread(Runnable runnable) {
            Thread thread = new Thread(runnable);
            // %02d pads the number, so counter 7 gives "IxtafenSdk-07". Past 99 it widens to three
            // digits.
            thread.setName(String.format(Locale.getDefault(), "IxtafenSdk-%02d", counter.getAndIncrement()));
            return thread;
        }

    }

    public static void run(Runnable runnable) {
        if (dispatcher != null) {
            // Already on an SDK worker thread: run inline
            if (Thread.currentThread().getName().startsWith("IxtafenSdk")) {
                runnable.run();
            } else dispatcher.execute(runnable);
            return;
        }

        if (fallback != null) {
            fallback.execute(runnable);
        } else {
            runnable.run();
        }
    }


    public interface RunnableExecutor {
        void execute(Runnable runnable);
    }
}
