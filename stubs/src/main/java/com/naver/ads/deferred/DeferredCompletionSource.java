// Stand-in for the base library's DeferredCompletionSource (com.naver.ads.deferred): written from the callers in this project.
package com.naver.ads.deferred;

import java.util.concurrent.CancellationException;

/** Completes a {@link Deferred} from the producer's side. A cancelled token fails it with a CancellationException. */
public class DeferredCompletionSource<TResult> {

    private final Deferred<TResult> deferred = new Deferred<>();

    public DeferredCompletionSource() {
    }

    public DeferredCompletionSource(CancellationToken cancellationToken) {
        if (cancellationToken != null) {
            cancellationToken.register(() -> deferred.trySetException(new CancellationException("Cancelled.")));
        }
    }

    public Deferred<TResult> getDeferred() {
        return deferred;
    }

    public void setResult(TResult result) {
        if (!deferred.trySetResult(result)) {
            throw new IllegalStateException("Deferred is already complete.");
        }
    }

    public void setException(Exception exception) {
        if (!deferred.trySetException(exception)) {
            throw new IllegalStateException("Deferred is already complete.");
        }
    }

    public boolean trySetResult(TResult result) {
        return deferred.trySetResult(result);
    }

    public boolean trySetException(Exception exception) {
        return deferred.trySetException(exception);
    }
}
