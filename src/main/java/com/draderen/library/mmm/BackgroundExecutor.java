package com.draderen.library.mmm;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * Runs MMM's blocking work (network, thumbnails) off the calling thread, one task at a time and in
 * the order queued.
 */
class BackgroundExecutor {

    private static final ExecutorService executor = Executors.newSingleThreadExecutor(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable runnable) {
            Thread thread = new Thread(runnable, "MMMBackground");
            thread.setDaemon(true);
            return thread;
        }
    });

    static void execute(Runnable runnable) {
        executor.execute(runnable);
    }
}
