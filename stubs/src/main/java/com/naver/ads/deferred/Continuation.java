// Stand-in for the base library's Continuation (com.naver.ads.deferred): written from the callers in this project.
package com.naver.ads.deferred;

public interface Continuation<TResult, TContinuationResult> {
    TContinuationResult then(Deferred<TResult> deferred) throws Exception;
}
