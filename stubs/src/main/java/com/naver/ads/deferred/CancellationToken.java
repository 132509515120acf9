// Stand-in for the base library's CancellationToken (com.naver.ads.deferred): written from the callers in this project.
package com.naver.ads.deferred;

import java.util.ArrayList;
import java.util.List;

/** Cancel flag handed out by a {@link CancellationTokenSource}. */
public final class CancellationToken {

    private final List<Runnable> listeners = new ArrayList<>();
    private boolean cancelled;

    CancellationToken() {
    }

    public boolean isCancellationRequested() {
        synchronized (listeners) {
            return cancelled;
        }
    }

    /** Runs the listener on cancel, on the cancelling thread; at once if already cancelled. */
    public void register(Runnable listener) {
        synchronized (listeners) {
            if (!cancelled) {
                listeners.add(listener);
                return;
            }
        }
        listener.run();
    }

    void cancel() {
        List<Runnable> toRun;
        synchronized (listeners) {
            if (cancelled) {
                return;
            }
            cancelled = true;
            toRun = new ArrayList<>(listeners);
            listeners.clear();
        }
        for (Runnable r : toRun) {
            r.run();
        }
    }
}
