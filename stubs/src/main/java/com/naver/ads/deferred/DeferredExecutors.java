// Stand-in for the base library's DeferredExecutors (com.naver.ads.deferred): written from the callers in this project.
package com.naver.ads.deferred;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

public final class DeferredExecutors {

    private static final AtomicInteger THREAD_COUNT = new AtomicInteger();

    private static final ExecutorService BACKGROUND = Executors.newCachedThreadPool(runnable -> {
        Thread thread = new Thread(runnable, "nas-background-" + THREAD_COUNT.incrementAndGet());
        thread.setDaemon(true);
        return thread;
    });

    /** Worker threads (a cached pool of daemon threads). */
    public static final Executor BACKGROUND_EXECUTOR = BACKGROUND;

    /** Posts to the main thread's looper, also when called on the main thread. */
    public static final Executor UI_THREAD_EXECUTOR =
            command -> new Handler(Looper.getMainLooper()).post(command);

    private DeferredExecutors() {
    }
}
