// Stand-in for the base library's Deferred (com.naver.ads.deferred): written from the callers in this project.
package com.naver.ads.deferred;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;

/**
 * The result of an asynchronous task, set once. Callbacks added without an executor run on the main
 * thread, always posted, also when the result is already there.
 */
public class Deferred<TResult> {

    private final Object lock = new Object();
    private final List<Runnable> listeners = new ArrayList<>();
    private boolean complete;
    private TResult result;
    private Exception exception;

    Deferred() {
    }

    public boolean isComplete() {
        synchronized (lock) {
            return complete;
        }
    }

    public boolean isSuccessful() {
        synchronized (lock) {
            return complete && exception == null;
        }
    }

    /**
     * @throws IllegalStateException if not complete yet
     * @throws RuntimeExecutionException wrapping the failure of a failed task
     */
    public TResult getResult() {
        synchronized (lock) {
            if (!complete) {
                throw new IllegalStateException("Deferred is not yet complete.");
            }
            if (exception != null) {
                throw new RuntimeExecutionException(exception);
            }
            return result;
        }
    }

    public Deferred<TResult> addCompleteCallback(CompleteCallback<TResult> callback) {
        addListener(DeferredExecutors.UI_THREAD_EXECUTOR, () -> callback.onComplete(this));
        return this;
    }

    public Deferred<TResult> addSuccessCallback(SuccessCallback<TResult> callback) {
        addListener(DeferredExecutors.UI_THREAD_EXECUTOR, () -> {
            if (isSuccessful()) {
                callback.onSuccess(result);
            }
        });
        return this;
    }

    public Deferred<TResult> addFailureCallback(FailureCallback callback) {
        return addFailureCallback(DeferredExecutors.UI_THREAD_EXECUTOR, callback);
    }

    public Deferred<TResult> addFailureCallbackInBackground(FailureCallback callback) {
        return addFailureCallback(DeferredExecutors.BACKGROUND_EXECUTOR, callback);
    }

    private Deferred<TResult> addFailureCallback(Executor executor, FailureCallback callback) {
        addListener(executor, () -> {
            Exception e = exceptionOrNull();
            if (e != null) {
                callback.onFailure(e);
            }
        });
        return this;
    }

    /**
     * Runs the continuation on the executor once this completes, successfully or not. The returned
     * Deferred holds what it returns, or fails with what it throws.
     */
    public <TContinuationResult> Deferred<TContinuationResult> continueWith(
            Continuation<TResult, TContinuationResult> continuation, Executor executor) {
        DeferredCompletionSource<TContinuationResult> source = new DeferredCompletionSource<>();
        addListener(executor, () -> {
            try {
                source.setResult(continuation.then(this));
            } catch (Exception e) {
                source.setException(e);
            }
        });
        return source.getDeferred();
    }

    /** Runs the listener on the executor when complete (at once if already complete). */
    void addListener(Executor executor, Runnable listener) {
        Runnable task = () -> executor.execute(listener);
        synchronized (lock) {
            if (!complete) {
                listeners.add(task);
                return;
            }
        }
        task.run();
    }

    Exception exceptionOrNull() {
        synchronized (lock) {
            return exception;
        }
    }

    boolean trySetResult(TResult value) {
        return complete(value, null);
    }

    boolean trySetException(Exception e) {
        return complete(null, e);
    }

    private boolean complete(TResult value, Exception e) {
        List<Runnable> toRun;
        synchronized (lock) {
            if (complete) {
                return false;
            }
            complete = true;
            result = value;
            exception = e;
            toRun = new ArrayList<>(listeners);
            listeners.clear();
        }
        for (Runnable r : toRun) {
            r.run();
        }
        return true;
    }
}
